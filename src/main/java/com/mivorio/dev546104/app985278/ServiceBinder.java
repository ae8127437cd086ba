package com.mivorio.dev546104.app985278;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the pages by a bound service. It holds the service only weakly, so a page that
 * keeps the binder does not keep a destroyed service alive; get() then returns null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}

package com.mivorio.dev546104.app985278;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache checks without a Context argument. AudioCacheService hands over the
 * application context when it is created; every caller runs while that service is alive (the
 * pages' checks run only while it is bound). Without a context every check is false.
 */
public final class ConnectivityUtil {
    private static Context appContext;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * A network connection is up.
     */
    public static boolean isAvailable() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    /**
     * The cache is usable: AudioCacheService has started. Its folder is in the app's own cache
     * folder, so its files can be checked on any network or none.
     */
    public static boolean isCacheUsable() {
        return appContext != null;
    }

    /**
     * Downloads are allowed: the same check AudioCacheService makes before it starts a download.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}

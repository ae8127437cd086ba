package com.mivorio.dev546104.app985278;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Lets the app's pages and services run under Robolectric as Android would run them. */
final class AppRunner {

  private static Application app;
  private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
  private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
  private static int startId;

  private AppRunner() {
  }

  /** Runs what the main thread has queued. */
  static void settle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The running instance of a service, created on first use: Android runs one per service. */
  static <T extends Service> T service(Class<T> serviceClass) {
    app();
    ServiceController<?> service = services.get(serviceClass);
    if (service == null) {
      service = Robolectric.buildService(serviceClass).create();
      services.put(serviceClass, service);
    }
    return serviceClass.cast(service.get());
  }

  /** Ends the running services, as Android ends them with the app. */
  static void stopServices() {
    for (ServiceController<?> service : services.values()) {
      service.destroy();
    }
    services.clear();
  }

  /** The application of the running test; a new one starts with no services. */
  private static Application app() {
    if (RuntimeEnvironment.getApplication() != app) {
      app = RuntimeEnvironment.getApplication();
      services.clear();
      bindIntents.clear();
    }
    return app;
  }

  /**
   * Hands the binder of the running service that the intent names to every bindService call with
   * an intent like this one (same action and component).
   */
  static void bindable(Intent intent) throws ClassNotFoundException {
    Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
    bindIntents.add(new Intent.FilterComparison(intent));
    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
        service.onBind(intent));
  }

  /** Hands the running AudioService and AudioCacheService to the pages' bindService calls. */
  static void bindServices() throws ClassNotFoundException {
    bindable(new Intent("com.mivorio.dev546104.app985278.audio.action.START", null, app(), AudioService.class));
    bindable(new Intent(app(), AudioCacheService.class));
  }

  /**
   * Runs the main thread and the services started so far, and those they start, until nothing is
   * left: an IntentService handles its intent on a new instance, any other service gets it in
   * onStartCommand of its running instance.
   */
  static void run() throws ClassNotFoundException {
    settle();
    Intent intent;
    while ((intent = shadowOf(app()).getNextStartedService()) != null) {
      // Robolectric lists the intents of bindService calls among the started services too.
      if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
        Class<? extends Service> serviceClass =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(serviceClass)) {
          Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent)
              .create().handleIntent().destroy();
        } else {
          service(serviceClass).onStartCommand(intent, 0, ++startId);
        }
      }
      settle();
    }
  }
}

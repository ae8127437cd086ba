package com.mivorio.dev546104.app985278;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Lets the app's pages and services run under Robolectric as Android would run them. */
final class AppRunner {

  private AppRunner() {
  }

  /** Runs what the main thread has queued. */
  static void settle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}

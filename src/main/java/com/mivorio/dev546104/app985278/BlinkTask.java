package com.mivorio.dev546104.app985278;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable over and over on the main thread between start() and stop(); the pages blink
 * the elapsed time with it while paused. start() on a running task changes nothing.
 */
final class BlinkTask {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTask(Runnable blink) {
        this.blink = blink;
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

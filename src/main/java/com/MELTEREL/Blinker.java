package com.MELTEREL;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), such as toggling
 * the time label while playback is paused.
 */
class Blinker {

    /**
     * Ticks come this far apart. The first tick also waits a full interval after start(), so the
     * task never runs at once.
     */
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting from inside the tick keeps it repeating until stop() removes it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starts blinking; a blinker that already runs starts its interval over.
     */
    void start() {
        // Removing first leaves at most one pending tick, so two calls to start() never double the
        // rate.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}

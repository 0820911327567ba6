package com.valtavel.telaouat;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable at a fixed interval on the main thread, for example to blink a view. The caller
 * starts it by posting tick with interval as the delay and setting running; reset stops it.
 */
public class BlinkTimer {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time between two ticks, in milliseconds.
     */
    public long interval = 500L;
    /**
     * While true, each tick posts the next one.
     */
    public boolean running;
    public final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    /**
     * Stops the ticks; a posted tick is removed, so the runnable does not run again.
     */
    public void reset() {
        running = false;
        handler.removeCallbacks(tick);
    }
}

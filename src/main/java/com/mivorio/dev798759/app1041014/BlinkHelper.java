/*
 * Repeats a given step on the main looper: start posts the first tick one interval later, each
 * tick runs the step and reposts itself, and stop removes the queued tick. The running flag keeps
 * a second start from posting a second chain.
 */
package com.mivorio.dev798759.app1041014;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second from start() until stop(); the screens
 * flip the time label with it while playback is paused.
 */
public class BlinkHelper {

    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            // Reposting after the step keeps one tick queued at a time until stop removes it.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable step) {
        this.step = step;
    }

    /** Starts blinking; a second start while blinking changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        // Clearing the flag lets a later start post again.
        running = false;
        handler.removeCallbacks(tick);
    }
}

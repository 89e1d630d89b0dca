/*
 * Repeats an action every 500 ms on the handler's thread until running is cleared.
 */
package com.zalveto.afra;

import android.os.Handler;

/**
 * Runs its action every interval while running. The owner posts runnable to start it and removes
 * it from handler to stop it.
 */
final class Blinker {
    /**
     * Bound to the Looper of the thread that constructs the Blinker, so the action runs on that
     * thread.
     */
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    Blinker(final Runnable action) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Set running to true before the first post, or the action runs only once.
                // Clearing it ends the chain after the current run.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}

package com.belvetra.musicayletras.baruwe;

import android.os.Handler;

/**
 * Runs a step every delayMillis while running; the owner posts task and sets running.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long delayMillis = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable step) {
        this.task = new Runnable() {
            @Override
            public void run() {
                if (BlinkTimer.this.running) {
                    step.run();
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.delayMillis);
                }
            }
        };
    }
}

package com.ixlelix.laguslankoffline;

import android.os.Handler;

/**
 * Runs a Runnable every interval milliseconds while running is set; the owner starts it by posting
 * blinkRunnable and stops it by removing it.
 */
final class Blinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable blinkRunnable;

    Blinker(final Runnable runnable) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}

package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the blink action every intervalMillis while running is set. The owner starts it by
 * posting blinkRunnable and setting running; stop() ends it.
 */
final class DelayedBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean running;
    final Runnable blinkRunnable;

    /**
     * Each run posts itself again only while running is true, so clearing running ends the chain
     * at the next check.
     */
    DelayedBlinker(final Runnable blink) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    /**
     * removeCallbacks drops a run already posted, so no further blink is queued once stop()
     * returns.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(blinkRunnable);
    }
}

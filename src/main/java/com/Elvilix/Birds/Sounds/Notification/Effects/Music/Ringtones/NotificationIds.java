package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids for notifications and pending-intent request codes, unique within the process. */
final class NotificationIds {
    /**
     * The first id handed out is 1001; the count starts again in each new process.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}

package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** Whether the audio cache may download, and whether queued downloads restart by themselves. */
public final class DownloadSettings {
    /**
     * volatile so a change made on one thread is seen by code reading it on another.
     */
    static volatile boolean allowed = true;
    static volatile boolean autoDownloadEnabled = false;

    private DownloadSettings() {
    }

    public static boolean isAllowed() {
        return allowed;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}

package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** What the audio cache service offers its clients. */
public interface AudioCacheApi {
    boolean download(String item, boolean force, boolean autoplay, android.app.PendingIntent autoplayIntent);

    boolean queueDownload(String item);

    boolean deleteItem(String item);

    /**
     * Gives a CacheItem, the type AudioCacheMap.getItem hands out.
     */
    CacheItem getItem(String key);
}

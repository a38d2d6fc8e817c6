package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** A snapshot of one entry of an audio cache map. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is recorded as in the cache folder. */
    public boolean cached;
    public String fileName = "";
    public String path = "";
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies every field, so later changes to this item do not show in the copy; the strings are
     * shared, as String is immutable.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.fileName = fileName;
        item.path = path;
        item.size = size;
        return item;
    }
}

package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** Told of a track's tags (null where it has none), or of the lookup's cancellation. */
public interface TrackTagsCallback {
    void cancel();

    /**
     * Called at most once per lookup, on the thread that read the tags.
     */
    void tagsAcquired(String title, String artist, String album, String year);
}

package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

/** Told of a live stream's server status, or of the lookup's cancellation. */
public interface TrackInfoCallback {
    /**
     * Called from onCancelled, on the UI thread, in place of a status.
     */
    void cancel();

    void trackInfoAcquired(StreamMetadata metadata);
}

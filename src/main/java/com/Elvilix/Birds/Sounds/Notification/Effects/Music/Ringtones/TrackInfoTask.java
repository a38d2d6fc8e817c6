package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Looks up a track's info off the UI thread; the callback is told from the worker thread. */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {

    /** Reads the tags that the retriever's source holds; a source that cannot be read has none. */
    static void readTags(MediaMetadataRetriever retriever, TrackTagsCallback callback, boolean cancelled) {
        // Tags stay null when absent. When a read throws partway, the tags read before it are
        // still reported.
        String title = null;
        String artist = null;
        String album = null;
        String year = null;
        try {
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Nothing is reported when cancelled; telling the callback of the cancellation is left to
        // the caller.
        if (!cancelled) {
            callback.tagsAcquired(title, artist, album, year);
        }
    }
}

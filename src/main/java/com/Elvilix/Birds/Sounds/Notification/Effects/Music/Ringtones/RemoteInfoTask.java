/*
 * Reads metadata with MediaMetadataRetriever on the background thread and passes it to the
 * callback through readTags; cancelling the task calls the callback's cancel().
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote sound file from its address. */
public class RemoteInfoTask extends TrackInfoTask<String> {
    private final TrackTagsCallback callback;

    public RemoteInfoTask(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is sent with the request. If setting the source fails, the trace
            // is printed and readTags still runs on the retriever.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        readTags(retriever, callback, isCancelled());
        return null;
    }

    @Override
    protected void onCancelled() {
        callback.cancel();
    }
}

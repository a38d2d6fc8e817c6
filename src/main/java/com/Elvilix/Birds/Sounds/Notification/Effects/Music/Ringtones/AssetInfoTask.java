/*
 * Runs MediaMetadataRetriever over an asset in the background and hands the tags to the callback
 * through the inherited readTags. Cancelling the task passes the cancel on to the callback.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a sound in the assets through its file descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackTagsCallback callback;

    public AssetInfoTask(TrackTagsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Try-with-resources closes the descriptor as soon as the source is set. A failed
        // setDataSource is only logged, and readTags still runs on the retriever.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            // The offset and length are needed because an asset descriptor points into the app
            // package rather than at a file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } catch (IOException | RuntimeException e) {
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

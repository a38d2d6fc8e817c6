/*
 * Downloads files one at a time on the IntentService worker thread and reports each step as a
 * local broadcast. Each request streams into TO_PATH plus ".part", and that file is renamed to
 * TO_PATH only after the last byte arrives. Cancellation uses the shared cancelledUris set:
 * onStartCommand fills it on the main thread, and the worker checks it before a request starts and
 * after every buffer it reads. Each broadcast carries a copy of the request's extras, so listeners
 * can tell which download it belongs to.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's own extras echoed. A CANCEL for an
 * address stops its download, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    /**
     * Progress is sent once at least 64 KiB have been written since the last report; with
     * 8192-byte reads that is about every eighth read.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * Synchronized because the main thread adds addresses while the worker thread reads and
     * removes them.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Applied here, on the main thread, so that it reaches the download that runs now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel intent still goes on to the queue through super.onStartCommand, but it
            // would only be handled after the running download, so the address is recorded here
            // instead.
            cancelledUris.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents arrive here as well, after their address was already recorded in
        // onStartCommand, so there is nothing left to do.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        try {
            // A request whose address was cancelled while it waited in the queue is never started;
            // it goes straight to CANCELLED.
            if (!cancelledUris.contains(uri) && download(intent, uri, path)) {
                send(reply(intent, "DOWNLOADED"));
            } else {
                // Removing the address lets a later request for the same address download again;
                // deleting ".part" discards any bytes already written.
                cancelledUris.remove(uri);
                new File(path + ".part").delete();
                send(reply(intent, "CANCELLED"));
            }
        } catch (IOException e) {
            new File(path + ".part").delete();
            send(reply(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    /** Returns false when cancelled on the way. */
    private boolean download(Intent intent, String uri, String path) throws IOException {
        File target = new File(path);
        // An existing target is an error unless the request sets OVERWRITE.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            throw new IOException("File exists: " + path);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the bare MIME type is compared, trimmed and lowercased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable type " + type + " for " + uri);
            }
            // This is -1 when the server sends no length, and that value is passed on as the total
            // in PROGRESS broadcasts.
            long total = connection.getContentLengthLong();
            send(reply(intent, "DOWNLOADING"));
            File part = new File(path + ".part");
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checking before each write stops a cancelled download within one buffer.
                    // Returning here closes both streams through try-with-resources, and the
                    // finally block disconnects.
                    if (cancelledUris.contains(uri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - reported >= PROGRESS_STEP_BYTES) {
                        reported = done;
                        send(reply(intent, "PROGRESS").putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // A final report with the exact byte count, because the last stretch may be shorter
            // than 64 KiB.
            send(reply(intent, "PROGRESS").putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
            // Renaming only after the whole body is written means TO_PATH never holds part of a
            // file.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + path);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /** A broadcast that echoes the request's extras, so the cache knows which item it is about. */
    private static Intent reply(Intent request, String name) {
        // putExtras copies all the request extras, including FROM_URI and TO_PATH, onto the
        // broadcast.
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

/*
 * Persists an audio cache record. onHandleIntent looks up the map AudioCacheService holds under
 * the requested file name, and write serialises it as UTF-8 JSON, replacing the file's contents.
 * Each start first puts the service in the foreground with a download-style notification, a helper
 * that AudioCacheUpdater also uses. The outcome goes out as a local broadcast carrying the file
 * name.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to that file of the app's files folder, and
 * broadcasts SAVED, or ERROR when there is no such map or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, it shows the cache's notification while it works. */
    static void startForeground(Service service) {
        // The notification is built on each call, titled with the channel's name string and marked
        // as a service notification.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        service.startForeground(NotificationIds.nextId(), notification);
    }

    static void write(IntentService service, String filename, AudioCacheMap map) throws IOException {
        // FileOutputStream truncates an existing file, and try-with-resources closes it even when
        // the write throws.
        try (OutputStream out = new FileOutputStream(service.getFileStreamPath(filename))) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSON errors are wrapped so callers handle a single failure type.
            throw new IOException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on each start, before the intent is queued, so the service is in the
        // foreground before any work begins.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so a missing map and a failed write send the same broadcast.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}

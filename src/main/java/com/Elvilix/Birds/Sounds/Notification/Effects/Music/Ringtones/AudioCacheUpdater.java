/*
 * Marks one item as downloaded in a stored cache record and writes the record back. It uses the
 * map AudioCacheService has registered for the file name if there is one, else the saved file,
 * else a new map of default capacity. It then sets the key's path, downloaded flag and state, and
 * saves through AudioCacheSaver.write. Its own foreground notification is the saver's.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not the open one, and
 * broadcasts SAVED with the request's extras (key, path, autoplay), or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SET_DOWNLOADED = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored, and no broadcast goes out for them.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh record. An unreadable one still throws
                    // IOException and ends as ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path and flag are set before the state, so a listener on a registered map hears
            // DOWNLOADED only once they are in place.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // When the map is the registered one, the in-memory record is changed as well as the
            // file.
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // putExtras copies every extra of the request into the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}

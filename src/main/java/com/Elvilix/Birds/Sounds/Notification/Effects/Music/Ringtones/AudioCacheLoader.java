/*
 * An IntentService that loads a saved audio cache record on its worker thread. onHandleIntent
 * takes the file name from the request and read parses the file's JSON array into an AudioCacheMap
 * with the service's default capacity. The map is registered with AudioCacheService before the
 * outcome goes out as a local broadcast. AudioCacheUpdater also calls read directly.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the cache file FILENAME of the app's files folder, registers the map under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // getFileStreamPath resolves the name inside the app's private files folder. A missing
        // file becomes FileNotFoundException, so callers can tell it apart from an unreadable one.
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        try {
            return AudioCacheMap.fromJson(new JSONArray(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8)), AudioCacheService.defaultCacheSize());
        } catch (JSONException | IllegalArgumentException e) {
            // JSON errors, and the IllegalArgumentException that CacheState.valueOf throws for an
            // unknown state name, both become one IOException.
            throw new IOException("Bad cache file " + filename, e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action name is the prefix plus the result, e.g. the prefix followed by "LOADED". The
        // file name and merge flag are echoed so a receiver can match the reply to its request;
        // the flag defaults to false.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}

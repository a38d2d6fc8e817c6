/*
 * Handles each request on the IntentService worker thread, one at a time. It reads the track, the
 * asset folder and the ringtone type from the intent's extras, then copies the sound from the
 * app's assets or from a URL into the public folder for that type. It then replaces any media
 * store row for that file with a new one and makes the new row the system default for the type. A
 * result broadcast always follows: RINGTONE_SET on success, or ERROR with the exception's message
 * when any step throws.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's sound to the shared folder of its ringtone type, adds it to the media store
 * and makes it the default sound of that type; broadcasts RINGTONE_SET, or ERROR when a step
 * fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name is this prefix plus a suffix, for example PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type is treated as a ringtone; a type that is neither ringtone nor
        // notification is written to the alarms folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Built before the work so the catch only has to change the action; putExtras copies the
        // request's extras, so receivers can tell which track the result concerns.
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        try {
            File directory = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_ALARMS);
            // mkdirs returns false when the folder already exists, which is harmless here; a
            // folder that cannot be made shows up as a FileNotFoundException from the
            // FileOutputStream below, which takes the ERROR path.
            directory.mkdirs();
            // The file keeps the last segment of the item's uri, so "birds/robin.mp3" is written
            // as "robin.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            File file = new File(directory, name);
            // Used only for assets: folder "sounds" with uri "robin.mp3" opens "sounds/robin.mp3",
            // while a null or empty folder opens the uri as it stands.
            String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            // try-with-resources closes both streams even when a read or write fails part way.
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the file extension, so an unknown extension stores a null
            // MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Removing any row for the same path first means setting the same sound again does not
            // add a second row.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri sound = getContentResolver().insert(table, values);
            // A null insert becomes an IOException so that it takes the same ERROR path as a
            // failed copy.
            if (sound == null) {
                throw new IOException("The media store did not take " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // String.valueOf turns a null message into "null", so the extra is never null.
            result.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Sent in both outcomes through LocalBroadcastManager, so only receivers registered inside
        // this app get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

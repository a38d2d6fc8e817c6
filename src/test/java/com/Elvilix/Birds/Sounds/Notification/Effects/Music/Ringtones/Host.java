package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app under Robolectric: binds the player and cache services,
 * hands every started intent to its service, and runs the loopers until all is quiet.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class. An IntentService is dropped after each delivery, so its
     * next start builds a new one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts across all services; each start only needs a new id.
     */
    private int startId;
    private Intent lastDelivered;
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    Host() {
        // Each test is a new process of the app: its statics start afresh.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "sCaches", null);
        Audio531255_PlaylistManager.setLoadedPlaylist(null);
        // Every sound plays for 2 s once prepared for 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        // Marks external storage as mounted for code that checks its state before using it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Media store inserts and deletes in the app go to MediaStoreProvider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider());
        // The player takes every bind but the cache's.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(),
                service(AudioCacheService.class).onBind(cacheBind));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Delivers started intents and runs the main looper until nothing more happens. */
    Host settle() {
        // 100 rounds bound services that keep starting each other, which fails the test instead of
        // hanging it.
        for (int round = 0; round < 100; round++) {
            // The looper is idled before each start is taken, so starts posted from handlers are
            // seen too.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return this;
            }
            deliver(intent);
        }
        throw new AssertionError("the app does not settle");
    }

    /** Runs the main looper for the given time, then settles. */
    Host play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        return settle();
    }

    /**
     * Robolectric lists binds among the starts: skipped are the cache's bind, and a bind that goes
     * with a start, which is the very intent just started.
     */
    void deliver(Intent intent) {
        // The check against lastDelivered is by identity, so a new start with an equal intent is
        // still delivered.
        if (intent.filterEquals(cacheBind) || intent == lastDelivered) {
            return;
        }
        lastDelivered = intent;
        Class<?> type;
        try {
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Service service = service(type.asSubclass(Service.class));
        service.onStartCommand(intent, 0, ++startId);
        // An IntentService works on its own looper. It is drained so the work is done before
        // settle moves on, then destroyed as it would stop itself once idle.
        if (service instanceof IntentService) {
            drain((IntentService) service);
            services.remove(type).destroy();
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the IntentService's worker has handled all that it was given. */
    static void drain(IntentService service) {
        try {
            // Reads IntentService's private looper by name; this breaks if the platform renames
            // the field.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            shadowOf((Looper) field.get(service)).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's media store: keeps the rows it is given and tells their MIME types. */
    static final class MediaStoreProvider extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri table, ContentValues values) {
            // Row ids count from 1 in each table: the first insert gives table/1.
            Uri row = Uri.withAppendedPath(table, String.valueOf(rows.size() + 1));
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri row) {
            ContentValues values = rows.get(row);
            return values != null ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri table, String selection, String[] selectionArgs) {
            int before = rows.size();
            // The selection text is ignored: a row goes when its DATA equals the first argument,
            // in any table.
            rows.values().removeIf(values -> values.getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0]));
            return before - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

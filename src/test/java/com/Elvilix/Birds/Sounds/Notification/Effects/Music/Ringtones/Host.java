package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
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
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private Intent lastDelivered;

    Host() {
        // Every sound plays for 2 s once prepared for 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        // The player takes every bind but the cache's.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                service(AudioCacheService.class).onBind(cacheIntent));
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
        for (int round = 0; round < 100; round++) {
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
     * Robolectric lists binds among the starts: the cache's bind has no action, and a bind that
     * goes with a start is the very intent just started.
     */
    void deliver(Intent intent) {
        if (intent.getAction() == null || intent == lastDelivered) {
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
        if (service instanceof IntentService) {
            drain((IntentService) service);
            services.remove(type).destroy();
        }
    }

    /** Waits until the IntentService's worker has handled all that it was given. */
    static void drain(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            shadowOf((Looper) field.get(service)).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

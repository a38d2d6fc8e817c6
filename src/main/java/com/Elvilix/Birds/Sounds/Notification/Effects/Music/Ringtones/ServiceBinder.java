package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client a weak reference to the service, so the binder does not keep it alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    /**
     * Cleared once the service is collected, so a client must check get() for null before each
     * use.
     */
    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

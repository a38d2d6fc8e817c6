/*
 * Receives an item's new cache state, keyed by the item string.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

public interface StatusListener {
    void onStatusChanged(String item, CacheItem.CacheState status);
}

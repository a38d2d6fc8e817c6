/*
 * Keeps an insertion-ordered record of cached audio items, one CacheItem per key, guarded by the
 * map's own lock and stored as JSON through toJson and fromJson. Readers go through getItem, which
 * hands back item.copy() or CacheItem.empty() and never the live entry. Writers go through entry,
 * which creates an entry on first use and then calls trim. Trimming removes from the front of the
 * LinkedHashMap, so the earliest-created entries go first; each one's file is deleted and reported
 * to deleteCallback. setState reports real changes to statusListener after the lock is released.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The record of an audio cache: an entry per item key (the item's address) with its state, its
 * downloaded flag, its file and size. Past its capacity the oldest entry goes, with its file.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String item, String file, boolean deleted);
    }

    /**
     * Capacity 0 means entry() trims each new key right after adding it, so writes to this map do
     * not stay in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * Insertion order only: reading a key or writing it again does not move it, so the front is
     * the earliest-created entry, not the least used.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>();
    /**
     * Both listeners are volatile so other threads see the latest one without taking the lock; the
     * code reads each into a local once before calling it.
     */
    public volatile DeleteCallback deleteCallback;
    public volatile StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory() {
        // The path sits under external storage and is named from this class's package, giving the
        // package's Android/data files folder plus audio_cache. The folder is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    public synchronized boolean isTracked(String key) {
        return key != null && entries.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // A null key and an unknown key both yield CacheItem.empty() rather than null.
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        // Unknown keys get a new entry here. The compare and write happen under the lock, and the
        // listener is called once the lock is released.
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.state != state;
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        // These are two separate locked steps, so another thread can see the new size with the old
        // state between them.
        setSize(key, size);
        setState(key, state);
    }

    public synchronized void setSize(String key, int size) {
        entry(key).size = size;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).cached = downloaded;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        item.path = path;
        // fileName is recomputed from the path's last segment. The path must not be null, because
        // the File constructor rejects null.
        item.fileName = new File(path).getName();
    }

    /** A path in the cache folder, not used by any other entry, named after the item's address. */
    public synchronized String createFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        String extension = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.'), query > name.lastIndexOf('.') ? query : name.length()) : "";
        String base = Integer.toHexString(key.hashCode());
        File file = new File(getDirectory(), base + extension);
        // Suffixes _1, _2 and so on are tried until no file exists on disk and no entry claims the
        // path, e.g. base.mp3 taken leads to base_1.mp3.
        for (int count = 1; file.exists() || isPathUsed(file.getPath()); count++) {
            file = new File(getDirectory(), base + "_" + count + extension);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        // This is a linear scan; it is only called from createFileName while the lock is held.
        for (CacheItem item : entries.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the other map's entries that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, then this map is filled under its lock, so
        // the two locks are never held at once.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // Keys already present keep their own values. New ones are appended in the other
                // map's order.
                if (!entries.containsKey(entry.getKey())) {
                    entries.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The trim after merging can drop this map's own oldest entries and delete their files.
        trim();
    }

    private CacheItem entry(String key) {
        // The caller must hold the lock. fromJson calls this without the lock only on a map that
        // no other code holds yet.
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
            // The trim runs before the return. With capacity 3, adding a fourth key drops the
            // first.
            trim();
        }
        return item;
    }

    /** Drops the oldest entries past the capacity and deletes their files. */
    private synchronized void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
        // Size is rechecked on each pass, and removal goes through the iterator so the loop stays
        // valid.
        while (entries.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            iterator.remove();
            String path = oldest.getValue().path;
            DeleteCallback callback = deleteCallback;
            // Only files that exist are deleted and reported; the callback learns whether the
            // delete succeeded.
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (callback != null) {
                    callback.onDeleted(oldest.getKey(), path, deleted);
                }
            }
        }
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // One object is written per entry in map order, so loading restores the order. fileName is
        // not stored, because setPath rebuilds it.
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                    .put("cached", item.cached).put("path", item.path).put("size", item.size));
        }
        return array;
    }

    static AudioCacheMap fromJson(JSONArray array, int capacity) throws JSONException {
        // The map has no delete callback. A file holding more entries than the capacity loses its
        // earliest entries during load, and their audio files are deleted.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int index = 0; index < array.length(); index++) {
            JSONObject json = array.getJSONObject(index);
            String key = json.getString("key");
            CacheItem item = map.entry(key);
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.cached = json.getBoolean("cached");
            // Path goes through setPath so fileName is filled; state, flag and size are set on the
            // item directly.
            map.setPath(key, json.getString("path"));
            item.size = json.getInt("size");
        }
        return map;
    }
}

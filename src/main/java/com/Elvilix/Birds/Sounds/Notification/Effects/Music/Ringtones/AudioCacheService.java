/*
 * Runs a started and bound Android service that keeps one open audio cache map, starts helper
 * services to download, save, load and update its files, and reports every change as a local
 * broadcast. A download goes through download(), which marks the item QUEUED, picks its file path,
 * raises a foreground notification and starts FileDownloader. The downloader's broadcasts, handled
 * by FileDownloaderReceiver, move the item to DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR,
 * and bring the active count down. Each status change passes through internalListener, which
 * stamps lastChangeTime, so a save runs only when that is newer than lastSaveTime. Maps are shared
 * by name in a static registry, while savingFilename and loadingFilename hold the one save and one
 * load in flight.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every item operation of AudioCacheApi goes to the field cache and returns a neutral value ("",
 * false or CacheItem.empty()) once onDestroy has set it to null.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Added to every broadcast this service sends and required by each filter it registers, so a
     * receiver's filter must name this category to match.
     */
    public static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";

    /**
     * Actions sent through LocalBroadcastManager, so only receivers in this app's process get
     * them. The item-level ones carry the item under EXTRA_FROM_URI and its file under
     * EXTRA_TO_PATH.
     */
    public static final String BROADCAST_DELETED = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADED = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED";
    /**
     * EXTRA_FILE holds the item on STATUS_CHANGE and ERROR broadcasts, except the downloader ERROR
     * case, where it carries the error detail text instead.
     */
    public static final String EXTRA_FILENAME = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";
    public static final String EXTRA_FILE = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";
    /**
     * Actions read by onStartCommand; START and SET_ITEM are accepted there but change nothing.
     */
    public static final String ACTION_DOWNLOAD = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE";
    /**
     * With ACTION_SAVE_CACHE, true skips the save unless isCacheChanged() reports an unsaved
     * status change.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED";
    public static final String ACTION_LOAD_CACHE = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_START = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM";
    /**
     * EXTRA_PATH and EXTRA_KEY carry the file path and item key to and from AudioCacheUpdater.
     */
    public static final String EXTRA_PATH = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";
    public static final String EXTRA_KEY = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";
    /**
     * Capacity given to every AudioCacheMap this class creates.
     */
    private static final int defaultSoundCacheSize = 1024;
    static int defaultCacheSize() {
        return defaultSoundCacheSize;
    }
    /**
     * Name under which the open map is registered; empty means no named cache is open. Downloads
     * are tagged with it so their broadcasts can be matched to this map after a switch.
     */
    String currentCacheName = "";
    /**
     * Name of the save in flight; startSaver drops a second request for the same name until a
     * saver SAVED, CANCELLED or ERROR broadcast clears it to "". It is null until onCreate sets
     * it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight; loadCache drops a repeat of it, and the loader receiver clears
     * it on LOADED, CANCELLED or a failure.
     */
    private String loadingFilename;
    /**
     * When non-empty, the end of the save in flight starts a load of this name and clears it.
     */
    private String pendingLoadName = "";
    /**
     * SharedPreferences file that holds the "notfound_" flags written by markNotFound.
     */
    private static final String sprefCacheFileNames = "AudioCacheService";
    /**
     * Static, so it outlives a single service instance and is seen by any code that calls
     * getCache. It is created on the first registerCache; ConcurrentHashMap accepts no null key or
     * value, which registerCache's checks keep out.
     */
    private static Map<String,AudioCacheMap> sCaches;

    /**
     * A null cache removes the entry for that name; a null or empty name does nothing. For example
     * registerCache("birds", map) then registerCache("birds", null) leaves no entry for "birds".
     */
    public static void registerCache(String filepath,AudioCacheMap cache) {
        if (filepath != null && filepath.length() > 0)
        {
            if (sCaches == null)
                sCaches = new ConcurrentHashMap<>();
            if (sCaches != null)
            {
                if (cache != null)
                    sCaches.put(filepath,cache);
                else
                    sCaches.remove(filepath);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCache(String filepath) {
        AudioCacheMap result = null;
        if (filepath != null && filepath.length() > 0 && sCaches != null)
            result = sCaches.get(filepath);
        return result;
    }

    /**
     * Reads the flag markNotFound writes for this name, false when unset. The name must not be
     * null, since its length is read before any check.
     */
    static boolean wasNotFound(Context context,String filepath) {
        boolean result = false;
        if (filepath.length() > 0)
        {
            SharedPreferences spref = context.getSharedPreferences(sprefCacheFileNames,MODE_PRIVATE);
            if (spref != null)
                result = spref.getBoolean("notfound_" + filepath,false);
        }
        return result;
    }

    /**
     * Sets "notfound_" plus the name to true; apply() writes it to disk in the background, while
     * later reads in the process already see it.
     */
    private static void markNotFound(Context context,String filepath) {
        if (filepath != null && filepath.length() > 0)
        {
            SharedPreferences spref = context.getSharedPreferences(sprefCacheFileNames,MODE_PRIVATE);
            if (spref != null)
            {
                SharedPreferences.Editor editor = spref.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filepath,true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Set in onCreate; every broadcast helper and receiver registration needs it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * One id for both startForeground and the progress updates, so each progress notify replaces
     * the foreground notification instead of adding a second one.
     */
    static private int downloadNotificationId = R.id.audio_download_notification;
    /**
     * Goes up by one for each download started here and down on each matching DOWNLOADED,
     * CANCELLED or ERROR; it is clamped at 0, and reaching 0 saves a changed cache and leaves the
     * foreground.
     */
    private int activeDownloadCount;
    /**
     * Items started here or reported as downloading; download() returns true for them without
     * starting again. Emptied sets are replaced by null, and isPendingDownload treats null as
     * empty.
     */
    private Set<String> pendingDownloads;
    /**
     * System time in milliseconds of the last confirmed save; only the saver's SAVED broadcast
     * updates it.
     */
    private long lastSaveTime;
    /**
     * System time in milliseconds of the last status change or merge; compared with lastSaveTime
     * by isCacheChanged.
     */
    private long lastChangeTime;
    /**
     * Given to every map created here and reattached to registry maps when they are adopted, so
     * deletes the map performs are reported as DELETED, or as ERROR with the unable_to_delete_file
     * text.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String item, String file, boolean deleted) {
            if (deleted)
                broadcastDeleted(item,file);
            else
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file,file));
        }
    };
    /**
     * Created with the service object, before onCreate; it gets internalListener only in onCreate,
     * so status changes made before that are not broadcast.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(),deleteCallback);
    /**
     * Optional listener told of each status change after the STATUS_CHANGE broadcast, when set.
     */
    private StatusListener listener;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Each call counts one download; calling startForeground again with the same id replaces the
     * shown notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount += 1;
        startForeground(downloadNotificationId,notification);
    }

    /**
     * Registers the map first so the saver can find it by name, then starts AudioCacheSaver as a
     * foreground service, which on Android O and later expects that service to call
     * startForeground soon. A request for the name already saving is dropped, so repeated saves
     * collapse into one.
     */
    private void startSaver(String filepath,AudioCacheMap cache) {
        if (filepath != null && filepath.length() > 0 && cache != null)
        {
            if (!filepath.equals(savingFilename))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filepath,cache);
                intent.putExtra(EXTRA_FILENAME,filepath);
                savingFilename = filepath;
                ContextCompat.startForegroundService(this,intent);
            }
        }
    }

    /**
     * Saves the open map under whatever name is given, even one other than currentCacheName.
     */
    void saveCache(String filepath) {
        startSaver(filepath,cache);
    }

    /**
     * Like the other setters below, it changes the open map, and does nothing when there is none.
     */
    public void setItemSize(String item,int size) {
        if (cache != null)
            cache.setSize(item,size);
    }

    public void setItemSizeAndStatus(String item,int size,CacheItem.CacheState state) {
        if (cache != null)
            cache.setSizeAndState(item,size,state);
    }

    public void setItemStatus(String item,CacheItem.CacheState status) {
        if (cache != null)
            cache.setState(item,status);
    }

    /**
     * Sent when an item's file is complete, either from a downloader DOWNLOADED for this cache or
     * from an updater SAVED for another one.
     */
    void broadcastDownloaded(String item,String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI,item);
        intent.putExtra(EXTRA_TO_PATH,file);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the item cached with its file on disk, so no download starts.
     */
    private void broadcastAlreadyInCache(String item,String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI,item);
        intent.putExtra(EXTRA_TO_PATH,file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 5000 and a save at 4000 gives true; a SAVED at 6000 makes it false
     * until the next status change. Both start at 0, so a new service reports no change.
     */
    private boolean isCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused; setContentText and setProgress change this shared builder, so a later
     * build() carries the last text and progress set. Its "audio_cache" channel is created in
     * onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * With no map registered under the name, a fresh map is registered and the loader started for
     * it, and loadIt has no effect. Otherwise the registered map is adopted, with callback and
     * listener reattached; when loadIt is true and it differs from the open map, it is given the
     * open map through mergeFrom before replacing it.
     */
    void openCache(String filepath,boolean loadIt) {
        AudioCacheMap oldCache = getCache(filepath);
        if (oldCache == null)
        {
            cache = new AudioCacheMap(defaultCacheSize(),deleteCallback);
            cache.statusListener = internalListener;
            registerCache(filepath,cache);
            loadCache(filepath);
        }
        else
        {
            oldCache.deleteCallback = deleteCallback;
            oldCache.statusListener = internalListener;
            if (loadIt && cache != null && oldCache != cache)
                oldCache.mergeFrom(cache);
            cache = oldCache;
        }
        // Set in both branches, so downloads started from now on are tagged with this name.
        currentCacheName = filepath;
    }

    /** Sends the autoplay intent that a download was given, when it asked to be played. */
    private void playIfAsked(boolean autoplay,PendingIntent autoplayIntent) {
        // CanceledException is swallowed, so a cancelled target only means nothing is played.
        if (autoplay && autoplayIntent != null)
        {
            try {
                autoplayIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
            }
        }
    }

    /**
     * Creates the set on first use; ArraySet ignores an item already present.
     */
    private void addPendingDownload(String item) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(item);
    }

    /**
     * Same as download() with no force, no autoplay and no autoplay target.
     */
    public boolean queueDownload(String item) {
        return download(item,false,false,null);
    }

    /**
     * Returns true when the item is already pending, already cached with its file present, or a
     * download was started; false when there is no map, the item is null or empty, or downloads
     * are not allowed.
     */
    public boolean download(String item,boolean force,boolean autoplay,PendingIntent autoplayIntent) {
        // Checked before the null checks, so a pending item returns true even when the map is
        // gone.
        if (isPendingDownload(item))
        {
            return true;
        }
        if (this.cache == null || item == null || item.length() == 0)
        {
            return false;
        }
        // A forced request skips this check; a cached item whose file has gone falls through and
        // is downloaded again.
        if (!force && cache.isCached(item))
        {
            String filepath = cache.getPath(item);
            if (new File(filepath).exists())
            {
                // Setting READY goes through internalListener, so listeners get a STATUS_CHANGE as
                // well as the ALREADY_IN_CACHE broadcast.
                cache.setState(item, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(item,filepath);
                playIfAsked(autoplay,autoplayIntent);
                return true;
            }
        }

        // When DownloadSettings.isAllowed() is false nothing in the map changes and the caller
        // gets false.
        if (DownloadSettings.isAllowed()) {
            // QUEUED is set first so listeners see the item before its path is chosen.
            cache.setState(item, CacheItem.CacheState.QUEUED);

            File cacheDirectory = new File(cache.getDirectory());
            // mkdirs does nothing when the folder already exists.
            cacheDirectory.mkdirs();
            // The new file name is stored in the map before the intent is built, so EXTRA_TO_PATH
            // is read back from the map.
            String path = cache.createFileName(item);
            cache.setPath(item, path);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, item);
            intent.putExtra(EXTRA_TO_PATH, cache.getPath(item));
            intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",autoplay);
            // Lets FileDownloaderReceiver tell whether the download belongs to the open cache when
            // its broadcasts arrive, even after a switch.
            intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",currentCacheName);
            intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",autoplayIntent);
            intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE",false);
            ArrayList<String> list = new ArrayList<>();
            list.add("text/html");
            intent.putStringArrayListExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", list);
            // The foreground notification and the activeDownloadCount increment belong only to a
            // started download; its DOWNLOADED, CANCELLED or ERROR broadcast brings the count down.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            // Started after the foreground notification and count are set up, so the count already
            // includes this download when its end broadcast arrives.
            startService(intent);
            // From here on a second download() of this item returns true at the first check
            // without starting again.
            addPendingDownload(item);
            return true;
        }
        else
            return false;
    }

    /**
     * Empty when no map is open.
     */
    public String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    /** The path of a file of the cache folder, by its name. */
    public String getFilePath(String fileName) {
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Detaches the open cache from this service and starts an empty one. The map stays
     * registered under its name, so a save that was started for it still finds it.
     */
    void unloadCache(String filepath) {
        // Acts only when the name is the open cache; for any other name nothing changes. Clearing
        // the old map's listener and callback stops it from reporting through this service.
        if (filepath != null && filepath.equals(currentCacheName)) {
            if (cache != null) {
                cache.statusListener = null;
                cache.deleteCallback = null;
            }
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = internalListener;
            currentCacheName = "";
        }
    }

    /**
     * A null or empty name, or the name already loading, does nothing. The loader is started with
     * plain startService, and a pendingLoadName equal to this name is cleared so it is not loaded
     * twice.
     */
    void loadCache(String filepath) {
        if (filepath != null && filepath.length() > 0)
        {
            if (!filepath.equals(loadingFilename))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filepath);
                loadingFilename = filepath;
                startService(intent);
                if (filepath.equals(pendingLoadName))
                    pendingLoadName = "";
            }
        }
    }

    /**
     * Sent by deleteCallback and by deleteItem after a file is removed.
     */
    void broadcastDeleted(String item, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI,item);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true for any cached item, even though the delete runs later and may fail; false when
     * there is no map, the item is empty, downloads are not allowed, or the item is not cached. A
     * cached item with an empty path returns true with no change.
     */
    public boolean deleteItem(String item) {
        if (cache == null || item == null || item.length() == 0)
            return false;
        if (!DownloadSettings.isAllowed())
            return false;
        if (cache.isCached(item))
        {
            String filepath = cache.getPath(item);
            if (filepath != null && filepath.length() > 0)
            {
                if (new File(filepath).exists())
                {
                    // Captured now because onResult may run after cache has been replaced.
                    final AudioCacheMap deletingCache = cache;
                    // FileDeleteTask takes the path as its argument and reports success or failure
                    // to onResult.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result)
                            {
                                // The callback runs after the delete finishes, when a cache switch
                                // or onDestroy may have replaced cache; it updates the map that
                                // held the item.
                                deletingCache.setDownloaded(item,false);
                                deletingCache.setState(item,CacheItem.CacheState.READY);
                                broadcastDeleted(item,filepath);
                            }
                            else
                            {
                                // On failure the map keeps the item as downloaded and only an
                                // ERROR broadcast goes out.
                                broadcastErrorMessage(item,getString(R.string.unable_to_delete_file, filepath));
                            }
                        }
                    }).execute(filepath);
                }
                else
                {
                    // The file is already gone, so the map is marked not downloaded and READY at
                    // once, without any DELETED broadcast.
                    cache.setDownloaded(item,false);
                    cache.setState(item,CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Ignored when no map is open.
     */
    public void setItemDownloaded(String item,boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(item,downloaded);
    }

    /**
     * Each getter below falls back to an empty item, false or "" when no map is open.
     */
    public CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public boolean isItemTracked(String key) {
        return cache != null ? cache.isTracked(key) : false;
    }

    public boolean isItemCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    public String getItemPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public String getItemFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    /**
     * Carries an empty EXTRA_FILE and no message, for failures that name no item.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILE,"");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the item under EXTRA_FILE and the readable text under EXTRA_ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String item,String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_ERROR_MESSAGE,message);
        intent.putExtra(EXTRA_FILE,item);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load is applied or after a merge-and-delete load succeeds.
     */
    void broadcastLoaded(String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME,filepath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load in flight reports that it was cancelled.
     */
    void broadcastCancelled(String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILENAME,filepath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null item or when no downloads are pending.
     */
    boolean isPendingDownload(String item) {
        return pendingDownloads != null && item != null && pendingDownloads.contains(item);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager is set first because the receiver registrations below need it; the
     * notification channel must exist on Android O and later before the download notification can
     * show.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mNotificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            mNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mNotificationChannel.setShowBadge(false);
            mNotificationChannel.enableLights(false);
            mNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mNotificationChannel);
        }
        // A null or shared EMPTY map is replaced with a new one, so the service starts on a map of
        // its own.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(defaultCacheSize(),deleteCallback);
        }
        // The map from the field initializer has no listener until here; maps made in openCache
        // and unloadCache attach it themselves.
        cache.statusListener = internalListener;

        // Each receiver is created and registered only when its field is null, so one instance
        // registers it once; onDestroy unregisters it and clears the field.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(BROADCAST_CATEGORY);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(BROADCAST_CATEGORY);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSaver call is not dropped.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(BROADCAST_CATEGORY);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in flight, so the first loadCache call is not dropped.
                loadingFilename = "";
            }
        }

        // Listens for AudioCacheUpdater results, which end downloads forwarded to another cache
        // file.
        if (updaterReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
        intentFilter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
        intentFilter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
        intentFilter.addCategory(BROADCAST_CATEGORY);
        updaterReceiver = new AudioCacheUpdaterReceiver();
        if (updaterReceiver != null)
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Returning true asks the platform to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are removed first, so later saver results no longer reach this instance.
     * savingFilename is reset on removal, so the save of a changed cache below is not dropped as a
     * duplicate.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveChangedCache();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        // After this every item operation returns its neutral value.
        cache = null;
        super.onDestroy();
    }

    /**
     * Saves the open map under currentCacheName only when a status change is newer than the last
     * save; with no name open, startSaver ignores the request.
     */
    private void saveChangedCache() {
        if (isCacheChanged())
        {
            saveCache(currentCacheName);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action; every path returns START_NOT_STICKY, so the platform does
     * not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_SAVE_CACHE))
        {
            // A missing name falls back to the open cache; when both are empty, saveCache ignores
            // the request.
            String filepath = intent.getStringExtra(EXTRA_FILENAME);
            if (filepath == null || filepath.length() == 0)
            {
                if (currentCacheName != null && currentCacheName.length() > 0)
                    filepath = currentCacheName;
            }
            // Example: with onlyIfChanged true and lastChangeTime 3000 against lastSaveTime 5000
            // nothing is saved; without the extra it saves regardless.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,false);
            if (!onlyIfChanged || isCacheChanged())
            {
                saveCache(filepath);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Same fallback to the open cache as for saving; loadCache drops an empty name.
            String filepath = intent.getStringExtra(EXTRA_FILENAME);
            if (filepath == null || filepath.length() == 0)
            {
                if (currentCacheName != null && currentCacheName.length() > 0)
                    filepath = currentCacheName;
            }
            loadCache(filepath);
        }
        else if (action.equals(ACTION_START))
        {
            // nothing to do
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // Reads the same extra keys that download() writes to the downloader intent.
            String item = intent.getStringExtra(EXTRA_FROM_URI);
            boolean force = intent.getBooleanExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
            download(item,force,autoplay,autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String item = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(item);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Every status change from the open map is time-stamped, broadcast as STATUS_CHANGE with the
     * state's name and the item, then passed to listener when one is set.
     */
    private StatusListener internalListener = new StatusListener() {
        @Override
        public void onStatusChanged(String item, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(BROADCAST_CATEGORY);
            intent.putExtra(EXTRA_STATUS,status.name());
            intent.putExtra(EXTRA_FILE,item);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(item,status);
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Each downloader broadcast is accepted when its tagged cache name equals currentCacheName or
     * the open map tracks the item; otherwise it is ignored, except that DOWNLOADED for another
     * cache is forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // Example: a download tagged "birds" while "birds" is open gives true; after a switch
            // to "music" it gives false, and only items "music" tracks are still updated.
            boolean isCurrentCache = cacheName != null ? cacheName.equals(currentCacheName) : false;
            if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String item = intent.getStringExtra(EXTRA_FROM_URI);
                // The item is added to pendingDownloads here too, so a download this map did not
                // start is still counted as pending.
                if (item != null && item.length() > 0 && (isCurrentCache || cache.isTracked(item))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(item, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(item);
                    broadcastDownloading(item, path);
                }
            }
            if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String item = intent.getStringExtra(EXTRA_FROM_URI);
                if (item != null && item.length() > 0)
                {
                    if (isCurrentCache || cache.isTracked(item)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(item, true);
                        cache.setState(item, CacheItem.CacheState.DOWNLOADED);
                        playIfAsked(intent.getBooleanExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",false),
                                (PendingIntent) intent.getParcelableExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT"));
                        // Read before the item is removed below, since isPendingDownload would be
                        // false afterwards.
                        boolean wasDownloading = (isCurrentCache || isPendingDownload(item));
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(item);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(item, path);
                        // Example: two downloads give a count of 2; the first end leaves 1 and the
                        // notification stays; the second gives 0, saves a changed cache and
                        // removes the notification with stopForeground(true).
                        if (wasDownloading)
                        {
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveChangedCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the open map also tracks the item, so both caches can record
                    // the same file.
                    if (!isCurrentCache)
                    {
                        // the download belongs to another cache file; let the updater record it there
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheName != null && !cacheName.isEmpty() && item != null && !item.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent retrievedIntent = new Intent("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // Copies every downloader extra, including the autoplay ones, then
                            // sets the cache name, key and path the updater reads.
                            if (intent != null)
                                retrievedIntent.putExtras(intent.getExtras());
                            retrievedIntent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",cacheName);
                            retrievedIntent.putExtra(EXTRA_KEY,item);
                            retrievedIntent.putExtra(EXTRA_PATH,path);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // startService before it.
                            ContextCompat.startForegroundService(AudioCacheService.this,retrievedIntent);
                        }
                    }
                }
            }
            // The shown file name is the text after the last '/', or else the last '\\'; for
            // example "/files/audio/a1.mp3" shows "a1.mp3". Missing byte counts read as 0, and
            // both longs are cast to int for setProgress.
            if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String item = intent.getStringExtra(EXTRA_FROM_URI);
                if (item != null && item.length() > 0 && (isCurrentCache || cache.isTracked(item))) {
                    long downloaded = intent.getLongExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES",0);
                    long total = intent.getLongExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES",0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    String filename = "";
                    if (path != null)
                    {
                        int index = path.lastIndexOf('/');
                        if (index < 0)
                            index = path.lastIndexOf('\\');
                        if (index >= 0)
                            filename = path.substring(index + 1);
                        else
                            filename = path;
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total,(int)downloaded,false)
                            .build();
                    notificationManager.notify(downloadNotificationId, notification);
                }
            }
            // Unlike DOWNLOADED, the item leaves pendingDownloads only when the broadcast belongs
            // to the open cache or the item was pending.
            if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String item = intent.getStringExtra(EXTRA_FROM_URI);
                if (item != null && item.length() > 0 && (isCurrentCache || cache.isTracked(item))) {
                    cache.setState(item, CacheItem.CacheState.CANCELLED);
                    boolean wasDownloading = (isCurrentCache || isPendingDownload(item));
                    if (wasDownloading)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(item);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A non-empty detail is sent in EXTRA_FILE with no item; otherwise broadcastError
            // sends an empty EXTRA_FILE.
            if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra(EXTRA_FROM_URI);
                if (item != null && item.length() > 0 && (isCurrentCache || cache.isTracked(item))) {
                    cache.setState(item, CacheItem.CacheState.ERROR);
                    String errorDetail = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorDetail != null && errorDetail.length() > 0)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ERROR);
                        broadcast.addCategory(BROADCAST_CATEGORY);
                        broadcast.putExtra(EXTRA_FILE, errorDetail);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();
                    boolean wasDownloading = (isCurrentCache || isPendingDownload(item));
                    if (wasDownloading)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(item);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Sent when the downloader reports it began fetching an item of this cache.
     */
    void broadcastDownloading(String item, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI,item);
        intent.putExtra(EXTRA_TO_PATH,path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only a result for the save in flight is acted on; each of its three ends clears
     * savingFilename and starts any pending load. Only SAVED updates lastSaveTime, so after
     * CANCELLED or ERROR the cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFilename))
                {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(BROADCAST_CATEGORY);
                    broadcast.putExtra(EXTRA_FILENAME,name);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFilename))
                {
                    broadcastCancelled(name);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED either applies a load of the open cache or, with MERGE_AND_DELETE, folds another
     * cache file into the open map; failures are reported only for plain loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filepath = intent.getStringExtra(EXTRA_FILENAME);
                if (filepath != null && filepath.length() > 0) {
                    boolean mergeAndDispose = intent.getBooleanExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",false);
                    if (mergeAndDispose)
                    {
                        // merge the loaded cache into the current one, then delete its file
                        boolean result = false;
                        // The loaded name must differ from the open one, and a map must be
                        // registered under it; otherwise nothing changes and no LOADED is sent.
                        if (filepath.length() > 0 && !filepath.equals(currentCacheName))
                        {
                            AudioCacheMap preCache = getCache(filepath);
                            if (preCache != null)
                            {
                                preCache.deleteCallback = deleteCallback;
                                preCache.statusListener = internalListener;
                                // As in openCache, the registered map is given the open map
                                // through mergeFrom and then becomes the open map.
                                if (preCache != cache && cache != null)
                                    preCache.mergeFrom(cache);
                                cache = preCache;
                                // Registered under the open name, so later saves write the merged
                                // map under currentCacheName.
                                registerCache(currentCacheName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files folder; the old file is deleted in the background and its
                                // result is not used.
                                File file = getFileStreamPath(filepath);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask.FileDeleteListener handler = new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    };
                                    new FileDeleteTask(handler).execute(path);
                                }
                                // The old name is flagged in preferences and dropped from the
                                // registry, so wasNotFound reports true for it afterwards.
                                markNotFound(AudioCacheService.this,filepath);
                                if (sCaches != null)
                                    sCaches.remove(filepath);
                                result = true;
                            }
                        }
                        if (result)
                        {
                            // Stamped so the next saveChangedCache writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filepath);
                        }
                    }
                    else
                    {
                        // Applied only when the loaded name is still the open cache; a load
                        // finishing after a switch changes nothing.
                        if (filepath.equals(currentCacheName))
                        {
                            // loadIt is true, so the map held in memory is passed to the loaded
                            // map through mergeFrom.
                            openCache(filepath, true);
                            if (filepath.equals(pendingLoadName))
                                pendingLoadName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filepath);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel of the load in flight is reported.
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(loadingFilename)) {
                    broadcastCancelled(name);
                    loadingFilename = "";
                }
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge mode a missing file only sets the not-found flag, with no broadcast;
                // for the plain load in flight it sends ERROR and clears loadingFilename.
                String filepath = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDispose = intent.getBooleanExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",false);
                if (mergeAndDispose)
                {
                    markNotFound(AudioCacheService.this,filepath);
                }
                else
                {
                    if (filepath != null && filepath.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge mode are ignored; only the plain load in flight reports one.
                String filepath = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDispose = intent.getBooleanExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",false);
                if (!mergeAndDispose)
                {
                    if (filepath != null && filepath.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Ends downloads that FileDownloaderReceiver forwarded to AudioCacheUpdater for another cache
     * file. SAVED plays the item when asked and broadcasts DOWNLOADED, and lowers the count only
     * for a pending item.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_KEY);
                if (name != null && name.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    playIfAsked(intent.getBooleanExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",false),
                            (PendingIntent) intent.getParcelableExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT"));
                    if (isPendingDownload(name)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(name);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(name, path);
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveChangedCache();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(name, path);
                }
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater send no broadcast; they only clear a
                // pending item and lower the count, with the same save and stopForeground at 0.
                String name = intent.getStringExtra(EXTRA_KEY);
                if (name != null && name.length() > 0 && isPendingDownload(name)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(name);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveChangedCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra(EXTRA_KEY);
                if (name != null && name.length() > 0 && isPendingDownload(name)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(name);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveChangedCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}

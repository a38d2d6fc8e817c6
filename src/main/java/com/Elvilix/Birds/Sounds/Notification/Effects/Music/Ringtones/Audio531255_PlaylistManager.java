/*
 * Runs playlist jobs on a background worker: loading a playlist from a file, expanding the loaded
 * playlist with tracks named by string-array resources, and saving a playlist to a file. Callers
 * start it with intents whose action picks the job, and results go back as local broadcasts
 * carrying the file name, the playlist id or a status name. Each status change goes to the status
 * field and, synchronously, to a private SharedPreferences file, so the static isLoading,
 * isExpanding and isSaving checks can read it from any context. The loaded or expanded playlist
 * sits in a static field that the save action and the next expansion start from. A cancel intent
 * is caught in onStartCommand on the main thread, where it flags the loader and expander that the
 * worker thread is using.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, intents reach onHandleIntent one at a time on a single worker thread, so a
 * load, an expand and a save never overlap within one instance.
 */
public class Audio531255_PlaylistManager extends IntentService
{
    /**
     * Used only when a load intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms, one
     * day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;
    private static final String ACTION_LOAD = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.action.CANCEL";
    private static final String ACTION_PREFIX = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.";
    private static final String EXTRA_FILENAME = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * All result broadcasts share this prefix, followed by the event name, so a receiver can
     * register for each event by its full action.
     */
    private static final String ACTION_BROADCAST_FILE_PREFIX = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_FILE_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_FILE_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_FILE_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_FILE_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_FILE_PREFIX + "ERROR";
    private static final String SHARED_PREFS_FILENAME = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager";
    private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any single service instance and is shared by all of them. It is
     * replaced only after a successful load or expansion, and ACTION_SAVE and ACTION_EXPAND both
     * read it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * broadcastError and the not-loaded broadcast send its name, so it must be set before they
     * run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand, and never cleared in this class.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader the last load or save created, so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Created in onCreate and used by every broadcast, which therefore reach receivers inside this
     * app only.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio531255_PlaylistManager()
    {
        super("Audio531255_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the playlist stored in the given file,
     * without any limit on the age of that file.
     */
    static Intent createLoadIntent(Context context, String file)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio531255_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // A max age of 0 turns off the staleness check in loadPlaypermission, so a playlist loaded
        // through this intent is accepted however old its file is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0l);
        return intent;
    }

    /**
     * Returns the playlist read from the file, or null when the load failed, was cancelled, found
     * no file or found a file older than the limit. In each null case except cancellation it also
     * records a status that says why. A successful load sets FRESH and hands the playlist to
     * AudioService before the caller broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist mainPlaylist = null;
        // The new loader goes into the field right away, so a cancel arriving mid-load marks this
        // loader and not an older one.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            long fileLastModified = -1;
            long currentTime;
            long fileAge;
            // This local variable shadows the field. It is set only by the catch blocks; a failed or
            // stale load sets its status below, and onHandleIntent reports a cancelled one.
            PlaylistStatus status = null;

            try
            {
                currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null without setting a status here. onHandleIntent then
                // sees the cancelled loader and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)
                {
                    return mainPlaylist;
                }

                // Function can terminate here if playlist file is too old compared to maxAgeMilliseconds
                fileLastModified = loader.lastModified;
                // The current time is taken before the load, so time spent loading does not add to
                // the age.
                fileAge = currentTime - fileLastModified;
                // With maxAgeMilliseconds at the default 86,400,000, a file modified 25 hours
                // earlier has an age of 90,000,000, which is above the limit, so the result is
                // STALE and null. A negative age, meaning a modification time later than now, is
                // treated as stale as well.
                if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds))
                {
                    setStatus(PlaylistStatus.STALE);
                    return mainPlaylist;
                }

                mainPlaylist= new Playlist(loader, this);
                if (mainPlaylist != null)
                {
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(mainPlaylist);
                }
            }
            catch (FileNotFoundException exception)
            {
                // A missing file is not logged, unlike other I/O errors. It only gets NOT_FOUND,
                // which the not-loaded broadcast later carries.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            if (status != null)
            {
                setStatus(status);
            }
        }
        return mainPlaylist;
    }

    /**
     * Reads the last status written by any instance. It falls back to UNKNOWN when nothing has
     * been saved yet. Enum valueOf throws if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        String statusString;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_FILENAME,
                Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(SHARED_PREFS_STATUS_KEY))
        {
            statusString = preferences.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader wrapped around it, then broadcasts either SAVED with
     * the file name or an error. A null playlist, a null filename or an empty filename skips the
     * write and takes the error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean errorSaving = true;
        PlaylistStatus status;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel or onDestroy acts on this save
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                errorSaving = false;
            }
            catch (IOException exception)
            {
                exception.printStackTrace();
            }
        }

        // The status is set to ERROR_SAVING before broadcastError, because the broadcast reports
        // the current status field.
        if (errorSaving)
        {
            status = PlaylistStatus.ERROR_SAVING;
            setStatus(status);
            broadcastError(filename, null);
        }
        else
        {
            broadcastSaved(filename);
        }
    }

    /**
     * EXPANDING counts as loading too, so this is true during either a load or an expansion.
     */
    static boolean isLoading(ContextWrapper context)
    {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            loading = true;
        }

        return loading;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING)
        {
            expanding = true;
        }

        return expanding;
    }

    /**
     * EXPANDING also counts as saving here, since an expansion can end in a save.
     */
    static boolean isSaving(ContextWrapper context)
    {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            saving = true;
        }

        return saving;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Keeps the in-memory field and the stored preference in step. Every status change in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(SHARED_PREFS_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_FILENAME,
                Context.MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit(); // Transaction is committed synchronously
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager has to exist before any intent is handled, because every result
        // path sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still pending or running is marked cancelled, unless the service status
        // is SAVING, so that a save in progress is not cut off.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.expanderState == Playlist.PlaylistBuilder.ExpanderState.PENDING || expander.expanderState == Playlist.PlaylistBuilder.ExpanderState.RUNNING))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status field's current name along with whichever of the file name and the playlist
     * id are non-null, so callers must set the failure status first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is stored before the filename is checked, so isLoading reports true even for
            // a request that fails at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is absent, the one-day default applies. createLoadIntent always puts 0,
            // which means no limit.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Any of the three cancellation signals wins over the load result, even when
                // loadPlaylist returned a playlist. That playlist has already been passed to
                // AudioService, but loadedPlaylist is not updated.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // A null playlist here means a failed, stale or missing load. The broadcast
                    // carries the status that loadPlaylist recorded, for example STALE or
                    // NOT_FOUND.
                    if (playlist == null)
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    else
                    {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion always starts from the static loaded playlist, so a load or an earlier
            // expansion must have succeeded first.
            Playlist startingPlaylist = loadedPlaylist;
            if (startingPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            boolean save = false;
            String filename;
            Playlist expandedPlaylist = null;
            String inputPlaylistId = startingPlaylist.id;
            // Each resource id defaults to 0 when the extra is absent.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypeNames;
            Resources resources;

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only when the caller asks for it. A null filename still passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
            {
                save = true;
            }

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, startingPlaylist.id);
            }
            else
            {
                resources = this.getResources();

                if (resources != null)
                {
                    // The builder is seeded with the starting playlist's id and its expanded
                    // value. The settings copied below carry the name, owner, shuffle mode, repeat
                    // mode and current position over to the new playlist.
                    expander = new Playlist.PlaylistBuilder(startingPlaylist.id, startingPlaylist.expanded);

                    if (expander != null)
                    {
                        files = resources.getStringArray(filesId);
                        titles = resources.getStringArray(titlesId);
                        descriptions = resources.getStringArray(descriptionsId);
                        trackTypeNames = resources.getStringArray(trackTypesId);

                        expander.name = startingPlaylist.name;
                        expander.ownerClassName = startingPlaylist.ownerClassName;
                        expander.shuffleMode = startingPlaylist.shuffleMode;
                        expander.currentIndex = startingPlaylist.currentIndex;
                        expander.repeatMode = startingPlaylist.repeatMode;

                        // The four arrays are passed side by side, in the same order, to
                        // addTracks, and build produces the expanded playlist.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
                    }
                }
            }

            // This check follows the build, so a cancel that came in during expansion reports
            // CANCELLED_EXPANDING even if a playlist was built.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylistId);
            }
            else
            {
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist here. loadedPlaylist still
                    // refers to the starting one until broadcastPlaylistExpanded replaces it on the
                    // next line.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (save)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again itself, but only when both the playlist and the
            // filename are present.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Besides broadcasting the id, this makes the expanded playlist the new static loadedPlaylist.
     * Later saves and expansions therefore start from it.
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Records the loaded playlist as loadedPlaylist before telling receivers, so a receiver that
     * reacts by starting an expand or save sees it.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker thread is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if (loader != null)
                {
                    // Marking the loader as cancelled lets loadPlaylist and onHandleIntent see the
                    // cancellation through isCancelled once the current load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy and its own cancellation of pending
                // work.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}

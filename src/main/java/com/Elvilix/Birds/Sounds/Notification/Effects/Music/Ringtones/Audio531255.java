/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService, and can set a chosen
 * track as the ringtone, notification or alarm sound. onStart binds the player and cache services
 * and registers local broadcast receivers, and onStop saves an expandable playlist and undoes that
 * work. The playlist field is the shared state: playlist-manager broadcasts replace it, the
 * service connection and syncServicePlaylist reconcile it with the service's copy, and the
 * RecyclerView adapter draws it. Setting a sound passes through write-settings and storage
 * permission checks, which park the request in pendingPermissionRequest and pendingPermissionIndex
 * until a result callback resumes it. Track info is fetched by background tasks whose callbacks
 * post their UI work to the main-thread handler.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio531255 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. updatePlaybackUi and the service receiver compare it with
     * the no_track string to decide whether a real title is on screen, and it is kept in instance
     * state under "StatusText".
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection arrives and cleared in onStop, so onStart binds the cache
     * service again only after an unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync does not
     * outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Index of this class inside the activity_000_classes array, or -1 when no entry matches; the
     * share actions use it to fetch a fallback title.
     */
    int activityIndex = -1;
    /**
     * Holds 1, 2 or 3 (ringtone, notification or alarm), the same numbers used as context-menu
     * group ids and as permission request codes; -1 means no request is waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track whose sound request is waiting for a permission result; -1
     * when none.
     */
    private int pendingPermissionIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint; onCreate replaces it through applyToolbarTheme before any control is tinted.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect.
     * serviceBinding is set as soon as bindService is called, so onStart does not start a second
     * bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries populateContextMenu adds and whether
     * onContextItemSelected acts on them; optionsShareEnabled does the same for the options-menu
     * share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Visibility that the blink runnable applies on its next tick.
     */
    private boolean titleVisible = false;
    private View trackInfoView;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background-task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Contents of the track-info dialog. onPrepareDialog copies them into the views, and
     * onSaveInstanceState stores them so the dialog can be rebuilt after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched; non-null while the loading spinner is up. It is
     * saved as "GettingTrackInfo" so the lookup can be restarted after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; the loading dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Most recent live-stream URL whose lookup returned empty metadata; isNewBadUrl skips a second
     * query for it. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * True when the playlist is loaded and expanded through the playlist manager service instead
     * of being built directly from resources. It controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. When the service is idle, or
     * paused on another playlist, the first track is started once and the flag is cleared.
     */
    private boolean pendingRefresh;
    private int rotation = -1;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once and
     * then reset.
     */
    private int autoPlayTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null until the options menu is built or when the playlist cannot be
     * expanded. startProgressWhenReady records a spinner request made before the item existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi pendingLoader;

    /**
     * Binding to the player service. On connect it reconciles the two playlists, then resumes any
     * pending auto-play or first-launch playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, so calls go straight to it;
            // the following steps still check audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // Draws the controls from the service state before the playlists are reconciled, so
            // the seek bar and title are right even if no playlist is loaded yet.
            updatePlaybackUi();
            // A service already paused on this playlist starts the blinking time display straight
            // away, because no STATE_CHANGED broadcast will come for a pause that happened
            // earlier.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlayerState playerState = audioService.getPlayerState();
                if (playerState == AudioService.PlayerState.Paused) {
                    beginTitleBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist with the same identity, the
                // activity adopts the service's object so both share one current index and state.
                // Otherwise the service is given the activity's playlist.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // A new binding starts with no retries counted and without
                        // stop-after-this-track, so earlier failures do not cut the next playback
                        // short.
                        audioService.retryCount = 0;
                        audioService.setStopAfterTrack(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setStopAfterTrack(false);
                }
                // An auto-play index from the launching intent takes priority over the
                // first-launch refresh. Both flags are cleared so the playback does not start a
                // second time on the next bind or reload. As in refreshPlaylistView, the refresh
                // does not interrupt a track already running.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    // && binds tighter than ||, so this reads: the service is stopped, or it is
                    // paused on a different playlist. Example: paused on this same playlist,
                    // nothing is started and the pause is kept.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    pendingRefresh = false;
                }
            }

            // The icons follow the effective modes, which prefer the values saved in preferences
            // over the playlist's own.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. On connect it makes sure the shared "audio_cache.dat" is the
     * open cache, merges this activity's own cache file into it, then starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;
            if (audioCacheService.cache != null) {
                // Nothing needs reopening when the shared cache is already the open one.
                if (!"audio_cache.dat".equals(audioCacheService.currentCacheName)) {
                    // A cache with no name is opened over directly; a named one is saved and
                    // unloaded first, as the branch below does.
                    if (audioCacheService.currentCacheName == null || audioCacheService.currentCacheName.length() <= 0) {
                        audioCacheService.openCache("audio_cache.dat", true);
                    } else {
                        // Store the cache that is open now before switching to the shared one
                        audioCacheService.saveCache(audioCacheService.currentCacheName);
                        audioCacheService.unloadCache(audioCacheService.currentCacheName);
                        audioCacheService.openCache("audio_cache.dat", false);
                    }
                }
            } else {
                audioCacheService.openCache("audio_cache.dat", false);
            }
            // Unless the service has noted that "Audio531255_cache.dat" was not found, or it is
            // already the open cache, an AudioCacheLoader is asked to merge that file into the
            // shared cache and then delete it.
            if (!AudioCacheService.wasNotFound(audioCacheService, "Audio531255_cache.dat")
                    && !"Audio531255_cache.dat".equals(audioCacheService.currentCacheName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        "Audio531255_cache.dat");
                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
                        true);
                audioCacheService.startService(intent);
            }
            // The sync runs only after the shared cache is open, because it reads cache items
            // through audioCacheService.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio531255.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // After a disconnect the next onStart binds again, since the flag is now false.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private DelayedBlinker titleBlinker = new DelayedBlinker(new Runnable() {
        @Override
        public final void run() {
            // Until setCurrentTimeText has looked up the time view, a tick changes nothing and
            // titleVisible keeps its value.
            if (currentTimeView != null) {
                // The view takes the current flag and the flag is then flipped, so successive
                // ticks alternate between shown and hidden.
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * These views are looked up lazily by the setters that use them. onStop drops trackTitleView
     * and seekBar, so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Reconciles cache records for each playlist track with the files on external storage and with
     * the player's live state, off the main thread. It returns whether any record changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio531255 activity;

        @Override
        protected final Object doInBackground(Object[] uris) {
            boolean foundChanges = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                String mediaState = Environment.getExternalStorageState();

                // Read-only storage still allows cached files to be found and played, so
                // "mounted_ro" counts as mounted here.
                boolean mediaMounted = "mounted".equals(mediaState) || "mounted_ro".equals(mediaState);
                // With auto download on, tracks left in the QUEUED state are handed back to the
                // download queue during the sync.
                boolean autoDownloadOnCellular = DownloadSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean servicePlaylistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When the service is playing another playlist, an empty item stands in for
                    // the current track; servicePlaylistMatch is then false, so no playback status
                    // is written for this playlist.
                    if (servicePlaylistMatch) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // The cancel check inside the loop lets onStop stop a long sync between tracks
                    // instead of only at the end.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean currentMatch;
                        // Both URIs are normalised and compared ignoring case, so two spellings of
                        // one track still match. Any null URI makes the match false.
                        if (currentTrack != null && item.uri != null && currentTrack.uri != null) {
                            currentMatch = AudioItem.normalizeUri(item.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                        } else {
                            currentMatch = false;
                        }
                        // Tracks the cache does not know about get no cache-status change.
                        if (activity.audioCacheService.isItemTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A record marked cached whose file is gone, or whose storage is
                            // unmounted, is marked not downloaded. Example: cached=true but the
                            // file was deleted, so it becomes not downloaded and a change is
                            // reported.
                            if (cacheItem.cached) {
                                if (!(mediaMounted && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    foundChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (mediaMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                foundChanges = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are resubmitted only for downloadable items that
                            // are not live streams, since a stream has no file to fetch.
                            if (autoDownloadOnCellular
                                    && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!servicePlaylistMatch || !currentMatch)) {
                                activity.audioCacheService
                                        .setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                foundChanges = true;
                            }
                        }
                        // The track the service is on takes its status from the player: STREAMING
                        // or PLAYING while playing, PAUSED while paused. A stopped player writes
                        // nothing here.
                        if (servicePlaylistMatch && currentMatch) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService
                                            .setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService
                                            .setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                foundChanges = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                foundChanges = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player there is no live state, so only the file-existence
                    // checks run.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isItemTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A cached record whose file is still present is already correct,
                                // so it does not count as a change.
                                if (mediaMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemDownloaded(uri, false);
                            } else {
                                // Records that are neither cached nor DOWNLOADED need no disk
                                // check and are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (mediaMounted && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            foundChanges = true;
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute; false also covers a missing playlist or
            // cache service.
            return foundChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled sync or one that changed nothing leaves the list untouched.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is gone or the name is null or empty; otherwise true only if
     * the path the service builds for the name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds share text. The title is followed by any show, season and episode in parentheses, and
     * a remote track also gets its URI. Example: title "Robin", show "Dawn", no season, episode
     * "3" gives "Robin (Dawn, 3)". With no title the URI alone is used, and a null track gives an
     * empty label. The result is always passed through the listening_to format.
     */
    private String buildTrackLabel(AudioItem track) {
        String label = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                boolean hasShowName = track.showName != null && track.showName.length() > 0;
                boolean hasSeasonName = track.seasonName != null && track.seasonName.length() > 0;
                boolean hasEpNumber = track.episodeNumber != null && track.episodeNumber.length() > 0;

                if (hasShowName || hasSeasonName || hasEpNumber) {

                    // Only the parts that are present are joined, each later part after ", ", so
                    // no leading or doubled commas appear.
                    StringBuilder sb = new StringBuilder(title + " (");
                    if (hasShowName) {
                        sb.append(track.showName);
                        if (hasSeasonName) {
                            sb.append(", " + track.seasonName);
                            if (hasEpNumber) {
                                sb.append(", " + track.episodeNumber);
                            }
                        } else if (hasEpNumber) {
                            sb.append(", " + track.episodeNumber);
                        }
                    } else if (hasSeasonName) {
                        sb.append(track.seasonName);
                        if (hasEpNumber) {
                            sb.append(", " + track.episodeNumber);
                        }
                    } else if (hasEpNumber) {
                        sb.append(track.episodeNumber);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                // Remote tracks get their URI after the title so the shared text links to the
                // stream or file.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + track.uri;
                }
                label = title;
            } else if (track.uri != null && track.uri.length() > 0) {
                label = track.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Sets the sound once external-storage write permission is present, otherwise asks for it. The
     * type is used as the request code so onRequestPermissionsResult can resume the matching sound
     * type. The pending fields are set first because every path below either uses or clears them.
     */
    private void setTypeWithPermission(int type, int itemIndex) {
        pendingPermissionRequest = type;
        pendingPermissionIndex = itemIndex;

        int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first; OK asks
            // for the permission, while Cancel or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, which still holds this
                                // call's type while the dialog is open.
                                ActivityCompat.requestPermissions(Audio531255.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt is shown at once; its answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }
        } else {
            // With permission already held, the sound is set immediately. Types 1, 2 and 3 map to
            // RingtoneManager's ringtone, notification and alarm types, and any other value does
            // nothing.
            switch (type) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is done, so the pending fields are cleared and a later permission result
            // cannot replay it.
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the playlist saved in "Audio531255_playlist.json",
     * with the given maximum age in milliseconds. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.action.LOAD",
                null, this, Audio531255_PlaylistManager.class);
        intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531255_playlist.json");
        intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields from a live-stream metadata lookup and opens the info dialog. It
     * may be called from a task callback, so the task fields are cleared at once and the dialog
     * work is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem audio, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    String displayTitle;
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    // No metadata, or the empty instance (compared by reference), gives the plain
                    // track title and no stream section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        displayTitle = audio.title;
                        shoutcast = "";
                    } else {
                        String lineDelimiter = System.getProperty("line.separator");

                        // A song title reported by the stream goes under the track title after a
                        // blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            displayTitle = audio.title + lineDelimiter
                                    + lineDelimiter + metadata.getSongTitle();
                        } else {
                            displayTitle = audio.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online.
                        int statusRes = metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;
                        sb.append(getString(statusRes));
                        sb.append(lineDelimiter);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata
                                .uniqueListeners));
                        sb.append(lineDelimiter);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(lineDelimiter);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(lineDelimiter);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcast = sb.toString();

                    }
                    trackInfoTitle = displayTitle;
                    trackInfoShoutcast = shoutcast;

                    // Stream results carry no artist, album or year, so these are cleared and
                    // onPrepareDialog hides sections left over from an earlier tag lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audio.description;
                    // A new dialog opens at the top instead of at a restored scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A failed lookup gives empty metadata; its URL is recorded so that it is not
                    // queried again.
                    if (metadata == StreamMetadata.empty() && Audio531255.this.isNewBadUrl(audio.uri)) {
                        lastBadUrl = audio.uri;
                    }
                }
            });
        }
    }

    /**
     * Tints the shuffle button: accent colour for sequential play and the default case, primary
     * colour when shuffle is on. The shuffle case keeps the current drawable and only changes its
     * tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this
                .findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be a
     * different object, then updates the icon, saves the mode as "PLAYLIST_MODE" and shows the
     * message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        boolean wasReshuffled = false;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE makes a new random order; switching back to sequential keeps
            // the stored order unused.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this activity's shuffle order so both playlists play in the same order
                if (this.playlist != null
                        && this.playlist.shuffleOrder != null
                        && (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0
                        || this.playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                    audioServicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    wasReshuffled = true;
                }
                if (!wasReshuffled) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so getSavedShuffleMode sees the new value on the very next
        // call.
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Shows the repeat state on the icon: OFF uses the plain repeat drawable in the accent colour,
     * ONE_TRACK uses the repeat-one drawable in primary, and ALL_TRACKS uses the plain drawable in
     * primary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) this
                .findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr
                            .colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sends the mode to the service and to the activity's playlist, updates the icon, saves it as
     * "REPEAT_MODE" for getSavedRepeatMode, and shows the message when there is one. The
     * option-menu callers pass null, so those changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell OK from Cancel by buttonId;
     * dismissing without a button goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener respond,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, respond)
                .setNegativeButton(android.R.string.cancel, respond)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when something is playing and the service's playlist is this
     * one; in every other case the play button shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentTrack = isPlaying;
        if (isCurrentTrack) {
            isCurrentTrack = this.isPlayingCurrentPlaylist();
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrentTrack) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isCurrentTrack) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last failed one. A null URL gives false, so a
     * live stream with no URI is never queried.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Used on API 23 and later when the app cannot yet write system settings. OK opens the system
     * page for this package under request code 50, and onActivityResult checks the grant and
     * continues to the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingPermissionRequest = type;
        pendingPermissionIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * A single Toast is reused, so quick messages replace the one on screen instead of queueing
     * up.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the control colours and tints the music controls. A background of -1 means the primary
     * colour comes from the toolbar theme's title colour; any other value is used as the primary
     * colour as given. The accent colour is the theme's secondary colour for that primary, or the
     * primary colour when no theme resolves. Transport buttons and time texts take the primary
     * colour, and the shuffle and repeat indicators take the accent colour.
     */
    private void applyToolbarTheme(int backgroundDefault) {
        if (backgroundDefault == -1) {
            int themeId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getTitleColor(ThemeUtils.wrapTheme(this, themeId));
            }
        } else {
            this.primaryColor = backgroundDefault;
        }
        this.accentColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), this
                    .primaryColor);
        }

        ImageView button = (ImageView) this.findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.primaryColor);
        }
        TextView timeTextView = (TextView) this.findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.primaryColor);
        }
        button = (ImageView) this.findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        timeTextView = (TextView) this.findViewById(R.id.time_total);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);

    }

    /**
     * Checks everything a sound assignment needs before starting SetRingtoneService: storage
     * mounted for writing, a playlist, a valid item, not a live stream, and telephony for the
     * ringtone type. The service gets the item, the playlist folder and the RingtoneManager type,
     * and reports back through SetRingtoneReceiver's actions.
     */
    private void setRingtone(int itemIndex, int type) {
        // Unlike the cache sync, read-only storage is refused here, because the sound must be
        // written out.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio531255.this, getString(R.string
                    .unable_to_set_no_external_storage, getTypeLabel(type)), Toast
                    .LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item =
                    this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(Audio531255.this, getString(R.string
                            .unable_to_set_live_stream, getTypeLabel(type)), Toast
                            .LENGTH_LONG).show();
                    return;
                }
                // A device with no phone radio has no ringtone to set, so only the ringtone type
                // is refused; notification and alarm sounds still work there.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio531255.this, R.string
                            .unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                        .LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Starts the given track. The playlist's current index moves first, the item comes from the
     * adapter, and the service receives this playlist before the PLAY intent names the index. If
     * the service is not bound yet, the same intent is used to bind, and onServiceConnected then
     * refreshes the controls.
     */
    private void playTrackAt(int itemIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }
        // The adapter reflects the playlist it was last given; without an adapter or service
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setStopAfterTrack(false);
            Intent intent = new Intent(this.audioService.getActionPlay(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi's title test true, so the new
            // track's now-playing text replaces the old title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context
                        .BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for messages; any other value throws
     * IllegalArgumentException. setRingtone is only called with the three accepted types.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelResId);
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so later checks and
     * saved state still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A fresh
     * empty playlist carrying the id "Audio531255/playlist_0" and the effective modes is handed
     * over through the manager's static slot. The rebuilt list is saved to the JSON file and
     * announced by PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio531255_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio531255/playlist_0";
        builder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
        builder.shuffleMode = this.getEffectiveShuffleMode();
        builder.repeatMode = this.getEffectiveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist defaultPlaylist = builder.build();
        Audio531255_PlaylistManager.setLoadedPlaylist(defaultPlaylist);
        intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio531255_track_files);
        intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio531255_track_titles);
        intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio531255_track_descriptions);
        intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio531255_track_types);
        intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531255_playlist.json");
        intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Gives the current playlist to the list, creating the adapter the first time with this
     * activity as its listeners, and restores the saved scroll position. Then it starts auto-play
     * or first-launch playback, but only when the service is stopped or paused on another
     * playlist, so a track already playing is never cut off.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // Without a playlist or service the flags stay set, and the player connection carries them
        // out later.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrackIndex >= 0) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            boolean servicePlaylistMatch = this.playlist.isSameAs(audioServicePlaylist);
            if (this.audioService.isStopped() || this.audioService.isPaused() && !servicePlaylistMatch) {
                this.playTrackAt(this.autoPlayTrackIndex);
            }
            // The auto-play index is used up even if playback was not started, so it cannot fire
            // on a later reload.
            this.autoPlayTrackIndex = -1;
        } else {
            if (!this.pendingRefresh) {
                return;
            }
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            boolean servicePlaylistMatch = this.playlist.isSameAs(audioServicePlaylist);
            if (this.audioService.isStopped() || this.audioService.isPaused() && !servicePlaylistMatch) {
                this.playTrackAt(0);
            }
        }
        this.pendingRefresh = false;
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes. The list position goes into
     * this activity's own preferences instead.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. getSavedRepeatMode falls back to OFF when nothing is stored, so the
     * playlist and service values are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as the repeat mode: the saved value, which is SEQUENTIAL when nothing is
     * stored, then the playlist, then the service.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL
                    .name());
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the saved "listIndex", or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. It also
     * stores the playlist's player state and current index next to it.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        AudioService.PlayerState state = this.playlist.state;
                        editor.putString("playerState", state.name());
                        int track = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both service and playlist exist and the service's playlist has the same
     * identity as this one; the transport buttons and broadcasts use this to decide whether the
     * player is "ours".
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Only the exact "mounted" state passes; read-only media fails.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return "mounted".equals(externalStorageState);
    }

    /**
     * From API 23 the app needs an explicit user grant to write system settings; earlier releases
     * grant it with the install, hence true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, reports no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context
                .TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the options menu has not been built yet, the request is remembered and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Also clears the remembered request, so a menu built later does not show a stale spinner.
     */
    private void hideRefreshProgress() {

        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. If no service is bound, or
     * it is on another playlist, everything is reset to zero and "no track". Otherwise the bar
     * range is the track duration, the position and times are filled in (-1 shows as 0:00), and
     * progressUpdater is scheduled while playing.
     */
    private void updatePlaybackUi() {

        // Looked up on each call, since onStop drops the reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();

                // The list redraws too, so rows drop any playing indicator left from this
                // playlist.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    int curDuration = this.audioService.getDuration();
                    this.seekBar.setMax(curDuration);

                    // The service's now-playing text is written only when no title is shown yet or
                    // the placeholder is showing, so an error message set by a broadcast is not
                    // overwritten.
                    if (this.trackTitleView == null || this.statusText == null ||
                            statusText.equals(this.getString(R.string.no_track))) {
                        String statusText = this.audioService.getNowPlayingText();
                        this.setTrackTitle(statusText);
                    }

                    int curPosition = this.audioService.getCurrentPosition();
                    if (curPosition != -1) {
                        this.seekBar.setProgress(curPosition);
                        this.setCurrentTimeText(TimeFormatter.format(curPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is installed again on every refresh; it seeks only for drags by the
                // user.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean
                            fromUser) {
                        // Checking fromUser stops the setProgress calls from the updater and
                        // broadcasts from feeding back into seekTo.
                        if (fromUser && audioService != null) {
                            // While another playlist is playing, dragging only moves the time
                            // label and leaves that playback alone.
                            if (Audio531255.this.isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the seek bar and current-time text once a second. It posts itself again only while the
     * service is playing, so a pause or stop ends the cycle until updatePlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Saves the current playlist to "Audio531255_playlist.json" through the manager service. The
     * playlist object is handed over through the manager's static slot, not as an intent extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.action.SAVE",
                null, this, Audio531255_PlaylistManager.class);
        intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio531255_playlist.json");
        Audio531255_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops blinking and forces the time back into view so it is not left hidden in mid-blink.
     * Nothing happens until the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null
                && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The blinker's running flag keeps repeated pauses from scheduling the blink runnable more
     * than once.
     */
    private void beginTitleBlink() {
        if (this.titleBlinker != null) {
            DelayedBlinker blinker = this.titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                Playlist current = this.playlist;
                // Same object, or equal in every listed field, counts as unchanged. A null
                // activity playlist against an existing service playlist counts as changed.
                boolean unchanged = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        unchanged = ObjectUtils.equal(servicePlaylist.name, current.name)
                                && ObjectUtils.equal(servicePlaylist.id, current.id)
                                && ObjectUtils.equal(servicePlaylist.sourceName, current.sourceName)
                                && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equal(servicePlaylist.position, current.position)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equal(servicePlaylist.history, current.history)
                                && ObjectUtils.equal(servicePlaylist.items, current.items)
                                && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                    } else {
                        unchanged = false;
                    }
                }
                // For a changed playlist, a new list with a different identity is not handed to
                // the service at all; the service keeps playing its own.
                if (!unchanged) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item the service is
                    // playing. Otherwise the item is searched for in the new list, first by equals
                    // and then by URI ignoring case. Example: the service plays "b.mp3", which the
                    // new list has at index 2, so index 2 becomes current.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.isSame(servicePlaylist.getItem(track), this.audioService.getCurrentItem())) {
                        AudioItem serviceAudio = this.audioService.getCurrentItem();
                        track = -1;
                        if (serviceAudio != null) {
                            if (newPlaylist.items != null) {
                                for (int index = 0, count = newPlaylist.items.size(); index < count; index++) {
                                    if (serviceAudio.equals(newPlaylist.items.get(index))) {
                                        track = index;
                                        break;
                                    }
                                }
                            }
                            if (track == -1) {
                                String url = serviceAudio.uri;
                                if (newPlaylist.items != null && url != null) {
                                    for (int index = 0, count = newPlaylist.items.size(); index < count; index++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                            track = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When no match is found, track is -1 and the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // Copies the player state onto the new playlist so its rows show what the service
                // is doing.
                newPlaylist.state = this.audioService.getPlayerState();
            }
            // Reached also when the service had no playlist, so a fresh service receives the
            // loaded list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the long-press menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back. Track info (group 6) needs an
     * item; the ringtone entry also needs telephony.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string
                        .audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string
                        .audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string
                        .audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string
                        .audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string
                        .audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio531255_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Same class-name array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings page. The grant is read again with
     * canWriteSettings rather than from resultCode, and a granted, still-pending request goes on
     * to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean canSet = canWriteSettings();
                if (canSet) {

                    if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                        setTypeWithPermission(pendingPermissionRequest, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music-control buttons. Play, pause and stop send the matching service action.
     * Previous and next go to the service while it plays this playlist, and otherwise only move
     * this playlist's cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // The service gets this playlist before the PLAY intent, so the track index refers
                // to this list. With no playlist, index 0 is sent.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                intent = new Intent(this.audioService.getActionPlay(), null, this,
                        this.audioService.getClass());
                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                this.startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getActionPause(), null, this,
                        this.audioService.getClass());
                this.startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getActionStop(), null, this,
                        this.audioService.getClass());
                this.startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                intent = new Intent(this.audioService.getActionPrevious(), null, this,
                        this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                intent = new Intent(this.audioService.getActionNext(), null, this,
                        this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = this.getEffectiveShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string
                        .audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string
                        .audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();

            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string
                            .repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R
                            .string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string
                            .repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Item ids carry the row position and group ids pick the action. Groups 1 to 3 set a sound, 4
     * shares, 6 shows track info, 11 and 12 download (with and without auto-play), 13 cancels a
     * download, 14 and 15 play, 16 and 17 pause and stop, 18 restarts, and 19 deletes the cached
     * file. Any other group, and an item id of -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Writing system settings is checked first; the storage permission step
                        // follows in setTypeWithPermission.
                        if (canWriteSettings()) {
                            setTypeWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1,
                                    index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setTypeWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2,
                                    index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setTypeWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audio = this.playlist.getItem(index);
                            if (audio != null) {
                                String text = this.buildTrackLabel(audio);
                                // Falls back to this activity's title when the label comes out
                                // empty.
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, ActivityNames
                                            .getTitle(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string
                                        .error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast
                                    .LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(index);
                        if (audio != null && audio.isDownloadable() && !audio.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // NotificationIds.nextId(). With flags 0 an existing match would be
                            // reused with its old extras, so distinct codes keep the track index
                            // and title current.
                            int requestCode = NotificationIds.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = audio.title;
                            intent = new Intent(
                                    "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", index);
                            intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            String prefix = Audio531255_PlaylistManager.getActionPrefix();
                            intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", trackTitle);
                            }
                            // The play intent carries a PendingIntent that reloads this playlist,
                            // plus the playlist id and the manager prefix, so playback can start
                            // after the download even if the activity is gone.
                            Intent loadIntent = Audio531255_PlaylistManager
                                    .createLoadIntent(this, "Audio531255_playlist.json");
                            PendingIntent pending = PendingIntent.getService(this,
                                    NotificationIds.nextId(), loadIntent, 0);
                            intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT", pending);
                            pending = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pending != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download, with auto-play and the pending play intent, is sent as
                                // a DOWNLOAD intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audio.uri,
                                            false, true, pending);
                                } else {
                                    intent = new Intent(
                                            "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService
                                            .class);
                                    intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audio.uri);
                                    intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                                    intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", pending);
                                    this.startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string
                                        .error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(index);
                        if (audio != null && audio.isDownloadable() && !audio.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                // Queues the file for download without auto-play, by direct call
                                // or by a DOWNLOAD intent when the service is not bound.
                                this.audioCacheService.queueDownload(audio.uri);
                            } else {
                                intent = new Intent(
                                        "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audio.uri);
                                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audio = this.playlist.getItem(index);
                        if (audio != null) {
                            String uri = audio.uri;
                            if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState cacheState = audioCacheService.cache
                                        .getState(uri);
                                // Only queued or downloading items can be cancelled; the request
                                // carries the URI, the current time and the open cache name.
                                boolean allowCancel = cacheState == CacheItem.CacheState.QUEUED ||
                                        cacheState == CacheItem.CacheState.DOWNLOADING;
                                if (allowCancel) {
                                    Intent cancelIntent =
                                            new Intent("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null, audioCacheService
                                                    .getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", uri);
                                    long now = System.currentTimeMillis();
                                    cancelIntent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", now);
                                    cancelIntent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentCacheName);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrackAt(index);
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        // Acts only when the row is the current track of the playlist the service
                        // is playing, so a long-press on another row cannot pause unrelated
                        // playback.
                        boolean valid = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex
                                (index);
                        if (valid) {
                            this.audioService.retryCount = 0;
                            this.audioService.setStopAfterTrack(false);
                            intent = new Intent(this.audioService.getActionPause(), null, this,
                                    this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean valid = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex
                                (index);
                        if (valid) {
                            this.audioService.retryCount = 0;
                            this.audioService.setStopAfterTrack(false);
                            intent = new Intent(this.audioService.getActionStop(), null, this,
                                    this.audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean valid = this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index);
                        boolean reloadImage = false;
                        if (valid) {
                            this.audioService.retryCount = 0;
                            this.audioService.setStopAfterTrack(false);
                            // Restarts the current track from the start. The cached size is reset
                            // to 0 here and in the branch below, and the list redraws to show it.
                            this.audioService.seekTo(0);

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getItem(index).uri, 0);
                            }
                            reloadImage = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getItem(index).uri, 0);
                            reloadImage = true;
                        }
                        if (reloadImage) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audio = this.playlist.getItem(index);
                        if (audio != null) {
                            if (this.audioCacheService != null) {
                                // Removes the cached copy, directly or through a DELETE intent
                                // when the cache service is not bound.
                                this.audioCacheService.deleteItem(audio.uri);
                            } else {
                                intent = new Intent(
                                        "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audio.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        final AudioItem the_item = this.playlist.getItem(index);
                        if (the_item != null) {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // it to choose and start the lookup.
                            trackInfoItem = the_item;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores saved state, and obtains the playlist. If the
     * manager is already loading, its broadcast will deliver the playlist. An expandable playlist
     * is loaded from the saved JSON; otherwise one is built directly from the track resource
     * arrays. The toolbar colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio531255_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Compares this class name with "<package>.<entry>" for each array entry; activityIndex
        // stays -1 when none matches.
        if (this.activityIndex == -1) {
            String[] activity_class_names =
                    getResources().getStringArray(R.array.activity_000_classes);

            boolean found = false;
            String name = this.getClass().getName();
            String full_prefix = this.getPackageName() + ".";
            for (int index = 0, max_index = activity_class_names.length; index < max_index; index++) {
                String full_name = full_prefix + activity_class_names[index];
                if (name.equals(full_name)) {
                    found = true;
                    activityIndex = index;
                    break;
                }
            }
            if (!found) {
                activityIndex = -1;
            }
        }

        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoredTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Playback starts by itself only on a fresh launch; a recreation or an open from the
        // notification leaves the player as it is.
        pendingRefresh = (savedInstanceState == null && !fromNotification);

        // A load that is already running, for example across a rotation, is not started twice; its
        // PLAYLIST_LOADED or EXPANDED broadcast will bring the playlist.
        boolean loading = Audio531255_PlaylistManager.isLoading(this);
        if (!loading) {

            this.playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms (24 hours), or 0 when a track-info dialog is
                // being restored.
                this.loadPlaylist(!showingTrackInfo && !restoredTrackInfo ?
                        86400000L : 0L);
            } else {

                // A non-expandable playlist is built in place with the expander disabled and shown
                // at once, with no round trip through the manager service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio531255/playlist_0";

                builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.DISABLED;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio531255_track_files),
                        resources.getStringArray(R.array.Audio531255_track_titles),
                        resources.getStringArray(R.array.Audio531255_track_descriptions),
                        resources.getStringArray(R.array.Audio531255_track_types));
                builder.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
                builder.shuffleMode = this.getEffectiveShuffleMode();
                builder.repeatMode = this.getEffectiveRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                this.playlist = builder.build();

                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                boolean was_expandable = Playlist.isExpandable(this);
                // A fresh start re-reads whether the playlist is expandable; after recreation the
                // values restored from the bundle are kept.
                this.needRefreshAction =
                        this.playlistExpandable = was_expandable;
            }
            boolean expanding = Audio531255_PlaylistManager.isExpanding(this);
            if (expanding) {
                this.showRefreshProgress();
            }
        }

        // Volume keys change the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) this
                .findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the toolbar theme supplies the colours until
        // onToolbarSwatchReady runs.
        this.applyToolbarTheme(-1);
    }

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onPrepareDialog fills them in.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it each
     * time it is shown. Closing it by OK or cancel clears showingTrackInfo. Cancelling the spinner
     * cancels a running lookup and drops the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_LOADING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned as an action when enabled, and the refresh action
     * is kept only when the playlist can be expanded. A spinner request made before the menu
     * existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable
                        .ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this
                .findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its callback does not open a dialog on a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; most actions return true. Refresh stores the list position before
     * expanding, and share builds text from the service's now-playing text and remote URI, or else
     * from the playlist's current track, with the activity title as a last fallback. The shuffle
     * items leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                this.saveListPosition();
                this.expandPlaylist();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share:
                String shareText = "";
                boolean servicePlayingCurrent = this.audioService != null && this
                        .audioService.hasTrack();

                if (servicePlayingCurrent) {
                    String track = this.audioService.getNowPlayingText();
                    if (track != null && track.length() > 0) {
                        if (!track.equals(this.getString(R.string.no_track))) {
                            shareText = this.getString(R.string.listening_to, track);
                        }
                    }
                    AudioItem audio = this.audioService.getCurrentItem();
                    if (audio != null && audio.isRemote()) {
                        // The URI is appended after a space when text is already present, or
                        // becomes the whole text when it is not.
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audio.uri;
                    }
                } else if (this.playlist != null) {
                    int index = this.playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, so the fallback text is used.
                    if (index != -1) {
                        AudioItem audio = this.playlist.getCurrentItem();
                        shareText = this.buildTrackLabel(audio);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ActivityNames
                            .getTitle(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this,
                            audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on each pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * The info dialog shows each section only when its text is non-empty and jumps to the restored
     * scroll offset. The loading spinner picks the lookup: a stream query for live streams, a tag
     * read for assets, and a remote read for other tracks. With no item to look up, the spinner is
     * removed at once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id
                        .shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id
                        .shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id
                        .description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id
                        .description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById
                                (R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; before that the ScrollView
                            // has no content height and the offset could not be applied.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_LOADING_TRACK_INFO) {
            final AudioItem audio = this.trackInfoItem;
            if (audio != null) {
                // A live stream whose URL failed before skips the query and shows the dialog with
                // empty metadata.
                if (audio.trackType.isLiveStream()) {
                    if (isNewBadUrl(audio.uri)) {
                        this.trackInfoItem = audio;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            private AudioItem the_audio;

                            {
                                the_audio = audio;
                            }

                            // The task reports cancel or failure here. The spinner is removed
                            // through the handler, because this may be called off the main thread.
                            @Override
                            public final void cancel() {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void trackInfoAcquired(StreamMetadata metadata) {
                                showTrackInfo(the_audio, metadata);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{audio.uri});
                        return;
                    }
                    showTrackInfo(audio, StreamMetadata.empty());
                    return;
                }

                this.trackInfoItem = audio;
                TrackTagsCallback callback = new TrackTagsCallback() {
                    private AudioItem the_audio;

                    {
                        the_audio = audio;
                    }

                    @Override
                    public final void cancel() {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                                }
                            });
                        }
                    }

                    @Override
                    public final void tagsAcquired(String title, String artist, String album, String year) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // An empty tag title falls back to the playlist title; the other tag
                        // values are taken as given and hidden when empty.
                        Audio531255.this.trackInfoTitle =
                                title != null && title.length() > 0 ? title : the_audio.title;
                        Audio531255.this.trackInfoArtist = artist;
                        Audio531255.this.trackInfoAlbum = album;
                        Audio531255.this.trackInfoYear = year;
                        Audio531255.this.trackInfoShoutcast = "";
                        Audio531255.this.trackInfoDescription = the_audio.description;
                        Audio531255.this.trackInfoScrollY = 0;
                        if (Audio531255.this.handler != null) {
                            Audio531255.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Assets are opened from the playlist folder inside the app's assets; an
                // IOException drops the spinner instead of starting a task.
                if (audio.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    this.trackInfoTask = task;
                    try {
                        String filename = audio.uri;
                        // A spinner restored after rotation may come before the playlist has
                        // loaded; the path then has no folder.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor assetFd = this.getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[]{assetFd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);

                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask task = new RemoteInfoTask(callback);
                this.trackInfoTask = task;
                task.execute(new String[]{audio.uri});
            } else {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOADING_TRACK_INFO);

                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the effective shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle_mode = menu.findItem(R.id.shuffle_mode);
        if (shuffle_mode != null) {
            SubMenu shuffle_modes = shuffle_mode.getSubMenu();
            if (shuffle_modes != null) {
                Playlist.ShuffleMode mode = this.getEffectiveShuffleMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = shuffle_modes.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeat_mode = menu.findItem(R.id.repeat_mode);
        if (repeat_mode != null) {
            SubMenu sub_menu = repeat_mode.getSubMenu();
            if (sub_menu != null) {
                Playlist.RepeatMode mode = this.getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = sub_menu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from setTypeWithPermission. A grant sets the
     * sound for the pending row, and a denial shows nothing. The pending fields are cleared after
     * every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Coming back to an expandable playlist checks the manager's status. An expanded playlist is
     * expanded again, and a saved one is reloaded with a 24-hour maximum age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio531255_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The flag is set for the configuration change that is about to happen; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info-dialog fields and flags under the keys that onCreate reads. The scroll
     * offset is taken from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        if (this.trackInfoItem != null) {
            saveInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        saveInstanceState.putString("LastBad7Html", this.lastBadUrl);
        saveInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        saveInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        saveInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        saveInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        saveInstanceState.putString("StatusText", this.statusText);

    }

    /**
     * Reads the player type, binds the player service with a START intent unless a bind is done or
     * in progress, and binds the cache service. The three local receivers are registered only if
     * not already present, and onStop drops them, so broadcasts arrive only between onStart and
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent(
                    "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls at once; the player connection refreshes them again when it
        // arrives.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync, and
     * undoes every binding and receiver registration made in onStart. Dropping the cached views
     * makes the next start look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable
                && !Audio531255_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshProgress();
    }

    /**
     * A swatch colour other than -1 paints the music-control bar, and the fallback then decides
     * the control tints through applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyBackgroundFallback) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bodyBackgroundFallback);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the controls from player broadcasts. Broadcasts arriving while the service is on
     * another playlist are ignored, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateName);
                switch (playerState) {
                    // Playing refreshes everything and stops the blink; Paused starts it.
                    // Preparing shows the new title and a zeroed bar, and Stopped zeroes the bar
                    // and blanks a real title while leaving the "no track" text in place. The list
                    // redraws after any state change.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        beginTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". While the player is stopped and a real title is
                // shown, the title is blanked instead, which matches the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");

                // The error message takes the title's place until the next title change.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);

                }
            }

        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the current one,
     * keeps the effective modes, and is reconciled with the service. NOT_LOADED falls back to
     * expanding from the resource arrays, and an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: true when the service has no playlist
                // or follows the old one, and only then does the new list go to the service.
                boolean same_playlist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio531255_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // A playlist loaded from file is saved again right away, through the manager's
                    // static slot.
                    Audio531255.this.savePlaylist();

                    if (same_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    // A paused service starts the blink here, because a pause that happened
                    // earlier sends no further broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getPlayerState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            beginTitleBlink();
                        }
                    }
                }
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio531255.this.expandPlaylist();
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a load, also made before the playlist is replaced. The expand
                // request already asked the manager to save, so no save follows.
                boolean same_playlist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio531255_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (same_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no playlist came back, so a failed expansion does
                // not leave it running.
                Audio531255.this.hideRefreshProgress();
            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.broadcast.ERROR".equals(action)) {
                String prevStatusName = intent.getStringExtra("com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (prevStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(prevStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio531255.this.hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
}

/*
 * Owns one MediaPlayer at a time and moves it through its states. startTrack releases the old
 * player, builds a new one and prepares it asynchronously. onPrepared starts playback and the
 * foreground notification, and onCompletion and onError advance, retry or stop. setPlayerState
 * writes each state into the current Playlist and broadcasts it locally, alongside title, track,
 * position and error broadcasts. Commands arrive as start intents, while bound screens call the
 * public methods. The static runningService lets the playlist manager's callbacks reach the live
 * instance; they are posted to the main looper, where the service's own commands run.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on MediaPlayer and broadcasts what it does. Screens bind to it
 * and send it the play, pause, stop, previous and next actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * One id serves both startForeground and the content PendingIntent's request code, so each new
     * notification replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 1;
    /** A track that fails is tried this many times more before the error is shown. */
    private static final int MAX_RETRIES = 1;

    /** The running service, for the playlist manager's calls. */
    private static AudioService runningService;

    /**
     * Counts restarts of the current track; only a successful prepare resets it.
     */
    public int retryCount;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. It guards seek, position and duration,
     * which need a prepared player.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    private boolean stopAfterTrack;
    /**
     * A play request waiting for the manager to load its playlist. It is cleared once that
     * playlist arrives or the load intent fails.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Plays the track waited for once the manager has loaded its playlist (download-and-play). */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The field is read once into a local, and the check runs on the main thread, so it
        // compares with the service's state when the post runs.
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist the service is waiting for is taken; any other, or one
                    // arriving after the wait is cleared, is ignored.
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * The manager has replaced a playlist with its expanded copy. A service on that playlist
     * follows the copy, even with no screen open to hand it on.
     */
    static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The comparison happens when the post runs, so it is against the playlist in
                    // use at that moment.
                    if (expandedPlaylist.isSameAs(service.playlist)) {
                        service.setPlaylist(expandedPlaylist);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy only if it still points at this instance.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Creating a channel with an existing id again keeps the user's settings for it.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action changes nothing; the method just returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Loading is needed when there is no playlist or a different one. E.g. playing "birds"
            // and asked for "frogs" with a load intent, the service waits. Without an id or load
            // intent, the index plays on the current playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // Sending fires the manager's load; onPlaylistLoaded finishes the request
                    // later.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled intent drops the wait, and the request is not played.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Previous and next start the track directly, skipping play's resume check; a null
                // item leaves the player as it is.
                startTrack(playlist.getItem(playlist.previous()));
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                startTrack(playlist.getItem(playlist.next(Playlist.AdvanceReason.MANUAL)));
            }
        }
        // The system does not recreate the service after killing it until a new command arrives.
        return START_NOT_STICKY;
    }

    /** Plays the track at the index; the paused current track resumes. */
    private void play(int index) {
        // A missing playlist or a null item makes this a no-op.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Resuming needs all four: paused, still prepared, the same item by address, title and
        // type, and the index still current. E.g. paused on 2, play(2) resumes while play(3)
        // starts track 3.
        if (playerState == PlayerState.Paused && prepared && item.equals(currentItem) && playlist.isCurrentIndex(index)) {
            player.start();
            setPlayerState(PlayerState.Playing);
            showNotification();
            return;
        }
        // The index is set first, so later previous and next calls step from it.
        playlist.setCurrentIndex(index);
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        if (item == null) {
            return;
        }
        // The old player is released before a new one is made, so only one exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Screens hear Preparing, the new title and the track change before the source is set,
        // even if opening it then fails.
        setPlayerState(PlayerState.Preparing);
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // E.g. folder "sounds" and uri "robin.mp3" give "sounds/robin.mp3". A null or
                // empty folder uses the uri alone.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // The descriptor is closed right after setDataSource has used it.
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Resetting here gives a later error on this track a fresh retry.
        prepared = true;
        retryCount = 0;
        mediaPlayer.start();
        setPlayerState(PlayerState.Playing);
        showNotification();
    }

    /** At the end of a track: stop after it when asked, else go on by the playlist's repeat rule. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // -1 from the playlist ends playback; the repeat rule decides when that happens.
        int next = stopAfterTrack ? -1 : playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        if (next == -1) {
            stop();
        } else {
            startTrack(playlist.getItem(next));
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // With MAX_RETRIES at 1, the first error restarts the same item and the next one fails.
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack(currentItem);
        } else {
            fail();
        }
        return true;
    }

    /** Stops, then shows why: the stop's blank title must not hide the error text. */
    private void fail() {
        stop();
        // stop leaves currentItem set, so its title can fill the message.
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, currentItem.title)));
    }

    private void pause() {
        // Only Playing can pause; Preparing and Stopped ignore the request. The notification stays
        // while paused.
        if (playerState == PlayerState.Playing) {
            player.pause();
            setPlayerState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        // true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        // prepared is cleared first so no caller treats the player as ready while it is being
        // released.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The state is mirrored into the playlist so code holding the playlist sees it without
            // binding.
            playlist.state = state;
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name()));
    }

    private void send(Intent intent) {
        // Every broadcast carries the default category, so receivers' filters must include it to
        // match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** While playing, a notification whose tap opens the playlist's screen. */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true);
        // Without an owner class, the notification has no tap action.
        if (playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // UPDATE_CURRENT refreshes the extras of an existing pending intent with this request
            // code.
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // Calling this again with the same id updates the notification in place.
        startForeground(NOTIFICATION_ID, notification);
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public int getCurrentPosition() {
        // -1 means no prepared track; getDuration uses the same rule.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // Remote covers both remote files and live streams.
        return isPlaying() && currentItem.isRemote();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // A new playlist does not stop the current track or copy any state into the new playlist.
        this.playlist = playlist;
    }

    public void setStopAfterTrack(boolean stopAfterTrack) {
        this.stopAfterTrack = stopAfterTrack;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the change is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters let bound screens build start intents without the private constants.
     */
    public String getActionPlay() {
        return ACTION_PLAY;
    }

    public String getActionPause() {
        return ACTION_PAUSE;
    }

    public String getActionStop() {
        return ACTION_STOP;
    }

    public String getActionPrevious() {
        return ACTION_PREVIOUS;
    }

    public String getActionNext() {
        return ACTION_NEXT;
    }
}

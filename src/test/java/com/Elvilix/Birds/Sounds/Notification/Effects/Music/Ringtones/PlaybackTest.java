/*
 * Robolectric tests of playback through the screen's controls: tapping rows, pause and resume,
 * next and previous, the notification's tap intent, the three repeat rules, shuffle order,
 * stop-after-track, a track that cannot play, and a PLAY request that loads its playlist first.
 * Host makes every sound last 2 s after a 100 ms prepare, so play(2100) carries one track past its
 * end and lets a test see what the player does next. The rows are Robin, Nightingale and Owl in
 * that order, as the assertions show. Each test starts with a fresh Host, the player service, and
 * the screen given 500 ms to settle.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String PREFIX = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.";
    private Host host;
    private Audio531255 activity;
    private AudioService player;

    @Before
    public void startScreen() {
        host = new Host();
        player = host.service(AudioService.class);
        activity = Robolectric.buildActivity(Audio531255.class).setup().get();
        // 500 ms lets the startup track finish preparing, so every test begins with the player
        // settled.
        host.settle().play(500);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) {
        ((ViewGroup) activity.recyclerView.getChildAt(0)).getChildAt(position).performClick();
        // 200 ms covers the 100 ms prepare, so the tapped track is playing when the method
        // returns.
        host.settle().play(200);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Only settles and lets no time pass, so positions and states reflect the click alone.
        host.settle();
    }

    /** Hands the screen its saved list as soon as it has started, before anything else runs. */
    private final class ListFirst implements Application.ActivityLifecycleCallbacks {
        /**
         * Built outside Host so the test decides when the manager handles the screen's request.
         */
        private final Audio531255_PlaylistManager manager =
                Robolectric.buildService(Audio531255_PlaylistManager.class).create().get();

        @Override
        public void onActivityPostStarted(Activity activity) {
            // Handles the intent the screen has just started and drains the manager's worker, so
            // the saved list reaches the screen before Host delivers anything else.
            manager.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
            Host.drain(manager);
            // The manager's own SAVED reply, which the screen ignores, runs the queue in place.
            LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(new Intent(
                    PREFIX + "Audio531255.PlaylistManager.broadcast.PLAYLIST_SAVED").addCategory(Intent.CATEGORY_DEFAULT));
            // Removed after the first start so that screens opened later are not affected.
            host.app.unregisterActivityLifecycleCallbacks(this);
        }

        public void onActivityCreated(Activity activity, Bundle state) { }
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        public void onActivityDestroyed(Activity activity) { }
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(2);
        // With the 200 ms already played, 1100 ms more puts the track about 1.3 s in, shown as
        // "0:01"; the 2000 ms length shows as "0:02".
        host.play(1100);
        assertEquals("Owl", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
        // Tapping the player's notification is expected to reopen this screen with
        // fromNotification set.
        Intent tap = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio531255.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Kept to check that resuming continues from the same place, within 100 ms.
        int pausedAt = player.getCurrentPosition();
        host.play(600);
        // After 600 ms in the paused state the current-time view is expected to be hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals(pausedAt, player.getCurrentPosition(), 100);
        // Next from Owl, the last row, is expected to give Robin, the first.
        click(R.id.next);
        host.play(200);
        assertEquals("Robin", text(R.id.track_title));
        click(R.id.prev);
        host.play(200);
        assertEquals("Owl", text(R.id.track_title));

        // The screen opened again from the launcher leaves the running track as it is, even when
        // the saved list reaches it before the player's connection does.
        host.app.registerActivityLifecycleCallbacks(new ListFirst());
        // The new screen receives its list through ListFirst, and Owl is expected to keep playing.
        Robolectric.buildActivity(Audio531255.class).setup();
        host.settle();
        assertEquals("Owl", player.getNowPlayingText());
    }

    @Test
    public void repeatButtonCyclesTheEndOfTrackRule() {
        // The first press is expected to switch to repeating the current track, as the toast says.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        tapRow(1);
        // 2100 ms passes the end of Nightingale; it is expected to still be index 1 and playing,
        // so the track repeated.
        host.play(2100);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());

        click(R.id.indicator_repeat);
        // The second press is expected to give ALL_TRACKS, so the end of Owl wraps around to
        // Robin.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        tapRow(2);
        host.play(2100);
        assertEquals("Robin", player.getNowPlayingText());

        click(R.id.indicator_repeat);
        // The third press turns repeat off, so the end of Owl is expected to stop the player.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tapRow(2);
        host.play(2100);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());

        // The rule outlives the screen.
        Audio531255 again = Robolectric.buildActivity(Audio531255.class).setup().get();
        host.settle();
        // One press on a new screen, starting from off, is expected to give ONE_TRACK again.
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
    }

    @Test
    public void shuffleFollowsTheShuffleOrderAndStopAfterTrackStops() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = player.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // A fixed order of rows 2, 0, 1 makes Owl's end lead to Robin and Robin's end lead to
        // Nightingale.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        tapRow(2);
        host.play(2100);
        assertEquals("Robin", player.getNowPlayingText());
        host.play(2100);
        assertEquals("Nightingale", player.getNowPlayingText());

        // With stop-after-track set, the end of Nightingale is expected to stop the player instead
        // of moving on.
        player.setStopAfterTrack(true);
        host.play(2100);
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() {
        // No media info for any source makes every track unplayable; the title is expected to show
        // the error and the player to stop.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> null);
        tapRow(1);
        assertEquals("Unable to play Nightingale", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, player.getPlayerState());
    }

    @Test
    public void aPlayForAPlaylistItDoesNotHoldLoadsItFirst() {
        String prefix = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.";
        // With no playlist held, the PLAY request is expected to fire its load intent for
        // "Audio531255_playlist.json" first and then play index 2, which is Owl.
        player.setPlaylist(null);
        Intent load = Audio531255_PlaylistManager.createLoadIntent(host.app, "Audio531255_playlist.json");
        host.app.startService(new Intent(prefix + "audio.action.PLAY").setClass(host.app, AudioService.class)
                .putExtra(prefix + "extra.TRACK_INDEX", 2)
                .putExtra(prefix + "extra.PLAYLIST_ID", "Audio531255/playlist_0")
                .putExtra(prefix + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.settle().play(200);
        assertEquals("Owl", player.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
    }
}

/*
 * Checks the playlist manager service by recording the local broadcasts it sends while the
 * Audio531255 screen starts, refreshes or takes direct commands. Each broadcast is cut down to its
 * action suffix plus any STATUS extra, so a test compares the whole sequence as a list of strings.
 * Between starts, the saved file Audio531255_playlist.json in app storage is edited or back-dated
 * to steer a start into the loaded, rebuilt or stale path. The running AudioService's playlist
 * shows whether a refresh still reaches the player after the screen has stopped.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names carry the Audio531255 segment but the extra keys below do not, so both prefixes
     * are spelled out in full.
     */
    private static final String PREFIX = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.Audio531255.PlaylistManager.";
    private static final String EXTRA = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";

    private final Host host = new Host();
    /**
     * Filled by the receiver from listen in arrival order; tests clear it to look only at a later
     * phase.
     */
    private final List<String> heard = new ArrayList<>();

    private void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so adding the default category lets broadcasts tagged with it through, as well as
        // untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps what follows the action prefix and "broadcast.", so a NOT_LOADED broadcast
                // with STATUS NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND", and one
                // without a status is recorded as its bare name.
                heard.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Audio531255 start() {
        // setup takes the screen through create, start and resume; settle runs before returning,
        // so the caller's assertions see what the start's playlist work has broadcast.
        Audio531255 activity = Robolectric.buildActivity(Audio531255.class).setup().get();
        host.settle();
        return activity;
    }

    private static String firstTitle(Audio531255 activity) {
        return ((AudioItem) ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(0)).title;
    }

    @Test
    public void screenRebuildsTheListThenLoadsItsSavedFile() throws Exception {
        listen();
        start();
        // With no saved file the load fails as NOT_FOUND, so the list is expanded and then written
        // out, which leaves SAVED as the stored status.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        File file = host.app.getFileStreamPath("Audio531255_playlist.json");
        assertEquals(PlaylistStatus.SAVED, Audio531255_PlaylistManager.readStatus(host.app));

        // A second start within a day takes the saved file as it stands.
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Renaming Robin inside the file means the title on the next start can only have come from
        // the file, not from a rebuild.
        Files.write(file.toPath(), json.replace("\"Robin\"", "\"Saved robin\"").getBytes(StandardCharsets.UTF_8));
        heard.clear();
        assertEquals("Saved robin", firstTitle(start()));
        assertEquals("PLAYLIST_LOADED", heard.get(0));
    }

    @Test
    public void staleFileIsRebuiltAndRefreshRebuildsTheList() throws Exception {
        ActivityController<Audio531255> controller = Robolectric.buildActivity(Audio531255.class).setup();
        host.settle();
        File file = host.app.getFileStreamPath("Audio531255_playlist.json");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replace("\"Robin\"", "\"Saved robin\"").getBytes(StandardCharsets.UTF_8));
        // Back-dating the file by two days (2 × 86,400,000 ms) puts it outside the one-day window,
        // so the next start reports STALE and rebuilds, and the Saved robin edit is lost.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        // Listening starts only now, so the first start's broadcasts are not in heard.
        listen();
        assertEquals("Robin", firstTitle(start()));
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(0));

        // Refresh shows its progress until the rebuilt list arrives.
        Audio531255 activity = controller.get();
        // The refresh goes to the first screen, the one held by controller, not to the one that
        // start just built.
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.refresh);
        // A non-null action view on the refresh item is the progress indicator; after settle it
        // must be null again.
        assertTrue(org.robolectric.Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView() != null);
        heard.clear();
        host.settle();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(null, org.robolectric.Shadows.shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void aRefreshThatEndsAfterTheScreenClosedStillReachesThePlayer() {
        ActivityController<Audio531255> controller = Robolectric.buildActivity(Audio531255.class).setup();
        host.settle();
        AudioService player = host.service(AudioService.class);
        // One of the three items is removed, so the later size of 3 can only come from the
        // refresh's rebuilt list.
        player.getPlaylist().items.remove(2);
        org.robolectric.Shadows.shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // Pausing and stopping before settle makes the refresh finish only after the screen has
        // stopped.
        controller.pause().stop();
        host.settle();
        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void errorsAndCancelsAreReported() {
        listen();
        Audio531255_PlaylistManager manager = Robolectric.buildService(Audio531255_PlaylistManager.class).create().get();
        // SAVE is expected to end as ERROR_SAVING, and EXPAND, with the shared loaded playlist set
        // to null, as ERROR_EXPANDING.
        manager.onStartCommand(new Intent(PREFIX + "action.SAVE"), 0, 1);
        Audio531255_PlaylistManager.setLoadedPlaylist(null);
        manager.onStartCommand(new Intent(PREFIX + "action.EXPAND"), 0, 2);
        Host.drain(manager);

        Audio531255_PlaylistManager cancelled = Robolectric.buildService(Audio531255_PlaylistManager.class).create().get();
        cancelled.onStartCommand(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio531255_playlist.json"), 0, 1);
        // A CANCEL sent after a LOAD is expected to turn the load's outcome into
        // CANCELLED_LOADING.
        cancelled.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
        Host.drain(cancelled);
        // The loaded playlist is static state that every manager shares, so it is set to a freshly
        // built playlist before the last manager gets its commands.
        Audio531255_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(host.app).build());
        Audio531255_PlaylistManager expanding = Robolectric.buildService(Audio531255_PlaylistManager.class).create().get();
        expanding.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        expanding.onStartCommand(new Intent(PREFIX + "action.EXPAND"), 0, 2);
        Host.drain(expanding);
        host.settle();

        // A cancel that comes before the expand starts is followed by the expand's own error.
        assertEquals(List.of("ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING", "ERROR CANCELLED_LOADING",
                "ERROR CANCELLED_EXPANDING", "ERROR ERROR_EXPANDING"), heard);
    }
}

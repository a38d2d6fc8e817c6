/*
 * Robolectric tests of the download cache against a local HTTP server. They cover a download and
 * its status broadcasts, deletion, refused, not-found and cancelled downloads, merging of an older
 * record file, and the check that unmarks an item whose file is gone. Each test starts a Host,
 * which resets the app's statics as a new process would, and opens the screen; a receiver records
 * every status broadcast in states. AsyncTasks run inline on the calling thread, and the answer
 * latch lets a test hold the server's reply so that a download can be cancelled while it waits.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones.";
    /**
     * 100000 zero bytes; the tests only compare the cached file's length with this size.
     */
    private static final byte[] SOUND = new byte[100000];

    private Host host;
    private HttpServer server;
    private String base;
    private ActivityController<Audio531255> screen;
    private AudioCacheService cache;
    private final List<String> states = new ArrayList<>();
    /** The server answers once this is open. */
    private volatile CountDownLatch answer = new CountDownLatch(0);

    @Before
    public void startServerAndScreen() throws IOException {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The latch starts at zero, so the server answers at once unless a test swaps in a
                // closed latch.
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            String path = exchange.getRequestURI().getPath();
            // Only .wav paths are served as audio; any other path gets a small HTML page, which
            // the cache is expected to mark as ERROR.
            boolean sound = path.endsWith(".wav");
            byte[] body = sound ? SOUND : "<html>Not here</html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", sound ? "audio/wav" : "text/html");
            // A path starting with /missing gets a 404 status with the same body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Runnable::run executes AsyncTasks on the calling thread, so their results are in place
        // before settle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void startScreen() {
        // A new Host resets the app's statics, so calling startScreen a second time in a test acts
        // as a restart of the process; the tests use this to check what the cache record keeps.
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The status strings are recorded in the order they are broadcast.
                states.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }, filter);
        screen = Robolectric.buildActivity(Audio531255.class).setup();
        host.settle();
    }

    private Intent cacheAction(String action, String item) {
        // Every cache request names its item by its URL in EXTRA_FROM_URI.
        return new Intent(action).setClass(host.app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, item);
    }

    private void download(String item) {
        host.app.startService(cacheAction(AudioCacheService.ACTION_DOWNLOAD, item));
        host.settle();
    }

    @Test
    public void aDownloadGoesIntoTheCacheAndPlays() {
        startScreen();
        assertEquals("audio_cache.dat", cache.currentCacheName);
        String item = base + "wren.wav";
        // The autoplay PendingIntent plays track index 1, which the assertions below expect to be
        // Nightingale.
        Intent play = new Intent(PREFIX + "audio.action.PLAY").setClass(host.app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        host.app.startService(cacheAction(AudioCacheService.ACTION_DOWNLOAD, item)
                .putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();

        // Exactly these three states, in this order, are expected for one successful download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        File file = new File(cache.getItemPath(item));
        // The downloaded file is expected to sit directly in the cache directory, with the full
        // body written.
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertEquals(SOUND.length, file.length());
        assertTrue(cache.isItemCached(item));
        assertEquals("Nightingale", host.service(AudioService.class).getNowPlayingText());

        // A delete is expected to remove both the file and the cache's mark for the item.
        host.app.startService(cacheAction(AudioCacheService.ACTION_DELETE, item));
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(item));
    }

    /** Chooses a download entry (group 11 download and play, 12 download) of the screen's context menu. */
    private void chooseDownload(int group, int position) {
        // Builds a menu item whose group and id are the given values (the position goes in as the
        // item id) and hands it to the screen as the chosen entry.
        screen.get().onContextItemSelected(new ContextMenuBuilder(screen.get()).add(group, position, 0, ""));
        // 200 ms of looper time lets the started download and any playback make progress before
        // the checks.
        host.settle().play(200);
    }

    @Test
    public void aDownloadedTrackPlaysAtOnceAndLaterDownloadsAreStillRecorded() throws IOException {
        startScreen();
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        playlist.items.add(new AudioItem(base + "wren.wav", "Wren", "A wren", AudioItem.TrackType.REMOTE_FILE));
        playlist.items.add(new AudioItem(base + "lark.wav", "Lark", "A lark", AudioItem.TrackType.REMOTE_FILE));
        // Saving the list lets the screen's menu resolve positions 3 and 4, right after the three
        // bundled tracks, to the wren and the lark.
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio531255_playlist.json");
        chooseDownload(12, 3);
        // After a finished download the cache service is expected to have left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        ((android.view.ViewGroup) screen.get().recyclerView.getChildAt(0)).getChildAt(0).performClick();
        host.settle().play(200);

        // Download-and-play of the wren, which is already cached, is expected to start it playing
        // at once.
        chooseDownload(11, 3);
        assertEquals("Wren", host.service(AudioService.class).getNowPlayingText());
        assertTrue(shadowOf(cache).isForegroundStopped());

        chooseDownload(12, 4);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // After a restart the lark's download, made while the wren was playing, is expected to
        // still be recorded.
        startScreen();
        assertTrue(cache.isItemCached(base + "lark.wav"));
    }

    @Test
    public void refusedMissingAndCancelledDownloadsEndWithoutAFile() {
        startScreen();
        download(base + "page.html");
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "page.html").state);
        download(base + "missing.wav");
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(base + "missing.wav").state);

        String item = base + "robin.wav";
        // The request is taken from the started intents and handed to a FileDownloader built by
        // hand, so the test controls when the cancel arrives.
        cache.download(item, false, false, null);
        Intent request = org.robolectric.Shadows.shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A closed latch makes the server hold its reply, so the download is still waiting when
        // the cancel is delivered.
        answer = new CountDownLatch(1);
        downloader.onStartCommand(request, 0, 1);
        // The cancel is delivered with start id 2 while the first request is still waiting on the
        // server.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(AudioCacheService.EXTRA_FROM_URI, item), 0, 2);
        answer.countDown();
        // Opening the latch and then draining the worker lets the download finish its handling of
        // the cancel before the state is checked.
        Host.drain(downloader);
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(item).state);
        // A cancelled download is expected to leave no file behind.
        assertFalse(new File(cache.getItemPath(item)).exists());
    }

    @Test
    public void theOldRecordIsMergedOnceAndTheRecordOutlivesTheProcess() throws IOException {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setState(base + "owl.wav", CacheItem.CacheState.READY);
        // Writes an older record, holding the owl as READY, under the name "Audio531255_cache.dat"
        // before the cache service starts.
        AudioCacheSaver.write(Robolectric.buildService(AudioCacheSaver.class).get(), "Audio531255_cache.dat", old);
        startScreen();
        assertTrue(cache.isItemTracked(base + "owl.wav"));
        // After startup the older file is expected to be gone, its owl entry merged in, and
        // wasNotFound to return true for that name.
        assertFalse(host.app.getFileStreamPath("Audio531255_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio531255_cache.dat"));

        String item = base + "wren.wav";
        download(item);
        // The record is saved explicitly so that it is on disk before the restart below.
        host.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE).setClass(host.app, AudioCacheService.class));
        host.settle();
        startScreen();
        assertTrue(cache.isItemCached(item));
        // Both the new download and the merged owl are expected to survive the restart.
        assertTrue(cache.isItemTracked(base + "owl.wav"));
    }

    @Test
    public void theSyncMarksAnItemWhoseFileIsGoneAsNotCached() {
        startScreen();
        String item = base + "wren.wav";
        host.service(AudioService.class).getPlaylist().items.add(
                new AudioItem(item, "Wren", "A wren", AudioItem.TrackType.REMOTE_FILE));
        download(item);
        // The file is removed without telling the cache, which still marks the item as cached.
        assertTrue(new File(cache.getItemPath(item)).delete());

        screen.stop();
        // Stopping and restarting the screen is expected to run the check that finds the file gone
        // and clears the mark.
        screen.restart();
        host.settle();
        assertFalse(cache.isItemCached(item));
    }
}

/*
 * Checks the Track info dialog opened from a row's context menu: tags read from an asset, a read
 * cut short by recreating the screen, and a live stream's status page fetched from a local HTTP
 * server or tried on a closed port. AsyncTask work runs inline, so the dialog's content is ready
 * once the selection and settle return. A text view counts as shown only when it is visible, so
 * null in an assertion means the dialog hides that field.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private ActivityController<Audio531255> controller;
    private Audio531255 activity;

    @Before
    public void startScreen() {
        host = new Host();
        // Replaces the AsyncTask executor with one that runs each task on the calling thread, so
        // background reads finish before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(Audio531255.class).setup();
        activity = controller.get();
        host.settle();
    }

    /** Long-presses the row and picks Track info from its context menu. */
    private View trackInfo(int position) {
        chooseTrackInfo(position);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.scrollview);
    }

    private void chooseTrackInfo(int position) {
        View row = ((ViewGroup) activity.recyclerView.getChildAt(0)).getChildAt(position);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        MenuItem item = menu.getItem(0);
        // Track info must be the first menu entry; if the menu is reordered, the test fails here
        // instead of opening some other action.
        assertEquals("Track info", item.getTitle().toString());
        activity.onContextItemSelected(item);
    }

    private static String shown(View info, int id) {
        TextView view = (TextView) info.findViewById(id);
        // Returns null for GONE and INVISIBLE alike.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTagsShowInTheDialog() throws IOException {
        long offset;
        try (AssetFileDescriptor descriptor = host.app.getAssets().openFd("owl.wav")) {
            offset = descriptor.getStartOffset();
        }
        // Every file-descriptor data source is keyed as asset@ plus its start offset, which
        // matches the key built below from owl.wav's own offset, so the registered metadata
        // reaches the retriever that reads that asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource owl = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(owl, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tawny owl");
        ShadowMediaMetadataRetriever.addMetadata(owl, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // Row 2 is the owl track; only artist and year are registered, so the album line stays
        // hidden.
        View info = trackInfo(2);
        assertEquals("Owl", shown(info, R.id.title_text));
        assertEquals("Tawny owl", shown(info, R.id.artist_text));
        assertEquals(null, shown(info, R.id.album_text));
        assertEquals("2024", shown(info, R.id.year_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        assertEquals("An owl hooting at night", shown(info, R.id.description_text));
    }

    @Test
    public void aRotationWhileTheInfoIsReadShowsItOnTheNewScreen() {
        // An executor that does nothing drops the first read, so it never completes; inline
        // running is restored before the recreate, so Owl can only come from work started on the
        // new screen.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        chooseTrackInfo(2);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = controller.recreate().get();
        // As the system would, and Robolectric does not, the spinner comes back on the new screen,
        // whose list is still loading.
        ReflectionHelpers.callInstanceMethod(activity, "showDialog", ClassParameter.from(int.class, 3));
        host.settle();
        assertEquals("Owl", shown(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text));
    }

    @Test
    public void streamStatusPageKeepsCommasOfTheSongAndRefusesOtherPages() {
        // Everything after the sixth comma stays in the song title, so here status is 0 and the
        // song keeps its comma. The server test below maps 12,1,40,100,9,128 to listeners, status,
        // peak, max, unique listeners and bitrate.
        StreamMetadata metadata = StreamMetadata.parse("<html><body>0,0,40,100,9,64,Dawn chorus, live</body></html>");
        assertEquals(0, metadata.status);
        assertEquals("Dawn chorus, live", metadata.getSongTitle());
        assertThrows(IllegalArgumentException.class, () -> StreamMetadata.parse("<html><body>Not found</body></html>"));
    }

    private void addStream(String url) {
        host.service(AudioService.class).getPlaylist().items.add(
                new AudioItem(url, "Dawn radio", "Birds live", AudioItem.TrackType.LIVE_STREAM));
        activity.recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Test
    public void streamInfoComesFromTheServer() throws IOException {
        // Port 0 lets the system pick a free port, which getAddress later gives back for the
        // stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The status page is served at /7.html on the stream's own host and port, the only path
        // this server answers.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Blackbird</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            addStream("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
            View info = trackInfo(3);
            String lines = System.getProperty("line.separator");
            // Lines are joined with the platform separator, and the title is followed by a blank
            // line and the song; status 1 shows as online.
            assertEquals("Dawn radio" + lines + lines + "Blackbird", shown(info, R.id.title_text));
            assertEquals("Stream is online" + lines + "Listeners: 12 (9 unique)" + lines + "Peak listeners: 40"
                    + lines + "Max listeners: 100" + lines + "Bitrate: 128 kbps", shown(info, R.id.shoutcast_text));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void anUnreachableStreamShowsItsTitleAlone() throws IOException {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on, so
        // the status fetch is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        addStream("http://127.0.0.1:" + closedPort + "/;stream.mp3");
        View info = trackInfo(3);
        // With no status page, the stream title stands alone, without the blank line and song, and
        // the status field stays hidden.
        assertEquals("Dawn radio", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
    }
}

package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's server status from the 7.html page at the root of its server. A server
 * that cannot be reached, or a page that cannot be read, gives StreamMetadata.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /**
     * This applies to connecting and to each read on its own, so a slow page can take longer than
     * 10 s in all.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        StreamMetadata metadata;
        try {
            // The absolute path keeps the stream's scheme, host and port and drops its path: a
            // stream at port 8000 under /live reads /7.html on port 8000.
            metadata = StreamMetadata.parse(fetch(new URL(new URL(urls[0]), "/7.html")));
        } catch (IOException | RuntimeException e) {
            metadata = StreamMetadata.empty();
        }
        // A cancelled task reports nothing here; onCancelled tells the callback instead.
        if (!isCancelled()) {
            callback.trackInfoAcquired(metadata);
        }
        return null;
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Stream servers answer this page to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs after the stream is closed, and also when connecting or reading throws.
            connection.disconnect();
        }
    }

    @Override
    protected void onCancelled() {
        callback.cancel();
    }
}

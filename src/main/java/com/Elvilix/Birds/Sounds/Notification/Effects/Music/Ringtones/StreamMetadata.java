package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.text.Html;

/** A live stream server's status, as its 7.html page gives it. */
public class StreamMetadata {
    /**
     * Every caller of empty() gets this one instance; its fields are public and must not be
     * written.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    /** 1 while the stream is up, 0 when it is down. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The page's text is "current,status,peak,max,unique,bitrate,song title"; the title may hold
     * commas itself. Throws IllegalArgumentException for any other text.
     */
    static StreamMetadata parse(String page) {
        // The limit of 7 keeps commas inside the title. For example, "5,1,9,50,7,128,Bird, Song"
        // gives the title "Bird, Song".
        String[] fields = Html.fromHtml(page, Html.FROM_HTML_MODE_LEGACY).toString().trim().split(",", 7);
        // Six fields are enough, and a page without a title gets an empty one. A field that is not
        // a number throws NumberFormatException, which is also an IllegalArgumentException.
        if (fields.length < 6) {
            throw new IllegalArgumentException("Not a stream status page: " + page);
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }
}

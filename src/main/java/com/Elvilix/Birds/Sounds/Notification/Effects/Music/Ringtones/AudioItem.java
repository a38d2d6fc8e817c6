/*
 * Describes one playable track and carries it between components. writeToParcel and CREATOR pass
 * it in intents and bundles, and toJson and fromJson store it. The track type decides whether it
 * is opened from the assets or by address. Only REMOTE_FILE counts as downloadable, while both
 * non-asset types count as remote. Equality uses address, title and type, while the hash uses the
 * address alone, so equal items always hash alike.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/** One track of a playlist: a sound in the assets, a remote file or a live stream. */
public class AudioItem implements Parcelable {
    public enum TrackType {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() returns this single instance, so its public show fields are shared by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType trackType;
    /**
     * These optional fields stay null unless set; toJson leaves them out when null through putOpt.
     */
    public String showName;
    public String seasonName;
    public String episodeNumber;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        return trackType != TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /** Trims the address and drops trailing slashes, so two spellings of one address compare. */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // How nulls are handled follows ObjectUtils.equal.
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object other) {
        // Description and the show, season and episode fields take no part in equality.
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(uri, item.uri) && ObjectUtils.equal(title, item.title)
                && trackType == item.trackType;
    }

    @Override
    public int hashCode() {
        // This matches equals, since equal items share their address; a null address hashes to 0.
        return uri != null ? uri.hashCode() : 0;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("trackType", trackType.name()).putOpt("showName", showName)
                .putOpt("seasonName", seasonName).putOpt("episodeNumber", episodeNumber);
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // uri and trackType are required and getString throws without them. A missing title or
        // description becomes an empty string, and the show fields stay null when absent.
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title"),
                json.optString("description"), TrackType.valueOf(json.getString("trackType")));
        item.showName = json.optString("showName", null);
        item.seasonName = json.optString("seasonName", null);
        item.episodeNumber = json.optString("episodeNumber", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel must read in exactly this order: three strings, the type name, then the
        // three show fields.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(showName);
        out.writeString(seasonName);
        out.writeString(episodeNumber);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads yield address, title and
            // description in order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.showName = in.readString();
            item.seasonName = in.readString();
            item.episodeNumber = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

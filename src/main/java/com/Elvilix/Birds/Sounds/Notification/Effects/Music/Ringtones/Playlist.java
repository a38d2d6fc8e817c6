/*
 * Holds a screen's tracks and a playback cursor over them, and moves that cursor for Next and
 * Previous. next() and previous() walk the playing order, which is the item indices themselves in
 * SEQUENTIAL mode and shuffleOrder in SHUFFLE mode. ensureShuffleOrder rebuilds shuffleOrder
 * whenever it is missing or its length differs from the item count. next() pushes the index it
 * leaves onto history, and previous() pops from history before it falls back to stepping backward.
 * PlaylistBuilder assembles new instances from parallel track arrays, and PlaylistLoader moves
 * instances to and from JSON files, which the Playlist(loader, context) constructor then parses.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen with the current index, the shuffle order and the repeat rule. The
 * player service and the screen may share one instance.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a Next or Previous from the user, TRACK_ENDED the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistCreationMode { AUTOMATIC, MANUAL }

    public String id;
    public String name;
    public String sourceName;
    public String folder;
    public String ownerClassName;
    public boolean expanded;
    public PlaylistCreationMode creationMode = PlaylistCreationMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * An index into items, not into shuffleOrder; setCurrentIndex accepts any value, and
     * checkConsistency and build bring it back into range.
     */
    public int currentIndex;
    /** Place of the current track in shuffleOrder. */
    public int position;
    /** Indices left by next(), most recent last; previous() goes back through them. */
    public List<Integer> history = new ArrayList<>();
    public List<AudioItem> items = new ArrayList<>();
    /**
     * In SHUFFLE mode, once ensureShuffleOrder has run, this is a permutation of 0..size()-1; in
     * SEQUENTIAL mode it stays null unless shuffle() was called.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;

    Playlist() {
    }

    /** Reads the playlist that the loader has read from its file. */
    Playlist(PlaylistLoader loader, Context context) throws IOException {
        try {
            JSONObject json = loader.json;
            // The null fallback restores fields that toJson left out, because putOpt skips null
            // values.
            id = json.optString("id", null);
            name = json.optString("name", null);
            sourceName = json.optString("sourceName", null);
            folder = json.optString("folder", null);
            ownerClassName = json.optString("ownerClassName", null);
            expanded = json.optBoolean("expanded");
            // getString throws JSONException when a mode is missing, and valueOf throws
            // IllegalArgumentException for an unknown name; the catch below turns both into
            // IOException.
            creationMode = PlaylistCreationMode.valueOf(json.getString("creationMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            currentIndex = json.optInt("currentIndex");
            position = json.optInt("position");
            history = toIntegers(json.optJSONArray("history"));
            JSONArray order = json.optJSONArray("shuffleOrder");
            // A missing key stays null rather than becoming an empty list, so ensureShuffleOrder
            // rebuilds the order in SHUFFLE mode.
            shuffleOrder = order != null ? toIntegers(order) : null;
            JSONArray array = json.getJSONArray("items");
            for (int index = 0; index < array.length(); index++) {
                items.add(AudioItem.fromJson(array.getJSONObject(index)));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    private static List<Integer> toIntegers(JSONArray array) throws JSONException {
        List<Integer> list = new ArrayList<>();
        // A null array yields an empty list, so a missing history key loads as no history.
        for (int index = 0; array != null && index < array.length(); index++) {
            list.add(array.getInt(index));
        }
        return list;
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        // Enums are written by name() so the constructor can read them back with valueOf.
        return new JSONObject().putOpt("id", id).putOpt("name", name).putOpt("sourceName", sourceName)
                .putOpt("folder", folder).putOpt("ownerClassName", ownerClassName)
                .put("expanded", expanded).put("creationMode", creationMode.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("position", position)
                .put("history", new JSONArray(history))
                .putOpt("shuffleOrder", shuffleOrder != null ? new JSONArray(shuffleOrder) : null)
                .put("items", array);
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /** Repairs the playlist that the manager holds: current index in range, a full shuffle order. */
    public static void checkConsistency() {
        Playlist playlist = Audio531255_PlaylistManager.getLoadedPlaylist();
        if (playlist != null) {
            // An empty playlist also ends with currentIndex 0, which getItem still treats as no
            // item.
            if (!playlist.isValidIndex(playlist.currentIndex)) {
                playlist.currentIndex = 0;
            }
            playlist.ensureShuffleOrder();
        }
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int index = 0; index < size(); index++) {
            shuffleOrder.add(index);
        }
        Collections.shuffle(shuffleOrder);
        // If currentIndex is not in the new order because it is out of range, indexOf returns -1
        // and position falls back to 0.
        position = Math.max(shuffleOrder.indexOf(currentIndex), 0);
    }

    private void ensureShuffleOrder() {
        // A size mismatch means items were added or removed after the order was built.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
    }

    /** The index that plays at the given place of the playing order. */
    private int indexAt(int place) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(place) : place;
    }

    private int placeOfCurrent() {
        // In SHUFFLE mode an index missing from the order gives -1, so next() then starts from
        // place 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Moves to the next track in the playing order and returns its index, or -1 when nothing is
     * to play: at the end of the last track with repeat off. A finished track repeats under
     * ONE_TRACK; the order wraps round under ALL_TRACKS and for a manual Next.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // A manual Next moves on even under ONE_TRACK; only a track that finished playing repeats.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        ensureShuffleOrder();
        // Example: three items in SHUFFLE with order [2,0,1] and currentIndex 0 give place 1+1=2,
        // so the new index is 1. In SEQUENTIAL with currentIndex 2, place 3 reaches the size; a
        // finished track under OFF returns -1 and leaves the cursor on the last track, and any
        // other case wraps to index 0.
        int place = placeOfCurrent() + 1;
        if (place >= size()) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            place = 0;
        }
        // An invalid index is not recorded, so previous() cannot return to it.
        if (isValidIndex(currentIndex)) {
            history.add(currentIndex);
        }
        position = place;
        currentIndex = indexAt(place);
        return currentIndex;
    }

    /** Goes back to the track played before, or one step back in the playing order. */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // Entries that no longer fit, for example after items were removed, are dropped and the
        // next older entry is tried.
        while (!history.isEmpty()) {
            int index = history.remove(history.size() - 1);
            if (isValidIndex(index)) {
                currentIndex = index;
                return currentIndex;
            }
        }
        ensureShuffleOrder();
        // Stepping back from the first place wraps to the last: in SEQUENTIAL mode with four
        // items, currentIndex 0 gives place 3.
        int place = placeOfCurrent() - 1;
        if (place < 0) {
            place = size() - 1;
        }
        position = place;
        currentIndex = indexAt(place);
        return currentIndex;
    }

    /** Builds a playlist, from the track arrays when they are given. */
    public static class PlaylistBuilder {
        /**
         * The states addTracks moves through: RUNNING while it adds, then DONE. cancel() sets
         * CANCELLED, and DISABLED makes addTracks leave both the state and expanded unchanged.
         */
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED, DISABLED }

        public String id;
        public String name;
        public String folder;
        public String ownerClassName;
        public boolean expanded;
        public PlaylistCreationMode creationMode = PlaylistCreationMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex;
        public volatile ExpanderState expanderState = ExpanderState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, boolean expanded) {
            this.id = id;
            this.expanded = expanded;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypeNames) {
            items.clear();
            return addTracks(files, titles, descriptions, trackTypeNames);
        }

        /** One track per file, with the title, description and track type of the same entry. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypeNames) {
            boolean enabled = expanderState != ExpanderState.DISABLED;
            if (enabled && !isCancelled()) {
                expanderState = ExpanderState.RUNNING;
            }
            // The four arrays are read at the same index, so each needs at least files.length
            // entries, and valueOf throws for an unknown track type name. Because the state is
            // volatile and checked for every track, a cancel() from another thread stops the loop
            // after the current track; tracks already added are kept.
            for (int index = 0; index < files.length && !isCancelled(); index++) {
                items.add(new AudioItem(files[index], titles[index], descriptions[index],
                        AudioItem.TrackType.valueOf(trackTypeNames[index])));
            }
            if (enabled && !isCancelled()) {
                expanded = true;
                expanderState = ExpanderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.expanded = expanded;
            playlist.creationMode = creationMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The list is copied, so later setTracks or addTracks calls on the builder do not
            // change a playlist that was already built.
            playlist.items = new ArrayList<>(items);
            // An out-of-range index falls back to 0, and SHUFFLE mode gets a fresh order covering
            // every item.
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : 0;
            playlist.ensureShuffleOrder();
            return playlist;
        }

        public void cancel() {
            expanderState = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return expanderState == ExpanderState.CANCELLED;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files folder. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set by another thread is seen at the checks inside load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Time of the file that load read. */
        public long lastModified;
        JSONObject json;
        private final Playlist playlist;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            // getFileStreamPath resolves the name inside the app's private files folder.
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // Cancellation is checked before and after the read; a cancelled load returns without
            // an exception and leaves json unset.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            // The time is taken before the read.
            lastModified = file.lastModified();
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Requires the Playlist passed to the one-argument constructor, because the
            // no-argument constructor leaves it null; an existing file is overwritten.
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to write playlist " + filename, e);
            }
        }
    }
}

/*
 * Keeps an ordered list of AudioItem tracks with a cursor (currentIndex, an item index) and moves
 * it with previous and next. Those two methods go through a play position, which equals the item
 * index in sequential mode or is the index's place in shuffleOrder when shuffling applies.
 * PlaylistExpander builds a new Playlist from four parallel string arrays. PlaylistFileTask.load
 * parses a JSON file into a separate Playlist, which the package constructor then copies. Both the
 * loader and the expander keep a volatile state that another thread can set to CANCELLED; the work
 * loops check it between lines or items.
 */
package com.belvetra.musicayletras.baruwe;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor, a play order (sequential or shuffled) and a repeat mode. It is
 * built by PlaylistExpander and kept in a JSON file through PlaylistFileTask.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String coverArt;
    public String category;
    public String path;
    /**
     * The assets folder of ASSET items; it is the expander's path.
     */
    public String folder;
    /**
     * Only AUTOMATIC exists, and the expander uses it as its default.
     */
    public Type type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    /**
     * May be null; size() then reports 0, so every index check fails and previous and next return
     * false.
     */
    public List<AudioItem> items;
    /**
     * A permutation of item indices in play order. It is ignored unless shuffleMode is SHUFFLE and
     * its length equals size(), so a stale order left over after the items change falls back to
     * sequential play.
     */
    public List<Integer> shuffleOrder;
    /**
     * Neither written to nor read from the JSON file, and not copied by the file-task constructor,
     * so a loaded playlist starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; load accepts any stored value without a range check, and getItem
     * turns an out-of-range index into null.
     */
    private int currentIndex = -1;

    public enum Type {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is a user's step; AUTOMATIC follows the end of a track and honours the repeat mode.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    /**
     * Used only by the loader and the expander, which fill the fields directly.
     */
    private Playlist() {
    }

    /**
     * Takes the playlist that the file task has read.
     */
    Playlist(PlaylistFileTask fileTask, Context context) {
        // fileTask.playlist must be set, which load does only on reaching DONE; otherwise this
        // throws NullPointerException. The items and shuffleOrder lists are shared with the loaded
        // object rather than copied.
        Playlist loaded = fileTask.playlist;
        this.id = loaded.id;
        this.name = loaded.name;
        this.description = loaded.description;
        this.author = loaded.author;
        this.coverArt = loaded.coverArt;
        this.category = loaded.category;
        this.path = loaded.path;
        this.folder = loaded.folder;
        this.type = loaded.type;
        this.shuffleMode = loaded.shuffleMode;
        this.repeatMode = loaded.repeatMode;
        this.timestamp = loaded.timestamp;
        this.items = loaded.items;
        this.shuffleOrder = loaded.shuffleOrder;
        this.currentIndex = loaded.currentIndex;
    }

    /**
     * True when the screen's track types array holds a REMOTE or STREAM entry: such lists go
     * through the playlist manager.
     */
    static boolean isExpandable(Context context) {
        // The array name comes from the context's class name, e.g. a screen class MainActivity
        // looks up the array MainActivity_track_types; getIdentifier returns 0 when no such array
        // exists.
        int typesId = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_types",
                "array", context.getPackageName());
        if (typesId == 0) {
            return false;
        }
        for (String type : context.getResources().getStringArray(typesId)) {
            if (AudioItem.Type.REMOTE.name().equals(type) || AudioItem.Type.STREAM.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are compared field by field with ObjectUtils.equal, and their items by value, so
     * nothing has to be prepared.
     */
    static void prepareCompare() {
    }

    public int size() {
        return this.items != null ? this.items.size() : 0;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A playlist whose id is null never matches anything, not even itself.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.size();
    }

    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public boolean isCurrent(int index) {
        // The -1 check means an unset cursor is never reported as current, even when -1 is passed
        // in.
        return index != -1 && index == this.currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = this.getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean previous() {
        int size = this.size();
        if (size == 0) {
            return false;
        }
        int position = this.getPlayPosition();
        // Steps back one play position and wraps from the first position, or from no current
        // track, to the last. Example: with a shuffle order of [2,0,1] and current index 0, the
        // position is 1, it moves to position 0, and the new current index is 2.
        this.currentIndex = this.getIndexAt(position <= 0 ? size - 1 : position - 1);
        return true;
    }

    public boolean next(AdvanceMode mode) {
        int size = this.size();
        if (size == 0) {
            return false;
        }
        int position = this.getPlayPosition();
        // Only AUTOMATIC advances look at the repeat mode, and only when a track is current;
        // MANUAL always moves on and wraps.
        if (mode == AdvanceMode.AUTOMATIC && position != -1) {
            if (this.repeatMode == RepeatMode.ONE_TRACK) {
                // ONE_TRACK leaves the cursor where it is and reports success, so the caller
                // replays the same track.
                return true;
            }
            if (this.repeatMode == RepeatMode.OFF && position == size - 1) {
                // Without repeat, the automatic step past the last play position returns false and
                // leaves the cursor on the last track.
                return false;
            }
        }
        // With no current track, play starts at play position 0, which is the first item of
        // shuffleOrder when shuffled. From the last position it wraps to 0; this is how ALL_TRACKS
        // loops.
        this.currentIndex = this.getIndexAt(position == -1 || position == size - 1 ? 0 : position + 1);
        return true;
    }

    public void shuffle() {
        // Builds the identity order 0..size-1 and shuffles it. Neither shuffleMode nor
        // currentIndex changes here, so the new order takes effect only in SHUFFLE mode.
        List<Integer> order = new ArrayList<>(this.size());
        for (int i = 0; i < this.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    private boolean isShuffled() {
        return this.shuffleMode == ShuffleMode.SHUFFLE && this.shuffleOrder != null
                && this.shuffleOrder.size() == this.size();
    }

    /**
     * The current index's place in the play order, -1 when there is none.
     */
    private int getPlayPosition() {
        if (!this.isValidIndex(this.currentIndex)) {
            return -1;
        }
        // indexOf searches linearly; when shuffled, the order is a permutation of 0..size-1, so a
        // valid index is always found.
        return this.isShuffled() ? this.shuffleOrder.indexOf(this.currentIndex) : this.currentIndex;
    }

    private int getIndexAt(int position) {
        // The position must lie in 0..size-1; previous and next only compute positions in that
        // range.
        return this.isShuffled() ? this.shuffleOrder.get(position) : position;
    }

    /**
     * Reads and writes the playlist file: JSON, with the time it was saved as timestamp.
     */
    public static class PlaylistFileTask {
        /**
         * Volatile, so a CANCELLED set from another thread is seen by the read loop in load.
         */
        volatile TaskState state = TaskState.PENDING;
        /**
         * Set from the file's stored timestamp, and only when a load succeeds.
         */
        long timestamp;
        Playlist playlist;

        public enum TaskState {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        PlaylistFileTask() {
        }

        PlaylistFileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return this.state == TaskState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist ends in ERROR.
         */
        void load(Context context, String filename) throws IOException {
            this.state = TaskState.RUNNING;
            StringBuilder text = new StringBuilder();
            // The file is opened from the app's private files directory. readLine drops line
            // breaks, which does not affect the parsed JSON.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null && !this.isCancelled()) {
                    text.append(line);
                }
            }
            // A cancelled load returns here with state still CANCELLED and playlist left
            // unchanged.
            if (this.isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // write omits null fields, because put with a null value removes the key, and the
                // null fallback of optString turns a missing key back into null.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.coverArt = json.optString("coverArt", null);
                loaded.category = json.optString("category", null);
                loaded.path = json.optString("path", null);
                loaded.folder = json.optString("folder", null);
                // Type, both modes, currentIndex, timestamp and items are required. A missing key
                // throws JSONException and an unknown enum name throws IllegalArgumentException;
                // both are caught below and end in ERROR.
                loaded.type = Type.valueOf(json.getString("type"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.timestamp = json.getLong("timestamp");
                JSONArray items = json.getJSONArray("items");
                loaded.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = item.optString("uri", null);
                    builder.title = item.optString("title", null);
                    builder.description = item.optString("description", null);
                    builder.type = AudioItem.Type.valueOf(item.getString("type"));
                    loaded.items.add(builder.build());
                }
                // Optional; when it is absent, shuffleOrder stays null and play is sequential.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                // Playlist and timestamp are replaced only after the whole file has parsed, so a
                // failed load leaves the previous values.
                this.playlist = loaded;
                this.timestamp = loaded.timestamp;
                this.state = TaskState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                this.state = TaskState.ERROR;
            }
        }

        void write(DataOutputStream out) throws IOException {
            // The playlist, its type, both modes and each item's type must be non-null, or this
            // throws NullPointerException.
            Playlist playlist = this.playlist;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("coverArt", playlist.coverArt);
                json.put("category", playlist.category);
                json.put("path", playlist.path);
                json.put("folder", playlist.folder);
                json.put("type", playlist.type.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                // The save time is written in place of the playlist's own timestamp, and the
                // in-memory object keeps its old value.
                json.put("timestamp", System.currentTimeMillis());
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // The bytes are written with no length prefix, and the stream is left open for the
                // caller.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type for any failed save.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types).
     */
    public static class PlaylistExpander {
        volatile State state = State.PENDING;
        String id;
        String name;
        String description;
        String author;
        String coverArt;
        String category;
        String path;
        Type type = Type.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        long timestamp;
        List<AudioItem> items;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * Leaves id and name null; the context is not used.
         */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are kept by reference; the same index in each array describes one track.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Null when cancelled. The arrays must have one length, or the playlist has no items.
         */
        Playlist expand() {
            this.state = State.RUNNING;
            this.items = new ArrayList<>();
            // Differing lengths or a null array give an empty item list, yet a playlist is still
            // built and state becomes DONE. Example: three files and two titles yield a playlist
            // with size 0.
            if (this.files != null && this.titles != null && this.descriptions != null && this.trackTypes != null
                    && this.files.length == this.titles.length && this.files.length == this.descriptions.length
                    && this.files.length == this.trackTypes.length) {
                for (int i = 0; i < this.files.length; i++) {
                    // Checked before each item, so a cancel stops expansion within one track and
                    // the partial list is discarded.
                    if (this.isCancelled()) {
                        return null;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = this.files[i];
                    builder.title = this.titles[i];
                    builder.description = this.descriptions[i];
                    // An unknown type name throws IllegalArgumentException out of expand, leaving
                    // state RUNNING.
                    builder.type = AudioItem.Type.valueOf(this.trackTypes[i]);
                    this.items.add(builder.build());
                }
            }
            this.timestamp = System.currentTimeMillis();
            this.state = State.DONE;
            return this.build();
        }

        void cancel() {
            this.state = State.CANCELLED;
        }

        boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.name = this.name;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.coverArt = this.coverArt;
            playlist.category = this.category;
            playlist.path = this.path;
            // folder is set to the same value as path.
            playlist.folder = this.path;
            playlist.type = this.type;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.timestamp = this.timestamp;
            playlist.items = this.items;
            // shuffleOrder stays null and currentIndex stays -1, so the first next call starts at
            // item 0.
            return playlist;
        }
    }
}

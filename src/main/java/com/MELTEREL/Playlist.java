package com.MELTEREL;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current track, the play order and the shuffle and repeat
 * modes. The id names the playlist: two instances with the same id are the same playlist.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /**
     * Why the playlist moves on: a user's skip, or the end of a track.
     */
    public enum AdvanceReason {MANUAL, AUTOMATIC}

    String id = "";
    // The class name of the screen that owns the playlist
    String name = "";
    // The asset folder of the asset tracks
    String folder = "audio";
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Metadata kept with the playlist and carried over when it is expanded again
    String author = "";
    String category = "";
    String description = "";
    String artwork = "";

    /**
     * add() keeps items and order in step: order holds each index of items exactly once.
     */
    private final List<AudioItem> items = new ArrayList<>();
    // Play order: positions into items, shuffled in SHUFFLE mode
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    /**
     * Nothing needs preparing before playlists are compared; kept for the screens that call it.
     */
    static void prepare() {
    }

    /**
     * @return True when a track of the arrays is not an asset, so the playlist is expanded and
     * saved by the playlist manager rather than built at once.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Empty arrays give false. types may be shorter than files; a missing type is passed as
        // "".
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromString(i < types.length ? types[i] : "", files[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // First match wins.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // First match wins; a null uri never matches.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * @return True when the other playlist has the same id: it is the same playlist.
     */
    boolean isSameAs(Playlist other) {
        // Null is never the same. Two playlists with the default empty id count as the same.
        return other != null && id.equals(other.id);
    }

    /**
     * @return True when the other playlist is this very instance, which shares its play order.
     */
    boolean hasSameOrder(Playlist other) {
        // Identity, not id: two instances with the same id can hold different shuffled orders.
        return other == this;
    }

    /**
     * Draws a new play order. The current track stays current.
     */
    void shuffle() {
        // Only order moves. currentIndex points into items, so the current track is kept. In
        // SEQUENTIAL mode the new order waits unused until SHUFFLE is set.
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order. At the end of the order a manual skip or repeating
     * all tracks starts over; an automatic advance that does not repeat stays and returns false. An
     * automatic advance while repeating one track keeps the current track.
     *
     * @return True when there is a track to play.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // With no current track, ONE_TRACK falls through and starts from the first track in play
        // order.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
        // With no current track this is -1 + 1 = 0, the first track in play order.
        int position = positionOfCurrent() + 1;
        if (position >= order.size()) {
            // E.g. 3 tracks with the third current: MANUAL goes to the first. AUTOMATIC goes there
            // only with ALL_TRACKS; otherwise it returns false and keeps the third.
            if (reason == AdvanceReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = playOrder().get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    void previous() {
        if (items.isEmpty()) return;
        // From the first track, or from none (-1 - 1 = -2), this wraps to the last track in play
        // order.
        int position = positionOfCurrent() - 1;
        currentIndex = playOrder().get(position < 0 ? order.size() - 1 : position);
    }

    private List<Integer> playOrder() {
        // SHUFFLE returns the live list. SEQUENTIAL builds 0..n-1 on every call, so a shuffled
        // order survives switching modes.
        if (shuffleMode == ShuffleMode.SHUFFLE) return order;
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) sequential.add(i);
        return sequential;
    }

    private int positionOfCurrent() {
        return currentIndex == -1 ? -1 : playOrder().indexOf(currentIndex);
    }

    private void add(AudioItem item) {
        // The index is taken before the item is added, so it equals the item's position, e.g. 0
        // for the first.
        order.add(items.size());
        items.add(item);
    }

    private JSONObject toJson(long timestamp) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject()
                    .put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        return new JSONObject()
                .put("timestamp", timestamp)
                .put("id", id).put("name", name).put("folder", folder)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("order", new JSONArray(order))
                .put("author", author).put("category", category).put("description", description).put("artwork", artwork)
                .put("items", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.getString("id");
        playlist.name = json.getString("name");
        playlist.folder = json.getString("folder");
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.author = json.getString("author");
        playlist.category = json.getString("category");
        playlist.description = json.getString("description");
        playlist.artwork = json.getString("artwork");
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"), track.getString("description"),
                    AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.getString("artist");
            item.album = track.getString("album");
            item.year = track.getString("year");
            playlist.add(item);
        }
        // Set after the tracks are added, since setCurrentIndex rejects indexes beyond items. A
        // saved index that is out of range becomes -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        // The shuffled play order is kept too
        JSONArray order = json.getJSONArray("order");
        // Overwrites, entry by entry, the sequential order add() built. A shorter saved order
        // leaves the remaining entries sequential.
        for (int i = 0; i < order.length(); i++) playlist.order.set(i, order.getInt(i));
        return playlist;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /**
         * Volatile and public: another thread may set CANCELLED. The read loop sees it, and begin,
         * finish and fail never replace it.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        // When the playlist was saved, in milliseconds
        long timestamp;

        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException; both leave the loader failed.
         */
        void load(Context context, String filename) throws IOException {
            begin();
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops reading, but the bytes read so far are still parsed. finish() or
                // fail() then leaves CANCELLED in place.
                for (int count; (count = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, count);
                }
                // UTF-8, matching save().
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing timestamp throws JSONException, which is rethrown as an IOException
                // carrying the file name.
                timestamp = json.getLong("timestamp");
                finish();
            } catch (IOException e) {
                fail();
                throw e;
            } catch (JSONException e) {
                fail();
                throw new IOException(filename, e);
            }
        }

        /**
         * @return The loaded playlist, or null when none was loaded.
         */
        Playlist getPlaylist(Context context) {
            // Parsed lazily, once. A parse failure marks FAILED and returns null, and later calls
            // do not retry. Cancelled or failed loads never yield a playlist.
            if (playlist == null && json != null && state == LoaderState.FINISHED) {
                try {
                    playlist = fromJson(json);
                } catch (JSONException e) {
                    state = LoaderState.FAILED;
                }
            }
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            begin();
            // Taken before writing; this is the value stored in the file.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson(timestamp).toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (IOException e) {
                fail();
                throw e;
            } catch (JSONException e) {
                fail();
                throw new IOException(filename, e);
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /**
         * Check and set under one lock, so CANCELLED is never overwritten by a later state.
         */
        private synchronized void begin() {
            if (state != LoaderState.CANCELLED) state = LoaderState.RUNNING;
        }

        private synchronized void finish() {
            if (state != LoaderState.CANCELLED) state = LoaderState.FINISHED;
        }

        private synchronized void fail() {
            if (state != LoaderState.CANCELLED) state = LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist: on a screen from its resource arrays, in a playlist manager from the
     * arrays' contents, keeping the id, the owner and the metadata it is given.
     */
    public static class PlaylistExpander {

        private enum State {PENDING, RUNNING, FINISHED, CANCELLED}

        // The playlist id
        String key = "";
        // The class name of the screen that owns the playlist
        String ownerClassName = "";
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String author = "";
        String category = "";
        String description = "";
        String artwork = "";

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so cancel() from another thread stops the loop in expand().
         */
        private volatile State state = State.PENDING;

        /**
         * Leaves the id and the owner empty.
         */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            key = id;
            ownerClassName = name;
        }

        /**
         * Adds the tracks of the four parallel arrays: files, titles, descriptions and types.
         */
        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Turns entry i of the arrays into a track; stops early when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                // A cancel before expanding makes this a no-op. Check and set share the lock, so a
                // cancel is not replaced by RUNNING.
                if (state == State.CANCELLED) return this;
                state = State.RUNNING;
            }
            // files decides the track count. Missing titles, descriptions or types become "".
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromString(entry(types, i), files[i])));
            }
            synchronized (this) {
                // A cancel during the loop keeps CANCELLED. The tracks added so far stay, and
                // build() still uses them.
                if (state != State.CANCELLED) state = State.FINISHED;
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.artwork = artwork;
            for (AudioItem item : items) playlist.add(item);
            // Items are added first, so order holds 0..n-1 before it is shuffled. No track is
            // current yet.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }
    }
}

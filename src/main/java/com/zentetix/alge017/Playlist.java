package com.zentetix.alge017;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stations or tracks of a screen, with the current one and how playback moves between them.
 * Its id is the screen's folder path, so that it survives an expand and a save and load.
 */
public class Playlist
{
    public enum PlaybackOrder
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum LoadMode
    {
        AUTOMATIC
    }

    /** Why playback moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    public final String id;
    public final String title;
    /** The asset folder of the items, the id. */
    public final String folder;
    public final String activityClassName;
    public final String description;
    public final String artwork;
    public final String genre;
    public final String website;
    public PlaybackOrder playbackOrder;
    public RepeatMode repeatMode;
    /** The state of the player while it plays this playlist, kept in step by AudioService. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current item. setCurrentIndex does not check the range, so getCurrentItem may
     * give null.
     */
    private int currentIndex = -1;
    /**
     * Built on first use in SHUFFLE and kept, so advance and moveToPrevious walk the same order.
     */
    private int[] shuffleOrder;

    private Playlist(PlaylistBuilder builder)
    {
        id = builder.path;
        title = builder.title;
        folder = builder.path;
        activityClassName = builder.activityClassName;
        description = builder.description;
        artwork = builder.artwork;
        genre = builder.genre;
        website = builder.website;
        playbackOrder = builder.playbackOrder;
        repeatMode = builder.repeatMode;
        // A copy, so later changes to the builder's list do not change this playlist.
        items = new ArrayList<>(builder.items);
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** @return the item, or null for an index outside the list */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index)
    {
        return index == currentIndex;
    }

    /** @return the index of the first item that is the same as the given one, or -1 */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first item with the given URI, or -1 */
    public int indexOf(String uri)
    {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other is the same playlist, though perhaps another copy of it. */
    public boolean isSameAs(Playlist other)
    {
        // Playlists without an id are never the same, not even one with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether the other is this very playlist, or one with the same items and current item. */
    public boolean matches(Playlist other)
    {
        if (other == this) {
            return true;
        }
        // The cheap checks come first; the items are compared only for the same id, size and
        // current index.
        if (!isSameAs(other) || other.currentIndex != currentIndex || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next item in playback order. A completed track plays again under ONE_TRACK;
     * past the end, only ALL_TRACKS wraps round.
     * @return false when there is no next item
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only a completed track with a valid current index; a manual advance
        // still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current item (-1) the position becomes 0, the first item of the playback order.
        // In SHUFFLE an index missing from the order also gives 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // OFF and ONE_TRACK both stop at the end.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous item in playback order; before the first, only ALL_TRACKS wraps round.
     * @return false when there is no previous item
     */
    public boolean moveToPrevious()
    {
        if (items.isEmpty()) {
            return false;
        }
        // With no current item the position is -2, so only ALL_TRACKS moves, to the last item.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private int[] shuffledOrder()
    {
        // Rebuilt only when the size changes. For example, 4 items may give [2, 0, 3, 1]: position
        // 1 plays index 0, and index 3 is at position 2.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            Collections.shuffle(order);
            shuffleOrder = new int[order.size()];
            for (int i = 0; i < shuffleOrder.length; i++) {
                shuffleOrder[i] = order.get(i);
            }
        }
        return shuffleOrder;
    }

    private int positionOf(int index)
    {
        // In SEQUENTIAL order a position is its index.
        if (playbackOrder != PlaybackOrder.SHUFFLE || index == -1) {
            return index;
        }
        int[] order = shuffledOrder();
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int indexAt(int position)
    {
        // The position must be in 0 to size() - 1.
        return playbackOrder == PlaybackOrder.SHUFFLE ? shuffledOrder()[position] : position;
    }

    /** Called before the playlist comparisons of the screens; it has no effect. */
    static boolean isDebugEnabled()
    {
        return false;
    }

    /** Whether the station entry is a playlist URL that has to be expanded into its streams. */
    static boolean isPlaylistEntry(AudioItem.TrackType type, String file)
    {
        // Case-insensitive, so a live entry ending in ".PLS" counts too; an entry that is not live
        // never does.
        return type.isLive() && file.toLowerCase(Locale.ROOT).endsWith(".pls");
    }

    /** Whether the station resources hold a playlist URL, which only a manager can expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only entries present in both arrays are checked; the rest of the longer one is ignored.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (isPlaylistEntry(AudioItem.TrackType.parse(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the File and Title lines of a .pls playlist.
     * @return the [url, title] pairs in the playlist's order
     */
    static List<String[]> parsePls(BufferedReader reader) throws IOException
    {
        Map<String, String[]> entries = new LinkedHashMap<>();
        String line;
        while ((line = reader.readLine()) != null) {
            int equals = line.indexOf('=');
            // A line without '=', or starting with it, gets key "", which is neither field.
            String key = equals > 0 ? line.substring(0, equals).trim().toLowerCase(Locale.ROOT) : "";
            // Keys are matched by prefix: "File2" and "Title2" fill the same entry, and
            // "NumberOfEntries" is neither.
            int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
            if (field != -1) {
                // The rest of the key groups a File with its Title; "File" with no number gives
                // "".
                String number = key.substring(field == 0 ? 4 : 5);
                String[] entry = entries.get(number);
                // Entries keep the order in which their number first appears; a repeated key
                // overwrites the earlier value.
                if (entry == null) {
                    entry = new String[2];
                    entries.put(number, entry);
                }
                // Only the first '=' splits, so a value may itself contain '='.
                entry[field] = line.substring(equals + 1).trim();
            }
        }
        List<String[]> result = new ArrayList<>();
        for (String[] entry : entries.values()) {
            // An entry with a Title but no File, or an empty File, is dropped.
            if (entry[0] != null && entry[0].length() > 0) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Builds a playlist: on a screen from its station resources, or in a manager from a
     * playlist's id and title with the station entries expanded.
     */
    public static class PlaylistBuilder
    {
        private enum State
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /** The folder of the items, which becomes the playlist's id. */
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description;
        public String artwork;
        public String genre;
        public String website;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        /**
         * The context is not used; path starts null and has to be set for the playlist to have an
         * id.
         */
        public PlaylistBuilder(Context context)
        {
            this(null, null);
        }

        public PlaylistBuilder(String id, String title)
        {
            path = id;
            this.title = title;
        }

        /** Adds an item for each station entry of the resources, without expanding any. */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // types needs at least as many entries as files; shorter titles and descriptions give
            // null.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), null, null, null, entry(descriptions, i),
                        AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Adds an item for each station entry, reading each playlist URL over the network and
         * adding the streams it lists. It can be cancelled from another thread.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Runs at most once: a builder already run or cancelled is returned unchanged.
            if (!moveTo(State.PENDING, State.RUNNING)) {
                return this;
            }
            try {
                // The state is tested for each entry, so a cancel stops before the next one.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (isPlaylistEntry(type, files[i])) {
                        for (String[] stream : readPlaylist(files[i])) {
                            // A stream without a Title takes the title of its station entry.
                            items.add(new AudioItem(stream[0], stream[1] != null ? stream[1] : entry(titles, i),
                                    null, null, null, entry(descriptions, i), type));
                        }
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), null, null, null, entry(descriptions, i), type));
                    }
                }
                // Fails when a cancel came meanwhile, so CANCELLED stays and build() gives null.
                moveTo(State.RUNNING, State.DONE);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                moveTo(State.RUNNING, State.FAILED);
            }
            return this;
        }

        private List<String[]> readPlaylist(String url) throws IOException
        {
            HttpURLConnection playlistConnection = (HttpURLConnection) new URL(url).openConnection();
            // Published before connecting, so cancel() can disconnect it.
            connection = playlistConnection;
            try {
                playlistConnection.setConnectTimeout(15000);
                playlistConnection.setReadTimeout(15000);
                // Tested after the connection is published: a cancel before this line is seen
                // here, and one after it disconnects the connection.
                if (state != State.RUNNING) {
                    throw new IOException("cancelled");
                }
                if (playlistConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + playlistConnection.getResponseCode());
                }
                return parsePls(new BufferedReader(new InputStreamReader(playlistConnection.getInputStream(),
                        StandardCharsets.UTF_8)));
            } finally {
                connection = null;
                playlistConnection.disconnect();
            }
        }

        private static String entry(String[] values, int index)
        {
            return index < values.length ? values[index] : null;
        }

        /**
         * Synchronized, so the test and the set cannot interleave with cancel().
         */
        private synchronized boolean moveTo(State from, State to)
        {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        /** Stops a running expansion; its build() then gives null. */
        public void cancel()
        {
            // Set from any state, even DONE, after which build() gives null.
            synchronized (this) {
                state = State.CANCELLED;
            }
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /** Created and not yet expanding. */
        public boolean isStarted()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        /** @return the playlist, or null when the expansion failed or was cancelled */
        public Playlist build()
        {
            // A PENDING builder, as from withResources or readPlaylist, builds from the items it
            // has.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            return new Playlist(this);
        }
    }

    /**
     * Saves a playlist to, and reads one from, a JSON file in the app's files folder.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, as another thread may read or set it while a load or save runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was saved, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context context, String filename) throws IOException
        {
            state = LoaderState.LOADING;
            // A missing file fails here with FileNotFoundException, and the state becomes FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // savedAt is required; without it the JSONException is rethrown as an IOException.
                timestamp = json.getLong("savedAt");
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are wrapped so that callers handle only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Leaves a CANCELLED state set meanwhile.
            finish();
        }

        /** @return the playlist of the file that open read */
        public Playlist readPlaylist(Context context) throws IOException
        {
            try {
                // Needs a successful open first. save() puts null fields with put, which removes
                // their keys, so they are absent and read back as null here.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("folder", null), json.optString("title", null));
                builder.activityClassName = json.optString("activityClassName", null);
                builder.description = json.optString("description", null);
                builder.artwork = json.optString("artwork", null);
                builder.genre = json.optString("genre", null);
                builder.website = json.optString("website", null);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // uri and type are required; the other fields may be absent.
                    builder.items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
                            item.optString("artist", null), item.optString("album", null), item.optString("year", null),
                            item.optString("description", null), AudioItem.TrackType.parse(item.getString("type"))));
                }
                // The builder was never run, so build() does not give null here.
                Playlist result = builder.build();
                // Taken as saved, without a range check; one outside the items makes
                // getCurrentItem give null.
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // Bad file content of either kind surfaces as IOException.
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the time now. */
        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.SAVING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("type", item.type.word()));
                }
                // playbackOrder, repeatMode and playerState are not written, so a read playlist
                // starts SEQUENTIAL, OFF and Stopped.
                JSONObject file = new JSONObject().put("savedAt", System.currentTimeMillis())
                        .put("folder", playlist.folder).put("title", playlist.title)
                        .put("activityClassName", playlist.activityClassName)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("genre", playlist.genre).put("website", playlist.website)
                        .put("currentIndex", playlist.currentIndex).put("items", items);
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        private void finish()
        {
            // A state set to CANCELLED by another thread is kept.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }
    }
}

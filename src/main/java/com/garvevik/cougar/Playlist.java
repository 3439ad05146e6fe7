/*
 * Holds an ordered list of audio items with a current index, moved by moveToNext and
 * moveToPrevious under the repeat and shuffle modes. Builder makes a playlist from parallel arrays
 * of bundled entries, PlaylistExpander does the same after replacing each .m3u or .pls entry by
 * the tracks it lists, and PlaylistLoader saves and restores a playlist as JSON in internal
 * storage, the Playlist(PlaylistLoader, Context) constructor copying a loaded one. They share the
 * static application context: Builder(Context), that constructor or isExpandable must run before
 * an expansion, which reads assets through it.
 */
package com.garvevik.cougar;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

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
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of {@link AudioItem}s with a current index and repeat and shuffle modes.
 */
public class Playlist {

    /**
     * ONE_TRACK holds the index only on an AUTO advance; ALL_TRACKS wraps at either end of the
     * list.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Type { MANUAL }

    public enum Trigger { MANUAL, AUTO }

    private static final String TAG = "Playlist";
    /**
     * One generator shared by every playlist for shuffle picks.
     */
    private static final Random RANDOM = new Random();
    // Handed in by Builder(Context), Playlist(PlaylistLoader, Context) and isExpandable(Context),
    // so the expander can reach the assets without a Context argument.
    private static Context appContext;

    public String playlistId;
    public String name;
    public String folder;
    public String source;
    public String ownerClassName;
    public String sortMode;
    public Type type;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * The raw arrays the playlist was built from, saved alongside items; after expansion they
     * describe the source entries, so their length need not match items.
     */
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * This class only copies, saves and restores it.
     */
    public int trackPosition;
    /**
     * -1 means no current item: getCurrentItem then gives null, and a sequential moveToNext goes
     * to 0.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Builds the playlist that {@link PlaylistLoader#load} read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Also stores the application context in the static field for later expansions.
        appContext = context.getApplicationContext();
        // loader.playlist is set only by a load that got past parsing or by the
        // PlaylistLoader(Playlist) constructor; otherwise it is null and the copying below throws.
        final Playlist loaded = loader.playlist;
        playlistId = loaded.playlistId;
        name = loaded.name;
        folder = loaded.folder;
        source = loaded.source;
        ownerClassName = loaded.ownerClassName;
        sortMode = loaded.sortMode;
        type = loaded.type;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        titles = loaded.titles;
        descriptions = loaded.descriptions;
        trackTypes = loaded.trackTypes;
        // The item list and the arrays are shared with the loaded playlist, not copied.
        items = loaded.items;
        trackPosition = loaded.trackPosition;
        currentIndex = loaded.currentIndex;
    }

    /**
     * The same playlist, whatever its contents.
     */
    public boolean isSame(Playlist other) {
        // Compared by playlistId alone, so different items or index still count as the same
        // playlist.
        return other != null && StringUtils.areEqual(playlistId, other.playlistId);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: an index outside the list makes getCurrentItem return null.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getTrackUri(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * @return false when there is nothing to move to
     */
    public boolean moveToNext(Trigger trigger) {
        final int size = items.size();
        if (size == 0) {
            return false;
        }
        // Only an automatic advance repeats one track, and only with a valid current item; the
        // index stays as it is.
        if (trigger == Trigger.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffle comes before the end-of-list checks, so with two or more items a next is always
        // found; a single item falls through to the sequential rules.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            currentIndex = randomOtherIndex();
            return true;
        }
        // Sequential: from -1 this goes to 0; at the last item, e.g. index 2 of 3, only ALL_TRACKS
        // wraps to 0, otherwise false is returned and the index is kept.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * @return false when there is nothing to move to
     */
    public boolean moveToPrevious() {
        final int size = items.size();
        if (size == 0) {
            return false;
        }
        // There is no ONE_TRACK case here, so repeat-one never holds the index on a previous move.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            currentIndex = randomOtherIndex();
            return true;
        }
        // From index 0 or -1 only ALL_TRACKS moves on, wrapping to the last item.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
            return true;
        }
        return false;
    }

    // A random index other than the current one; needs at least two items.
    private int randomOtherIndex() {
        // With no valid current index any item may be picked.
        if (!isValidIndex(currentIndex)) {
            return RANDOM.nextInt(items.size());
        }
        // Draws among size-1 slots and shifts those at or past the current one up by one: with 5
        // items and current 2, draws 0..3 map to 0, 1, 3, 4, each equally likely, never 2.
        final int index = RANDOM.nextInt(items.size() - 1);
        return (index >= currentIndex) ? index + 1 : index;
    }

    /**
     * True when the bundled track types hold a playlist file, which must be expanded.
     */
    public static boolean isExpandable(Context context) {
        // Records the application context as a side effect, so a later expansion can pass
        // checkInitialized.
        appContext = context.getApplicationContext();
        for (String trackType : context.getResources().getStringArray(R.array.Audio71102_track_types)) {
            // Matches the enum name exactly, the string PLAYLIST; other entries are ignored.
            if (AudioItem.Type.PLAYLIST.name().equals(trackType)) {
                return true;
            }
        }
        return false;
    }

    public static void checkInitialized() {
        // The context comes only from Builder(Context), the Playlist(PlaylistLoader, Context)
        // constructor or isExpandable; the private Builder sets none.
        if (appContext == null) {
            throw new IllegalStateException("Playlist has no application context yet");
        }
    }

    public static class Builder {

        public enum Origin { BUNDLED }

        /**
         * Becomes the built playlist's playlistId.
         */
        public String key;
        public Type type = Type.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /**
         * When no source is set, its name is used as the built playlist's source.
         */
        public Origin origin;
        private String name;
        private String source;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
            appContext = context.getApplicationContext();
        }

        /**
         * Used by PlaylistExpander, which fills the private fields directly and sets no context.
         */
        private Builder() {
        }

        /**
         * One item per entry of the four parallel arrays, typed by the names of
         * {@link AudioItem.Type}.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            // Each call replaces the items, and entries are not expanded: a PLAYLIST entry stays
            // one item.
            items.clear();
            // titles, descriptions and trackTypes need at least files.length entries, and each
            // type must be an AudioItem.Type name, or valueOf throws IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(trackTypes[i])));
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.playlistId = key;
            playlist.name = name;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // source wins over origin; e.g. no source and origin BUNDLED gives source BUNDLED.
            playlist.source = (source == null && origin != null) ? origin.name() : source;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // The list is copied so later setTracks calls leave built playlists unchanged; the
            // arrays are shared. The new playlist's current index stays -1.
            playlist.items = new ArrayList<AudioItem>(items);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file in internal storage. The file is one JSON object, see
     * toJson.
     */
    public static class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, COMPLETE, CANCELLED }

        /**
         * Volatile so that CANCELLED set from another thread is seen by the read loop in load.
         */
        volatile LoadState state = LoadState.PENDING;
        // When the file was saved, in milliseconds since the epoch
        long timestamp;
        /**
         * Filled by a load or the constructor below; read by Playlist(PlaylistLoader, Context).
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. It stops early, leaving the state CANCELLED, when cancelled; otherwise
         * the state stays RUNNING until the playlist is built from it.
         */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing and leaves playlist and timestamp
            // as they were.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream in = context.openFileInput(filename);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per 8192-byte chunk; returning here closes the stream through
                    // the finally block and keeps the old playlist.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                // Bad JSON, a missing timestamp or items key, or an unknown enum name in fromJson
                // all become one IOException naming the file.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Broken playlist file " + filename, e);
            }
        }

        /**
         * Needs a playlist, from the PlaylistLoader(Playlist) constructor or a load. The state
         * becomes COMPLETE only after the bytes are written; a failure leaves it RUNNING with the
         * new timestamp already set.
         */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            final byte[] bytes;
            try {
                bytes = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            state = LoadState.COMPLETE;
        }

        boolean isFinished() {
            // load never sets COMPLETE and in this class only save does, so a loaded loader
            // reports unfinished unless cancelled.
            return state == LoadState.COMPLETE || state == LoadState.CANCELLED;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            final JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // org.json drops a key whose value is null, so null fields and arrays are left out;
            // fromJson reads absent keys back as null or as defaults.
            json.put("playlistId", playlist.playlistId);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("sortMode", playlist.sortMode);
            json.put("type", nameOf(playlist.type));
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            // -1 is saved as is and is also the default when the key is missing.
            json.put("currentIndex", playlist.currentIndex);
            json.put("trackPosition", playlist.trackPosition);
            json.put("titles", toJsonArray(playlist.titles));
            json.put("descriptions", toJsonArray(playlist.descriptions));
            json.put("trackTypes", toJsonArray(playlist.trackTypes));
            final JSONArray items = new JSONArray();
            // fromJson requires uri and type for each item; the other item fields may be absent.
            for (AudioItem item : playlist.items) {
                final JSONObject jsonItem = new JSONObject();
                jsonItem.put("uri", item.uri);
                jsonItem.put("title", item.title);
                jsonItem.put("description", item.description);
                jsonItem.put("type", nameOf(item.type));
                jsonItem.put("artist", item.artist);
                jsonItem.put("album", item.album);
                jsonItem.put("year", item.year);
                items.put(jsonItem);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.playlistId = stringOrNull(json, "playlistId");
            playlist.name = stringOrNull(json, "name");
            playlist.folder = stringOrNull(json, "folder");
            playlist.source = stringOrNull(json, "source");
            playlist.ownerClassName = stringOrNull(json, "ownerClassName");
            playlist.sortMode = stringOrNull(json, "sortMode");
            final String type = stringOrNull(json, "type");
            // Missing names fall back to MANUAL, SEQUENTIAL and OFF; a name that is no constant
            // throws IllegalArgumentException, which load wraps.
            playlist.type = (type != null) ? Type.valueOf(type) : Type.MANUAL;
            final String shuffleMode = stringOrNull(json, "shuffleMode");
            playlist.shuffleMode = (shuffleMode != null) ? ShuffleMode.valueOf(shuffleMode) : ShuffleMode.SEQUENTIAL;
            final String repeatMode = stringOrNull(json, "repeatMode");
            playlist.repeatMode = (repeatMode != null) ? RepeatMode.valueOf(repeatMode) : RepeatMode.OFF;
            playlist.currentIndex = json.optInt("currentIndex", -1);
            playlist.trackPosition = json.optInt("trackPosition", 0);
            playlist.titles = toStrings(json.optJSONArray("titles"));
            playlist.descriptions = toStrings(json.optJSONArray("descriptions"));
            playlist.trackTypes = toStrings(json.optJSONArray("trackTypes"));
            // items is the one required array; a file without it fails to load.
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject jsonItem = items.getJSONObject(i);
                final AudioItem item = new AudioItem(jsonItem.getString("uri"), stringOrNull(jsonItem, "title"),
                        stringOrNull(jsonItem, "description"), AudioItem.Type.valueOf(jsonItem.getString("type")));
                item.artist = stringOrNull(jsonItem, "artist");
                item.album = stringOrNull(jsonItem, "album");
                item.year = stringOrNull(jsonItem, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }

        private static String stringOrNull(JSONObject json, String key) throws JSONException {
            // isNull is true both for an absent key and for an explicit JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static JSONArray toJsonArray(String[] strings) {
            // A null array maps to null, which put then leaves out of the object.
            if (strings == null) {
                return null;
            }
            final JSONArray array = new JSONArray();
            for (String s : strings) {
                array.put(s);
            }
            return array;
        }

        private static String[] toStrings(JSONArray array) throws JSONException {
            // optJSONArray gives null for an absent key, restoring the null array.
            if (array == null) {
                return null;
            }
            final String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }
    }

    /**
     * Turns the bundled entries into a playlist, replacing each playlist-file entry (.m3u or
     * .pls, an asset or a web URL) by the tracks it lists.
     */
    public static class PlaylistExpander {

        enum ExpandState { PENDING, RUNNING, COMPLETE, CANCELLED }

        /**
         * Applies to both connecting and reading web playlist files.
         */
        private static final int TIMEOUT_MILLISECS = 15000;
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title|length)(\\d+)\\s*=(.*)");

        private final String playlistId;
        private final String name;
        // Taken from the source playlist; source passes on to the expanded one
        String source;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        /**
         * Volatile so that cancel from another thread is seen between entries.
         */
        volatile ExpandState state = ExpandState.PENDING;

        PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * A playlist file that cannot be read is left out. A cancel stops between entries; the
         * builder then holds the entries done so far.
         */
        Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Throws IllegalStateException unless some context was set, since asset playlists are
            // opened through it.
            checkInitialized();
            final Builder builder = new Builder();
            builder.key = playlistId;
            builder.name = name;
            builder.source = source;
            // The builder keeps the source arrays, so its titles and types describe entries, not
            // expanded tracks.
            builder.titles = titles;
            builder.descriptions = descriptions;
            builder.trackTypes = trackTypes;
            // Cancelled before starting: the builder comes back with no items and the state stays
            // CANCELLED.
            if (isCancelled()) {
                return builder;
            }
            state = ExpandState.RUNNING;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return builder;
                }
                // Parallel arrays as in setTracks: each needs files.length entries and a valid
                // type name.
                final AudioItem entry = new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Type.valueOf(trackTypes[i]));
                if (entry.type != AudioItem.Type.PLAYLIST) {
                    builder.items.add(entry);
                    continue;
                }
                try {
                    // The entry itself is replaced by its tracks and never added; an empty file
                    // adds nothing.
                    builder.items.addAll(readPlaylistFile(entry));
                } catch (IOException e) {
                    // An unreadable file is logged and skipped; the other entries still expand.
                    Log.w(TAG, "Cannot read playlist " + entry.uri, e);
                }
            }
            // A cancel during the last entry keeps CANCELLED instead of COMPLETE.
            if (!isCancelled()) {
                state = ExpandState.COMPLETE;
            }
            return builder;
        }

        private static List<AudioItem> readPlaylistFile(AudioItem entry) throws IOException {
            final InputStream in;
            // isWebUrl chooses HTTP; any other uri is a path inside the app's assets.
            if (entry.isWebUrl()) {
                final HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                in = connection.getInputStream();
            } else {
                final AssetManager assets = appContext.getAssets();
                in = assets.open(entry.uri);
            }
            final List<String> lines = new ArrayList<String>();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Trimmed here, so the parsers see no leading or trailing blanks.
                    lines.add(line.trim());
                }
            } finally {
                reader.close();
            }
            String path = entry.uri.toLowerCase();
            final int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            return path.endsWith(".pls") ? parsePls(lines, entry) : parseM3u(lines, entry);
        }

        // #EXTINF:<seconds>,<title> describes the next entry; -1 seconds is a live stream.
        private static List<AudioItem> parseM3u(List<String> lines, AudioItem entry) {
            final List<AudioItem> tracks = new ArrayList<AudioItem>();
            String title = null;
            boolean live = false;
            for (String line : lines) {
                // The prefix is 8 characters; e.g. #EXTINF:-1,Radio One gives length -1, so live,
                // and title Radio One; without a comma the whole rest is the length and the title
                // is null.
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    final String length = (comma >= 0) ? line.substring(8, comma) : line.substring(8);
                    live = length.trim().equals("-1");
                    title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    tracks.add(newTrack(line, title, live, entry));
                    // Reset so an #EXTINF applies only to the next uri.
                    title = null;
                    live = false;
                }
            }
            return tracks;
        }

        // [playlist] with FileN=, TitleN= and LengthN= keys; Length -1 is a live stream.
        private static List<AudioItem> parsePls(List<String> lines, AudioItem entry) {
            // TreeMaps keyed by the parsed number order tracks numerically, so File10 follows
            // File2; a repeated key keeps its last value.
            final TreeMap<Integer, String> files = new TreeMap<Integer, String>();
            final TreeMap<Integer, String> titles = new TreeMap<Integer, String>();
            final TreeMap<Integer, String> lengths = new TreeMap<Integer, String>();
            for (String line : lines) {
                final Matcher matcher = PLS_ENTRY.matcher(line);
                if (!matcher.matches()) {
                    continue;
                }
                final String key = matcher.group(1).toLowerCase();
                final Integer index = Integer.valueOf(matcher.group(2));
                final String value = matcher.group(3).trim();
                if (key.equals("file")) {
                    files.put(index, value);
                } else if (key.equals("title")) {
                    titles.put(index, value);
                } else {
                    lengths.put(index, value);
                }
            }
            final List<AudioItem> tracks = new ArrayList<AudioItem>();
            // Only numbers with a File line make tracks; a Title or Length without one is dropped.
            // Live needs Length to be exactly -1.
            for (Integer index : files.keySet()) {
                tracks.add(newTrack(files.get(index), titles.get(index), "-1".equals(lengths.get(index)), entry));
            }
            return tracks;
        }

        // A track without a title of its own takes the playlist entry's title.
        private static AudioItem newTrack(String uri, String title, boolean live, AudioItem entry) {
            // An empty or missing title falls back to the entry's title; the description always
            // comes from the entry.
            final AudioItem track = new AudioItem(uri, (title != null && title.length() > 0) ? title : entry.title,
                    entry.description, AudioItem.Type.ASSET);
            // Non-web uris stay ASSET; web ones become LIVE_STREAM when marked live, else
            // REMOTE_FILE.
            if (track.isWebUrl()) {
                track.type = live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.REMOTE_FILE;
            }
            return track;
        }
    }
}

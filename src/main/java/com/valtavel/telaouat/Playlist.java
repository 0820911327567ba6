/*
 * Keeps one ordered track list with a current index into it, plus shuffle and repeat modes that
 * steer advance and previous. Both of those walk the play order (tracks itself, or a shuffled copy
 * rebuilt on demand) and map the chosen item back to its index in tracks. PlaylistBuilder and
 * PlaylistExpander make new playlists from resource string arrays through buildTracks.
 * PlaylistLoader writes and reads a JSON file in the app's files folder. The loading constructor
 * reads the loader's playlist field, so it needs a loader whose load has finished.
 */
package com.valtavel.telaouat;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with its play position and its shuffle and repeat modes. The activity
 * and the audio service may share one instance.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC, USER }

    /**
     * Why the playlist moves on: a user's next button, or the end of a track.
     */
    public enum AdvanceCause { MANUAL, END_OF_TRACK }

    /**
     * isSameAs compares playlists by this alone.
     */
    public String id;
    public String name;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public String className;
    /**
     * The assets folder that packaged tracks are read from.
     */
    public String folder;
    public PlaylistBuilder.PlaylistSource source = PlaylistBuilder.PlaylistSource.RESOURCES;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public int version;
    public int appVersion;
    public String locale;
    public int options;
    /**
     * size() treats a null list as empty; the loading constructor and build store the list they
     * were handed, not a copy.
     */
    public ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * The play order while shuffling; the same items as tracks.
     */
    public ArrayList<AudioItem> shuffledTracks;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * An index into tracks, not into shuffledTracks; -1 means no current track, and advance and
     * previous then start at the first track of the play order.
     */
    private int currentIndex = -1;

    /**
     * Left empty for the builder, loader and expander, which fill the fields one by one.
     */
    Playlist() {
    }

    /**
     * Builds the playlist that the loader read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Copies the loaded playlist's fields; tracks becomes the same list object, so both
        // playlists share it.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        type = loaded.type;
        className = loaded.className;
        folder = loaded.folder;
        source = loaded.source;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        // Taken from the loader because load keeps the saved time there and leaves the loaded
        // playlist's own timestamp at 0.
        timestamp = loader.timestamp;
        version = loaded.version;
        appVersion = loaded.appVersion;
        locale = loaded.locale;
        options = loaded.options;
        tracks = loaded.tracks;
        currentIndex = loaded.currentIndex;
        // The shuffled order is not in the file, so a fresh random one is drawn.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    static void logDebug() {
        Log.d(TAG, "syncing the service's playlist");
    }

    /**
     * Keyed by the context's runtime class, so a class named PlayerActivity uses
     * PlayerActivity_playlist.json and each class gets its own file.
     */
    static String savedFileName(Context context) {
        return context.getClass().getSimpleName() + "_playlist.json";
    }

    /**
     * Whether the given activity has saved its playlist file.
     */
    public static boolean hasSavedPlaylist(Context context) {
        // Looks in getFilesDir, the folder PlaylistLoader reads and writes.
        return new File(context.getFilesDir(), savedFileName(context)).exists();
    }

    public int size() {
        return tracks != null ? tracks.size() : 0;
    }

    /**
     * Valid indexes run from 0 to size() - 1, so on an empty or null list none is valid.
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Playable needs a non-empty uri; an invalid index gives false.
     */
    public boolean isPlayableAt(int index) {
        String uri = getItemUri(index);
        return uri != null && uri.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indexes are stored as -1: with three tracks, 5 and -3 both leave no current
        // track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Two playlists are the same list when they have the same id, whatever their contents.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null count as the same, since ObjectUtils.equals treats
        // two nulls as equal.
        return other != null && ObjectUtils.equals(id, other.id);
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        // Shuffles a copy so tracks keeps its order and currentIndex keeps pointing at the same
        // item.
        shuffledTracks = new ArrayList<AudioItem>(tracks);
        Collections.shuffle(shuffledTracks);
    }

    private ArrayList<AudioItem> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A size mismatch means tracks changed since the last shuffle; with four tracks
            // shuffled and a fifth added, a new five-item order is drawn and the old one is lost.
            if (shuffledTracks == null || shuffledTracks.size() != size()) {
                shuffle();
            }
            return shuffledTracks;
        }
        return tracks;
    }

    /**
     * Moves to the next track. At the end of a track ONE_TRACK stays on it; past the last track
     * ALL_TRACKS wraps to the first, otherwise nothing is left to play.
     *
     * @return whether there is a track to play now
     */
    public boolean advance(AdvanceCause cause) {
        if (size() == 0) {
            return false;
        }
        if (currentIndex == -1) {
            // Starts at the head of the play order, mapped back to tracks: over tracks [A, B, C] a
            // shuffled order [C, A, B] sets currentIndex to 2.
            currentIndex = tracks.indexOf(playOrder().get(0));
            return true;
        }
        // Repeating one track holds only at a track's end; a manual next still moves on.
        if (cause == AdvanceCause.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        ArrayList<AudioItem> order = playOrder();
        // Finds the current item in the play order and steps one past it.
        int position = order.indexOf(tracks.get(currentIndex)) + 1;
        // Past the end: with tracks [A, B, C] in SEQUENTIAL order and C current, position is 3;
        // OFF or ONE_TRACK return false and leave C current, while ALL_TRACKS wraps to A.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // Converts the play-order position back to an index in tracks.
        currentIndex = tracks.indexOf(order.get(position));
        return true;
    }

    /**
     * Moves to the previous track in play order; the first one wraps to the last only under
     * ALL_TRACKS.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        ArrayList<AudioItem> order = playOrder();
        // With no current track this starts at the first of the play order, not the last;
        // otherwise it steps one back.
        int position = currentIndex == -1 ? 0 : order.indexOf(tracks.get(currentIndex)) - 1;
        // Before the first track: ALL_TRACKS wraps to the last of the play order, any other mode
        // returns false and keeps the current index.
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = tracks.indexOf(order.get(position));
        return true;
    }

    /**
     * Makes the tracks from the four resource arrays: file (an asset path, a file or a URL),
     * title, description and track type. The files array sets the count; a missing entry in the
     * others is empty.
     */
    static ArrayList<AudioItem> buildTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // files must not be null, since its length sets the count; with three files and two titles
        // the third track gets an empty title.
        ArrayList<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                    AudioItem.TrackType.fromName(entry(trackTypes, i))));
        }
        return items;
    }

    private static String entry(String[] values, int index) {
        // A null array, or one too short for index, gives an empty string rather than null.
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Collects a playlist's settings and tracks, then builds it.
     */
    public static class PlaylistBuilder {
        public enum PlaylistSource { RESOURCES, FILE }

        /**
         * Packaged tracks live in this assets folder.
         */
        static final String ASSETS_FOLDER = "audio";

        /**
         * Set these before build; version, locale and options are not carried, so the playlist
         * keeps 0, null and 0.
         */
        public String id;
        public String name;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public String className;
        public PlaylistSource source = PlaylistSource.RESOURCES;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Used only to read the app's version code in build.
         */
        private final Context context;
        private ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        public void setResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Replaces any earlier track list instead of adding to it.
            tracks = buildTracks(files, titles, descriptions, trackTypes);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.type = type;
            playlist.className = className;
            playlist.folder = ASSETS_FOLDER;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            // The builder's own list is handed over, so a second build shares it with the first
            // playlist.
            playlist.tracks = tracks;
            playlist.appVersion = appVersion(context);
            // Draws the first shuffled order up front.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        private static int appVersion(Context context) {
            // Any exception from the package lookup gives 0 instead of failing the build.
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, or loads one back.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a state written on another thread, such as CANCELLED, is seen by the thread
         * running load.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded playlist was saved, in milliseconds.
         */
        public long timestamp;
        /**
         * Given by the constructor for save, or replaced by load on success; the Playlist loading
         * constructor reads it.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it can't be read as a playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            byte[] data;
            // Opening throws FileNotFoundException at once when the file does not exist, before
            // any parsing.
            InputStream in = new FileInputStream(file);
            try {
                data = new byte[(int) file.length()];
                int read = 0;
                // read may return fewer bytes than asked, so this loops until the buffer, sized
                // from the file's length, is full or the stream ends early.
                while (read < data.length) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            } finally {
                in.close();
            }
            // Cancellation is checked once, after reading; the state stays CANCELLED and the
            // previous playlist is kept.
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, the charset save writes.
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // Optional strings fall back to null when the key is absent; save leaves out keys
                // whose value is null, since JSONObject.put with a null value removes the key.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                // Required keys: a missing one makes getString throw JSONException, and an unknown
                // enum name makes valueOf throw IllegalArgumentException; both end as IOException
                // below.
                loaded.type = PlaylistType.valueOf(json.getString("type"));
                loaded.className = json.optString("className", null);
                loaded.folder = json.optString("folder", null);
                loaded.source = PlaylistBuilder.PlaylistSource.valueOf(json.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.version = json.optInt("version");
                loaded.appVersion = json.optInt("appVersion");
                loaded.locale = json.optString("locale", null);
                loaded.options = json.optInt("options");
                // A missing current index means no current track.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject track = items.getJSONObject(i);
                    // Each track needs uri and trackType; title and description may be absent.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.tracks.add(item);
                }
                timestamp = json.getLong("timestamp");
                // Replaced only after the whole file parsed, so a failed parse keeps the previous
                // playlist.
                playlist = loaded;
                state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("not a playlist file: " + filename, e);
            }
        }

        /**
         * Needs a playlist, so use the constructor that takes one.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                // Enums are stored by name and read back with valueOf, so renaming a constant
                // makes older files fail to load.
                json.put("type", playlist.type.name());
                json.put("className", playlist.className);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("version", playlist.version);
                json.put("appVersion", playlist.appVersion);
                json.put("locale", playlist.locale);
                json.put("options", playlist.options);
                // The shuffled order and playbackState are not written; loading draws a new
                // shuffle.
                json.put("currentIndex", playlist.currentIndex);
                // The same time goes on the loader and into the file.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("trackType", item.trackType.name());
                    items.put(track);
                }
                json.put("tracks", items);
                // Replaces any earlier file of that name in the files folder.
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                // JSON building errors surface as IOException, like parse failures in load.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist's tracks from the resource arrays, as PlaylistBuilder.setResources does.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so a cancel called on another thread is seen by a running expand.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * These four are copied onto the result, so set them before expand.
         */
        public int version;
        public int appVersion;
        public String locale;
        public int options;
        private final String id;
        private final String name;
        private Playlist result;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns itself so a call can chain straight into getResult.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before the start builds nothing and leaves the state CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // Type, source, shuffle and repeat keep their defaults, AUTOMATIC, RESOURCES,
            // SEQUENTIAL and OFF, and className stays null.
            playlist.folder = PlaylistBuilder.ASSETS_FOLDER;
            playlist.version = version;
            playlist.appVersion = appVersion;
            playlist.locale = locale;
            playlist.options = options;
            playlist.timestamp = System.currentTimeMillis();
            playlist.tracks = buildTracks(files, titles, descriptions, trackTypes);
            // A cancel that arrived during the build discards the playlist, so getResult gives
            // null.
            if (!isCancelled()) {
                result = playlist;
                state = ExpandState.DONE;
            }
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The expanded playlist, or null when cancelled.
         */
        public Playlist getResult() {
            // Also null before expand has completed, since result is still unset.
            return isCancelled() ? null : result;
        }
    }
}

package com.ixlelix.laguslankoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A playlist: its items, the play order, the current item and the modes, plus the attributes,
 * settings, extras and options that the playlist manager carries along unchanged. PlaylistExpander
 * builds one from the track arrays; PlaylistLoader saves one as JSON and reads it back.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a press of next or previous; AUTOMATIC is the end of a track, which follows
     * repeatMode.
     */
    public enum TrackAdvance {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Shared by all playlists for their play orders; prepare creates it.
     */
    private static Random random;

    String id;
    String name;
    String ownerClass;
    String folder;
    ExpandMode expandMode;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<String> titles;
    List<String> descriptions;
    List<AudioItem> items;
    /**
     * The play order: a permutation of the item indices, followed in SHUFFLE mode only.
     */
    List<Integer> order;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    Map<String, String> attributes;
    Map<String, String> settings;
    Map<String, String> extras;
    Map<String, String> options;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Makes the playlist back from what the loader read: items, order, current index and modes
     * included.
     */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        ownerClass = json.optString("ownerClass", null);
        folder = json.optString("folder", null);
        if (json.has("expandMode")) {
            expandMode = ExpandMode.valueOf(json.optString("expandMode"));
        }
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        titles = readStrings(json.optJSONArray("titles"));
        descriptions = readStrings(json.optJSONArray("descriptions"));
        items = new ArrayList<>();
        JSONArray itemArray = json.optJSONArray("items");
        for (int ii = 0; (itemArray != null) && (ii < itemArray.length()); ii++) {
            JSONObject itemJson = itemArray.optJSONObject(ii);
            AudioItem item = new AudioItem(itemJson.optString("uri"), itemJson.optString("title"),
                    itemJson.optString("description"), AudioItem.Source.valueOf(itemJson.optString("source")));
            item.artist = itemJson.optString("artist");
            item.album = itemJson.optString("album");
            item.year = itemJson.optString("year");
            items.add(item);
        }
        JSONArray orderArray = json.optJSONArray("order");
        if (orderArray != null) {
            order = new ArrayList<>();
            for (int ii = 0; ii < orderArray.length(); ii++) {
                order.add(orderArray.optInt(ii));
            }
        }
        currentIndex = json.optInt("currentIndex", -1);
        attributes = readMap(json.optJSONObject("attributes"));
        settings = readMap(json.optJSONObject("settings"));
        extras = readMap(json.optJSONObject("extras"));
        options = readMap(json.optJSONObject("options"));
    }

    /**
     * Readies the state that all playlists share.
     */
    static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the app's setting hands the playlist to the playlist manager, which loads, expands
     * and saves it.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio486899_playlist_expandable);
    }

    int size() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Null for an invalid index.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    /**
     * -1 when there is no current item.
     */
    int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The cache key of the item's uri; "" for an invalid index.
     */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? AudioItem.cacheKey(item.uri) : "";
    }

    boolean isAvailable(int index) {
        return getItem(index) != null;
    }

    /**
     * The same list: the same id. False for null.
     */
    boolean isSameAs(Playlist other) {
        return (other != null) && ObjectUtils.equal(id, other.id);
    }

    /**
     * A new random play order.
     */
    void reshuffle() {
        prepare();
        order = new ArrayList<>();
        for (int ii = 0; ii < size(); ii++) {
            order.add(ii);
        }
        Collections.shuffle(order, random);
    }

    /**
     * Moves to the previous track of the play order, wrapping around from the first to the last.
     * False only for an empty playlist.
     */
    boolean moveToPrevious() {
        if (size() == 0) {
            return false;
        }
        int position = playPosition() - 1;
        currentIndex = trackAt((position < 0) ? (size() - 1) : position);
        return true;
    }

    /**
     * Moves on by the play order. MANUAL wraps around after the last track. AUTOMATIC follows
     * repeatMode: ONE_TRACK stays on the track, ALL_TRACKS wraps around, and OFF returns false after
     * the last track, leaving the current index as it is.
     */
    boolean advance(TrackAdvance advance) {
        if (size() == 0) {
            return false;
        }
        boolean automatic = (advance == TrackAdvance.AUTOMATIC);
        if (automatic && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playPosition() + 1;
        if (position >= size()) {
            if (automatic && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    private boolean isShuffled() {
        return (shuffleMode == ShuffleMode.SHUFFLE) && (order != null) && (order.size() == size());
    }

    /**
     * The current item's place in the play order, -1 when there is no current item.
     */
    private int playPosition() {
        int index = getCurrentIndex();
        return (isShuffled() && (index != -1)) ? order.indexOf(index) : index;
    }

    private int trackAt(int position) {
        return isShuffled() ? order.get(position) : position;
    }

    private static List<String> readStrings(JSONArray array) {
        List<String> list = null;
        if (array != null) {
            list = new ArrayList<>();
            for (int ii = 0; ii < array.length(); ii++) {
                list.add(array.optString(ii));
            }
        }
        return list;
    }

    private static Map<String, String> readMap(JSONObject object) {
        Map<String, String> map = null;
        if (object != null) {
            map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
        }
        return map;
    }

    /**
     * Builds a playlist from the track arrays: each track's file, title, description and type
     * (an AudioItem.Source name). The key is the playlist's id and its asset folder.
     */
    static class PlaylistExpander {
        enum SourceType {
            RESOURCES
        }

        enum ExpanderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        String key;
        String name;
        SourceType sourceType = SourceType.RESOURCES;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        Map<String, String> attributes;
        Map<String, String> settings;
        Map<String, String> extras;
        Map<String, String> options;
        volatile ExpanderState state = ExpanderState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();
        private final List<String> descriptions = new ArrayList<>();

        /**
         * An expander whose key the caller sets; building from arrays needs nothing of the context.
         */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        /**
         * Replaces the tracks with those of the arrays.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            this.titles.clear();
            this.descriptions.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds a track for each file; a missing title or description is "", a missing type ASSET.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            for (int ii = 0; (ii < files.length) && !isCancelled(); ii++) {
                String title = (ii < titles.length) ? titles[ii] : "";
                String description = (ii < descriptions.length) ? descriptions[ii] : "";
                String type = (ii < types.length) ? types[ii] : AudioItem.Source.ASSET.name();
                items.add(new AudioItem(files[ii], title, description, AudioItem.Source.valueOf(type)));
                this.titles.add(title);
                this.descriptions.add(description);
            }
            return this;
        }

        /**
         * The playlist, with the first item current and a random play order for SHUFFLE mode;
         * null when cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = name;
            playlist.folder = key;
            playlist.ownerClass = ownerClass;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.titles = new ArrayList<>(titles);
            playlist.descriptions = new ArrayList<>(descriptions);
            playlist.items = new ArrayList<>(items);
            playlist.attributes = attributes;
            playlist.settings = settings;
            playlist.extras = extras;
            playlist.options = options;
            playlist.reshuffle();
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            state = ExpanderState.FINISHED;
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON, with the time it was saved, and reads such a file back.
     */
    static class PlaylistLoader {
        enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in milliseconds.
         */
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app's private file. FileNotFoundException when it is missing, IOException when
         * it can't be read or parsed.
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (((count = in.read(buffer)) != -1) && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException ex) {
                state = LoaderState.FAILED;
                throw new IOException(ex);
            } catch (IOException ex) {
                state = LoaderState.FAILED;
                throw ex;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Writes the playlist as JSON, stamped with the current time.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject object = new JSONObject();
                timestamp = System.currentTimeMillis();
                object.put("timestamp", timestamp);
                object.put("id", playlist.id);
                object.put("name", playlist.name);
                object.put("ownerClass", playlist.ownerClass);
                object.put("folder", playlist.folder);
                if (playlist.expandMode != null) {
                    object.put("expandMode", playlist.expandMode.name());
                }
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("currentIndex", playlist.getCurrentIndex());
                if (playlist.titles != null) {
                    object.put("titles", new JSONArray(playlist.titles));
                }
                if (playlist.descriptions != null) {
                    object.put("descriptions", new JSONArray(playlist.descriptions));
                }
                JSONArray itemArray = new JSONArray();
                for (int ii = 0; ii < playlist.size(); ii++) {
                    AudioItem item = playlist.getItem(ii);
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("source", item.source.name());
                    itemArray.put(itemJson);
                }
                object.put("items", itemArray);
                if (playlist.order != null) {
                    object.put("order", new JSONArray(playlist.order));
                }
                putMap(object, "attributes", playlist.attributes);
                putMap(object, "settings", playlist.settings);
                putMap(object, "extras", playlist.extras);
                putMap(object, "options", playlist.options);
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }

        private static void putMap(JSONObject object, String name, Map<String, String> map) throws JSONException {
            if (map != null) {
                object.put(name, new JSONObject(map));
            }
        }
    }
}

package com.ixlelix.laguslankoffline;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * SKELETON: signatures only.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ExpandMode { AUTOMATIC }
    public enum TrackAdvance { MANUAL, AUTOMATIC }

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
    List<Integer> order;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    Map<String, String> attributes;
    Map<String, String> settings;
    Map<String, String> extras;
    Map<String, String> options;

    Playlist() {
    }

    Playlist(PlaylistLoader loader, Context context) {
        throw new UnsupportedOperationException();
    }

    static void prepare() {
    }

    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio486899_playlist_expandable);
    }

    int size() { throw new UnsupportedOperationException(); }
    AudioItem getItem(int index) { throw new UnsupportedOperationException(); }
    boolean isValidIndex(int index) { throw new UnsupportedOperationException(); }
    int getCurrentIndex() { throw new UnsupportedOperationException(); }
    void setCurrentIndex(int index) { throw new UnsupportedOperationException(); }
    AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    String getItemKey(int index) { throw new UnsupportedOperationException(); }
    boolean isAvailable(int index) { throw new UnsupportedOperationException(); }
    boolean isSameAs(Playlist other) { throw new UnsupportedOperationException(); }
    void reshuffle() { throw new UnsupportedOperationException(); }
    /** Moves to the previous track of the play order, wrapping around; true when there is one. */
    boolean moveToPrevious() { throw new UnsupportedOperationException(); }
    /** Moves on by the play order; false when the playlist ends (AUTOMATIC with repeat off). */
    boolean advance(TrackAdvance advance) { throw new UnsupportedOperationException(); }

    static class PlaylistExpander {
        enum SourceType { RESOURCES }
        enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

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

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException(); }
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException(); }
        Playlist build() { throw new UnsupportedOperationException(); }
        void cancel() { state = ExpanderState.CANCELLED; }
        boolean isCancelled() { return state == ExpanderState.CANCELLED; }
    }

    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile LoaderState state = LoaderState.PENDING;
        long timestamp;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
        }

        void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
        boolean isCancelled() { return state == LoaderState.CANCELLED; }
        void write(DataOutputStream out) throws IOException { throw new UnsupportedOperationException(); }
    }
}

package com.ixlelix.laguslankoffline;

import android.content.Context;

import java.io.IOException;

/**
 * SKELETON: signatures only.
 */
public class AudioCacheMap {
    interface MapDeleteCallback {
        void onFileDeleted(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapDeleteCallback deleteCallback;
    AudioCacheListener.StatusListener statusListener;

    AudioCacheMap(MapDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    boolean hasItem(String uri) { throw new UnsupportedOperationException(); }
    CacheItem getItem(String uri) { throw new UnsupportedOperationException(); }
    CacheItem.CacheStatus getStatus(String uri) { throw new UnsupportedOperationException(); }
    boolean isCached(String uri) { throw new UnsupportedOperationException(); }
    String getPath(String uri) { throw new UnsupportedOperationException(); }
    void setPath(String uri, String path) { throw new UnsupportedOperationException(); }
    void setStatus(String uri, CacheItem.CacheStatus status) { throw new UnsupportedOperationException(); }
    void setProgress(String uri, int progress) { throw new UnsupportedOperationException(); }
    void setFlag(String uri, boolean keep) { throw new UnsupportedOperationException(); }
    String getDirectory() { throw new UnsupportedOperationException(); }
    String createPath(String uri) { throw new UnsupportedOperationException(); }
    void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException(); }
    /** Writes the whole map to the app's private file filename. */
    void save(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
    /** Reads the map from the app's private file filename; FileNotFoundException when missing. */
    void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException(); }
}

package com.ixlelix.laguslankoffline;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache, keyed by AudioItem.cacheKey of their uri, with their save and
 * load as a private file of the app. Several threads touch a map, so changes are synchronized.
 */
public class AudioCacheMap {
    interface MapDeleteCallback {
        void onFileDeleted(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first in a saved file, so a file that is not a saved map is refused.
     */
    private static final int FILE_MAGIC = 0x41434d31;

    MapDeleteCallback deleteCallback;
    AudioCacheListener.StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(MapDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    boolean hasItem(String uri) {
        return items.containsKey(AudioItem.cacheKey(uri));
    }

    CacheItem getItem(String uri) {
        CacheItem item = items.get(AudioItem.cacheKey(uri));
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * True when the item's downloaded file is kept, whatever its status now is.
     */
    boolean isCached(String uri) {
        CacheItem item = items.get(AudioItem.cacheKey(uri));
        return item != null && item.keep;
    }

    String getPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * The item for the uri, added when there is none; callers hold the lock.
     */
    private CacheItem obtainItem(String uri) {
        String key = AudioItem.cacheKey(uri);
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized void setPath(String uri, String path) {
        obtainItem(uri).path = path != null ? path : "";
    }

    /**
     * Tells statusListener when the status changes, outside the lock.
     */
    void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtainItem(uri);
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheListener.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized void setProgress(String uri, int progress) {
        obtainItem(uri).progress = progress;
    }

    synchronized void setFlag(String uri, boolean keep) {
        obtainItem(uri).keep = keep;
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlelix.laguslankoffline/files/audio").getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the last part of the uri's cache key.
     */
    String createPath(String uri) {
        return new File(getDirectory(),
                AudioCacheService.fileName(AudioItem.cacheKey(uri))).getAbsolutePath();
    }

    /**
     * Takes over the items of other, whose items win. A file this map held for a key that other
     * gives another path is deleted and reported through deleteCallback.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, String> dropped = new HashMap<String, String>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine != null && mine.path.length() > 0 && theirs.path.length() > 0
                        && !mine.path.equals(theirs.path)) {
                    dropped.put(entry.getKey(), mine.path);
                }
                CacheItem copy = new CacheItem();
                copy.keep = theirs.keep;
                copy.path = theirs.path;
                copy.status = theirs.status;
                copy.progress = theirs.progress;
                items.put(entry.getKey(), copy);
            }
        }
        for (Map.Entry<String, String> entry : dropped.entrySet()) {
            File file = new File(entry.getValue());
            if (file.exists()) {
                boolean success = file.delete();
                MapDeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onFileDeleted(entry.getKey(), entry.getValue(), success);
                }
            }
        }
    }

    /** Writes the whole map to the app's private file filename. */
    void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            synchronized (this) {
                out.writeInt(FILE_MAGIC);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeBoolean(item.keep);
                    out.writeUTF(item.path);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads the map from the app's private file filename, replacing the items held;
     * FileNotFoundException when missing, IOException when it is not a saved map.
     */
    void load(Context context, String filename) throws IOException {
        Map<String, CacheItem> loaded = new HashMap<String, CacheItem>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)));
        try {
            int count = in.readInt() == FILE_MAGIC ? in.readInt() : -1;
            if (count < 0) {
                throw new IOException("Not an audio cache file: " + filename);
            }
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.keep = in.readBoolean();
                item.path = in.readUTF();
                try {
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException ex) {
                    throw new IOException("Unknown cache status in " + filename, ex);
                }
                item.progress = in.readInt();
                loaded.put(key, item);
            }
        } finally {
            in.close();
        }
        synchronized (this) {
            items.clear();
            items.putAll(loaded);
        }
    }
}

/*
 * Keeps one in-memory audio cache map current, starts worker services by intent (AudioCacheSaver,
 * AudioCacheLoader, FileDownloader, AudioCacheUpdater) and reacts to their local broadcasts
 * through four inner receivers that onCreate registers and onDestroy unregisters. A download
 * request raises activeDownloads, enters the foreground and starts FileDownloader; the
 * downloader's broadcasts update item status, and finishOne lowers the count, saving the map and
 * leaving the foreground once it reaches zero. Maps are handed to other services through the
 * static cachesByKey table under their file names. Three timestamps track whether the current map
 * has changes that no finished save covers.
 */
package com.ixlelix.laguslankoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service acts as the central controller for operations on audio
 * caches: saving, loading and selecting cache maps, and downloading and
 * deleting their items.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Name of the cache map that is current; selectCache sets it, onStartCommand falls back to it
     * when an intent gives no file name, and the download receiver compares each download's
     * AUDIO_CACHE_FILENAME extra with it to decide which cache the file belongs to.
     */
    String currentFilename = "";
    /**
     * URIs whose downloads this service waits on; null stands for an empty set, since
     * removePending drops the set once it empties and isPending treats null as "not pending".
     */
    private Set<String> pendingDownloads;
    /**
     * When not empty, names a load to start as soon as the save in flight reports SAVED, CANCELLED
     * or ERROR; startLoader clears it when it starts that same name.
     */
    private String pendingLoadFilename = "";
    /**
     * File name of the save in flight, or empty when none; startSaving skips a second save of the
     * same name and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFilename;
    /**
     * File name of the load in flight, or empty when none; startLoader skips the same name twice,
     * and loader results for other names are ignored unless they are merges.
     */
    private String loadingFilename;
    /**
     * Number of download requests holding the foreground notification; finishOne clamps it at zero
     * and leaves the foreground when it gets there.
     */
    private int activeDownloads;
    /**
     * Built lazily by getNotificationBuilder and reused, so progress updates and new requests
     * change one shared notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Wall-clock time of the latest change to the current map; isDirty compares it with
     * lastSavedMillis.
     */
    private long lastChangeMillis;
    /**
     * Change time covered by the latest save that reported SAVED; it is copied from
     * savingChangeMillis, not from the clock.
     */
    private long lastSavedMillis;
    /**
     * lastChangeMillis when the save in flight started; SAVED marks only that much as saved.
     */
    private long savingChangeMillis;

    /**
     * Registered in onCreate and unregistered in onDestroy; a null field means the receiver is not
     * registered, which keeps registration to one per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached as deleteCallback to each map this service makes current (here, in selectCache and
     * in mergeCache) and detached in onDestroy, so deletions done inside the map are reported as
     * local broadcasts.
     */
    private AudioCacheMap.MapDeleteCallback mapCallback =
            new AudioCacheMap.MapDeleteCallback() {
                @Override
                public void onFileDeleted(String uri, String path, boolean success) {
                    // A deletion that worked becomes a DELETED broadcast with the URI and path;
                    // one that failed becomes an ERROR broadcast whose message is the resource
                    // string formatted with the path.
                    if (success) {
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastFileError(uri,
                                getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * The current map; onDestroy sets it to null, which is why the public accessors check for null
     * and fall back to defaults. The status listener is attached in onCreate, not here.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
    /**
     * Assigned in onCreate; every broadcast this service sends or receives is an in-process local
     * broadcast through it.
     */
    LocalBroadcastManager broadcastManager;

    // Broadcasts each status change of a cache item and passes it on to the
    // listener, if one is set.
    private AudioCacheListener.StatusListener statusListener =
            new AudioCacheListener.StatusListener() {
                @Override
                public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                    // Marks the map changed first, so any status change makes isDirty true until a
                    // later save started after it reports SAVED.
                    markChanged();
                    Intent intent = new Intent();
                    // The status travels as the enum's name() string in the STATUS extra, together
                    // with the item's URI in FILE.
                    intent.setAction("com.ixlelix.laguslankoffline.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            "com.ixlelix.laguslankoffline.extra.STATUS", status.name());
                    intent.putExtra(
                            "com.ixlelix.laguslankoffline.extra.FILE", uri);
                    broadcastManager.sendBroadcast(intent);
                    if (listener != null) {
                        listener.onStatusChanged(uri, status);
                    }
                }
            };
    private AudioCacheListener.StatusListener listener;
    /**
     * Static table shared by every instance and by other classes through putCache and getCacheMap,
     * keyed by cache file name; it stays null until the first put, and getCacheMap returns null
     * until then.
     */
    private static Map<String, AudioCacheMap> cachesByKey;

    /**
     * Called from the status listener and after each load or merge; it is the only writer of
     * lastChangeMillis.
     */
    private void markChanged() {
        lastChangeMillis = System.currentTimeMillis();
    }

    /**
     * Passes a download that finished for another cache to AudioCacheUpdater; it returns without
     * doing anything when the cache key, URI or path is null or empty.
     */
    private void sendSetDownloaded(String cacheKey, String fromUri, String toPath,
                                   Intent source) {
        if (cacheKey == null || cacheKey.isEmpty()) {
            return;
        }
        if (fromUri == null || fromUri.isEmpty()) {
            return;
        }
        if (toPath == null || toPath.isEmpty()) {
            return;
        }
        Intent intent = new Intent(
                "com.ixlelix.laguslankoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // Copy all extras of the source, including any autoplay intent
        if (source != null) {
            // The source extras go in first, so the three puts below replace any source extras of
            // the same name while everything else, such as AUTOPLAY and AUTOPLAY_INTENT, is
            // carried along.
            intent.putExtras(source.getExtras());
        }
        intent.putExtra(
                "com.ixlelix.laguslankoffline.extra.AUDIO_CACHE_FILENAME", cacheKey);
        intent.putExtra("com.ixlelix.laguslankoffline.extra.KEY", fromUri);
        intent.putExtra("com.ixlelix.laguslankoffline.extra.PATH", toPath);
        // Started as a foreground service, which on Android 8 and later obliges the started
        // service to call startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A null cache removes the key, and a null or empty key is ignored; ConcurrentHashMap rejects
     * null keys and values, which these checks keep away from it.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cachesByKey == null) {
                cachesByKey = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                cachesByKey.put(key, cache);
            } else {
                cachesByKey.remove(key);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes to the private "AudioCacheService" preferences under
     * "notfound_" plus the name; a name never marked, or an empty one, gives false. The name must
     * not be null, since length() is called on it.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }
    
    /**
     * Runs when the download count drains to zero and from onDestroy; it saves under
     * currentFilename, which startSaving ignores when empty.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * The saver intent carries only the file name; the map is published in cachesByKey under that
     * name before the service is started. A null or empty name or a null map does nothing.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // A save already running for this name suppresses a new one; changes made meanwhile
            // stay dirty because markSaved only covers savingChangeMillis. A different name starts
            // at once and replaces savingFilename, so only the newest save's broadcasts are acted
            // on.
            if (!filename.equals(this.savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCache(filename, cacheMap);
                intent.putExtra(
                        "com.ixlelix.laguslankoffline.extra.FILENAME", filename);
                savingFilename = filename;
                // Snapshots the change time this save will cover; a change after this point keeps
                // lastChangeMillis ahead of it.
                savingChangeMillis = lastChangeMillis;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty key, for a key not held, and before any putCache call.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0 && cachesByKey != null) {
            result = cachesByKey.get(key);
        }
        return result;
    }

    /**
     * Writes the flag isNotFound reads, using apply(), which commits to disk asynchronously; a
     * null or empty key is ignored.
     */
    private static void markNotFound(Context context, String cacheKey) {
        if (cacheKey != null && cacheKey.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Stays true until AudioCacheSaver reports SAVED for a save started after the last change.
     */
    private boolean isDirty() {
        // Example: a change at 1000, a save starting then (savingChangeMillis 1000), another
        // change at 1500, then SAVED sets lastSavedMillis to 1000, and 1500 > 1000 keeps the map
        // dirty for the next saveIfChanged.
        return lastChangeMillis > lastSavedMillis;
    }

    /**
     * Merges the current cache map into the cache map held for the specified
     * file name, makes that map the current one, deletes the cache file on
     * disk and marks it as not found.
     * @param filename the file name for the cache being merged and deleted.
     * @return true if a cache map was held for the file name, false if not.
     */
    private boolean mergeCache(String filename) {
        boolean result = false;
        // Merging a name into the current map is skipped when the name is null, empty or equal to
        // currentFilename, so the method returns false in those cases.
        if (filename != null && filename.length() > 0 &&
                !filename.equals(currentFilename)) {
            // NOTE: The following will merge the cache only if the given cache
            // key exists in the static cache map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map != null) {
                result = true;
                // The cache file will be deleted after merging
                // The loaded map takes over the callbacks and absorbs the items held in memory,
                // then becomes current under currentFilename.
                map.deleteCallback = mapCallback;
                map.statusListener = statusListener;
                // When the loaded map is already the current object, merging is skipped so a map
                // never merges into itself.
                if (map != cacheMap) {
                    if (cacheMap != null) {
                        map.mergeFrom(cacheMap);
                    }
                }
                cacheMap = map;
                // The merged map is published under currentFilename, replacing the previous entry,
                // while the entry under the merged name is removed further down, so a later save
                // writes the merged items to the current file.
                AudioCacheService.putCache(currentFilename, cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs in a FileDeleteTask and its result is not used.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFinished(boolean deleted) {
                            // Do nothing
                        }
                    }).execute(path);
                }
                // After this, isNotFound reports true for the merged name.
                markNotFound(this, filename);
                AudioCacheService.putCache(filename, null);
            }
        }
        return result;
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on Android 8 and later.
     * Callers set text and progress on this shared builder before build(), and those settings stay
     * on it for later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(
                            android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Uses the snapshot taken when the save started, not the current time, so changes made during
     * the save still count as unsaved.
     */
    private void markSaved() {
        lastSavedMillis = savingChangeMillis;
    }

    /**
     * Drops the set once it is empty, keeping the null-means-empty rule that isPending and
     * addPending rely on.
     */
    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two requests raise the count to 2; the first end lowers it to 1 and nothing else
     * happens; the second lowers it to 0, starts a save if the map is dirty and calls
     * stopForeground(true), which also removes the notification. Extra calls stay at 0.
     */
    private void finishOne() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'. Example:
     * "a/b/c.mp3" gives "c.mp3", "c:\x\y.ogg" gives "y.ogg", "song" gives "song", "dir/" gives ""
     * and null gives "".
     */
    static String fileName(String path) {
        String result;
        if (path == null) {
            result = "";
        } else {
            int pos = path.lastIndexOf('/');
            if (pos < 0) {
                pos = path.lastIndexOf('\\');
            }
            if (pos >= 0) {
                result = path.substring(pos + 1);
            } else {
                result = path;
            }
        }
        return result;
    }

    /**
     * Backed by an ArraySet, so adding a URI that is already pending leaves the set unchanged.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Uses the same ERROR action as broadcastFileError but with an empty FILE extra and no
     * ERROR_MESSAGE extra, which is how listeners can tell a general error from one about a single
     * file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.laguslankoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.laguslankoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the current map under the given name; a null or empty name is ignored by startSaving,
     * as is a save of a name already in flight.
     */
    final void saveCacheFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Sent when a load or save for the given name reports CANCELLED and that name was the one in
     * flight.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.laguslankoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.laguslankoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load is selected or a merge succeeds.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.laguslankoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.laguslankoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as broadcastDeleted.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.laguslankoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.laguslankoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlelix.laguslankoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.laguslankoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.laguslankoffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlelix.laguslankoffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the ERROR action with the item's URI in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastFileError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlelix.laguslankoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlelix.laguslankoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlelix.laguslankoffline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map held under the name, a new empty map becomes current, is published and the
     * loader starts whatever startLoader says; with a map held, it takes over the callbacks and,
     * when startLoader is true, absorbs the items of the current map before replacing it.
     */
    final void selectCache(String filename, boolean startLoader) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCache(filename, cacheMap);
            // For a null or empty name, getCacheMap gives null, putCache and startLoader ignore
            // it, so the service ends up with a fresh unpublished map and an empty
            // currentFilename.
            startLoader(filename);
        } else {
            map.deleteCallback = mapCallback;
            map.statusListener = statusListener;
            if (startLoader) {
                if (cacheMap != null && map != cacheMap) {
                    map.mergeFrom(cacheMap);
                }
            }
            cacheMap = map;
        }
        // Set in both branches, so later downloads are tagged with this name even before its load
        // has arrived.
        currentFilename = filename;
    }

    /**
     * Enqueues the specified audio cache item to be downloaded from the
     * specified origin URI. The item is added to this service's internal cache
     * map and updated accordingly.
     *
     * @param uri the origin URI of the source on the web.
     * @param overwrite when false and the item is cached with an existing
     *                  file on disk, no download is performed.
     * @param autoplay passed on to the downloader; when true, the autoplay
     *                 intent (if present) is sent when the download completes.
     * @param autoplayIntent the intent to send when the download completes,
     *                       if autoplay is true; may be null.
     * @return true if the item is already pending or in the cache, or if the
     *         download was enqueued, false otherwise.
     */
    public final boolean enqueueDownload(final String uri, boolean overwrite,
                                   boolean autoplay,
                                   final PendingIntent autoplayIntent) {
        boolean result = false;
        // A URI already pending returns true at once, without counting it again or touching the
        // notification.
        if (isPending(uri)) {
            result = true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Counts the request and enters the foreground before any check, with an empty
            // progress text. finishOne lowers the count when a download ends, or at once below
            // when nothing was queued.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            // With a null map or a null or empty URI nothing is queued, result stays false, and
            // the isPending check below undoes the count through finishOne.
            if (cacheMap != null && uri != null && uri.length() > 0) {
                // The shortcut needs overwrite false, a cached entry and its file still on disk; a
                // cached entry whose file is gone falls through to a new download.
                if (!overwrite && cacheMap.isCached(uri)) {
                    // See if the file exists on disk
                    String path = cacheMap.getPath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.ixlelix.laguslankoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.ixlelix.laguslankoffline.extra.FROM_URI", uri);
                        intent.putExtra("com.ixlelix.laguslankoffline.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        result = true;
                    }
                }
                if (!result) {
                    // Offline, nothing is queued and the status is left as it was; result stays
                    // false and the count is undone below.
                    if (!NetworkChecker.isConnected()) {
                        // Do nothing
                    } else {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                        // mkdirs returns false when the directory already exists, so its result is
                        // not checked; the download path is then created and stored on the item
                        // before the intent reads it back.
                        File audioPath = new File(cacheMap.getDirectory());
                        audioPath.mkdirs();
                        String path = cacheMap.createPath(uri);
                        cacheMap.setPath(uri, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(
                                "com.ixlelix.laguslankoffline.extra.FROM_URI", uri);
                        intent.putExtra(
                                "com.ixlelix.laguslankoffline.extra.TO_PATH", cacheMap.getPath(uri));
                        intent.putExtra(
                                "com.ixlelix.laguslankoffline.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra(
                                "com.ixlelix.laguslankoffline.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache that was current at enqueue time; if
                        // another cache becomes current before it ends, the receiver hands the
                        // file to AudioCacheUpdater instead.
                        intent.putExtra(
                                "com.ixlelix.laguslankoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra(
                                "com.ixlelix.laguslankoffline.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra(
                                    "com.ixlelix.laguslankoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra(
                                "com.ixlelix.laguslankoffline.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra(
                                "com.ixlelix.laguslankoffline.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableMimeTypes);
                        // FileDownloader is started as a plain service, unlike the saver and
                        // updater, which are started as foreground services.
                        startService(intent);
                        // Added after the start, so the isPending check below sees it and the
                        // count stays raised until a downloader broadcast ends it.
                        addPending(uri);
                        result = true;
                    }
                }
            }
            // Example: a cached file found on disk returns true without being pending, so
            // finishOne lowers the count again, and at zero it saves the READY change and leaves
            // the foreground.
            if (!isPending(uri)) {
                finishOne();
            }
        }
        return result;
    }

    /**
     * Ignores a null or empty name and a name already loading; starting a name that was queued in
     * pendingLoadFilename clears that queue.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(
                    "com.ixlelix.laguslankoffline.extra.FILENAME",
                    filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * These three setters pass straight to the current map and do nothing once onDestroy has set
     * it to null.
     */
    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    /**
     * A null URI or an empty pending set gives false.
     */
    final boolean isPending(String uri) {
        boolean result = false;
        if (pendingDownloads != null && uri != null) {
            result = pendingDownloads.contains(uri);
        }
        return result;
    }

    /**
     * Enqueues a download of the specified URI without overwriting an
     * existing cached file and without autoplay.
     * @param uri the URI of the source file on the web.
     * @return the result of {@link #enqueueDownload}.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri,
                false, false, null);
    }

    /**
     * Returns true whenever the device is online and the URI is cached, even when the path is
     * empty and nothing is done or when the background deletion later fails; offline or uncached
     * returns false and changes nothing.
     */
    public final boolean deleteItem(final String uri) {
        boolean result = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!NetworkChecker.isConnected() || !cacheMap.isCached(uri)) {
                // Do nothing
            } else {
                result = true;
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // onDestroy may null cacheMap before the deletion ends.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFinished(boolean deleted) {
                                // On success the flag is cleared, the status goes back to READY
                                // and DELETED is broadcast; on failure the item is left unchanged
                                // and an ERROR with the path is broadcast.
                                if (deleted) {
                                    map.setFlag(uri, false);
                                    map.setStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastFileError(uri,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // A file already missing from disk resets the item at once, with no
                        // DELETED broadcast.
                        cacheMap.setFlag(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map.
     */
    public final CacheItem getItem(String uri) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean hasItem(String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(uri);
        }
        return result;
    }

    /**
     * With no current map, hasItem and isCached return false and getItemPath returns an empty
     * string; otherwise each passes on the map's own answer.
     */
    public final boolean isCached(String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(uri);
        }
        return result;
    }

    public final String getItemPath(String uri) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(uri);
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a binder wrapping this instance, so bound clients call the public methods
        // directly on it.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before startForeground posts a notification on Android 8 and
        // later; it is low importance, hidden on the lock screen and without badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is missing or is the shared EMPTY instance is replaced with a fresh one, so
        // status changes never go to that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        // The status listener is attached here rather than in the field initializer, because it
        // needs broadcastManager, which is only set above.
        cacheMap.statusListener = statusListener;

        // Create and register the file downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlelix.laguslankoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlelix.laguslankoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlelix.laguslankoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlelix.laguslankoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlelix.laguslankoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Create and register the cache saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlelix.laguslankoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlelix.laguslankoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlelix.laguslankoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Starts savingFilename at an empty string instead of null; startSaving compares with
            // equals, which handles either.
            savingFilename = "";
        }

        // Create and register the cache loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlelix.laguslankoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlelix.laguslankoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlelix.laguslankoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlelix.laguslankoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        // Create and register the cache updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlelix.laguslankoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlelix.laguslankoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlelix.laguslankoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is detached, so no late broadcast reaches a
        // map without callbacks.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFilename is cleared before saveIfChanged below, so a save already running
            // under the same name does not stop this final one.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map can stay in the static cachesByKey table after the service is gone, so its
        // callbacks into this instance are removed.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // After this, the public accessors return their defaults; a deletion already running keeps
        // its own reference to the old map.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing here but still start the service, and any unknown action
        // is ignored; START_NOT_STICKY means the system does not recreate the service after
        // killing it.
        String action = intent.getAction();
        if (action.equals("com.ixlelix.laguslankoffline.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.ixlelix.laguslankoffline.AudioCache.action.SAVE_CACHE")) {
            // A missing name falls back to currentFilename; when both are empty, saveCacheFile
            // ignores the request.
            String filename = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED defaults to false, which saves even when nothing has changed; true
            // saves only when isDirty holds.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlelix.laguslankoffline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.ixlelix.laguslankoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Loading by intent starts the loader without selecting the cache; the LOADED handler
            // selects it because startLoader has set loadingFilename to this name.
            startLoader(filename);
        } else if (action.equals("com.ixlelix.laguslankoffline.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.ixlelix.laguslankoffline.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlelix.laguslankoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY_INTENT");
            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlelix.laguslankoffline.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FROM_URI");
            deleteItem(uri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Ensure onRebind will be called
        return true;
    }

    /**
     * Tracks the broadcasts of the file downloader. A finished download that
     * belongs to another cache than the current one is passed on to the
     * AudioCacheUpdater with a SET_DOWNLOADED intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // currentCache is true only when the download was tagged with the current file name; a
            // download for another cache is still handled below when the current map holds the
            // same URI.
            String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = cacheKey != null &&
                    cacheKey.equals(currentFilename);
            // A download that starts is marked DOWNLOADING, added to the pending set so its end is
            // tracked, and rebroadcast under the AudioCache DOWNLOADING action.
            if ("com.ixlelix.laguslankoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (!currentCache && !cacheMap.hasItem(uri)) {
                        // Not an item of the current cache
                    } else {
                        String path = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        addPending(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.ixlelix.laguslankoffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.ixlelix.laguslankoffline.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.ixlelix.laguslankoffline.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.ixlelix.laguslankoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (!currentCache && !cacheMap.hasItem(uri)) {
                        // Not an item of the current cache
                    } else {
                        String path = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.TO_PATH");
                        // The flag is set together with DOWNLOADED status; deleteItem clears both
                        // when the file is removed.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Do nothing
                                }
                            }
                        }
                        // A download of the current cache always lowers the count; one of another
                        // cache lowers it only if its URI was pending. Example: tagged with
                        // currentFilename but never added to the set, it still calls finishOne.
                        boolean pending = false;
                        if (!currentCache) {
                            if (isPending(uri)) {
                                pending = true;
                            }
                        } else {
                            pending = true;
                        }
                        // Removed before finishOne, so the set no longer lists the URI if
                        // finishOne saves or other code checks it.
                        removePending(uri);
                        broadcastDownloaded(uri, path);
                        if (pending) {
                            finishOne();
                        }
                    }
                    // For another cache, pass the downloaded file on to
                    // the AudioCacheUpdater
                    if (!currentCache) {
                        String path = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.TO_PATH");
                        sendSetDownloaded(cacheKey, uri, path, intent);
                    }
                }
            }
            // Progress only updates the notification and leaves the item's status alone; a missing
            // TOTAL_BYTES gives a maximum of 0, which with a determinate bar removes the progress
            // bar.
            if ("com.ixlelix.laguslankoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (!currentCache && !cacheMap.hasItem(uri)) {
                        // Not an item of the current cache
                    } else {
                        long progressBytes = intent.getLongExtra("com.ixlelix.laguslankoffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlelix.laguslankoffline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.TO_PATH");
                        String filename = toPath != null ? fileName(toPath) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download sets CANCELLED and releases the count by the same pending rule
            // as DOWNLOADED, without an AudioCache broadcast.
            if ("com.ixlelix.laguslankoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (!currentCache && !cacheMap.hasItem(uri)) {
                        // Not an item of the current cache
                    } else {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                        boolean pending = false;
                        if (!currentCache) {
                            if (isPending(uri)) {
                                pending = true;
                            }
                        } else {
                            pending = true;
                        }
                        if (pending) {
                            removePending(uri);
                            finishOne();
                        }
                    }
                }
            }
            // An error sets ERROR, broadcasts the downloader's message when it has one or a
            // general error otherwise, and releases the count by the same pending rule.
            if ("com.ixlelix.laguslankoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (!currentCache && !cacheMap.hasItem(uri)) {
                        // Not an item of the current cache
                    } else {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastFileError(uri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        boolean pending = false;
                        if (!currentCache) {
                            if (isPending(uri)) {
                                pending = true;
                            }
                        } else {
                            pending = true;
                        }
                        if (pending) {
                            removePending(uri);
                            finishOne();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results: MERGE_AND_DELETE results fold another cache file into the
     * current map, and plain results select the loaded map when it is the current or loading name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlelix.laguslankoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge that takes effect marks the map changed so the merged items are
                    // saved, then reports LOADED for the merged name.
                    boolean merge = intent.getBooleanExtra("com.ixlelix.laguslankoffline.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (mergeCache(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // Passing true merges the items of the current map into the loaded one
                        // before it becomes current, so changes made while loading are kept.
                        selectCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.ixlelix.laguslankoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ixlelix.laguslankoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlelix.laguslankoffline.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.ixlelix.laguslankoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlelix.laguslankoffline.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped; those of the plain load in flight become a
                // general error and clear loadingFilename.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results for the save in flight only; each of SAVED, CANCELLED and ERROR
     * clears savingFilename and then starts a load queued in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlelix.laguslankoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Clears the dirty state up to the save's start; a change since keeps it.
                    markSaved();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.ixlelix.laguslankoffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.ixlelix.laguslankoffline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ixlelix.laguslankoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ixlelix.laguslankoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads handed over by sendSetDownloaded; the KEY
     * extra holds the origin URI and PATH the file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlelix.laguslankoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.PATH");
                    // Send the autoplay intent, if requested
                    if (intent.getBooleanExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Do nothing
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way, but only a pending URI is removed from
                    // the set and releases the download count.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishOne();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.ixlelix.laguslankoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled or failed update sends no broadcast; it only releases the count
                    // when the URI was pending.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishOne();
                    }
                }
            } else if ("com.ixlelix.laguslankoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        finishOne();
                    }
                }
            }
        }
    }
}

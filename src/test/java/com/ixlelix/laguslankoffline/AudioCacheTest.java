/*
 * Checks the audio cache two ways: directly on AudioCacheMap (status notices, merging, saving,
 * loading and load failures), and through the AudioCacheUpdater and AudioCacheLoader services,
 * whose broadcasts land in received and are polled by await. The second test depends on call
 * order: the updater writes other.dat, the in-memory map for that name is cleared, and only then
 * does the loader read the file back.
 */
package com.ixlelix.laguslankoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix that the action and extra names below are built from.
     */
    private static final String P = "com.ixlelix.laguslankoffline.";
    private static final String X = P + "extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts gathered through AppHost.collect; await scans the whole list on each poll and
     * never clears it.
     */
    private final List<Intent> received = new ArrayList<>();

    /** Waits for a broadcast ending in result about uri (any when null). */
    private Intent await(String result, String uri) throws Exception {
        // Up to 500 polls with a 20 ms sleep, roughly 10 s, before failing with everything
        // received so far.
        for (int i = 0; i < 500; i++) {
            // Idling the main looper lets queued broadcasts reach received before the scan.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                // Matches on the last action segment, so "SAVED" matches an action ending in
                // ".broadcast.SAVED"; a null uri accepts any FROM_URI extra.
                if (intent.getAction().endsWith("." + result)
                        && (uri == null || uri.equals(intent.getStringExtra(X + "FROM_URI")))) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(result + " " + uri + " " + received);
    }

    @Test
    public void mergeDeletesDroppedFileAndSaveLoadRoundTrips() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The delete callback records uri, old path and result, so the merge below can be checked
        // for removing the replaced file.
        AudioCacheMap map = new AudioCacheMap((uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
        List<String> changes = new ArrayList<>();
        map.statusListener = (uri, status) -> changes.add(status.name());
        File old = new File(app.getFilesDir(), "old.mp3");
        new FileOutputStream(old).close();
        // The path is set under a key with a query string and read below under one with a
        // fragment; the assertions expect all of these forms to reach the same entry.
        map.setPath("http://h/a.mp3?v=1", old.getPath());
        map.setFlag("http://h/a.mp3", true);
        map.setStatus("http://h/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        // Setting the same status twice must notify only once, so changes holds a single
        // DOWNLOADED.
        map.setStatus("http://h/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        assertEquals("[DOWNLOADED]", changes.toString());

        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("http://h/a.mp3", "/new/a.mp3");
        other.setFlag("http://h/a.mp3", true);
        other.setStatus("http://h/a.mp3", CacheItem.CacheStatus.PLAYING);
        other.setProgress("http://h/b.mp3", 42);
        // other gives a.mp3 a different path, so the old file is expected to be deleted through
        // the callback with true, and b.mp3, which has only progress, to be added without being
        // cached.
        map.mergeFrom(other);
        assertEquals("[http://h/a.mp3 " + old.getPath() + " true]", deleted.toString());
        assertFalse(old.exists());
        assertEquals("/new/a.mp3", map.getPath("http://h/a.mp3#t"));

        // Round trip through a file in the app's files directory: each item's status, keep flag
        // and progress must survive.
        map.save(app, "c.dat");
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(app, "c.dat");
        assertTrue(loaded.isCached("http://h/a.mp3"));
        assertEquals(CacheItem.CacheStatus.PLAYING, loaded.getStatus("http://h/a.mp3"));
        assertEquals(42, loaded.getItem("http://h/b.mp3").progress);
        assertFalse(loaded.isCached("http://h/b.mp3"));

        // A missing file and an empty one must fail differently: FileNotFoundException for the
        // first, some other IOException for the second.
        assertThrows(FileNotFoundException.class, () -> loaded.load(app, "missing.dat"));
        new FileOutputStream(new File(app.getFilesDir(), "bad.dat")).close();
        assertFalse(assertThrows(IOException.class, () -> loaded.load(app, "bad.dat")) instanceof FileNotFoundException);
    }

    @Test
    public void updaterMarksDownloadedAndLoaderReadsItBack() throws Exception {
        // Hands received and the SAVED and LOADED actions to AppHost.collect, so await can see
        // both services' answers.
        AppHost.collect(app, received, P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCacheLoader.broadcast.LOADED");
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
        update.putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat");
        update.putExtra(X + "KEY", "http://h/a.mp3");
        update.putExtra(X + "PATH", "/x/a.mp3");
        update.putExtra(X + "AUTOPLAY", true);
        // Runs the update as one start command; the SAVED broadcast is expected to echo key, path
        // and autoplay.
        Robolectric.buildService(AudioCacheUpdater.class, update).create().startCommand(0, 1);
        Intent saved = await("SAVED", null);
        assertEquals("http://h/a.mp3 /x/a.mp3", saved.getStringExtra(X + "KEY") + " " + saved.getStringExtra(X + "PATH"));
        assertTrue(saved.getBooleanExtra(X + "AUTOPLAY", false));

        // Clears the map held for other.dat, so the assertions below pass only if the loader reads
        // the entry back from the file.
        AudioCacheService.putCache("other.dat", null);
        Intent load = new Intent(app, AudioCacheLoader.class);
        load.putExtra(X + "FILENAME", "other.dat");
        Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
        await("LOADED", null);
        AudioCacheMap map = AudioCacheService.getCacheMap("other.dat");
        assertTrue(map.isCached("http://h/a.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getStatus("http://h/a.mp3"));
        assertEquals("/x/a.mp3", map.getPath("http://h/a.mp3"));
    }
}

/*
 * Runs the app's screen against a local HTTP server and checks downloads of remote tracks,
 * cancelling one in progress, and the cache file kept across starts. serveAndSavePlaylist starts
 * the server and writes a three-track remote playlist to the file the app loads at start. Each
 * test then picks row context groups through ScreenTest.contextMenu and settles the host before
 * reading the cache service's items and files. restart replaces the AppHost, so the next start
 * sees only what was written to disk.
 */
package com.ixlelix.laguslankoffline;

import static com.ixlelix.laguslankoffline.CacheItem.CacheStatus.CANCELLED;
import static com.ixlelix.laguslankoffline.CacheItem.CacheStatus.DOWNLOADED;
import static com.ixlelix.laguslankoffline.CacheItem.CacheStatus.DOWNLOADING;
import static com.ixlelix.laguslankoffline.CacheItem.CacheStatus.ERROR;
import static com.ixlelix.laguslankoffline.ScreenTest.contextMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Downloads of remote tracks from the screen, through the row context groups 11, 12, 13, 18 and
 * 19, and the cache file kept across starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Cache file under an older name; at start its items are expected to be merged in once and the
     * file removed.
     */
    private static final String OLD_CACHE_FILE = "Audio486899_cache.dat";

    /**
     * Released once the slow response has started sending, so the cancel test acts only while a
     * download is under way.
     */
    private final CountDownLatch reading = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Replaced by restart; the helpers always read from the current host.
     */
    private AppHost host = new AppHost();

    /**
     * A server for song.mp3, slow.mp3 (sent for 10 s) and page.mp3 (an HTML answer), and the
     * saved playlist holding the three of them.
     */
    @Before
    public void serveAndSavePlaylist() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the 10 s slow response run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.equals("/slow.mp3");
            exchange.getResponseHeaders().add("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            // Length 0 makes the slow response chunked, since its size isn't fixed in advance; the
            // others declare 4 bytes, the length of the ID3x body.
            exchange.sendResponseHeaders(200, slow ? 0 : 4);
            try (OutputStream out = exchange.getResponseBody()) {
                // 400 chunks of 1 KiB, 25 ms apart, keep slow.mp3 sending for about 10 s before
                // the final bytes.
                for (int ii = 0; slow && (ii < 400); ii++) {
                    out.write(new byte[1024]);
                    out.flush();
                    reading.countDown();
                    Thread.sleep(25);
                }
                out.write("ID3x".getBytes());
            } catch (IOException | InterruptedException ex) {
                // The client went away
            }
        });
        server.start();
        Playlist playlist = new Playlist.PlaylistExpander("Audio486899/playlist_919130_636870_486899", null)
                .setTracks(new String[] {uri("song.mp3"), uri("slow.mp3"), uri("page.mp3")},
                        new String[] {"Song", "Slow", "Page"}, new String[0],
                        new String[] {"REMOTE", "REMOTE", "REMOTE"})
                .build();
        // Saved as ScreenTest.PLAYLIST_FILE so the app starts with row 0 song, row 1 slow and row
        // 2 page.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(ScreenTest.PLAYLIST_FILE, 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private CacheItem item(String name) {
        return cache().getItem(uri(name));
    }

    private File file(String name) {
        // Path the cache service keeps for the URI; the file need not exist.
        return new File(cache().getItemPath(uri(name)));
    }

    private Audio486899 restart() {
        // Stopping the old host before starting a new one makes the next start go through loading
        // from files.
        host.stop();
        host = new AppHost();
        return host.start();
    }

    @Test
    public void downloadsResetsDeletesAndPlaysTheDownloadedFile() throws Exception {
        Audio486899 activity = host.start();
        // Group 12 on row 0 downloads song.mp3.
        contextMenu(activity, 0, 12);
        host.settle();
        assertTrue(item("song.mp3").keep);
        assertEquals(DOWNLOADED, item("song.mp3").status);
        // Four bytes: the ID3x body the server sends.
        assertEquals(4, file("song.mp3").length());
        // The service's map is the same object AudioCacheService.getCacheMap returns for
        // audio_cache.dat.
        assertSame(cache().cacheMap, AudioCacheService.getCacheMap(CACHE_FILE));
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(host.app, CACHE_FILE);
        assertTrue(saved.isCached(uri("song.mp3")));
        contextMenu(activity, 0, 12); // already downloaded: nothing to download
        host.settle();
        // With nothing to download, the cache service is expected to leave the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());

        cache().setItemProgress(uri("song.mp3"), 5000);
        // Group 18 resets the stored progress from 5000 to 0 before any settle.
        contextMenu(activity, 0, 18);
        assertEquals(0, item("song.mp3").progress);
        host.settle(); // the list lays its rows out again

        // Group 19 deletes the downloaded file and clears keep.
        contextMenu(activity, 0, 19);
        host.settle();
        assertFalse(file("song.mp3").exists());
        assertFalse(item("song.mp3").keep);

        // Group 11 plays the row; the file is expected to be back and the player to use it rather
        // than stream.
        contextMenu(activity, 0, 11);
        host.settle();
        assertTrue(file("song.mp3").exists());
        AudioService player = host.service(AudioService.class);
        assertEquals(uri("song.mp3"), player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());

        // page.mp3 answers with text/html, so its download is expected to fail and leave no file.
        contextMenu(activity, 2, 12);
        host.settle();
        assertEquals(ERROR, item("page.mp3").status);
        assertFalse(file("page.mp3").exists());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        Audio486899 activity = host.start();
        contextMenu(activity, 1, 12);
        // Delivers the service start so the download begins before waiting on the server.
        host.deliverStarted();
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        // Waits up to about 10 s for the item to report DOWNLOADING, idling the main looper so
        // status updates arrive.
        for (int ii = 0; (ii < 500) && (item("slow.mp3").status != DOWNLOADING); ii++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Group 13 cancels; the cache directory must then hold no partial file.
        contextMenu(activity, 1, 13);
        host.settle();
        assertEquals(CANCELLED, item("slow.mp3").status);
        assertArrayEquals(new String[0], file("slow.mp3").getParentFile().list());
    }

    @Test
    public void savedCacheIsLoadedAgainAndOldCacheMergedOnce() throws Exception {
        // Progress alone makes an item that isn't cached, which is enough to see whether the merge
        // happened.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setProgress(uri("old.mp3"), 1234);
        old.save(host.app, OLD_CACHE_FILE);
        Audio486899 activity = host.start();
        assertEquals(1234, item("old.mp3").progress);
        assertFalse(host.app.getFileStreamPath(OLD_CACHE_FILE).exists());
        assertTrue(AudioCacheService.isNotFound(host.app, OLD_CACHE_FILE));
        contextMenu(activity, 0, 12);
        host.settle();

        // Writes the old file again with a new item; after restart it must not be merged, as only
        // the first start merges.
        old.setProgress(uri("again.mp3"), 1);
        old.save(host.app, OLD_CACHE_FILE);
        restart();
        assertTrue(item("song.mp3").keep);
        assertEquals(DOWNLOADED, item("song.mp3").status);
        assertEquals(1234, item("old.mp3").progress);
        assertFalse(cache().hasItem(uri("again.mp3")));

        // Deleting the file outside the app: on the next start the item remains but is no longer
        // kept.
        assertTrue(file("song.mp3").delete());
        restart();
        assertTrue(cache().hasItem(uri("song.mp3")));
        assertFalse(item("song.mp3").keep);

        old.save(host.app, "other.dat");
        // LOAD_CACHE with a file name switches the service to that file and its items.
        host.app.startService(new Intent("com.ixlelix.laguslankoffline.AudioCache.action.LOAD_CACHE", null, host.app,
                AudioCacheService.class).putExtra("com.ixlelix.laguslankoffline.extra.FILENAME", "other.dat"));
        host.settle();
        assertEquals("other.dat", cache().currentFilename);
        assertEquals(1, item("again.mp3").progress);
    }
}

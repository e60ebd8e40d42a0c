package com.ixlelix.laguslankoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.ixlelix.laguslankoffline.";
    private static final String X = P + "extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    private void listen(String prefix, String... results) {
        IntentFilter filter = new IntentFilter();
        for (String result : results) {
            filter.addAction(prefix + result);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Waits for a broadcast ending in result about uri (any when null). */
    private Intent await(String result, String uri) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().endsWith("." + result)
                        && (uri == null || uri.equals(intent.getStringExtra(X + "FROM_URI")))) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(result + " " + uri + " " + received);
    }

    private Intent request(String uri, String path) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(X + "FROM_URI", uri);
        intent.putExtra(X + "TO_PATH", path);
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(X + "AUDIO_CACHE_FILENAME", "audio_cache.dat");
        intent.putExtra(X + "AUTOPLAY", true);
        intent.putExtra(X + "TIMESTAMP", System.currentTimeMillis());
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html")));
        return intent;
    }

    @Test
    public void downloadsRefusesHtmlAndCancels() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, slow ? 200 * 1024 : 4);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 200 : 1); i++) {
                    out.write(slow ? new byte[1024] : "ID3x".getBytes());
                    out.flush();
                    Thread.sleep(slow ? 50 : 0);
                }
            } catch (IOException | InterruptedException ex) {
                // cancelled
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            AudioCacheMap map = new AudioCacheMap(null);
            listen(P + "FileDownloader.broadcast.", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
            FileDownloader service = Robolectric.setupService(FileDownloader.class);

            String mp3 = base + "/a.mp3?x=1";
            File file = new File(map.createPath(mp3));
            service.onStartCommand(request(mp3, file.getPath()), 0, 1);
            Intent done = await("DOWNLOADED", mp3);
            assertEquals(4, file.length());
            assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));
            assertEquals("audio_cache.dat", done.getStringExtra(X + "AUDIO_CACHE_FILENAME"));

            String html = base + "/b.html";
            File htmlFile = new File(map.createPath(html));
            service.onStartCommand(request(html, htmlFile.getPath()), 0, 2);
            assertNotNull(await("ERROR", html).getStringExtra(X + "ERROR_MESSAGE"));
            assertFalse(htmlFile.exists());

            String slow = base + "/slow.mp3";
            File slowFile = new File(map.createPath(slow));
            service.onStartCommand(request(slow, slowFile.getPath()), 0, 3);
            assertEquals(200 * 1024, await("PROGRESS", slow).getLongExtra(X + "TOTAL_BYTES", 0));
            Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
            cancel.putExtra(X + "FROM_URI", slow);
            cancel.putExtra(X + "TIMESTAMP", System.currentTimeMillis());
            service.onStartCommand(cancel, 0, 4);
            await("CANCELLED", slow);
            assertArrayEquals(new String[] {"a.mp3"}, slowFile.getParentFile().list());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void mergeDeletesDroppedFileAndSaveLoadRoundTrips() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
        List<String> changes = new ArrayList<>();
        map.statusListener = (uri, status) -> changes.add(status.name());
        File old = new File(app.getFilesDir(), "old.mp3");
        new FileOutputStream(old).close();
        map.setPath("http://h/a.mp3?v=1", old.getPath());
        map.setFlag("http://h/a.mp3", true);
        map.setStatus("http://h/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        map.setStatus("http://h/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        assertEquals("[DOWNLOADED]", changes.toString());

        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("http://h/a.mp3", "/new/a.mp3");
        other.setFlag("http://h/a.mp3", true);
        other.setStatus("http://h/a.mp3", CacheItem.CacheStatus.PLAYING);
        other.setProgress("http://h/b.mp3", 42);
        map.mergeFrom(other);
        assertEquals("[http://h/a.mp3 " + old.getPath() + " true]", deleted.toString());
        assertFalse(old.exists());
        assertEquals("/new/a.mp3", map.getPath("http://h/a.mp3#t"));

        map.save(app, "c.dat");
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(app, "c.dat");
        assertTrue(loaded.isCached("http://h/a.mp3"));
        assertEquals(CacheItem.CacheStatus.PLAYING, loaded.getStatus("http://h/a.mp3"));
        assertEquals(42, loaded.getItem("http://h/b.mp3").progress);
        assertFalse(loaded.isCached("http://h/b.mp3"));

        assertThrows(FileNotFoundException.class, () -> loaded.load(app, "missing.dat"));
        new FileOutputStream(new File(app.getFilesDir(), "bad.dat")).close();
        assertFalse(assertThrows(IOException.class, () -> loaded.load(app, "bad.dat")) instanceof FileNotFoundException);
    }

    @Test
    public void updaterMarksDownloadedAndLoaderReadsItBack() throws Exception {
        listen(P + "AudioCacheUpdater.broadcast.", "SAVED");
        listen(P + "AudioCacheLoader.broadcast.", "LOADED");
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
        update.putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat");
        update.putExtra(X + "KEY", "http://h/a.mp3");
        update.putExtra(X + "PATH", "/x/a.mp3");
        update.putExtra(X + "AUTOPLAY", true);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().startCommand(0, 1);
        Intent saved = await("SAVED", null);
        assertEquals("http://h/a.mp3 /x/a.mp3", saved.getStringExtra(X + "KEY") + " " + saved.getStringExtra(X + "PATH"));
        assertTrue(saved.getBooleanExtra(X + "AUTOPLAY", false));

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

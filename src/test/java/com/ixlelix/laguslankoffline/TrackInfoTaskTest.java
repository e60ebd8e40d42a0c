/*
 * Tests the track-info loader and the two metadata tasks under Robolectric. A local HTTP server
 * answers with whatever status, content type and body the test has set, and records each request's
 * path and User-Agent. The loader's listener logs events, marking any that ran off the main
 * looper. waitFor polls while idling the main looper so posted callbacks run. assertFailure
 * expects an error first, then the shared empty info.
 */
package com.ixlelix.laguslankoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these while the test thread changes them
     * between requests.
     */
    private volatile int status;
    private volatile String type;
    private volatile String body;
    private volatile String request;
    /**
     * A "worker " prefix in an entry means the callback ran off the main looper, which would break
     * the expected event strings.
     */
    private final List<String> events = new ArrayList<>();
    private final List<ShoutcastInfo> infos = new ArrayList<>();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Resets the DataSource state that the metadata test changes by installing a descriptor
        // transform.
        DataSource.reset();
    }

    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the returned URL reads back the bound one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Kept so the test can check that the loader asked for /7.html rather than /stream,
            // with a browser User-Agent.
            request = exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length must equal the bytes written next.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private TrackInfoLoader load(String uri) {
        TrackInfoLoader loader = new TrackInfoLoader(new TrackInfoLoader.Listener() {
            @Override
            public void onLoaded(ShoutcastInfo info) {
                events.add(mainThread() + "loaded");
                infos.add(info);
            }

            @Override
            public void onError(String badUri, int code) {
                events.add(mainThread() + "error " + badUri + " " + code);
            }
        });
        loader.execute(uri);
        return loader;
    }

    private static String mainThread() {
        // The empty prefix on the main looper keeps the expected strings short.
        return (Looper.myLooper() == Looper.getMainLooper()) ? "" : "worker ";
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // At most 500 rounds of 20 ms, about ten seconds, before the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Runs callbacks the task posted to the main looper, which Robolectric does not run on
            // its own.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void assertFailure(String uri, int code) throws Exception {
        events.clear();
        infos.clear();
        load(uri);
        // Waits for the load rather than the error, since the error must arrive first.
        waitFor(() -> !infos.isEmpty());
        assertEquals("[error " + uri + " " + code + ", loaded]", events.toString());
        // assertSame: the fallback must be the very instance that ShoutcastInfo.empty() returns.
        assertSame(ShoutcastInfo.empty(), infos.get(0));
    }

    @Test
    public void loaderReportsFailuresThenLoadsEmpty() throws Exception {
        String uri = startServer();
        status = 200;
        type = "text/html";
        body = "<html><body>12,1,40,500</body></html>";
        assertFailure(uri, -1);
        assertTrue(request, request.startsWith("/7.html Mozilla/5.0"));

        // A cancelled task calls nothing, not even onError.
        events.clear();
        TrackInfoLoader loader = load(uri);
        // get blocks until the background work ends, so cancel lands before the main looper
        // delivers the result, and AsyncTask then skips onPostExecute.
        loader.get(10, TimeUnit.SECONDS);
        loader.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());

        // The same numbers without the HTML wrapper give -3, both as JSON and as plain text with a
        // 404.
        body = "12,1,40,500,345,128,Song";
        type = "application/json";
        assertFailure(uri, -3);
        type = "text/plain";
        status = 404;
        assertFailure(uri, -3);

        // Binding and then closing a socket yields a port with no listener, so the connection is
        // refused, giving -2.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int closedPort = socket.getLocalPort();
        socket.close();
        assertFailure("http://127.0.0.1:" + closedPort + "/stream", -2);
    }

    @Test
    public void metadataTasksReadRetrieverOrGiveNull() throws Exception {
        // Keys by offset only, so the test's and the task's descriptors match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio486899/playlist_919130_636870_486899/track_1.wav");
        // Must equal the key that the transform produces for the task's descriptor, which has the
        // same start offset.
        String key = "asset@" + descriptor.getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        List<TrackMetadata> results = new ArrayList<>();
        new AssetInfoTask(results::add).execute(descriptor);
        waitFor(() -> !results.isEmpty());
        TrackMetadata metadata = results.get(0);
        // Year was never registered yet comes out empty, not "null".
        assertEquals("An Artist|An Album|", metadata.artist + "|" + metadata.album + "|" + metadata.year);
        // The task must close the descriptor once it has read it.
        assertFalse(descriptor.getFileDescriptor().valid());

        // The platform's retriever throws for a source it can't read.
        String path = "/sdcard/missing.mp3";
        // Registered under the same data source that the task builds from this path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        results.clear();
        new FileInfoTask(results::add).execute(path);
        waitFor(() -> !results.isEmpty());
        // A failed read gives null instead of a metadata object.
        assertNull(results.get(0));
    }
}

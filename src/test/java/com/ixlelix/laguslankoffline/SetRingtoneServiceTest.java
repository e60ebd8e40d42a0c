/*
 * Robolectric tests of SetRingtoneService. Each test starts the service with an AudioItem, an
 * asset folder and a RingtoneManager type, then waits for its one broadcast answer, RINGTONE_SET
 * or ERROR. A bundled asset is copied byte for byte into a MediaStore audio row. That row is
 * flagged only for the asked type, and the copy becomes that type's default alone. A REMOTE item
 * is read from a local HTTP server, unless the map installed through AudioCacheService.putCache
 * gives a downloaded file for its URI. With no cache and the server stopped, the answer is ERROR,
 * no default is set and no row is inserted.
 */
package com.ixlelix.laguslankoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder passed to the service; the asset test opens the same path to compare bytes.
     */
    private static final String FOLDER = "Audio486899/playlist_919130_636870_486899";

    private Application app;
    /**
     * Receives the answers collected in setUp; setAs expects exactly one entry, so tests clear it
     * between calls.
     */
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers both answer actions before any service starts, so an early broadcast is still
        // collected.
        AppHost.collect(app, answers, "com.ixlelix.laguslankoffline.SetRingtoneService.RINGTONE_SET",
                "com.ixlelix.laguslankoffline.SetRingtoneService.ERROR");
    }

    /** Starts the service with the intent Audio486899.setAudioAs sends and waits for its answer. */
    private Intent setAs(AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.ixlelix.laguslankoffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlelix.laguslankoffline.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.ixlelix.laguslankoffline.SetRingtoneService.RINGTONE_TYPE", type);
        // create() then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and start
        // id 1.
        ServiceController<SetRingtoneService> controller = Robolectric.buildService(SetRingtoneService.class, intent);
        controller.create().startCommand(0, 1);
        // The answer may come after startCommand returns. The loop idles the main looper, which
        // delivers queued broadcasts, and sleeps 20 ms, for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (answers.isEmpty() && (System.currentTimeMillis() < end)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails on no answer within 10 s and on a second answer.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void assetIsCopiedRegisteredAndMadeDefault() throws Exception {
        // Only the notification type is asked for, so only the notification default may change.
        Intent answer = setAs(new AudioItem("track_1.wav", "Track 1", "", AudioItem.Source.ASSET),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("com.ixlelix.laguslankoffline.SetRingtoneService.RINGTONE_SET", answer.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                answer.getIntExtra("com.ixlelix.laguslankoffline.SetRingtoneService.RINGTONE_TYPE", -1));
        // The ringtone default stays unset, showing that the type chooses which default is
        // written.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        ContentResolver resolver = app.getContentResolver();
        // Compares the asset with the content behind the new default URI, byte for byte.
        try (InputStream asset = app.getAssets().open(FOLDER + "/track_1.wav");
             InputStream copy = resolver.openInputStream(sound)) {
            assertArrayEquals(readAll(asset), readAll(copy));
        }
        // Uses the default URI's last path segment as the MediaStore row id in the external audio
        // table.
        try (Cursor entry = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns._ID + "=?", new String[] {sound.getLastPathSegment()}, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("Track 1", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals("audio/x-wav", entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            // The stored path lies in the public notifications directory and starts with the
            // asset's name.
            assertTrue(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                    .contains("/" + Environment.DIRECTORY_NOTIFICATIONS + "/track_1"));
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
            assertEquals(0, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals(0, entry.getInt(entry.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_MUSIC)));
        }
    }

    @Test
    public void remoteTrackIsReadFromItsDownloadElseItsUriAndFailureAnswersError() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // A length of 6 matches the six bytes of "remote".
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("remote".getBytes());
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // The download holds different bytes from the server's reply, so the copy shows which
        // source the service read.
        File file = new File(app.getFilesDir(), "song.mp3");
        Files.write(file.toPath(), "downloaded".getBytes());
        // Holds a path and a true flag for the URI, but is not installed yet, so the first call
        // must read the URI itself.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, file.getPath());
        map.setFlag(uri, true);
        ContentResolver resolver = app.getContentResolver();
        try {
            // The alarm default then holds the server's bytes.
            assertEquals("com.ixlelix.laguslankoffline.SetRingtoneService.RINGTONE_SET",
                    setAs(new AudioItem(uri, "Song", "", AudioItem.Source.REMOTE), RingtoneManager.TYPE_ALARM).getAction());
            try (InputStream copy = resolver.openInputStream(
                    RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))) {
                assertEquals("remote", new String(readAll(copy)));
            }

            // Installing the map under audio_cache.dat points the same URI at the downloaded file.
            AudioCacheService.putCache("audio_cache.dat", map);
            answers.clear();
            // The ringtone default now holds the downloaded bytes, not the server's.
            setAs(new AudioItem(uri, "Song", "", AudioItem.Source.REMOTE), RingtoneManager.TYPE_RINGTONE);
            try (InputStream copy = resolver.openInputStream(
                    RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))) {
                assertEquals("downloaded", new String(readAll(copy)));
            }
        } finally {
            // Clears the static cache and stops the server even when an assert fails, so the last
            // call below has neither.
            AudioCacheService.putCache("audio_cache.dat", null);
            server.stop(0);
        }

        answers.clear();
        // Counts inserts before the failing call, to prove that it adds no MediaStore row.
        int inserts = shadowOf(resolver).getInsertStatements().size();
        // With no cache and no server, reading the URI fails and the answer is ERROR.
        Intent answer = setAs(new AudioItem(uri, "Song", "", AudioItem.Source.REMOTE), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("com.ixlelix.laguslankoffline.SetRingtoneService.ERROR", answer.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(inserts, shadowOf(resolver).getInsertStatements().size());
    }

    /**
     * Reads to the end of the stream in 4096-byte chunks and leaves closing to the caller.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}

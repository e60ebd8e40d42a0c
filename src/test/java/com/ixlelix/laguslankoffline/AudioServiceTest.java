/*
 * Drives AudioService directly with start intents and watches what it reports through local
 * broadcasts. setUp resets the broadcast manager, makes the shadow media player record every data
 * source and report a fixed duration, turns each broadcast into a short string in events, and
 * creates the service. One test plays a cached remote track, a streamed one and a failing one; the
 * other asks for a playlist that isn't loaded yet and checks that playback starts only when the
 * right one arrives.
 */
package com.ixlelix.laguslankoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.ixlelix.laguslankoffline.";
    /**
     * Playlist id the second test waits for; assets builds its playlist with this same id.
     */
    private static final String ASSETS = "Audio486899/playlist_919130_636870_486899";
    /**
     * Loopback addresses on port 1; the shadow player supplies media info for them, and BAD is
     * made to throw.
     */
    private static final String STREAM = "http://127.0.0.1:1/stream.mp3";
    private static final String BAD = "http://127.0.0.1:1/bad.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Every data source the shadow player was asked about, in order, so a test can tell whether
     * the local file or the URL was played.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // LocalBroadcastManager keeps a static instance bound to the first context it saw;
        // clearing it gives each test one for the current application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every source lasts 1000 ms and prepares in 50 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 50);
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter accepts an intent only if it lists all of the intent's categories, so this
        // keeps broadcasts sent with the default category matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, turning ...broadcast.STATE_CHANGED into STATE_CHANGED.
                String event = intent.getAction().substring((PREFIX + "broadcast.").length());
                Bundle extras = intent.getExtras();
                // Adds the value of the first extra key, giving for example "STATE_CHANGED
                // Stopped"; with several extras, which one is used follows the bundle's key order.
                events.add((extras == null) ? event : event + " " + extras.get(extras.keySet().iterator().next()));
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /**
     * Three titles and empty descriptions are always passed; files and types decide the track
     * count and kind.
     */
    private static Playlist playlist(String id, String[] files, String... types) {
        return new Playlist.PlaylistExpander(id, "Test")
                .setTracks(files, new String[] {"One", "Two", "Three"}, new String[] {"", "", ""}, types).build();
    }

    private static Playlist assets() {
        return playlist(ASSETS, new String[] {"track_1.wav", "track_2.wav", "track_3.wav"}, "ASSET", "ASSET", "ASSET");
    }

    private void command(String action, int index) {
        Intent intent = new Intent(PREFIX + "audio.action." + action);
        // A negative index leaves TRACK_INDEX out of the intent.
        if (index >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs the tasks due in that time; 60 ms is past the
        // 50 ms prepare delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void remoteTracksPlayFromCacheOrStreamAndFailuresReportError() throws IOException {
        File file = new File(app.getFilesDir(), "cached.mp3");
        assertTrue(file.createNewFile());
        String cached = "http://127.0.0.1:1/cached.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(cached, file.getPath());
        map.setFlag(cached, true);
        // Registers the map under audio_cache.dat so the service finds the local copy of cached;
        // the finally block removes it so other tests don't see it.
        AudioCacheService.putCache("audio_cache.dat", map);
        // Setting BAD as the data source throws, so the third track fails to play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD), new IOException("bad"));
        try {
            service.setPlaylist(playlist("remote", new String[] {cached, STREAM, BAD}, "REMOTE", "REMOTE", "LIVE"));
            command("PLAY", 0);
            idle(60);
            assertTrue(service.isPlaying());
            // A cached remote track plays from the local file and does not count as streaming.
            assertFalse(service.isStreaming());
            assertTrue(sources.contains(DataSource.toDataSource(file.getPath())));

            command("PLAY", 1);
            idle(60);
            assertTrue(service.isStreaming());
            assertTrue(sources.contains(DataSource.toDataSource(STREAM)));

            events.clear();
            command("PLAY", 2);
            // idle(0) runs the tasks already posted without moving the clock.
            idle(0);
            // Stopped first: the screen blanks the title on Stopped, then shows the error.
            assertEquals(Arrays.asList("TRACK_CHANGED", "STATE_CHANGED Stopped", "ERROR Unable to play Three"), events);
            assertFalse(service.hasTrack());
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThenPlaysStartIndex() {
        Intent load = Audio486899_PlaylistManager.createLoadIntent(app, "Audio486899_playlist.json");
        Intent play = new Intent(PREFIX + "audio.action.PLAY");
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", ASSETS);
        // The service is expected to start this pending intent because the wanted playlist id is
        // not the one it holds, and to stay stopped until that playlist arrives.
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // A playlist with another id is not the one waited for.
        AudioService.onPlaylistLoaded(playlist("other", new String[] {"track_1.wav"}, "ASSET"));
        idle(60);
        // The playlist with the wrong id is ignored, so the service still has none.
        assertNull(service.getPlaylist());

        Playlist list = assets();
        AudioService.onPlaylistLoaded(list);
        idle(60);
        assertSame(list, service.getPlaylist());
        // The start index from the PLAY intent is applied to the awaited playlist when it arrives.
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}

/*
 * Checks Playlist's movement rules and the playlist manager service. The first test walks a
 * playlist through advance and moveToPrevious under each repeat mode and a fixed shuffle order.
 * The second expands a playlist from resource arrays and saves it while the player waits for it.
 * It then loads the saved file back and checks the status reported for fresh, old, missing and
 * broken files.
 */
package com.ixlelix.laguslankoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PREFIX = "com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.action.";
    private static final String EXTRA = "com.ixlelix.laguslankoffline.PlaylistManager.extra.";

    /**
     * File names t0.wav, t1.wav and so on double as titles and descriptions; the empty types array
     * leaves track types to the builder.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int ii = 0; ii < size; ii++) {
            files[ii] = "t" + ii + ".wav";
        }
        return new Playlist.PlaylistExpander("id", "name").setTracks(files, files, files, new String[0]).build();
    }

    /**
     * Records the start index and each index reached until advance returns false; the cap of twice
     * the size stops the loop when a repeat mode never ends it.
     */
    private static List<Integer> playOrder(Playlist playlist, Playlist.TrackAdvance advance) {
        List<Integer> visited = new ArrayList<>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.advance(advance) && (visited.size() < 2 * playlist.size())) {
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void advanceFollowsTheRepeatModeAndTheShuffledOrder() {
        Playlist playlist = playlist(4);
        // AUTOMATIC with repeat OFF stops at the last track: 0, 1, 2, 3, then advance returns
        // false.
        assertEquals(Arrays.asList(0, 1, 2, 3), playOrder(playlist, Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        // MANUAL wraps from 3 to 0, and moveToPrevious wraps from 0 back to 3.
        assertTrue(playlist.advance(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK stays on 3; ALL_TRACKS goes from 3 to 0.
        assertTrue(playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.order = Arrays.asList(2, 0, 3, 1);
        // Index 2 is first in the order, so play follows the order list itself; moveToPrevious
        // from 1 goes to 3, the entry before it in the order.
        playlist.setCurrentIndex(2);
        assertEquals(Arrays.asList(2, 0, 3, 1), playOrder(playlist, Playlist.TrackAdvance.AUTOMATIC));
        assertTrue(playlist.moveToPrevious());
        assertEquals(3, playlist.getCurrentIndex());

        // A new playlist's order is a shuffled permutation: sorted, it equals sequential play
        // 0..19, and unsorted it is expected to differ.
        List<Integer> sorted = new ArrayList<>(playlist(20).order);
        Collections.sort(sorted);
        assertEquals(playOrder(playlist(20), Playlist.TrackAdvance.AUTOMATIC), sorted);
        assertNotEquals(sorted, playlist(20).order);
        // Index 4 is past the end of four tracks, so getItem returns null.
        assertNull(playlist.getItem(4));
        assertFalse(playlist.isSameAs(null));
    }

    @Test
    public void managerExpandsSavesAndLoadsOnlyAFreshFile() throws Exception {
        AppHost host = new AppHost();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.key = "Audio486899/playlist_919130_636870_486899";
        // Becomes the current playlist, with the id that the PLAY intent below names.
        Audio486899_PlaylistManager.setCurrentPlaylist(expander.build());
        // The player waits for this playlist, which no saved file holds, to play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent play = new Intent("com.ixlelix.laguslankoffline.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra("com.ixlelix.laguslankoffline.extra.TRACK_INDEX", 0);
        play.putExtra("com.ixlelix.laguslankoffline.extra.PLAYLIST_ID", Audio486899_PlaylistManager.getCurrentPlaylist().id);
        // The load intent names none.json, which no file holds, so the service keeps waiting until
        // the expansion below supplies the playlist.
        play.putExtra("com.ixlelix.laguslankoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio486899_PlaylistManager.createLoadIntent(host.app, "none.json"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.settle();
        Intent expand = new Intent(PREFIX + "EXPAND", null, host.app, Audio486899_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio486899_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio486899_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio486899_track_descriptions);
        // Files, titles, descriptions and types come from these resource arrays, and the expanded
        // list is saved as list.json.
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio486899_track_types);
        expand.putExtra(EXTRA + "FILENAME", "list.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        host.app.startService(expand);
        host.settle();
        // SAVED here; the player picked up the expanded playlist, since its id is the one it
        // waited for, and started it.
        assertEquals(PlaylistStatus.SAVED, Audio486899_PlaylistManager.readStatus(host.app));
        Playlist expanded = Audio486899_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Track 2", expanded.getItem(1).title);
        assertSame(expanded, host.service(AudioService.class).getPlaylist());
        assertTrue(host.service(AudioService.class).isPlaying());

        Intent load = new Intent(PREFIX + "LOAD", null, host.app, Audio486899_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", "list.json");
        // Files older than one day (86400000 ms) count as stale.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        // Clearing the current playlist makes the one read afterwards come only from the file.
        Audio486899_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(load);
        host.settle();
        assertEquals(PlaylistStatus.FRESH, Audio486899_PlaylistManager.readStatus(host.app));
        Playlist loaded = Audio486899_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.folder, loaded.folder);
        // Items, order and current index must survive the save and load.
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.order, loaded.order);
        assertEquals(expanded.getCurrentIndex(), loaded.getCurrentIndex());

        // Ages list.json so that the same load, with the same age limit, is expected to report
        // STALE.
        ScreenTest.ageSavedFile(host.app, "list.json", 25);
        host.app.startService(load);
        host.settle();
        assertEquals(PlaylistStatus.STALE, Audio486899_PlaylistManager.readStatus(host.app));

        load.putExtra(EXTRA + "FILENAME", "missing.json");
        host.app.startService(load);
        host.settle();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio486899_PlaylistManager.readStatus(host.app));

        // A truncated JSON object, so loading fails with ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("{\"id\":".getBytes());
        }
        load.putExtra(EXTRA + "FILENAME", "bad.json");
        host.app.startService(load);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio486899_PlaylistManager.readStatus(host.app));
    }
}

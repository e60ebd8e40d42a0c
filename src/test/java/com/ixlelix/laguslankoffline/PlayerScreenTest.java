/*
 * Drives the player through the activity's views and menus and checks both the AudioService and
 * the controls. Each helper performs one action and then settles the host so service starts and
 * broadcasts are handled before the assertions; idle moves the main looper's clock to reach track
 * ends, progress updates and blinking. restart swaps in a new AppHost and runs start again, which
 * is how the tests check that shuffle and repeat settings survive a new start.
 */
package com.ixlelix.laguslankoffline;

import static com.ixlelix.laguslankoffline.ScreenTest.clickMenu;
import static com.ixlelix.laguslankoffline.ScreenTest.contextMenu;
import static com.ixlelix.laguslankoffline.ScreenTest.row;
import static com.ixlelix.laguslankoffline.ScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;

/**
 * The player from the screen: play a row, pause/resume/stop, next/prev, seek, shuffle, repeat.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Replaced by restart, along with a and service.
     */
    private AppHost host = new AppHost();
    private Audio486899 a;
    private AudioService service;

    /**
     * Every track lasts 10 s and is prepared at once.
     */
    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        a = host.start();
        service = host.service(AudioService.class);
    }

    private void restart() {
        host.stop();
        host = new AppHost();
        start();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tap(int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int position) {
        row(a, position).performClick();
        host.settle();
    }

    private void menu(int id) {
        clickMenu(a, id);
        host.settle();
    }

    private void rowMenu(int position, int group) {
        contextMenu(a, position, group);
        host.settle();
    }

    private Playlist playlist() {
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * A short idle lets the row backgrounds update before the color check.
     */
    private boolean isCurrentRow(int position) {
        idle(20);
        // The current row is painted with the current_track color; any other color is false.
        return ((ColorDrawable) row(a, position).getBackground()).getColor() == ContextCompat.getColor(a, R.color.current_track);
    }

    /**
     * Checks that the service and the screen agree: the same title shown and only the pause button
     * visible.
     */
    private void assertPlaying(String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getCurrentTitle());
        assertEquals(title, text(a, R.id.track_title));
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Stopped means the play button is back and both the time and the seek bar are at zero.
     */
    private void assertStopped() {
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);
        // Rows are zero-based and titles one-based, so row 1 is Track 2.
        assertPlaying("Track 2");
        assertEquals("0:10", text(a, R.id.time_total));
        SeekBar bar = a.findViewById(R.id.seekbar);
        // The seek bar's range is the track length in milliseconds: 10000 for 10 s, shown as 0:10.
        assertEquals(10000, bar.getMax());
        idle(3500);
        // After 3.5 s progress is at least 3000 and the time reads 0:03, so partial seconds are
        // dropped.
        assertTrue(bar.getProgress() >= 3000);
        assertEquals("0:03", text(a, R.id.time_current));
        assertTrue(isCurrentRow(1));
        assertFalse(isCurrentRow(0));

        // A track that can't be played: the player has no media for it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tapRow(2);
        assertStopped();
        // The error message replaces the title instead of clearing it.
        assertEquals("Unable to play Track 3", text(a, R.id.track_title));
    }

    @Test
    public void pauseBlinksPlayResumesStopResetsAlsoFromRowGroups() {
        tapRow(0);
        idle(2000);
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        View time = a.findViewById(R.id.time_current);
        // While paused the time blinks: hidden 500 ms after the pause tap and shown again 500 ms
        // later.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        int position = service.getPosition();
        assertTrue(position >= 2000);

        tap(R.id.play);
        assertPlaying("Track 1");
        assertTrue(service.getPosition() >= position);
        // After resuming, the time stays visible over four half-second checks.
        for (int ii = 0; ii < 4; ii++) {
            idle(500);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        menu(R.id.stop);
        assertStopped();
        assertEquals("", text(a, R.id.track_title));

        // Row groups 14, 16, 15 and 17 play, pause, resume and stop the row.
        rowMenu(2, 14);
        assertPlaying("Track 3");
        idle(1000);
        rowMenu(2, 16);
        assertTrue(service.isPaused());
        position = service.getPosition();
        rowMenu(2, 15);
        assertPlaying("Track 3");
        assertTrue(service.getPosition() >= position);
        rowMenu(2, 17);
        assertStopped();
    }

    @Test
    public void nextAndPrevMoveTheServiceOrOnlyTheSelection() {
        tapRow(0);
        tap(R.id.next);
        assertPlaying("Track 2");
        assertTrue(isCurrentRow(1));
        // Prev from Track 2 goes to Track 1, then wraps to Track 3.
        tap(R.id.prev);
        tap(R.id.prev);
        assertPlaying("Track 3");

        // Another screen hands the service its own playlist; what plays goes on playing.
        Playlist other = new Playlist.PlaylistExpander("other", "Other").setTracks(new String[] {"x.mp3", "y.mp3"},
                new String[] {"X", "Y"}, new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build();
        service.setPlaylist(other);
        // No settle here: with another playlist in the service, next and prev only move the
        // selected row and start no service.
        a.findViewById(R.id.next).performClick();
        assertNull(shadowOf(host.app).peekNextStartedService());
        // The selection wraps from row 2 to row 0, then moves back twice to row 1.
        assertTrue(isCurrentRow(0));
        a.findViewById(R.id.prev).performClick();
        a.findViewById(R.id.prev).performClick();
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(isCurrentRow(1));
        host.settle();
        assertEquals(0, other.getCurrentIndex());
        assertEquals("Track 3", service.getCurrentTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // setProgressInternal with fromUser true and no animation reaches the change listener as a
        // drag would.
        ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class, 7000),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        host.settle();
        assertEquals(7000, service.getPosition());
        assertEquals(7000, bar.getProgress());
        assertEquals("0:07", text(a, R.id.time_current));
    }

    @Test
    public void shuffleByButtonAndMenuIsRememberedAndNextFollowsTheOrder() {
        // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL; the menu item sets SHUFFLE
        // directly.
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        restart();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        // A fixed order replaces the random one: next from row 1 goes to row 0, then row 2, then
        // wraps to row 1.
        playlist().order = Arrays.asList(1, 0, 2);
        tapRow(1);
        tap(R.id.next);
        assertPlaying("Track 1");
        tap(R.id.next);
        assertPlaying("Track 3");
        tap(R.id.next);
        assertPlaying("Track 2");

        menu(R.id.shuffle_mode_off);
        restart();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
    }

    @Test
    public void repeatByButtonAndMenuIsRememberedAndObeyedAtTheEnd() {
        // Each tap on the repeat indicator moves to the next mode in this order.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Playlist.RepeatMode mode : cycle) {
            tap(R.id.indicator_repeat);
            assertEquals(mode, service.getRepeatMode());
        }
        tapRow(2);
        // 10.5 s is past the end of the 10 s track; with repeat off, the last row stops.
        idle(10500);
        assertStopped();

        menu(R.id.repeat_mode_single);
        restart();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        tapRow(1);
        // With ONE_TRACK, the same track starts again at its end.
        idle(10500);
        assertPlaying("Track 2");

        menu(R.id.repeat_mode_all);
        tapRow(2);
        idle(10500);
        // With ALL_TRACKS, the end of the last row wraps to Track 1 and row 0 becomes current.
        assertPlaying("Track 1");
        assertTrue(isCurrentRow(0));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }
}

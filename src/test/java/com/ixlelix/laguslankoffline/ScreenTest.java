/*
 * Robolectric tests of the Audio486899 screen. On first start it shows three bundled tracks with
 * nothing selected and writes PLAYLIST_FILE. A later start loads that file when it is 23 hours old
 * and ignores it at 25. Refresh shows a progress action view until the rebuild settles, and share
 * sends an ACTION_SEND text naming the selected or long-pressed track. The static helpers find
 * rows and texts, pick toolbar or context-menu entries, read the next share intent and rewrite the
 * saved JSON; TrackInfoScreenTest imports them. Each restart in a test builds a new AppHost.
 */
package com.ixlelix.laguslankoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The screen's start, its playlist file, refresh and share; the static helpers drive the screen as
 * a user does and serve the other screen tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Name of the playlist file in the app's files dir; these tests check and rewrite it, and
     * TrackInfoScreenTest writes its own playlist under it before start.
     */
    static final String PLAYLIST_FILE = "Audio486899_playlist.json";

    /**
     * Not final, because tests replace it with a new AppHost for each restart.
     */
    private AppHost host = new AppHost();

    /**
     * Every track lasts 10 s and is prepared at once.
     */
    @Before
    public void playableTracks() {
        // The provider ignores the data source, so assets and URIs alike get 10000 ms of duration
        // and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    static String text(Activity activity, int id) {
        // Casts without a check, so the id must name a TextView in the activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Works only for a position the RecyclerView has bound; for any other position
        // findViewHolderForAdapterPosition gives null and reading itemView throws
        // NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowTitle(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Long-presses the row and picks its context menu entry of the group; a group from 11 on, which
     * the menu doesn't offer, is added as the entry, with the row's position as its id.
     */
    static void contextMenu(Activity activity, int position, int group) {
        // The row fills this fresh menu through createContextMenu, as a long-press would.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        MenuItem chosen = null;
        // Every item is scanned and the last one in the group is kept.
        for (int ii = 0; ii < menu.size(); ii++) {
            if (menu.getItem(ii).getGroupId() == group) {
                chosen = menu.getItem(ii);
            }
        }
        // A group under 11 must be offered by the menu. For 11 and up an item is added whose id is
        // the row position.
        if (chosen == null) {
            assertTrue("the row menu offers group " + group, group >= 11);
            chosen = menu.add(group, position, 0, "");
        }
        // With FEATURE_CONTEXT_MENU, Activity routes the item to onContextItemSelected.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, chosen);
    }

    static MenuItem menuItem(Activity activity, int id) {
        // Looks the item up in the toolbar's own menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Runs the item as a tap would; the refresh test relies on this to see the action view expand.
     */
    static void clickMenu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    static String sharedText(Context context) {
        // Consumes the application's next started activity, so each share is read once and in
        // order; if nothing was started, getAction throws NullPointerException.
        Intent intent = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Rewrites the saved playlist file: its first title, and its save time moved back by hours.
     */
    static void editSavedFile(Context context, String name, String firstTitle, int hours) throws Exception {
        JSONObject json;
        try (Scanner in = new Scanner(new FileInputStream(context.getFileStreamPath(name)), "UTF-8")) {
            // The \A delimiter matches only at the input start, so next() returns the whole file
            // as one token; an empty file throws NoSuchElementException.
            json = new JSONObject(in.useDelimiter("\\A").next());
        }
        if (firstTitle != null) {
            // Only the first entry of items is retitled; an empty items array throws
            // JSONException.
            json.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
        }
        // The int hours are multiplied by a long, so no overflow: 25 hours moves timestamp back by
        // 90000000 ms.
        json.put("timestamp", json.getLong("timestamp") - hours * 3600000L);
        // Overwrites the file in UTF-8, the charset it was read with.
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath(name))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void ageSavedFile(Context context, String name, int hours) throws Exception {
        // Keeps every title and only moves the save time back.
        editSavedFile(context, name, null, hours);
    }

    @Test
    public void opensWithTheBundledTracksAndReloadsOnlyAFreshPlaylistFile() throws Exception {
        // A fresh app has no playlist file, so the bundled playlist shows and the file is saved.
        Audio486899 activity = host.start();
        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 1", rowTitle(activity, 0));
        assertEquals("Placeholder track 3", ((TextView) row(activity, 2).findViewById(R.id.description)).getText());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(activity.getFileStreamPath(PLAYLIST_FILE).exists());

        host.stop();
        // The file is edited between runs. At 23 hours old the next start shows the edited title,
        // so the file was loaded.
        editSavedFile(host.app, PLAYLIST_FILE, "Saved track", 23);
        host = new AppHost();
        assertEquals("Saved track", rowTitle(host.start(), 0));

        host.stop();
        // At 25 hours old the file is passed over and the bundled first track returns.
        editSavedFile(host.app, PLAYLIST_FILE, "Saved track", 25);
        host = new AppHost();
        assertEquals("Track 1", rowTitle(host.start(), 0));
    }

    @Test
    public void refreshRebuildsThePlaylistWhileItsProgressShows() throws Exception {
        host.start();
        host.stop();
        // An age of 0 keeps the edited file current, so the second start must show its title.
        editSavedFile(host.app, PLAYLIST_FILE, "Saved track", 0);
        host = new AppHost();
        Audio486899 activity = host.start();
        assertEquals("Saved track", rowTitle(activity, 0));

        // The refresh action view is expanded at once. Only after settle does the rebuild collapse
        // it and bring back the bundled tracks.
        clickMenu(activity, R.id.refresh);
        assertTrue(menuItem(activity, R.id.refresh).isActionViewExpanded());
        host.settle();
        assertFalse(menuItem(activity, R.id.refresh).isActionViewExpanded());
        assertEquals("Track 1", rowTitle(activity, 0));
    }

    @Test
    public void sharesWhatPlaysTheSelectedTrackOrARow() {
        Audio486899 activity = host.start();
        // With nothing played yet, share names the first track.
        clickMenu(activity, R.id.share);
        assertEquals("Listening to Track 1", sharedText(activity));

        // Clicking row 1 selects Track 2, and settle lets that take effect before sharing.
        row(activity, 1).performClick();
        host.settle();
        clickMenu(activity, R.id.share);
        assertEquals("Listening to Track 2", sharedText(activity));

        // Group 4 on row 2 shares that row's track directly, without the toolbar.
        contextMenu(activity, 2, 4);
        assertEquals("Listening to Track 3", sharedText(activity));
    }
}

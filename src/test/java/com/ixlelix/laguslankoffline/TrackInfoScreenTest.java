/*
 * Robolectric tests of the row context menu on the Audio486899 screen: group 6 opens Track Info,
 * and groups 1, 2 and 3 set a track as ringtone, notification sound or alarm. Before each test, a
 * local HTTP server serves /7.html and a three-track playlist is written under
 * ScreenTest.PLAYLIST_FILE: a bundled asset, a LIVE stream on that server and an asset with no
 * file. External storage reads as mounted. trackInfo opens the dialog, reads its visible fields
 * and closes it. The sound test walks the write-settings screen, the storage request with and
 * without a rationale, and the refusals for a live stream and for a device with no phone.
 */
package com.ixlelix.laguslankoffline;

import static com.ixlelix.laguslankoffline.ScreenTest.contextMenu;
import static com.ixlelix.laguslankoffline.ScreenTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * From a row's context menu: track info, and set as a sound.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    private static final String FOLDER = "Audio486899/playlist_919130_636870_486899";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private AppHost host = new AppHost();
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile; it
     * counts requests for /7.html.
     */
    private volatile int requests;
    /**
     * Read by the handler on each request; a test changes it to stop the reply from counting as a
     * status page.
     */
    private volatile String type = "text/html";
    private HttpServer server;

    @Before
    public void savePlaylist() throws Exception {
        // Port 0 lets the system choose a free port for each test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests++;
            // Per the expected dialog text, this line gives 12 listeners of 345, 40 as peak, 500
            // as max, a 128 kbps bitrate, status online and the song title Live Song.
            byte[] bytes = "<html><body>12,1,40,500,345,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The stream URI ends in /live, while the server answers /7.html on the same host and
        // port, and the request count shows that page is fetched.
        Playlist playlist = new Playlist.PlaylistExpander(FOLDER, null).setTracks(
                new String[] {"track_1.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/live", "gone.wav"},
                new String[] {"Track 1", "Live", "Gone"},
                new String[] {"Bundled", "On air", "No file"},
                new String[] {"ASSET", "LIVE", "ASSET"}).build();
        // Written with PlaylistLoader into the file the screen reads at start, so the screen opens
        // on these three tracks.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(ScreenTest.PLAYLIST_FILE, 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        // The shadowed external storage state reads as mounted in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Drops the file descriptor transform that the info test sets.
        DataSource.reset();
    }

    /**
     * The Track Info dialog's visible texts and cover (- when hidden); closes it.
     */
    private String trackInfo(Activity activity, int position) {
        // Group 6 opens Track Info, and settle lets the info load before the dialog is read.
        contextMenu(activity, position, 6);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Hidden fields read as "-", and each field ends in "|", giving six fields followed by
            // cover or "-".
            texts.append((view.getVisibility() == View.VISIBLE) ? view.getText() : "-").append('|');
        }
        texts.append((dialog.findViewById(R.id.cover).getVisibility() == View.VISIBLE) ? "cover" : "-");
        clickOk();
        // Android prepares a managed dialog on each showing, Robolectric only when it creates it.
        activity.removeDialog(2);
        return texts.toString();
    }

    /**
     * Taps OK on the newest dialog and settles, so whatever OK starts has finished.
     */
    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void trackInfoShowsMetadataStreamStatusOrFallback() throws Exception {
        // The transform turns an asset's descriptor and offset into the key asset@offset, so the
        // metadata added below is found for the asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Reads the real start offset of the same asset and closes the descriptor at once.
        AssetFileDescriptor descriptor = host.app.getAssets().openFd(FOLDER + "/track_1.wav");
        String key = "asset@" + descriptor.getStartOffset();
        descriptor.close();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio486899 activity = host.start();

        // Robolectric's retriever gives no embedded picture: no cover.
        assertEquals("Track 1|An Artist|An Album|1999|-|Bundled|-", trackInfo(activity, 0));

        // The live row's title gains the page's song after a blank line, and the status fills the
        // shoutcast field; artist, album, year and cover stay hidden.
        assertEquals("Live\n\nLive Song|-|-|-|Status: online\nListeners: 12 of 345\nPeak listeners: 40\n"
                + "Max listeners: 500\nBitrate: 128 kbps|On air|-", trackInfo(activity, 1));
        // One dialog cost one request.
        assertEquals(1, requests);

        // Not a 7.html page: title and description, and the server isn't asked again.
        type = "application/json";
        // The first pass raises requests to 2 and the second adds none.
        for (int ii = 0; ii < 2; ii++) {
            assertEquals("Live|-|-|-|-|On air|-", trackInfo(activity, 1));
        }
        assertEquals(2, requests);

        // gone.wav has no asset, so only the playlist's title and description show.
        assertEquals("Gone|-|-|-|-|No file|-", trackInfo(activity, 2));

        // A cover capped by an ancestor id that no ancestor has is measured uncapped.
        AspectRatioImageView cover = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ratioParent, "@id/cover").addAttribute(R.attr.widthRatio, "0.5").build());
        // Measured at exactly 100 by 100 with widthRatio 0.5, the width stays 100.
        activity.addContentView(cover, new ViewGroup.LayoutParams(100, 100));
        cover.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(100, cover.getMeasuredWidth());
    }

    @Test
    public void progressRestoredWithoutItemGivesToast() {
        // The process ends before the missing asset's fallback runs.
        contextMenu(host.start(), 2, 6);
        Bundle state = new Bundle();
        host.controller.saveInstanceState(state);
        // Android saves its managed dialogs in the state; Robolectric's showDialog doesn't.
        Bundle dialogs = new Bundle();
        // Uses the keys Activity restores managed dialogs from, so the rebuilt activity shows
        // dialog 3 again without its item.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        host.stop();
        host = new AppHost();
        // The rebuilt activity starts from the saved state. Restoring the progress dialog with no
        // track ends in the toast.
        host.controller = Robolectric.buildActivity(Audio486899.class).setup(state);
        host.settle();
        assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Grants or refuses storage as the system's permission screen does; gives the request code.
     */
    private int answerStorage(Activity activity, int result) {
        // The grant is applied before the result arrives, so the activity's later permission check
        // sees it.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // Consumes the activity's next start-for-result, so each call answers the newest pending
        // request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Carries the names and results arrays that the system's permission screen returns.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        host.settle();
        return request.requestCode;
    }

    private void writeSettings(int mode) {
        // Settings.System.canWrite reads this app op.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setsSoundsAfterWriteSettingsAndStorageRefusesLiveAndPhoneless() {
        // With write settings errored and storage denied, setting a sound must pass through both
        // steps.
        writeSettings(AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(STORAGE);
        Audio486899 activity = host.start();

        // Group 2 on row 0 asks for the notification sound. OK on the explanation opens the
        // write-settings screen with request code 50.
        contextMenu(activity, 0, 2);
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " 50", settings.intent.getAction() + " " + settings.requestCode);
        // Allowing the op before the result arrives lets canWrite return true, so the activity
        // moves on to storage with request code 2.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(2, answerStorage(activity, PackageManager.PERMISSION_GRANTED));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // A refused storage permission sets nothing.
        shadowOf(host.app).denyPermissions(STORAGE);
        contextMenu(activity, 0, 1);
        // Request code 1 belongs to the ringtone group; the refusal leaves the ringtone default
        // unset.
        assertEquals(1, answerStorage(activity, PackageManager.PERMISSION_DENIED));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // Storage asked for after a rationale.
        shadowOf(host.app).denyPermissions(STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // With a rationale due, OK must be tapped on it before storage is requested, here with
        // code 3.
        contextMenu(activity, 0, 3);
        clickOk();
        assertEquals(3, answerStorage(activity, PackageManager.PERMISSION_GRANTED));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // With both granted, the ringtone is set at once.
        contextMenu(activity, 0, 1);
        host.settle();
        // No screen was started for a result, so neither the settings step nor the permission step
        // ran.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // Refused: a live stream, and a ringtone without a phone.
        contextMenu(activity, 1, 2);
        // Group 2 on the live row is refused with a toast before any permission step.
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());

        // Built by hand so that the second entry can be picked, and its title checked, before and
        // after the phone type changes.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(activity, 0).createContextMenu(menu);
        MenuItem ringtone = menu.getItem(1);
        assertEquals("Set as ringtone", ringtone.getTitle().toString());
        // With PHONE_TYPE_NONE the ringtone entry is refused, and the next menu offers
        // notification sound at that position.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, ringtone);
        assertEquals("This device has no phone service for a ringtone.", ShadowToast.getTextOfLatestToast());
        menu = new ContextMenuBuilder(activity);
        row(activity, 0).createContextMenu(menu);
        assertEquals("Set as notification sound", menu.getItem(1).getTitle().toString());
    }
}

package com.ixlelix.laguslankoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click, item click and context menu listener, which is why
 * refreshPlaylistView passes this three times when it creates the PlaylistAdapter.
 */
public class Audio486899

    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener

{

    // LocalBroadcastManager is used for all application broadcasts.
    private LocalBroadcastManager localBroadcastManager;

    // Index of this activity in the activity class names array.
    int activityIndex = -1;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker navChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds a pending set-as request while a permission prompt or the write settings screen is
     * open: 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. It and pendingTrackIndex are
     * set together and reset together on every outcome of those prompts.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track for the pending request; onRequestPermissionsResult and
     * onActivityResult read it after the user answers, because the system callbacks carry only the
     * request code.
     */
    private int pendingTrackIndex = -1;

    // Background color of the music controls.
    private int swatchColor;

    /**
     * Reloaded from PodcastPreferences at the start of every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Shared Toast instance used by showToast.
    private Toast toast = null;

    /**
     * Set by cacheConnection once AudioCacheService is bound and null before that; several context
     * menu actions call it directly when set and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    // Color of the media control icons and texts.
    private int iconColor = 0xdfffffff;
    // Color of the shuffle and repeat indicators.
    private int accentColor = 0xdfffffff;

    /**
     * Set in playerConnection; onServiceDisconnected and onStop leave the reference in place, and
     * only onDestroy clears it, so code between stop and destroy can still reach the last service
     * instance.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack uses it to
     * choose between binding and just refreshing the controls.
     */
    private boolean serviceBound;
    /**
     * True once bindService has been called for playerConnection and not yet undone; it keeps
     * onStart from binding a second time and lets onStop unbind a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Each of the three receivers is non-null exactly while it is registered with
     * localBroadcastManager; onStart creates and registers it, onStop unregisters it and sets it
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * At most one sync runs per start: startCacheSync only creates a task while this is null, and
     * onStop cancels it and sets it to null so the next onStart can run one again.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Replaced by PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts, by the resource build in
     * onCreate, and by the service's own playlist in onServiceConnected when the two match.
     */
    private Playlist playlist;

    /**
     * True when the playlist is loaded or expanded through Audio486899_PlaylistManager instead of
     * being built in onCreate; it decides whether onStop saves and onRestart reloads, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Feature switches read by the context menu, the share options item and the set-as actions;
     * all start true and no code in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * starts the progress once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; onCreate sets it for expandable
     * playlists and restores it from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;

    // Scroll position of the Track Info dialog.
    int trackInfoScrollY;

    // Text shown in the Track Info dialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics built in showTrackInfo; an empty string hides the Shoutcast
     * section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Compared with a track URI in isNotLastBadHtml and kept across recreation under
     * "LastBad7Html"; volatile makes a write from any thread visible to reads on the UI thread.
     */
    volatile String lastBadHtml;

    // Item whose track info is being retrieved, if any.
    AudioItem pendingTrackInfoItem;

    // Task used to retrieve track info.
    TrackInfoTask trackInfoTask;

    // Embedded picture of the track whose info is shown; null when it has none.
    private Bitmap trackInfoCover;

    // If true, show Track Info dialog when prepared.
    boolean showingTrackInfo;

    /**
     * The refresh options item, or null before the menu is created or when the refresh item was
     * removed; showRefreshProgress and hideRefreshProgress only act on the action view when it is
     * set.
     */
    private MenuItem refreshMenuItem;

    /**
     * Looked up lazily by setTrackTitle; playTrack and onStop reset it to null, and updateControls
     * treats a null value as a reason to rewrite the title.
     */
    private TextView titleView;

    /**
     * updateControls looks it up again on each call and onStop clears it, so receivers that find
     * it null skip seek bar updates until updateControls runs again.
     */
    private SeekBar seekBar;

    // View holding formatted elapsed time, e.g. "1:34".
    private TextView currentTimeView;
    /**
     * Looked up on first use by setTotalTime and kept for later calls.
     */
    private TextView totalTimeView;

    /**
     * The play and pause buttons are looked up lazily; updatePlayPauseButtons keeps exactly one of
     * them visible when both exist.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Visibility the blinker applies on its next run; it flips after each run, so starting from
     * false the first run hides the current time and the second shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed, so it posts to the thread that builds the
     * activity; showTrackInfo and the track info error paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    // Current status text shown in the track title view.
    private String statusText;
    // Index of track to play when AudioService is bound.
    private int autoPlayTrack = -1;

    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * When true, the next onServiceConnected or refreshPlaylistView that has both a playlist and a
     * service starts track 0; each clears it once it has acted.
     */
    private boolean pendingPlaylistRefresh;

    /**
     * Connects to AudioService; the binder is expected to be a ServiceBinder carrying the service,
     * and the cast fails for any other binder.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service comes out of the binder's serviceReference with get(); every later step
            // checks audioService for null before use.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Refreshing the controls first lets the seek bar, times and title show the service's
            // state even if the playlist reconciliation below changes nothing.
            updateControls();
            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                // Start paused state blinking.
                startBlinking();
            }
            // Reconciles the two playlists: if the service already holds a playlist that isSameAs
            // this one, the activity adopts the service's object; if the service holds none or an
            // empty one, it is given this one. A different non-empty playlist in the service is
            // left untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Adopting the service's object keeps the current index and shuffle order the
                    // player is using, so the list highlights the track that is actually playing.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Use the playlist held by the service.
                        playlist = servicePlaylist;
                        // The same startIndex and auto-play reset is applied wherever this class
                        // hands the service a playlist without asking it to play.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or absent service playlist is replaced with this activity's
                    // playlist, still without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An AutoPlayTrack request from the launching intent is honoured once here; both
                // pending flags are cleared so refreshPlaylistView does not start playback a
                // second time.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                }
                else if (pendingPlaylistRefresh)
                {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // Indicators are drawn from the modes stored in preferences, which take precedence
            // over whatever the service's playlist carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes: audioService still points at the old instance, and a later
            // onStart will not rebind while bindRequested stays true.
            serviceBound = false;
        }
    };
    /**
     * Connects to AudioCacheService, makes "audio_cache.dat" the selected cache file, asks for a
     * one-time merge of this activity's own cache file, and starts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
            AudioCacheService cacheService = audioCacheService;
            if (AUDIO_CACHE_FILENAME.length() > 0)
            {
                if (cacheService.cacheMap != null)
                {
                    // Switching to a different cache file: with no current file name the new one
                    // is selected directly; otherwise the current map is stored and written under
                    // its old name first, so its entries are kept when the selection changes.
                    if (!AUDIO_CACHE_FILENAME.equals(cacheService.currentFilename))
                    {
                        if ((cacheService.currentFilename == null) ||
                            (cacheService.currentFilename.length() <= 0))
                        {
                            cacheService.selectCache(AUDIO_CACHE_FILENAME, true);
                        }
                        else
                        {
                            // Save the current cache map, then select the new one.
                            AudioCacheService.putCache(cacheService.currentFilename,
                                                       cacheService.cacheMap);
                            // Writing the old file before selectCache ensures its contents are on
                            // storage before the map in memory is swapped.
                            cacheService.saveCacheFile(cacheService.currentFilename);
                            cacheService.selectCache(AUDIO_CACHE_FILENAME, false);
                        }
                    }
                }
                else
                {
                    // No map is loaded yet, so the target file is selected without saving anything
                    // first.
                    cacheService.selectCache(AUDIO_CACHE_FILENAME, false);
                }
            }
            // Ask AudioCacheLoader to merge the activity's cache file
            // unless it's already loaded.
            final String AUDIO_CACHE_TRANSITION_FILENAME = "Audio486899_cache.dat";
            // The merge request is sent only when the service has not recorded the transition file
            // as not found and it is not already the selected file; the loader is told to merge it
            // and then delete it, so a later bind skips it once it is gone.
            if ((AUDIO_CACHE_TRANSITION_FILENAME.length() > 0) &&
                !AudioCacheService.isNotFound(cacheService, AUDIO_CACHE_TRANSITION_FILENAME) &&
                !AUDIO_CACHE_TRANSITION_FILENAME.equals(cacheService.currentFilename))
            {
                Intent load = new Intent(cacheService, AudioCacheLoader.class);
                load.putExtra("com.ixlelix.laguslankoffline.extra.FILENAME", AUDIO_CACHE_TRANSITION_FILENAME);
                load.putExtra("com.ixlelix.laguslankoffline.extra.MERGE_AND_DELETE", true);
                cacheService.startService(load);
            }
            // startCacheSync needs both the cache service and a playlist, so whichever of this
            // binding and the playlist arrives second actually starts the task.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // onStart binds the cache service again only while this flag is false.
            cacheBound = false;
            // cacheListener is dropped together with the cache binding.
            cacheListener = null;
        }
    };
    private boolean cacheBound;
    /**
     * Inflated in onCreateDialog for dialog 2 and null until then; showCover, onPrepareDialog and
     * onSaveInstanceState find the dialog's child views through it.
     */
    private View trackInfoView;
    private AudioCacheListener cacheListener;

    // Blinks current time view when paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs on the blinker's schedule; does nothing once currentTimeView is gone, for
            // example before setCurrentTime has looked it up.
            if (currentTimeView != null)
            {
                // blinkVisible names the state applied now, so with its initial false the first
                // run hides the elapsed time and the next run shows it again.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates progress bar if visible while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Without a service there is nothing to poll, and the chain of delayed posts ends
            // here.
            if (audioService == null)
            {
                return;
            }
            // The seek bar may be null after onStop; the update is then skipped and the runnable
            // is not posted again.
            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                // Update progress bar and elapsed time, and reschedule if still playing.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                // The runnable reschedules itself every 1000 ms only while the service reports
                // playing; once playback pauses or stops the chain ends, and updateControls posts
                // it again when playback resumes.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for a track: the title plus artist, album and year in parentheses, then
     * the URI for remote items, wrapped in the listening_to string. Returns an empty string when
     * the item is null or has neither a title nor a URI.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackText = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                // Append artist, album, and year if any are specified.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only an album "B" it gives "Song (B)"; with none of the three the title
                // stays "Song" without parentheses.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Append URI if remote item.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackText = title;
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                // Fall back to just passing along URI.
                trackText = item.uri;
            }
        }
        // An empty result lets callers substitute the activity title instead.
        return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Entry point for set-as requests once write settings are allowed. Codes 1, 2 and 3 map to
     * ringtone, notification and alarm types; any other code does nothing but clear the pending
     * pair. The pair is stored first because the rationale dialog and onRequestPermissionsResult
     * read it later.
     */
    private void setAsWithPermission(int requestCode, int trackIndex)
    {
        // Writing the sound file needs WRITE_EXTERNAL_STORAGE permission;
        // request it if it hasn't been granted.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the user sees an explanation first; OK
            // requests the permission, while Cancel, back or outside touch clear the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt user for permission.
                                ActivityCompat.requestPermissions(Audio486899.this, new String[] {permission}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No rationale needed: the system prompt appears directly and its answer arrives
                // in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
            }
        }
        else
        {
            // Permission already granted.
            switch (requestCode)
            {
                case 1:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load Audio486899_playlist.json; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. expiration is in milliseconds.
     */
    private void loadPlaylist(long expiration)
    {
        // The action string selects a load in Audio486899_PlaylistManager; onCreate and onRestart
        // pass DAY_IN_MILLIS, and onCreate passes 0 when track info is being restored.
        Intent intent = new Intent("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.action.LOAD", null, this, Audio486899_PlaylistManager.class);
        intent.putExtra("com.ixlelix.laguslankoffline.PlaylistManager.extra.FILENAME", "Audio486899_playlist.json");
        // Don't load playlists older than the expiration time.
        intent.putExtra("com.ixlelix.laguslankoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    // Show Track Info dialog with specified Shoutcast info.
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dialog 3 is the progress dialog; removing it rather than dismissing it means
                    // the next showDialog(3) builds a fresh one with a new cancel listener.
                    removeDialog(3); // Remove progress dialog.
                    // Streams carry no embedded picture, so the cover is dropped and showCover
                    // hides the cover view when trackInfoView already exists.
                    freeExtraMetadata();
                    showCover();
                    String trackTitle;
                    String metadata;
                    if ((info == null) || (info == ShoutcastInfo.empty()))
                    {
                        trackTitle = item.title;
                        metadata = "";
                    }
                    else
                    {
                        // Example: title "Radio X" with description "Jazz" becomes "Radio X", an
                        // empty line, then "Jazz"; an empty description leaves just "Radio X".
                        String newline = System.getProperty("line.separator");
                        String description = info.getDescription();
                        if (description.length() > 0)
                        {
                            trackTitle = item.title + newline + newline + description;
                        }
                        else
                        {
                            trackTitle = item.title;
                        }
                        // Five lines: online or offline depending on whether info.online is
                        // non-zero, current with total listeners, peak listeners, maximum
                        // listeners and bitrate, each separated by the platform line separator.
                        metadata = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = metadata;
                    // No file metadata to show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; onSaveInstanceState records the
                    // actual scroll only while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) creates the dialog through onCreateDialog; each call
                    // then runs onPrepareDialog, which fills the views from the trackInfo fields
                    // set above.
                    showDialog(2);
                    // isNotLastBadHtml is true when item.uri is non-null and differs from
                    // lastBadHtml; here it only picks the event label.
                    EventTracker.trackEvent("Audio", "Show Track Info",
                                            (isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in accentColor; SHUFFLE keeps the current drawable
     * and uses iconColor, so the active state is shown by colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                // Placing default with SEQUENTIAL draws any other enum value as shuffle off.
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode in three places: the activity's playlist, the service's playlist and
     * preferences. The toast only appears for a non-empty message, so the options menu, which
     * passes null, changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Update Playlist ShuffleMode.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only turning shuffle on builds a new order; switching to SEQUENTIAL keeps the
                // stored order list as it is.
                playlist.reshuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        // Update AudioService ShuffleMode.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse the activity's shuffle order when it fits the service playlist.
                boolean orderCopied = false;
                if ((playlist != null) &&
                    (playlist.order != null) &&
                    ((servicePlaylist.items == null) ||
                     (servicePlaylist.items.size() == 0) ||
                     (playlist.order.size() == servicePlaylist.items.size())))
                {
                    // A new ArrayList keeps the two playlists from sharing one mutable order list.
                    servicePlaylist.order = new ArrayList<>(playlist.order);
                    orderCopied = true;
                }
                if (!orderCopied)
                {
                    servicePlaylist.reshuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save to preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name; getShuffleMode reads it back with valueOf, so renaming
                // an enum constant would break stored values.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain repeat icon, each of those last two finally filtered with iconColor; default falls
     * in with OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int color;
            switch (repeatMode)
            {
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service first, then to the activity's playlist, the indicator
     * and preferences; like setShuffleMode it shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Update AudioService RepeatMode.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        // Update Playlist RepeatMode.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save to preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
               .setPositiveButton(android.R.string.ok, confirmListener)
               .setNegativeButton(android.R.string.cancel, confirmListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * The pause button only appears when the service is playing this activity's playlist; while it
     * plays another playlist this screen still offers play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Only one of the play and pause buttons is visible at a time.
        boolean playingAndVisible = (playing && isPlayingCurrentPlaylist());
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingAndVisible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingAndVisible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service isn't bound or path is null or empty. Otherwise it checks the
     * file at that path.
     */
    private boolean cacheFileExists(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
               new File(path).exists();
    }

    /**
     * True only for a non-null URI different from lastBadHtml; with lastBadHtml null every
     * non-null URI passes, and a null URI is false.
     */
    private boolean isNotLastBadHtml(String uri)
    {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. OK opens the system screen for this
     * package with request code 50; the pending pair is kept so onActivityResult can continue the
     * request, while Cancel, back or outside touch clear it.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Let the user grant the permission in the system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.ixlelix.laguslankoffline"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Keeps the service's playlist in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            // Nothing below runs when the service has no playlist: the new playlist is simply
            // handed over at the end.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Callers in PlaylistManagerReceiver set playlist to newPlaylist before calling,
                // so this compares the service's playlist with the new one; the same object counts
                // as equal without a field check.
                Playlist current = playlist;
                boolean equal = true;
                if (current != servicePlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        // Ten fields are compared with ObjectUtils.equal; any difference, even
                        // only the shuffle order, sends the code into the index repair below.
                        equal = (ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode) &&
                                 ObjectUtils.equal(servicePlaylist.id, current.id) &&
                                 ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass) &&
                                 ObjectUtils.equal(servicePlaylist.folder, current.folder) &&
                                 ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) &&
                                 ObjectUtils.equal(servicePlaylist.titles, current.titles) &&
                                 ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) &&
                                 ObjectUtils.equal(servicePlaylist.descriptions, current.descriptions) &&
                                 ObjectUtils.equal(servicePlaylist.items, current.items) &&
                                 ObjectUtils.equal(servicePlaylist.order, current.order));
                    }
                    else
                    {
                        equal = false;
                    }
                }
                if (!equal)
                {
                    // A service playlist that is not isSameAs the new one belongs to other
                    // content, so the method returns without calling setPlaylist and the service
                    // keeps playing its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // If the service's current index still points at the item it plays, that index
                    // is reused for the new playlist.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    boolean sameTrack = ((serviceIndex != -1) && AudioItem.isSameTrack(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()));
                    if (!sameTrack)
                    {
                        // Look for the service's current item in the new playlist.
                        serviceIndex = -1;
                        // Otherwise the service's current item is searched in the new playlist,
                        // first by equals and then by case-insensitive URI. Example: the service
                        // plays "a.mp3" and the new list has an item with URI "A.MP3" at position
                        // 5 but another title, so equals misses and the URI pass gives 5.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // First check for an equal item...
                            if (newPlaylist.items != null)
                            {
                                int itemCount = newPlaylist.items.size();
                                for (int ii = 0; ii < itemCount; ii++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(ii)))
                                    {
                                        serviceIndex = ii;
                                        break;
                                    }
                                }
                            }
                            if (serviceIndex == -1)
                            {
                                // ...then match by URI.
                                String currentUri = currentItem.uri;
                                if ((newPlaylist.items != null) && (currentUri != null))
                                {
                                    int itemCount = newPlaylist.items.size();
                                    for (int ii = 0; ii < itemCount; ii++)
                                    {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(ii).uri))
                                        {
                                            serviceIndex = ii;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new playlist takes over the player's state, so code reading playerState sees
                // what the service is actually doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all, in which case the new one is
            // installed without any index repair.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused so a new message replaces the text of the one on screen; null or empty
     * text is ignored.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Colours the music controls: -1 means no swatch, so the toolbar theme's primary colour is
     * used when the theme attribute resolves. If it does not resolve, iconColor keeps its previous
     * value, initially 0xdfffffff. accentColor is iconColor tinted through the toolbar style when
     * that style exists.
     */
    private void applyToolbarColors(int primarySwatchColor)
    {
        if (primarySwatchColor == -1)
        {
            // Use primary color specified by theme.
            int primaryId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (primaryId != 0)
            {
                primarySwatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, primaryId));
                iconColor = primarySwatchColor;
            }
        }
        else
        {
            iconColor = primarySwatchColor;
        }
        // accentColor starts equal to iconColor so it has a value even when no toolbar theme is
        // defined.
        accentColor = iconColor;
        // Tint the accent color with the toolbar theme.
        int primaryId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (primaryId != 0)
        {
            accentColor = ThemeUtils.tint(ThemeUtils.resolveStyle(this, primaryId), iconColor);
        }
        // Music controls.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = findViewById(R.id.track_title);
        if (titleLabel != null)
        {
            titleLabel.setTextColor(iconColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(iconColor);
        }
        ImageView previousButton = findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(iconColor);
        }
    }

    /**
     * Needs mounted external storage and a valid, non-live track; a ringtone also needs a phone
     * radio, while notification and alarm sounds do not. The work is done by SetRingtoneService,
     * which gets the item, the playlist folder and the ringtone type.
     */
    private void setAudioAs(int trackIndex, int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    // Live streams cannot be saved as a sound, so the user gets a toast naming the
                    // requested type.
                    if (item.source.isLive())
                    {
                        // Can't set live stream as audio source.
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                       Toast.LENGTH_LONG)
                             .show();
                    }
                    else if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlelix.laguslankoffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlelix.laguslankoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlelix.laguslankoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        // Devices without a phone can't set a ringtone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total time view on first use; without one the text is dropped.
     */
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Marks the track as current in the playlist, then, only when both the item and the service
     * exist, hands the playlist to the service and starts playback through startService with the
     * track index. Without a service only the index changes, which is why onCreate keeps
     * autoPlayTrack for onServiceConnected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        // The item is read from the adapter's playlist; refreshPlaylistView keeps the adapter on
        // the same playlist as this activity.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null) && (adapter.playlist != null))
        {
            item = adapter.playlist.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // startService with the service's own play action lets playback continue after the
            // activity unbinds in onStop.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlelix.laguslankoffline.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            titleView = null; // Force setTrackTitle to look up the title view again.
            // When not yet bound, binding with the same intent makes onServiceConnected refresh
            // the controls once connected; when bound, they are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Looks up the elapsed time view on first use; stopBlinking and the blinker also depend on
     * this view having been found.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int typeLabel;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeLabel);
    }

    /**
     * statusText is stored even when the title view is missing, so updateControls can compare it
     * with no_track and onSaveInstanceState can keep it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through Audio486899_PlaylistManager and
     * shows refresh progress; the result arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and both hide the progress again.
     */
    private void expandPlaylist()
    {
        // Rebuild the playlist from resources.
        Intent intent = new Intent("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio486899_PlaylistManager.class);
        // Unlike onCreate, no tracks are set on the expander here; the four resource arrays go to
        // the manager in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio486899/playlist_919130_636870_486899";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist newPlaylist = expander.build();
        // Published before startService so the manager can find the playlist header when it
        // handles the intent.
        Audio486899_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.ixlelix.laguslankoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486899_track_files);
        intent.putExtra("com.ixlelix.laguslankoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486899_track_titles);
        intent.putExtra("com.ixlelix.laguslankoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486899_track_descriptions);
        intent.putExtra("com.ixlelix.laguslankoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486899_track_types);
        intent.putExtra("com.ixlelix.laguslankoffline.PlaylistManager.extra.FILENAME", "Audio486899_playlist.json");
        // The manager is asked to save the expanded playlist under the same file name that
        // loadPlaylist reads.
        intent.putExtra("com.ixlelix.laguslankoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Installs the playlist in the adapter, starts the cache sync, restores the saved scroll
     * position and then handles a pending auto-play. With no service yet the pending request is
     * left for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter; later calls swap the playlist inside the
            // existing one so the scroll state is kept.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // "listIndex" is the first fully visible row saved by savePlaybackState, 0 when none
            // was saved.
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play only starts while the service is active, or paused on another
                // playlist; otherwise the request is dropped, yet autoPlayTrack is still reset to
                // -1.
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingPlaylistRefresh)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending there is nothing to clear.
                return;
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, unlike getPreferences, which
     * holds scroll and track state in a file named after this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixlelix.laguslankoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the mode from preferences, defaulting to OFF; valueOf yields a value or throws, so the
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode, defaulting to SEQUENTIAL under the "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the scroll position and, with a playlist, its player state and current index into this
     * activity's preferences; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example during a layout pass, and is stored as
            // 0 so the restore scrolls to the top.
            if (scrollPosition == -1)
            {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False whenever either side is missing; otherwise isSameAs decides, so a service playing
     * another activity's playlist counts as not playing this one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 apps may write system settings without asking, so the check only runs
     * from API 23.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
     * without a cellular radio, returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view while the playlist is being rebuilt.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // The options menu isn't created yet; start when it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even without a menu, so a later onCreateOptionsMenu does not start
     * progress that is no longer wanted.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the music controls from the service. While it plays this playlist the seek bar,
     * times, title and play or pause button follow the service; otherwise everything resets to the
     * no_track state. With no seek bar in the layout nothing is updated.
     */
    private void updateControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only rewritten when none is shown or it says no_track, so text
                    // set by NOW_PLAYING_TEXT_CHANGED broadcasts is not overwritten.
                    if ((titleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Restarts the progress chain that progressUpdater ends when playback stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; fromUser keeps progress set by code from
                // being sent back to the service as a seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            // Seeking is only forwarded while this playlist is the one playing,
                            // but the elapsed label follows the thumb in either case.
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Refresh RecyclerView in case items were downloaded or deleted.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the playlist to the manager before starting the SAVE action, so the service finds
     * it when it handles the intent.
     */
    private void savePlaylist()
    {
        // Save current playlist to filesystem.
        Intent intent = new Intent("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.action.SAVE", null, this, Audio486899_PlaylistManager.class);
        intent.putExtra("com.ixlelix.laguslankoffline.PlaylistManager.extra.FILENAME", "Audio486899_playlist.json");
        Audio486899_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps repeated calls from posting the blink runnable more than once; the
     * first toggle happens after blinker.interval.
     */
    private void startBlinking()
    {
        if ((blinker != null) && !blinker.running)
        {
            blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
            blinker.running = true;
        }
    }

    /**
     * Starts the cache sync once the cache service is bound and there is a playlist; it runs once
     * between onStart and onStop.
     */
    private void startCacheSync()
    {
        if ((cacheSyncTask == null) && (audioCacheService != null) && (playlist != null))
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Decodes the embedded picture of pendingTrackInfoItem, read from the bundled asset or the
     * downloaded file, and ends the retrieval. Without an item, a file or a picture the cover stays
     * empty.
     */
    void decodeExtraMetadata()
    {
        AudioItem item = pendingTrackInfoItem;
        // Retrieval state is cleared before any work, so an early return or an exception still
        // ends the retrieval.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (item == null)
        {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (item.isAsset())
            {
                // Assets are opened as folder + "/" + uri, for example "music/a.mp3" for folder
                // "music".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                try
                {
                    // An asset lives inside the app package, so the retriever needs the
                    // descriptor's start offset and length instead of the whole file.
                    retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                finally
                {
                    // The descriptor is closed once setDataSource has read it, even if
                    // setDataSource throws.
                    descriptor.close();
                }
            }
            else if ((audioCacheService != null) && audioCacheService.isCached(item.uri))
            {
                retriever.setDataSource(audioCacheService.getItemPath(item.uri));
            }
            else
            {
                // A remote item that is not cached has no local data, so no cover is decoded.
                return;
            }
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null)
            {
                // decodeByteArray returns null for data it cannot decode, which leaves the cover
                // empty.
                trackInfoCover = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            }
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The retriever is released on every path, including the early return above.
            TrackInfoTask.release(retriever);
        }
    }

    /**
     * Dropping the reference lets the bitmap be collected; showCover then hides the cover view.
     */
    void freeExtraMetadata()
    {
        trackInfoCover = null;
    }

    /**
     * Shows the cover in the Track Info dialog, or hides the cover view when there is none.
     */
    void showCover()
    {
        if (trackInfoView != null)
        {
            ImageView coverView = trackInfoView.findViewById(R.id.cover);
            if (coverView != null)
            {
                coverView.setImageBitmap(trackInfoCover);
                coverView.setVisibility((trackInfoCover != null) ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Leaves the elapsed time visible so a blink cycle cannot end with it hidden; without a
     * current time view the blinker is not stopped.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.handler.removeCallbacks(blinker.blinkRunnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        EventTracker.track("Audio", "Play", "Audio486899");
    }

    /**
     * The group id of each entry names the action and the item id carries the playlist position,
     * which is how onContextItemSelected finds the track: 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a phone radio a ringtone cannot be used, so the entry is left out;
            // setAudioAs repeats this check.
            if (ringtoneEnabled && hasPhoneService()) // Only show Ringtone menu item if device has phone service.
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio486899_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The same array is searched in onCreate to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used when requestWriteSettings opens the system screen; the result code
        // is ignored and canWriteSettings is checked again instead.
        if (requestCode == 50)
        {
            // Returned from the write settings screen.
            if (canWriteSettings())
            {
                // With permission granted the pending request continues into setAsWithPermission,
                // which may still ask for storage permission before setting the sound.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    setAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands over this activity's playlist and starts at its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlelix.laguslankoffline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlelix.laguslankoffline.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                EventTracker.track("Audio", "Play", "Audio486899");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // Switch to previous track.
            if (isPlayingCurrentPlaylist())
            {
                Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else if (playlist != null)
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Switch to next track.
            if (isPlayingCurrentPlaylist())
            {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else if (playlist != null)
            {
                // advance with MANUAL moves the current index as a user skip would.
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, so each tap flips the value in preferences rather
            // than a field that could be out of step.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String toastMessage = null;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, toastMessage);
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // 3-state toggle: off -> single track -> entire playlist -> off.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are playlist positions; -1 marks items that do not belong to this list and goes
        // to the base class.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Track info stores the item and opens progress dialog 3, whose onPrepareDialog starts the
        // retrieval.
        if (group == 6)
        {
            // Track info.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (group)
        {
            case 1:
                // Each set-as entry first needs permission to write system settings, then storage
                // permission; the group number doubles as the request code.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // buildNowPlayingText returns empty only for items with neither title
                            // nor URI, in which case the activity title is shared instead.
                            String trackText = buildNowPlayingText(audioItem);
                            if (trackText.length() == 0)
                            {
                                // Fall back to activity title.
                                trackText = getString(R.string.listening_to, ActivityTitles.titleFor(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play: the cache service gets a PendingIntent for AudioService's PLAY
            // action carrying the track index, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the saved playlist, handed over as the autoplay intent
            // for the download.
            case 11:
            {
                // Download and play.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        int requestId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlelix.laguslankoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlelix.laguslankoffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlelix.laguslankoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.ixlelix.laguslankoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlelix.laguslankoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio486899_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("com.ixlelix.laguslankoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio486899_PlaylistManager.createLoadIntent(this, "Audio486899_playlist.json");
                        playIntent.putExtra("com.ixlelix.laguslankoffline.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // Without a PendingIntent the download is not queued and the user sees an
                        // error toast.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Use the cache service directly if bound; otherwise start it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.ixlelix.laguslankoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlelix.laguslankoffline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        EventTracker.track("Audio", "Play", "Audio486899");
                    }
                }
                return true;
            }
            case 12:
            {
                // Download only.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            // The early return keeps the download from being requested a second
                            // time by the intent below.
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.ixlelix.laguslankoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.ixlelix.laguslankoffline.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.ixlelix.laguslankoffline.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            // Cancel only acts on items the cache map shows as QUEUED or DOWNLOADING; the cancel
            // intent names the cache file and carries the current time.
            case 13:
            {
                // Cancel download.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if ((cacheService.cacheMap != null) && (uri != null) && (uri.length() > 0))
                        {
                            CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(uri);
                            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
                            {
                                Intent cancelIntent = new Intent("com.ixlelix.laguslankoffline.FileDownloader.action.CANCEL",
                                                                 null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.ixlelix.laguslankoffline.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.ixlelix.laguslankoffline.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.ixlelix.laguslankoffline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(position);
                EventTracker.track("Audio", "Play", "Audio486899");
                return true;
            // Pause only acts when the service is playing this playlist and isAvailable accepts
            // the position.
            case 16:
            {
                // Pause.
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isAvailable(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17:
            {
                // Stop.
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isAvailable(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            // Reset: when this playlist is the one playing and the item is available, playback
            // seeks to 0 and the stored progress is zeroed; otherwise only the stored progress is
            // zeroed, and only with a bound cache service. The list is redrawn only if something
            // was reset.
            case 18:
            {
                // Reset playback and download progress.
                if ((audioService != null) && (playlist != null))
                {
                    boolean doReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isAvailable(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        doReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        doReset = true;
                    }
                    if (doReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19:
            {
                // Delete downloaded file.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes the item directly; otherwise the DELETE
                        // intent starts it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.ixlelix.laguslankoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixlelix.laguslankoffline.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by groups 1 to 4, which break out of the switch instead of returning.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio486899_activity_title);
        // Inflates the music controls layout into the stub; a stub that produces no view is
        // hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain the recycler view; the next line uses it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Compute activity index from activity names array.
        if (activityIndex == -1)
        {
            // Entries are class names without the package. For example, "Audio486899" matches
            // "com.ixlelix.laguslankoffline.Audio486899". If there is no match, activityIndex
            // stays -1.
            String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
            // Compares full class names: the package name plus "." plus each array entry.
            String currentActivityName = this.getClass().getName();
            String fullActivityPrefix = this.getPackageName() + ".";
            int nameCount = activityNames.length;
            for (int ii = 0; ii < nameCount; ii++)
            {
                String activityName = fullActivityPrefix + activityNames[ii];
                if (currentActivityName.equals(activityName))
                {
                    activityIndex = ii;
                    break;
                }
            }
        }
        // True when the dialog was showing or a retrieval was running before recreation; either
        // case selects the load without an age limit below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means retrieval was running; the restored dialog state can
            // then start it again.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            // Restore Track Info dialog data.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into the title view right away.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingPlaylistRefresh = false;
        // If the manager is already loading, for example after a rotation during a load, no second
        // load starts; the running one answers through PlaylistManagerReceiver.
        if (!Audio486899_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Reload a saved playlist up to one day old, or any saved playlist when restoring track info.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Build the playlist from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio486899/playlist_919130_636870_486899";
                expander.sourceType = Playlist.PlaylistExpander.SourceType.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio486899_track_files),
                                   resources.getStringArray(R.array.Audio486899_track_titles),
                                   resources.getStringArray(R.array.Audio486899_track_descriptions),
                                   resources.getStringArray(R.array.Audio486899_track_types));
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start during a load the flags are computed here; after recreation
                // they were restored from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // A running expansion shows the refresh progress, deferred until the options menu
            // exists.
            if (Audio486899_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // Volume keys then change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: each id is built once here and reused until removeDialog, with
     * onPrepareDialog filling it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                {
                    // Track Info dialog.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    showCover();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title)
                           .setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                           {
                               @Override
                               public final void onClick(DialogInterface dialog, int which)
                               {
                                   // OK and cancel clear the flag, so onSaveInstanceState stops
                                   // treating the dialog as shown.
                                   showingTrackInfo = false;
                               }
                           })
                           .setOnCancelListener(new DialogInterface.OnCancelListener()
                           {
                               @Override
                               public final void onCancel(DialogInterface dialog)
                               {
                                   showingTrackInfo = false;
                               }
                           });
                    return builder.create();
                }
            case 3:
                {
                    // Progress dialog shown while track info is retrieved.
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling while a retrieval runs stops the task and removes the
                            // dialog, so the next request builds a new one; without a task the
                            // cancel only closes the dialog.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with its own icon, or removed when
        // shareMenuEnabled is false.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a progress request that
        // arrived before the menu existed is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same container used in onCreate.
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running retrieval is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
            {
                // Saving the scroll position first lets refreshPlaylistView return to the same row
                // after the rebuilt playlist arrives.
                savePlaybackState();
                expandPlaylist();
                EventTracker.track("Audio", "Refresh", "Audio486899");
                EventTracker.trackEvent("Audio", "Refresh", null);
                processed = true;
                break;
            }
            // The repeat items need a playlist; without one they are marked unprocessed and go to
            // the base class.
            case R.id.repeat_mode_all:
            {
                processed = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                processed = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                processed = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.share:
            {
                String trackText = "";
                // Share text comes from the playing track when the service has one: its title
                // unless it reads no_track, then the URI of a remote item. Otherwise it comes from
                // the playlist's current item, and as a last step from the activity title.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        trackText = getString(R.string.listening_to, title);
                    }
                    // Append the URI of a remote item.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (trackText.length() > 0)
                        {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0)
                {
                    trackText = getString(R.string.listening_to, ActivityTitles.titleFor(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // Both shuffle items change the mode and then also pass the selection to the base
                // class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            }
            default:
                processed = false;
                break;
        }
        if (!processed)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is saved each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields: the title, or track_has_no_title, then
        // five sections that each show heading, line and text when their field is non-empty and
        // hide all three otherwise.
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                // Title
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = getString(R.string.track_has_no_title);
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll position is restored after layout, when the scroll view
                        // knows its content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once the layout is updated.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) // Start retrieving track info for the pending item.
        {
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // A live item gets Shoutcast info only when isNotLastBadHtml is true; otherwise
                // the dialog opens with the title and description alone.
                if (item.source.isLive())
                {
                    // Download Shoutcast info if possible.
                    if (isNotLastBadHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        TrackInfoLoadListener callback = new TrackInfoLoadListener(this, item);
                        TrackInfoLoader task = new TrackInfoLoader(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty()); // Show minimum available data.
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String assetFilename = item.uri;
                            // Assets are looked up under the playlist folder when it is set, for
                            // example "music/a.mp3"; a null or empty folder leaves the bare URI.
                            String folderName = playlist.folder;
                            if ((folderName != null) && !"".equals(folderName))
                            {
                                assetFilename = folderName + "/" + item.uri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetFilename);
                            task.execute(new AssetFileDescriptor[] {descriptor});
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the retrieval state and reports through
                            // TrackInfoFallback on the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // There is no item to show, so TrackInfoError is posted instead.
                if (handler != null)
                {
                    handler.post(new TrackInfoError(this));
                }
                EventTracker.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle and repeat submenu entries that match the modes stored in
        // preferences.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes match the context menu groups for ringtone,
        // notification sound and alarm sound.
        switch (requestCode)
        {
            // A grant sets the pending track; a denial or an empty result, as after an interrupted
            // request, does nothing more.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared on every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists refresh on restart: EXPANDED status expands again, SAVED
        // reloads a saved playlist up to a day old, and any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio486899_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // Save Track Info dialog state.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys mirror the ones read back in onCreate; renaming one on either side loses that
        // value on recreation.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            // Bind to the player service, creating it if needed.
            bindRequested = true;
            // START with PLAYER_TYPE 0 is the bind intent; BIND_AUTO_CREATE creates the service if
            // it is not running.
            Intent intent = new Intent("com.ixlelix.laguslankoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlelix.laguslankoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Rebinds on every start while unbound; cacheConnection then selects the cache file
            // and starts the sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Request notifications of player state changes.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlelix.laguslankoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlelix.laguslankoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlelix.laguslankoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlelix.laguslankoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlelix.laguslankoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlelix.laguslankoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlelix.laguslankoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Until the service connects this shows the no_track state.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio486899_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            // Cancelling here lets startCacheSync run a new sync on the next start.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested)
        {
            // A bind that is still pending, or lost its connection, is released as well.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached views makes the next start look them up again.
        titleView = null; // Force setTrackTitle to look up the title view again.
        seekBar = null;
        // Collapses any refresh progress, which would otherwise stay expanded after returning.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primarySwatchColor)
    {
        // -1 means no swatch colour; the controls' background then keeps its layout colour.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(primarySwatchColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlelix.laguslankoffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlelix.laguslankoffline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles answers from Audio486899_PlaylistManager: a loaded or expanded playlist replaces the
     * current one, a missing saved playlist triggers an expansion, and an expansion error hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service if it holds no playlist or the same one.
                boolean shouldLoadService = ((audioService != null) &&
                                             ((audioService.getPlaylist() == null) ||
                                              audioService.getPlaylist().isSameAs(playlist)));
                // Modes from preferences override any modes saved in the playlist file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio486899_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again right away with the preference modes
                    // applied.
                    savePlaylist();
                    if (shouldLoadService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        // Start paused state blinking.
                        startBlinking();
                    }
                }
            }
            else if ("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist; set up playlist from resources.
                expandPlaylist();
            }
            else if ("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded playlist, except that the expanded playlist is not
                // saved here and the controls are not refreshed.
                boolean shouldLoadService = ((audioService != null) &&
                                             ((audioService.getPlaylist() == null) ||
                                              audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio486899_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldLoadService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when no expanded playlist came back.
                hideRefreshProgress();
            }
            else if ("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlelix.laguslankoffline.Audio486899.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.ixlelix.laguslankoffline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only ERROR_EXPANDING needs handling, because it ends a refresh that showed
                    // progress.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Follows player broadcasts for this playlist only: state changes update buttons, times,
     * blinking and title; position changes move the seek bar; now-playing text and errors replace
     * the title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts about other playlists.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.ixlelix.laguslankoffline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the pause button at once and resets the elapsed time while
                    // the track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the field.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already shows no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls also restarts the progress chain for the new playback.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Refresh RecyclerView in case items were downloaded or deleted.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlelix.laguslankoffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Without a seek bar, as between onStop and the next updateControls, position
                // updates are dropped.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixlelix.laguslankoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.ixlelix.laguslankoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, other text is replaced by an empty
                // title unless no_track is already shown. Example: stopped with title "Song"
                // shown, text "Song" arrives and the title becomes empty.
                if ((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                {
                    // Clear the title while the player is stopped.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if ("com.ixlelix.laguslankoffline.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            if ("com.ixlelix.laguslankoffline.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist items up to date.
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the raw AsyncTask types make doInBackground return
         * a boxed Boolean.
         */
        Audio486899 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs off the main thread and walks every playlist item until cancelled. With a service
         * it also resumes queued downloads and matches item statuses to the player; without one it
         * only checks that downloaded files still exist. The result is true when any cache entry
         * was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                String externalState = Environment.getExternalStorageState();
                // A read-only mount still counts, since only the existence of files is checked.
                boolean externalStorageMounted = (Environment.MEDIA_MOUNTED.equals(externalState) ||
                                                  Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalState));
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the empty item stands in, so isActive stays false for
                    // every item of this list.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int ii = 0; (ii < itemCount) && !isCancelled(); ii++)
                    {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        // Two items are the active item if their cache keys match.
                        boolean isActive = false;
                        if ((currentItem != null) && (item.uri != null) && (currentItem.uri != null))
                        {
                            // Items are matched by their cache key, compared without regard to
                            // case.
                            isActive = AudioItem.cacheKey(item.uri).equalsIgnoreCase(AudioItem.cacheKey(currentItem.uri));
                        }
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A kept item whose file is gone, or whose storage is not mounted,
                            // loses its keep flag.
                            if (cacheItem.keep)
                            {
                                // Clear the keep flag if the file is gone.
                                if (!(externalStorageMounted && activity.cacheFileExists(cacheItem.path)))
                                {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                // A downloaded item is marked kept when its file exists and reset
                                // to NONE when it does not; for example, removed storage turns
                                // every downloaded item back to NONE.
                                if (externalStorageMounted && activity.cacheFileExists(cacheItem.path))
                                {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued downloads resume only when NetworkChecker allows downloads
                            // and the item is cacheable and not live.
                            if (downloadAllowed && (status == CacheItem.CacheStatus.QUEUED))
                            {
                                // Resume queued download.
                                if (item.isCacheable() && !item.source.isLive())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) &&
                                     (!samePlaylist || !isActive))
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                result = true;
                            }
                        }
                        // The active item mirrors the player: STREAMING or PLAYING while playing,
                        // PAUSED while paused, and unchanged in any other state.
                        if (samePlaylist && isActive)
                        {
                            // Reflect the player state on the active item.
                            CacheItem.CacheStatus activeStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activeStatus = CacheItem.CacheStatus.STREAMING;
                                }
                                else
                                {
                                    activeStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                activeStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, activeStatus);
                            result = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; queued downloads and player
                    // statuses are left alone.
                    int itemCount = activity.playlist.size();
                    for (int ii = 0; (ii < itemCount) && !isCancelled(); ii++)
                    {
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.keep)
                            {
                                if (externalStorageMounted && activity.cacheFileExists(cacheItem.path))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (externalStorageMounted && activity.cacheFileExists(cacheItem.path))
                                {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            // true tells onPostExecute that the list needs redrawing.
            return result;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean wrappedResult = (Boolean)result;
            // Nothing is redrawn for a cancelled task, an unchanged cache or a missing recycler
            // view.
            if (!isCancelled() && wrappedResult && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

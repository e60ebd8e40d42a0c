package com.ixlelix.laguslankoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Background player. It plays the items of its playlist with a MediaPlayer (a bundled asset, a
 * downloaded file of the audio cache, or a stream), takes PLAY, PAUSE, STOP, PREV and NEXT
 * intents, follows the playlist's repeat mode at the end of a track, and tells the screen about
 * its state through local broadcasts. It runs in the foreground while it plays.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * The running service, for the playlist manager's static calls; set in onCreate, cleared in
     * onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * The index to play once the playlist waited for arrives.
     */
    int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private boolean autoPlay;
    // Id of the playlist that autoplay waits for.
    private String awaitedPlaylistId;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            startPlayback();
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if ((playlist != null) && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            return true;
        }
    };

    /**
     * Called by the playlist manager on its worker thread after loading a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread after expanding a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /**
     * Hands the playlist to the running service on the main thread.
     */
    private static void offerPlaylist(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeAwaitedPlaylist(playlist);
                }
            });
        }
    }

    /**
     * Takes the playlist and plays startIndex when autoplay waits for a playlist with its id.
     */
    private void takeAwaitedPlaylist(Playlist loaded) {
        if (autoPlay && (loaded != null) && (loaded.size() > 0) && (awaitedPlaylistId != null)
                && awaitedPlaylistId.equals(loaded.id)) {
            autoPlay = false;
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            play(startIndex);
        }
    }

    String getPlayAction() {
        return "com.ixlelix.laguslankoffline.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.ixlelix.laguslankoffline.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.ixlelix.laguslankoffline.audio.action.STOP";
    }

    String getPrevAction() {
        return "com.ixlelix.laguslankoffline.audio.action.PREV";
    }

    String getNextAction() {
        return "com.ixlelix.laguslankoffline.audio.action.NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the playlist; what plays goes on playing.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True unless a paused track is held.
     */
    boolean isActive() {
        return state != PlaybackState.Paused;
    }

    /**
     * True when the current track is read from its uri rather than an asset or a downloaded file.
     */
    boolean isStreaming() {
        return streaming;
    }

    /**
     * True while a prepared track is playing or paused.
     */
    boolean hasTrack() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getCurrentTitle() {
        return (currentItem != null) ? currentItem.title : "";
    }

    int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra("com.ixlelix.laguslankoffline.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            handlePlay(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                stopForeground(false);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if ((playlist != null) && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.advance(Playlist.TrackAdvance.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * Plays TRACK_INDEX (or the current item, or the first), resuming the paused item. A PLAYLIST_ID
     * other than the playlist's, with a PLAYLIST_LOAD_INTENT, first has the playlist loaded.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra("com.ixlelix.laguslankoffline.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.ixlelix.laguslankoffline.extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra("com.ixlelix.laguslankoffline.extra.PLAYLIST_LOAD_INTENT");
        if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            startIndex = index;
            autoPlay = true;
            awaitedPlaylistId = playlistId;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = (playlist.getCurrentIndex() != -1) ? playlist.getCurrentIndex() : 0;
        }
        if ((state == PlaybackState.Paused) && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            startPlayback();
        } else {
            play(index);
        }
    }

    /**
     * Opens the item at index of the playlist and prepares it; it starts once prepared.
     */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem previousItem = currentItem;
        currentItem = item;
        streaming = false;
        if (!AudioItem.isSameTrack(previousItem, item)) {
            broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                String path = getCachedPath(item);
                if (path != null) {
                    player.setDataSource(path);
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail();
        }
    }

    /**
     * The downloaded file of a remote item in the audio cache the screen selects, or null.
     */
    private String getCachedPath(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if ((cacheMap != null) && cacheMap.isCached(item.uri)) {
            String path = cacheMap.getPath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Starts or resumes the prepared player, in the foreground.
     */
    private void startPlayback() {
        player.start();
        startForeground(R.id.audio_player_notification, buildNotification());
        setState(PlaybackState.Playing);
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.ixlelix.laguslankoffline.extra.NOW_PLAYING_TEXT", getCurrentTitle());
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    /**
     * Stops, then reports that the track can't be played; the screen shows the message after
     * the Stopped state has cleared the title.
     */
    private void fail() {
        String title = getCurrentTitle();
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra("com.ixlelix.laguslankoffline.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra("com.ixlelix.laguslankoffline.extra.STATE", newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent("com.ixlelix.laguslankoffline.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .build();
    }
}

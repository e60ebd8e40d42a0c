package com.ixlelix.laguslankoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: signatures only.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    int startIndex;

    static void onPlaylistLoaded(Playlist playlist) { throw new UnsupportedOperationException(); }
    static void onPlaylistExpanded(Playlist playlist) { throw new UnsupportedOperationException(); }

    String getPlayAction() { throw new UnsupportedOperationException(); }
    String getPauseAction() { throw new UnsupportedOperationException(); }
    String getStopAction() { throw new UnsupportedOperationException(); }
    String getPrevAction() { throw new UnsupportedOperationException(); }
    String getNextAction() { throw new UnsupportedOperationException(); }

    Playlist getPlaylist() { throw new UnsupportedOperationException(); }
    void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException(); }
    void setAutoPlay(boolean autoPlay) { throw new UnsupportedOperationException(); }
    PlaybackState getPlaybackState() { throw new UnsupportedOperationException(); }
    boolean isPlaying() { throw new UnsupportedOperationException(); }
    boolean isPaused() { throw new UnsupportedOperationException(); }
    boolean isActive() { throw new UnsupportedOperationException(); }
    boolean isStreaming() { throw new UnsupportedOperationException(); }
    boolean hasTrack() { throw new UnsupportedOperationException(); }
    AudioItem getCurrentItem() { throw new UnsupportedOperationException(); }
    String getCurrentTitle() { throw new UnsupportedOperationException(); }
    int getPosition() { throw new UnsupportedOperationException(); }
    int getDuration() { throw new UnsupportedOperationException(); }
    void seekTo(int position) { throw new UnsupportedOperationException(); }
    Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException(); }
    void setRepeatMode(Playlist.RepeatMode repeatMode) { throw new UnsupportedOperationException(); }
    Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException(); }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}

package com.MELTEREL;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON (API contract only; the playback issue writes the bodies).
 */
public class AudioService extends Service {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    // The offset the next play starts from
    public int startPosition;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    Playlist getPlaylist() { return null; }
    void setPlaylist(Playlist playlist) { }
    PlaybackState getState() { return PlaybackState.Stopped; }
    int getPosition() { return -1; }
    int getDuration() { return -1; }
    String getNowPlayingText() { return ""; }
    boolean hasTrack() { return false; }
    boolean isStopped() { return true; }
    boolean isPlaying() { return false; }
    boolean isPaused() { return false; }
    boolean isStreaming() { return false; }
    AudioItem getCurrentItem() { return null; }
    String getPlayAction() { return "com.MELTEREL.audio.action.PLAY"; }
    String getPauseAction() { return "com.MELTEREL.audio.action.PAUSE"; }
    String getStopAction() { return "com.MELTEREL.audio.action.STOP"; }
    String getNextAction() { return "com.MELTEREL.audio.action.NEXT"; }
    String getPreviousAction() { return "com.MELTEREL.audio.action.PREVIOUS"; }
    void seekTo(int position) { }
    void setRepeatMode(Playlist.RepeatMode repeatMode) { }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    void setAutoStart(boolean autoStart) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}

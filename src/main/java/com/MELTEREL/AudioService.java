package com.MELTEREL;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with MediaPlayer: assets from the playlist's asset folder,
 * downloaded files from the audio cache, and remote files and live streams from their address.
 * Screens bind to it to read the playback state and start it with the play, pause, stop, next and
 * previous actions. It reports every change as a local broadcast and keeps a foreground
 * notification up while a track prepares or plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PLAY = "com.MELTEREL.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.MELTEREL.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.MELTEREL.audio.action.STOP";
    private static final String ACTION_NEXT = "com.MELTEREL.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.MELTEREL.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.MELTEREL.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.MELTEREL.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.MELTEREL.extra.PLAYLIST_LOAD_INTENT";

    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    // The running service, for the hooks the playlist managers call from their worker threads
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    // The offset the next track starts from, in milliseconds; 0 leaves the choice to the service
    public int startPosition;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private PlayerType playerType;
    private boolean autoStart;

    private MediaPlayer player;
    private boolean prepared;
    // The track in the player and where it starts or, while it is not prepared, would resume
    private AudioItem currentItem;
    private int startOffset;
    private boolean streaming;
    private String nowPlayingText = "";

    // A play request of a playlist that is not held waits for its manager to load it
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    private AudioCacheService cacheService;
    private boolean cacheBinding;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service hands itself over inside a ServiceBinder.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBinding = false;
            // A remote track waits for the cache to know whether it was downloaded
            if (state == PlaybackState.Preparing && player == null && currentItem != null) {
                openCurrentItem();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist manager has loaded a playlist. A play request that waits for the playlist with
     * that id takes it and plays its track.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null) return;
        // The hooks are called from worker threads; posting to the main looper keeps the service's
        // fields touched on the main thread only.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                if (service != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.pendingLoadIntent = null;
                    service.setPlaylist(playlist);
                    // The pending index is checked against the new playlist; an invalid one plays
                    // its current track.
                    service.playTrack(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager has rebuilt a playlist from its resources; it passes the playlist as it
     * was before. A play request that waits for that playlist, whose load found nothing, asks for
     * it once more: the manager handles the request after it has saved the rebuilt list, which then
     * arrives through onPlaylistLoaded.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running.get();
                // Only once: the load intent is cleared before it is sent again.
                if (service != null && playlist.id.equals(service.pendingPlaylistId) && service.pendingLoadIntent != null) {
                    PendingIntent loadIntent = service.pendingLoadIntent;
                    service.pendingLoadIntent = null;
                    service.sendLoadIntent(loadIntent);
                }
            }
        });
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist whose tracks the next commands play. The track in the player plays on.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    PlaybackState getState() {
        return state;
    }

    int getPosition() {
        // -1 when no track is prepared or the track is a live stream.
        return hasTrack() && !currentItem.type.isLiveStream() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * @return True when a track is prepared in the player.
     */
    boolean hasTrack() {
        return player != null && prepared;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * @return True when the track comes over the network rather than from the device.
     */
    boolean isStreaming() {
        return streaming;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Seeks the prepared track; a track still preparing starts from the position.
     */
    void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
        } else {
            // onPrepared seeks to this offset, so it applies only while a track is preparing;
            // playCurrentItem overwrites it.
            startOffset = position;
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * @param autoStart True to start the current track of the playlist when a client binds while
     *                  nothing plays.
     */
    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        playerType = PodcastPreferences.getPlayerType(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // true while the connection is pending; downloadable tracks wait for it in
        // playCurrentItem. If the bind fails, tracks open without the cache.
        cacheBinding = bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
        // Set last, so the hooks only see a service that is fully created.
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        // The resume offset is read before the player is released.
        closeTrack(resumeOffset());
        // A newer instance may already have replaced this one; only this one's own reference is
        // cleared.
        if (running.get() == this) running = new WeakReference<>(null);
        unbindService(cacheConnection);
        cacheService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        startOnBind();
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true makes later binds call onRebind, so auto-start is checked again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        startOnBind();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next returns false at the end of a non-repeating playlist; nothing changes then.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) playCurrentItem();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrentItem();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * With auto-start on, a client that binds while a playlist is held and nothing plays starts
     * its current track.
     */
    private void startOnBind() {
        // Goes through startService so the service is started and keeps playing after the client
        // unbinds.
        if (autoStart && isStopped() && playlist != null && playlist.getCurrentItem() != null) {
            startService(new Intent(ACTION_PLAY, null, this, AudioService.class)
                    .putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        }
    }

    /**
     * Plays TRACK_INDEX of the held playlist. A request from a finished download names its
     * playlist; when another one is held, the request waits while the playlist's manager loads it.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Any new play request cancels one that waits.
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        // With no playlist id, or the held playlist's id, the request plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request still waits until onPlaylistLoaded delivers the
            // playlist.
            if (pendingLoadIntent != null) sendLoadIntent(pendingLoadIntent);
            return;
        }
        playTrack(index);
    }

    private void sendLoadIntent(PendingIntent loadIntent) {
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent drops the wait.
            pendingPlaylistId = null;
            pendingLoadIntent = null;
        }
    }

    /**
     * Plays the track at the index, or the current track when the index is not valid. The paused
     * track resumes.
     */
    private void playTrack(int index) {
        if (playlist == null) return;
        // An invalid index falls back to the current one, or 0 when there is none (current index
        // -1).
        if (!playlist.isValidIndex(index)) index = Math.max(playlist.getCurrentIndex(), 0);
        // Resumes only when the paused item is still the same track at this index; otherwise the
        // track is reopened.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (hasTrack()) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Paused before it was prepared: the track starts once it is
                setState(PlaybackState.Preparing);
                // While the cache binding is pending, onServiceConnected opens the track instead.
                if (player == null && !cacheBinding) openCurrentItem();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    private void playCurrentItem() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // Must run before currentItem changes: closeTrack stores the offset under the old item's
        // uri.
        closeTrack(resumeOffset());
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // startPosition applies to this one track only.
        startOffset = startPosition;
        startPosition = 0;
        Intent trackChanged = new Intent("com.MELTEREL.broadcast.TRACK_CHANGED");
        trackChanged.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist.getCurrentIndex());
        broadcast(trackChanged);
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Intent textChanged = new Intent("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(textChanged);
        setState(PlaybackState.Preparing);
        // A downloadable track waits for the cache connection, which opens it in
        // onServiceConnected.
        if (!(cacheBinding && isDownloadable(item))) openCurrentItem();
    }

    /**
     * Prepares the current item: an asset from the playlist's folder, a downloaded file from the
     * cache, anything else from its address. A remote file resumes where the cache says it was
     * left, unless startPosition was set.
     */
    private void openCurrentItem() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        prepared = false;
        streaming = false;
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // An empty folder means the asset sits at the root of the assets.
                AssetFileDescriptor descriptor = getAssets().openFd(folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(descriptor);
                } else {
                    // Before Android N the descriptor is passed as file, offset and length.
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                descriptor.close();
            } else {
                if (isDownloadable(currentItem) && cacheService != null) {
                    // An offset of 0 or less means no explicit start, so the cache's saved
                    // progress is used.
                    if (startOffset <= 0) startOffset = cacheService.getCacheItem(currentItem.uri).progress;
                    streaming = !cacheService.isCached(currentItem.uri);
                } else {
                    streaming = true;
                }
                // streaming is false only when cacheService was set, so getFilePath is never
                // called on null.
                player.setDataSource(streaming ? currentItem.uri : cacheService.getFilePath(currentItem.uri));
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Live streams cannot seek; they start where the stream is.
        if (startOffset > 0 && !currentItem.type.isLiveStream()) player.seekTo(startOffset);
        // A track paused while it prepared stays paused
        if (state == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track starts from the beginning next time
        closeTrack(0);
        // closeTrack runs first, so the finished track's saved offset is already 0.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent("com.MELTEREL.broadcast.POSITION_CHANGED");
        intent.putExtra("com.MELTEREL.extra.SEEK_POSITION", getPosition());
        broadcast(intent);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // A track that is still preparing is marked Paused without calling the player;
            // onPrepared then leaves it paused. A stopped or paused track is left as it is.
            player.pause();
        } else if (state != PlaybackState.Preparing) {
            return;
        }
        setState(PlaybackState.Paused);
    }

    private void stop() {
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        closeTrack(resumeOffset());
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void fail() {
        Intent intent = new Intent("com.MELTEREL.broadcast.ERROR");
        intent.putExtra("com.MELTEREL.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText));
        broadcast(intent);
        stop();
    }

    /**
     * Releases the player. The cache keeps a downloadable track's offset to resume from.
     */
    private void closeTrack(int offset) {
        if (player == null) return;
        player.release();
        player = null;
        prepared = false;
        // currentItem is set whenever a player exists, since openCurrentItem runs only after
        // currentItem is set.
        if (cacheService != null && currentItem.isRemote()) {
            // Live streams get no offset, only the STOPPED status.
            if (isDownloadable(currentItem)) cacheService.setProgress2(currentItem.uri, offset);
            cacheService.setStatus(currentItem.uri, CacheItem.CacheState.STOPPED);
        }
    }

    private int resumeOffset() {
        return hasTrack() ? player.getCurrentPosition() : startOffset;
    }

    private static boolean isDownloadable(AudioItem item) {
        return item.isRemote() && !item.type.isLiveStream();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        if (cacheService != null && currentItem != null && currentItem.isRemote()) {
            if (newState == PlaybackState.Playing) {
                cacheService.setStatus(currentItem.uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            } else if (newState == PlaybackState.Paused) {
                // Saved at pause, so the cache keeps the offset even if the service is killed
                // while paused.
                if (isDownloadable(currentItem)) cacheService.setProgress2(currentItem.uri, resumeOffset());
                cacheService.setStatus(currentItem.uri, CacheItem.CacheState.PAUSED);
            }
        }
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            // The service is foreground while preparing or playing; calling startForeground again
            // replaces the notification.
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            // Paused leaves the foreground but keeps the notification; Stopped removes it.
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = new Intent("com.MELTEREL.broadcast.STATE_CHANGED");
        intent.putExtra("com.MELTEREL.extra.STATE", newState.name());
        // Sent as an ordinal, so receivers depend on the order of the PlayerType constants.
        intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", playerType.ordinal());
        broadcast(intent);
    }

    /**
     * @return The notification of the current track, which opens the screen that owns the
     * playlist.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.name.length() > 0) {
            // playlist.name is used as the class name of the activity to open.
            Intent intent = new Intent().setClassName(this, playlist.name).putExtra("fromNotification", true);
            // Request code 0 and FLAG_UPDATE_CURRENT make each notification replace the previous
            // intent. FLAG_IMMUTABLE exists only from Android M.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}

/*
 * Shows an audio playlist in a RecyclerView with playback controls, binding to AudioService for
 * playback and to AudioCacheService for downloaded copies of tracks. The playlist comes either
 * built at once from resource arrays or asynchronously from Audio445443_PlaylistManager, which
 * answers load and expand requests with local broadcasts; the receiver then stores the list in the
 * shared playlist field, hands it to the service and redraws. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so UI updates arrive
 * only between those calls. Shuffle and repeat modes persist in SharedPreferences. List rows drive
 * context actions such as track info dialogs, downloads and setting a track as a system sound
 * after a two-step permission flow.
 */
package com.MELTEREL;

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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * The activity is passed as the first three PlaylistAdapter arguments in refreshPlaylistView, so
 * row clicks reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio445443 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Resource value passed to the call-to-action text lookup
    int themeColor = -1;

    // Checks whether the parent activity is reachable
    private static AndromoActivity.ParentChecker parentNavHelper = new AndromoActivity.ParentChecker();

    // Track info scroll position
    int trackInfoScrollY;

    // Permission request code
    private int permissionRequestCode = -1;

    // The track to be sent to the RingtoneService when permission to write
    // system settings and external storage has been granted
    private int permissionTrackIndex = -1;

    // The type of the selected audio stream
    private PlayerType streamType = PlayerType.STREAM;

    // Track first run of app
    private static boolean sFirstRun = true;

    // Ad helper, cleared when the cache service disconnects
    private AdHelper pendingAd;

    // Track info content
    String trackInfoTitle;
    /**
     * These strings are filled by showTrackInfo for live streams or by the TrackInfoCallback in
     * onPrepareDialog for files. They are read back when dialog 2 is prepared and saved in
     * onSaveInstanceState so the dialog can be rebuilt after a restart; a null or empty value
     * hides that section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Flag indicating whether track info view is shown
    boolean showingTrackInfo;

    // The view containing the track info
    private View trackInfoView;

    // The playlist
    private Playlist playlist;

    // The toast shown to the user
    private Toast toast = null;

    // The primary theme color
    private int primaryColor = Color.WHITE & 0xdfffffff;

    // The secondary theme color
    private int secondaryColor = Color.WHITE & 0xdfffffff;

    // The toolbar color applied to the playback controls
    private int toolbarColor;

    // Flag indicating whether service is bound
    private boolean serviceBound = false;

    // Flag indicating that a bind is currently in progress
    private boolean bindRequested = false;

    // Flag indicating whether manage ringtone option is enabled
    private boolean ringtoneEnabled = true;

    // Flag indicating whether set notification sound option is enabled
    private boolean notificationEnabled = true;

    // Flag indicating whether set alarm sound option is enabled
    private boolean alarmEnabled = true;

    // Flag indicating whether the context menu share option is enabled
    private boolean shareEnabled = true;

    // Flag indicating whether the options menu share option is enabled
    private boolean shareOptionEnabled = true;

    // The actual text view displaying the current song title
    private TextView titleView;

    // The option menu refresh button so we can show/hide the indeterminate
    // progress spinner
    private MenuItem refreshMenuItem;

    // Flag indicating that the progress spinner is ready and should be shown
    private boolean startProgressWhenReady;

    // The actual text view displaying the current song time
    private TextView currentTimeView;

    // The actual text view displaying the song duration
    private TextView totalTimeView;

    // Blink flag
    private boolean blinkVisible = false;

    // For use in UI thread callbacks
    private final Handler handler = new Handler();

    // Flag indicating whether the playlist refresh button should show
    private boolean needRefreshAction;

    // Flag indicating whether playlist is expandable
    private boolean playlistExpandable;

    // Track that we're retaining configuration (to detect orientation change)
    private boolean retainingConfig;

    // Flag indicating that the first track should be played once the playlist is ready
    private boolean needsPlaylistRefresh;

    // Track item to auto-play pending playlist expansion/refresh
    private int autoPlayTrack = -1;

    // Track shown rotation changes
    private int rotation = -1;

    /**
     * The audio service that we bind to so that the playlist can continue to
     * play when minimized.
     */
    private AudioService audioService;

    /**
     * Handles broadcasts from {@link AudioService}.
     */
    private Audio445443.AudioServiceReceiver audioServiceReceiver;

    /**
     * The audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Flag indicating whether the cache service is bound.
     */
    private boolean cacheServiceBound;

    /**
     * Handles broadcasts from {@link SetRingtoneService}.
     */
    private Audio445443.SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles broadcasts from {@link Audio445443_PlaylistManager}.
     */
    private Audio445443.PlaylistManagerReceiver playlistReceiver;

    // The local broadcast manager for handling playlist manager notifications
    // and audio receiver notifications
    private LocalBroadcastManager localBroadcastManager;

    // The task that synchronizes cache states with the playlist
    private Audio445443.CacheSyncTask cacheSyncTask;

    // The recycler view that holds the playlist items
    protected RecyclerView recyclerView;

    // The layout manager for the recycler view
    protected LinearLayoutManager layoutManager;

    // The seek bar
    private SeekBar seekBar;

    // Secondary playback controls buttons
    private ImageButton playButton;
    /**
     * Play and pause buttons are looked up lazily and kept; updatePlayPauseButtons shows exactly
     * one of the two at a time.
     */
    private ImageButton pauseButton;

    // The task that gets the track info
    TrackInfoTask trackInfoTask;

    // The track item for which track info is requested
    AudioItem pendingTrackItem;

    // The last stream URL for which track info was requested
    volatile String trackInfoHtml;

    // The status text (so we don't overwrite it)
    private String statusText;

    // The service connection notifies the UI of the service when it's bound
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        /**
         * Called when the service is bound to the activity.
         *
         * @param className The class name.
         * @param service   The service.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder is cast to ServiceBinder and the service is read through its serviceRef;
            // the result is null-checked below before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, times and title switch from the idle state shown while
            // unbound to the service's actual state.
            updatePlaybackUi();
            isDebugEnabled();

            // Returning to the activity while this list is paused restarts the blinking
            // current-time label, the same as a Paused broadcast in AudioServiceReceiver does.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Reconciles the two playlists. If the service already plays an equal list, the
            // activity adopts the service's instance; if the service holds none or an empty one,
            // the activity's list is handed over; a different non-empty service list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // After this assignment the activity and the service share one Playlist
                        // object, so index and order changes made by either side are seen by the
                        // other.
                        playlist = servicePlaylist;
                        // Clearing startPosition means a later play command starts from the
                        // beginning of the track rather than a stored offset.
                        audioService.startPosition = 0;
                        // isVerboseEnabled returns the constant false, so auto-start is switched
                        // off for the adopted list.
                        audioService.setAutoStart(isVerboseEnabled());
                        isVerboseEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable list, so it receives this one with a zero start
                    // position and auto-start off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(isVerboseEnabled());
                }
                isVerboseEnabled();

                // Start playback of the playlist in auto-play mode
                if (autoPlayTrack >= 0) {
                    // A pending auto-play runs only if the service is stopped, or paused on
                    // another list; a track paused on this same list is not replaced. Example:
                    // launched with AutoPlayTrack 3 while the service is stopped plays index 3.
                    // Either way the request is consumed here so a reconnect does not repeat it.
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsPlaylistRefresh = false;
                }

                else if (needsPlaylistRefresh) {
                    // Plays from the first track when a refresh asked for it, then clears the
                    // request.
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // The indicators are redrawn now because getShuffleMode and getRepeatMode can fall
            // back to the service's settings once it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Called when the service is unbound from the activity.
         *
         * @param arg0 The class name.
         */
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes here; audioService and bindRequested keep their values,
            // and onStart binds only while bindRequested is false.
            serviceBound = false;
        }
    };

    // The connection for the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        /**
         * Called when the service is bound to the activity.
         *
         * @param className The class name.
         * @param service   The service.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Same binder pattern as the audio service connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected before this activity's own cache file is merged,
            // and the sync pass starts only after both calls, so it reads the resulting entries.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio445443_cache.dat");
            // A fresh CacheSyncTask replaces any pass that ran before binding, when
            // audioCacheService was still null and the pass could change nothing.
            startCacheSync();
            isVerboseEnabled();
        }

        /**
         * Called when the service is unbound from the activity.
         *
         * @param arg0 The class name.
         */
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingAd = null;
            isVerboseEnabled();
        }
    };

    /**
     * Handles broadcasts from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receiver method.
         *
         * @param context The application context.
         * @param intent  The intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the intent action
            String action = intent.getAction();

            // Ignore broadcasts for non-current playlist...
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about another playlist are dropped, so playback started from a
                // different screen does not change these controls.
                return;
            }

            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                // The state travels as an enum constant name; Enum.valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing = before task is started
                    case Preparing:
                        if (audioService != null) {
                            // While preparing, the title shows the service's now-playing text, the
                            // seek bar and clock reset to zero and the pause button is shown.
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped
                    case Stopped:
                        // seekBar may be null after onStop cleared it, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows the no-track
                        // text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing
                    case Playing:
                        isPlayingRefreshEnabled();
                        // A full refresh sets the seek bar range and position and schedules the
                        // once-per-second progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused
                    case Paused:
                        // Paused shows the play button and starts blinking the current time; the
                        // blinking stops on the next Preparing, Stopped or Playing state.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each item reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Clock ticks with current seek position
            else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value feeds both the bar and the clock text; when the bar
                    // is gone the tick is dropped.
                    int seekBarPosition = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekBarPosition);
                    setCurrentTimeText(TimeFormatter.format(seekBarPosition));
                } else {
                    isDebugEnabled();
                }
            }

            // Now playing text changed
            else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingRefreshEnabled();
                String status = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. Otherwise, when the player is
                // stopped and the title shows something other than no-track, the new text is
                // replaced by an empty one, matching the Stopped branch above.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                setTitleText(status);
            }

            // Playback error
            else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String message = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Handles {@link AudioCacheService} messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Handle the receiver notification.
         *
         * @param context The application context.
         * @param intent  The intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            isVerboseEnabled();
        }
    }

    /**
     * Handles ringtone setting.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Handle the receiver notification.
         *
         * @param context The application context.
         * @param intent  The intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the intent action
            String action = intent.getAction();

            // Both the success and the error broadcast are ignored
            if (!"com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.MELTEREL.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the loaded, not-loaded, expanded and error results; PLAYLIST_SAVED is also
         * registered in onStart but matches no branch here, so it is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the intent action
            String action = intent.getAction();

            // Handle playlist loading...
            if ("com.MELTEREL.Audio445443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // isACast ends up true only when a service exists and either holds no playlist or
                // holds one equal to the current list. Example: a bound service playing another
                // screen's list gives false, so that list is not replaced below.
                boolean isACast = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isACast = false;
                }

                // Modes are read before playlist is reassigned, so the loaded list inherits the
                // saved preferences, or the previous list's values when no preferences exist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is fetched from the manager's static holder; a null result
                // leaves the activity unchanged.
                Playlist loadedList = Audio445443_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the list to the service first, keeping the service's current track
                    // where the lists match; refreshPlaylistView then binds it to the adapter and
                    // may start a pending auto-play.
                    syncServicePlaylist(playlist);

                    Audio445443.this.refreshPlaylistView();

                    // Initialize the shuffle and repeat mode indicators
                    Audio445443.this.updateShuffleIndicator(Audio445443.this.getShuffleMode());
                    Audio445443.this.updateRepeatIndicator(Audio445443.this.getRepeatMode());

                    // Ensure that the playlist is saved
                    Audio445443.this.savePlaylist();

                    // The service gets the list again with a zero start position when isACast,
                    // computed from the state before this broadcast, was true.
                    if (isACast) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the playback UI
                    isPlayingRefreshEnabled();
                    Audio445443.this.updatePlaybackUi();
                    isDebugEnabled();

                    // As in onServiceConnected, a paused current list restarts the blinking clock.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                    isVerboseEnabled();
                }
            } else if ("com.MELTEREL.Audio445443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from resources; that
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            // Handle playlist expansion...
            else if ("com.MELTEREL.Audio445443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same reconciliation as the loaded case, but no save is requested here because
                // expandPlaylist already asks the manager to save after expanding.
                boolean isACast = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isACast = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio445443_PlaylistManager.getLoadedPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    Audio445443.this.refreshPlaylistView();

                    // Initialize the shuffle and repeat mode indicators
                    Audio445443.this.updateShuffleIndicator(Audio445443.this.getShuffleMode());
                    Audio445443.this.updateRepeatIndicator(Audio445443.this.getRepeatMode());

                    if (isACast) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isVerboseEnabled();
                }
                // The spinner started by expandPlaylist is hidden even when no expanded list was
                // available.
                Audio445443.this.hideRefreshSpinner();
            }

            // Handle errors
            else if ("com.MELTEREL.Audio445443.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusCode = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                if (playlistStatusCode != null) {
                    // The status is an enum constant name; only ERROR_EXPANDING leads to an
                    // action, hiding the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusCode);
                    switch (playlistStatus) {

                        // Expanding the playlist failed
                        case ERROR_EXPANDING:
                            Audio445443.this.hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache item states with the playlist and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. The raw AsyncTask types make doInBackground return
         * a Boolean boxed as Object, which onPostExecute casts back.
         */
        Audio445443 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // playlist and audioService are read once at the start of the pass, while
            // audioCacheService is read through activity on every use.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both flags are read once per pass; without readable storage every cached flag is
                // treated as stale and cleared.
                boolean storageReadable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // With a service bound, rows are matched against the service's current item,
                    // but only when the service plays this same list; otherwise AudioItem.empty()
                    // stands in.
                    boolean isCurrentList = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // For a list the service is not playing, AudioItem.empty() acts as the current
                    // item, so isSameAs is false for every row.
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on every row so a replaced pass stops early;
                    // changed records whether any row's cache state was written.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // Rows without a cache entry skip the file checks and get only the
                            // current-item update below.
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // The cached flag is kept only when storage is readable and the
                                // file still exists; otherwise it is cleared. A DOWNLOADED item
                                // without the flag gets the flag when the file exists and is reset
                                // to NONE when it does not.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state used below is read from the CacheItem fetched before
                                // the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are re-submitted only while downloads are allowed
                                // and only for remote tracks that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentItem)) {
                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current item, or belongs to a list the service is not
                                    // playing, is set back to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's cache state mirrors the player: streaming gives
                            // STREAMING, other playback gives PLAYING, paused gives PAUSED, and
                            // any other player state leaves the row untouched.
                            if (isCurrentList && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // continue here skips both setStatus and marking the pass as
                                    // changed.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback-related states stay as
                    // stored.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Same file rules as the branch above; rows already consistent
                                // continue without marking a change.
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Stays false when there is no playlist or no cache service, so no redraw follows.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter is redrawn only for a pass that finished uncancelled and wrote at least
            // one state.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Constant switches checked around playback updates
    private static boolean isPlayingRefreshEnabled() {
        return true;
    }

    private static boolean isNowPlayingRefreshEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isVerboseEnabled() {
        return false;
    }

    /**
     * Stops blinking the current time view and shows it again.
     */
    private void stopBlinking() {
        // Both the blinker and the time view must exist; the view is forced visible because the
        // blinker may have stopped on its invisible phase.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * loadSavedRepeatMode returns a value whenever the preferences object exists, defaulting to
     * OFF, so the playlist, service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Start with the current saved setting.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        // If not found, default to the playlist setting.
        if (repeatMode == null) {
            if (playlist != null) {
                // Get the setting from the playlist
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // No playlist yet, get the setting from the service
                repeatMode = audioService.getRepeatMode();
            } else {
                // Default to off
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same fallback order as getRepeatMode; the saved value defaults to SEQUENTIAL, so the later
     * branches apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Start with the current saved setting.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        // If not found, default to the playlist setting.
        if (shuffleMode == null) {
            if (playlist != null) {
                // Get the setting from the playlist
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // No playlist yet, get the setting from the service
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Default to sequential
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A vibrantColor of -1 leaves the controls background unchanged; the inverted color is passed
     * on, and -1 there makes applyThemeColors read the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int invertedColor) {

        // If the vibrant color is defined, use it for the playback controls
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            // Style the playback controls
            LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the graphics color
        applyThemeColors(invertedColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445443_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Helper method to create analytics event
    private static String getAnalyticsEvent() {
        // Yields "audio_event"; callers in this class discard the result.
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Each run flips the time view's visibility. blinkVisible starts false, so the first run hides
     * the view, the second shows it, and so on.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {

        /**
         * Blink the current time view.
         */
        @Override
        public final void run() {
            if (currentTimeView != null) {

                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                // Invert the blink setting so it works the next time through...
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide the share menu item when requested
        if (shareOptionEnabled) {

            // The share item is forced into the toolbar as an icon when enabled and removed from
            // the menu otherwise.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    // Show the item as an icon
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; if a spinner was requested before the
        // menu existed, it is shown now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)  {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a base class overload that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepares the option menu.
     *
     * @param menu The menu.
     * @return True to display the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle Mode submenu
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu submenu = shuffleModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int shuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeMenuItem = submenu.findItem(shuffleModeItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        // Repeat Mode submenu
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu submenu = repeatModeMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The off entry is the default, so a mode matching neither case checks off.
                int repeatAllItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatAllItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatAllItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem modeMenuItem = submenu.findItem(repeatAllItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles a menu item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                // This item only shows a fixed no-current-track toast.
                Toast.makeText(Audio445443.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }

            case R.id.repeat_mode_all: {
                // Without a playlist the repeat items fall through to the base class handling.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }

            case R.id.share: {
                // The share text prefers the service's now-playing text plus the remote URI, then
                // the playlist's current item, then a generic message with the app name.
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    // Get the now playing text
                    String chapterTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (chapterTitle != null && chapterTitle.length() > 0 && !chapterTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, chapterTitle);
                    }

                    // Append the link, if any
                    AudioItem trackItem = audioService.getCurrentItem();
                    // Remote tracks get their URI appended after a space; local tracks share only
                    // the text.
                    if (trackItem != null && trackItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing right now, just get the title...
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Choose a generic action string if none is found
                if (nowPlaying.length() == 0) {
                    // themeColor is passed as resolved in onCreate.
                    nowPlaying = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                }

                // Send action string
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                return true;
            }

            case R.id.shuffle_mode_off: {
                // The shuffle entries break out of the switch, so after changing the mode they
                // still reach the base class handler.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop goes through startService with the service's own stop action rather
                    // than a direct call.
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio445443.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the context menu for a playlist item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Each context item carries the row position as its item id and the action as its group
        // id, which onContextItemSelected decodes; an invalid position gets no items.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens track info; groups 1, 2 and 3 set the ringtone, notification and
                // alarm sound, and group 4 shares.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is offered only when hasNoCellSignal returns true, that is when
            // there is no telephony manager or the phone type is not PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasNoCellSignal()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a context menu selection.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // An id of -1 cannot be a row position, so such items go to the base class.
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();

        switch (groupId) {

            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound needs two grants in order: system-settings write access
                    // first, then storage permission. Without the first, the settings screen opens
                    // and onActivityResult continues to the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    // sendIntent stays null when the item or playlist is missing, so only the
                    // error toast is shown.
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String buildOne = buildNowPlayingText(trackItem);
                            if (buildOne.length() == 0) {
                                buildOne = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, buildOne);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // The item is remembered before showing dialog 3 because onPrepareDialog
                        // reads pendingTrackItem to start the fetch.
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps each pending intent
                        // distinct, since PendingIntent.getService with an equal intent and code
                        // returns the existing one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // Download-then-play: this intent is wrapped as a PendingIntent for the
                        // cache service and carries the track index, playlist id, manager prefix,
                        // optional title and a pending load intent for the saved playlist file.
                        Intent playIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445443_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.MELTEREL.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio445443_PlaylistManager.createLoadIntent(this, "Audio445443_playlist.json");
                        playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent leads to the error toast instead of a download.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // When the cache service is bound the download is requested directly;
                            // otherwise it starts through an intent carrying the same URI,
                            // auto-play flag and pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Group 12 queues a download without auto-play, directly when bound or
                        // through a DOWNLOAD intent otherwise.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancelling needs the bound cache service; without it group 13 does
                        // nothing.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause (16) and stop (17) act only when the row is the current track of the list
                // the service plays.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Audio445443.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio445443.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;
                    // Group 18 restarts the row: for the current track it seeks the player to 0
                    // and resets the stored progress; for any other row only the stored progress
                    // is reset, and only with the cache service bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        doRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        doRefresh = true;
                    }

                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Group 19 deletes the cached file, through the bound service or a DELETE
                        // intent.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class; every handled group returns true below.
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Shows the refresh spinner.
     */
    private void showRefreshSpinner() {
        // Without a menu item yet the request is deferred: onCreateOptionsMenu checks
        // startProgressWhenReady and shows the spinner once the refresh item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the refresh spinner.
     */
    private void hideRefreshSpinner() {
        // The deferred request is dropped too, so a menu built later does not show a stale
        // spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the track info dialogs.
     *
     * @param id The dialog ID.
     * @return The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while it is fetched;
        // both are managed dialogs filled in onPrepareDialog.
        final Audio445443 _context = Audio445443.this;

        Dialog resultDialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(_context).inflate(R.layout.audio_track_info, null);

                resultDialog = new AlertDialog.Builder(_context)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface arg0, int arg1) {
                                // Dismissing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is not restored after a restart.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Create a progress dialog for downloading track info
                ProgressDialog progressDialog = new ProgressDialog(_context);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so the next showDialog(3) creates and prepares it anew; with no task
                        // running nothing happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                resultDialog = progressDialog;
                break;

            default:
                resultDialog = super.onCreateDialog(id);
                break;
        }

        return resultDialog;
    }

    /**
     * Prepares dialogs as they are shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields; preparing dialog 3 is what starts the
        // fetch for pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        // Fields are applied only while showingTrackInfo is set, which the fetch callbacks set
        // just before showDialog(2).
        if ((id == 2) && (showingTrackInfo)) {
            if (trackInfoView != null) {
                // Show the title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title falls back to the no-title string; unlike the sections below,
                    // the title row is not hidden.
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // If no artist, keep hidden
                View artistlHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream status and description follow one rule: a null or
                // empty string hides the heading, divider and text, anything else fills the text
                // and shows all three.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistlHeading != null) {
                        artistlHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistlHeading != null) {
                        artistlHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                // If no album, keep hidden
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                // If no year, keep hidden
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                // If no status, keep hidden
                View SHOUTcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View SHOUTtcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView statusTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // This section holds the multi-line stream status built in showTrackInfo; it is
                // empty for file tracks.
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (SHOUTcastHeading != null) {
                        SHOUTcastHeading.setVisibility(View.GONE);
                    }
                    if (SHOUTtcastDivider != null) {
                        SHOUTtcastDivider.setVisibility(View.GONE);
                    }
                    if (statusTextView != null) {
                        statusTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (SHOUTcastHeading != null) {
                        SHOUTcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (SHOUTtcastDivider != null) {
                        SHOUTtcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (statusTextView != null) {
                        statusTextView.setText(trackInfoShoutcast);
                        statusTextView.setVisibility(View.VISIBLE);
                    }
                }

                // If no description, keep hidden
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has laid out; it is restored only when a description is
                        // shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Each time dialog 3 is prepared a new fetch starts; the result callbacks remove this
            // dialog and show dialog 2.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams show stream status: a RemoteInfoTask fetches it when the URL
                // differs from trackInfoHtml, otherwise the dialog is shown from
                // StreamInfo.empty(), which leaves the status section empty.
                if (item.type.isLiveStream()) {
                    if (hasNewTrackHtml(item.uri)) {
                        // Request the stream status
                        pendingTrackItem = item;
                        RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoTask.ResultListener() {

                            @Override
                            public final void onResult(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = item;
                // File tracks read metadata through this callback; it clears the task state,
                // removes the progress dialog, then either fills the fields and shows dialog 2 or
                // shows an error toast for null info.
                TrackInfoCallback listener = new TrackInfoCallback() {

                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        if (info != null) {
                            trackInfoTitle = info.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            // File tracks have no stream status, so that section stays hidden.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        } else {
                            Toast.makeText(Audio445443.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                // Assets are opened relative to the playlist folder when one is set. Example:
                // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses
                // the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // The dialog removal and toast are posted so they run after
                        // onPrepareDialog returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio445443.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read from their URI by a UrlInfoTask.
                UrlInfoTask urlTask = new UrlInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and an error shown.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio445443.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Handles saved state restore.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause sets it back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio445443_activity_title);

        // Initialize playback controls if included
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with the music_controls layout; -1 equals View.NO_ID, so the
        // inflated root keeps the id from that layout.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Wire up basic play buttons
        if (playButton == null) {
            // Every control button routes to onClick, which tells them apart by view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Setup the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip resizing itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is resolved once here; the share paths pass it to ActivityUtils.getAppName.
        if (themeColor == -1) {
            themeColor = ActivityUtils.getThemeColor(this);
        }

        // True when track info was showing or being fetched before the restart
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            // Restore showing status
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the dialog flag; restoringTrackInfo also becomes true when a fetch was in
            // progress, which changes the load request below.
            showingTrackInfo = restoringTrackInfo;
            trackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text saved in onSaveInstanceState, including any error text.
                setTitleText(statusText);
            }

            // Restore progress state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // The spinner and menu flags come back so onCreateOptionsMenu builds the same menu.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlay?
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; a request is consumed by whichever of onServiceConnected and
            // refreshPlaylistView first finds both playlist and service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistRefresh = false;
        // A manager still loading or expanding will broadcast its result to the receiver
        // registered in onStart, so no second request is started.
        if (!Audio445443_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists are loaded from the saved JSON; a load that yields nothing arrives
            // as PLAYLIST_NOT_LOADED, which the receiver turns into expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445443_track_types, R.array.Audio445443_track_files);
            if (playlistExpandable) {
                // Show refresh button and load the playlist, expiring after
                // 24 hours unless track info is being restored
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays with the
                // saved modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio445443/playlist_23";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio445443_track_files, R.array.Audio445443_track_titles, R.array.Audio445443_track_descriptions, R.array.Audio445443_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start are the flags recomputed; otherwise the restored values stay.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio445443_track_types, R.array.Audio445443_track_files);
                playlistExpandable = needRefreshAction;
            }

            // Show the progress spinner if the expansion is still running
            if (Audio445443_PlaylistManager.isExpanding(this)) {
                // The spinner reappears when an expansion started before the restart is still
                // running.
                showRefreshSpinner();
            }
        }

        // Force volume controls to affect the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into contentAdLayout; onDelayedAdLoad repeats this.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // rotation keeps the display rotation at creation time.
            rotation = display.getRotation();
        }

        // Apply the theme
        applyThemeColors(-1);
    }

    @Override
    public void onDestroy() {
        // A running track-info fetch is cancelled, which keeps AsyncTask from delivering its
        // result to this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Only the reference is dropped here; unbinding happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        // Enum.valueOf throws if the stored name is not a RepeatMode constant; a missing key
        // yields OFF.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        // Same as the repeat mode, with SEQUENTIAL for a missing key.
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named preference file, while the list position uses the activity's
        // own getPreferences file.
        return getSharedPreferences("com.MELTEREL.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Apply podcast settings
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bind between this call and the connection callback;
            // BIND_AUTO_CREATE creates each service if it is not running.
            bindRequested = true;
            final Intent startIntent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Add the audio receiver
        if (audioServiceReceiver == null) {
            // Receivers are registered only when not already held; onStop unregisters them and
            // nulls the fields so the next onStart registers fresh ones.
            IntentFilter audioServiceFilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is registered, but AudioServiceReceiver has no branch for it.
            audioServiceFilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.MELTEREL.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio445443.AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Add the ringtone receiver
        if (ringtoneReceiver == null) {
            // Ringtone results are received but lead to no UI change.
            IntentFilter ringtoneFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio445443.SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Add the playlist manager receiver
        if (playlistReceiver == null) {
            // The manager's results come back as these local broadcasts.
            IntentFilter playlistFilter = new IntentFilter("com.MELTEREL.Audio445443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.MELTEREL.Audio445443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.MELTEREL.Audio445443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.MELTEREL.Audio445443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.MELTEREL.Audio445443.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio445443.PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Update UI
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved on stop only when it can be expanded and no save or expansion is running.
        if (playlistExpandable && !Audio445443_PlaylistManager.isSavingOrExpanding(this)) {
            // Saved only for expandable lists and only when the manager is neither saving nor
            // expanding, so a save does not overlap an expansion that was asked to save
            // afterwards.
            savePlaylist();
        }
        // The sync pass is cancelled because it reads this activity's fields in the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is reset only here, together with an actual unbind.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinker stops and the clock is made visible so it is not left hidden while stopped.
        blinkHelper.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        // Also clears any deferred spinner request.
        hideRefreshSpinner();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so restoreListPosition can return to the same row.
        saveListPosition();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    private void applyThemeColors(int currentColor) {

        // Use the given color, or if not available, get it from the toolbar theme.
        if (currentColor == -1) {
            // With -1 and a toolbar theme the primary color comes from that theme; with -1 and no
            // theme, primaryColor keeps its previous value, initially Color.WHITE masked with
            // 0xdfffffff, which is white with alpha 0xdf.
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                currentColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
                primaryColor = currentColor;
            }
        } else {
            primaryColor = currentColor;
        }

        // Set the default secondary theme color
        secondaryColor = primaryColor;

        // Derive the secondary color for the indicators from the toolbar theme
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // The secondary color starts as the primary color and is replaced by the theme's
            // derived color when a toolbar theme exists.
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), primaryColor);
        }

        // Play
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            // The primary color tints play, pause, previous, next and the title and time texts;
            // shuffle and repeat get the secondary color, which the indicator updates switch to
            // primary when active.
            playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Title
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        // Current time
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        // Previous
        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Next
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle - secondary color
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat - secondary color
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Update the shuffle indicator based on current shuffle mode.
     *
     * @param shuffleMode The current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = secondaryColor;
            // SEQUENTIAL resets the icon with the secondary tint; SHUFFLE keeps the icon and uses
            // the primary tint; any other mode also resets the icon with the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param shuffleMode The new shuffle mode.
     * @param message     The displayed message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Store the setting in the playlist
        if (playlist != null) {
            // The local list is reshuffled each time shuffle is switched on.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Store the setting in the service playlist
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                // The service's list is reshuffled only when its order differs from the local
                // list's, so when both fields hold the same shuffled object it is not shuffled
                // twice.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the indicator
        updateShuffleIndicator(shuffleMode);

        // Save the setting
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the change before returning, so getShuffleMode reads the new value
                // right away.
                editor.commit();
            }
        }

        // Only the shuffle button passes a message; the menu entries pass null and show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator based on the current setting.
     *
     * @param repeatMode The new repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = secondaryColor;
            // OFF shows the repeat icon with the secondary tint; ONE_TRACK shows the repeat-one
            // icon and ALL_TRACKS the repeat icon, both ending with the primary tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode based on the incoming parameter.
     * @param repeatMode The current repeat mode.
     * @param message The display message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Store the setting in the service
        if (audioService != null) {
            // Unlike shuffle, repeat reaches the service through setRepeatMode instead of the
            // service playlist's field.
            audioService.setRepeatMode(repeatMode);
        }

        // Store the setting in the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicator
        updateRepeatIndicator(repeatMode);

        // Save the setting
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Saved under REPEAT_MODE, the key loadSavedRepeatMode reads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Display a Toast message, reusing the same toast.
     *
     * @param text The text to show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused and its text replaced, so repeated presses update a single toast
            // instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Only show the pause button for the current playlist
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        // Pause is shown only when playing and this is the list the service plays; otherwise play
        // is shown.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the playback UI based on current playback state.
     */
    private void updatePlaybackUi() {

        // Initialize seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // seekBar is looked up on every call; without it nothing else here is updated.
        if (seekBar != null) {
            // If this is not the active playlist, show the idle state
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Idle state: disabled bar, zero times, no-track title, no blinking, rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            // Without a track the bar stays enabled at zero; the title and time texts keep their
            // values.
            if (audioService.hasTrack()) {

                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when no title view is cached yet or the saved text
                // is null or the no-track placeholder, so messages set by the receiver stay
                // visible.
                if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeNow;
                // A position of -1 shows zero progress and "0:00"; the total time uses the same
                // rule.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeNow = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeNow = "0:00";
                }
                setCurrentTimeText(timeNow);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // If playing, update the seek bar progress again in a second.
                if (audioService.isPlaying()) {
                    // Starts the once-per-second progress loop in progressRunnable.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Not playing
                seekBar.setProgress(0);
            }

            // Handle seek action
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only on the list the service plays; the clock
                    // label follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The play and pause pair follows the service's playing flag, still limited to the
            // current list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            // Reschedules itself every 1000 ms while the service is playing; the loop ends when
            // playback stops or seekBar is null after onStop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // If playing, update the seek bar progress again in a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Artist, album and year are joined in that order inside parentheses. Example:
                // title "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Append the URL
                if (audioItem.isRemote()) {
                    // Remote items get their URI after a space.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                nowPlaying = title;
            } else {
                // An untitled item falls back to its URI; with neither, the text is empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    // Show at least the URL (untitled stream)
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the inner text is
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Saves the playlist through the playlist manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445443.PlaylistManager.action.SAVE", null, this, Audio445443_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445443_playlist.json");
        // The list is placed in the manager's static holder before the service starts, so the save
        // request finds it.
        Audio445443_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the playlist manager expansion of the playlist resources.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.MELTEREL.Audio445443.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445443_PlaylistManager.class);

        // A list built from these expander settings, with the saved modes, is placed in the
        // manager's holder before the expand request starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio445443/playlist_23";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = Audio445443.this.getShuffleMode();
        expander.repeatMode = Audio445443.this.getRepeatMode();
        expander.ownerClassName = Audio445443.this.getClass().getName();
        Audio445443_PlaylistManager.setLoadedPlaylist(expander.build());

        // Set the resource IDs in the intent for the manager to build...
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445443_track_files);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445443_track_titles);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445443_track_descriptions);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445443_track_types);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445443_playlist.json");
        // The manager is told which resource arrays to read and to save the result under the file
        // name that loadPlaylist reads.
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Kick off the service to expand the list
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING error hides it.
        showRefreshSpinner();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMilliseconds The maximum age of the saved playlist.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {

        final Intent intent = new Intent("com.MELTEREL.Audio445443.PlaylistManager.action.LOAD", null, this, Audio445443_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445443_playlist.json");
        // maxAgeMilliseconds is passed through to the manager unchanged.
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        // Kick off the playlist loader
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and state when it plays the same playlist.
     *
     * @param newPlaylist The playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or list nothing happens; otherwise the list reaches the service unless
        // the early return below is taken.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not in the same order as the activity's list, it must
                // at least be the same list or the method returns without touching the service;
                // then the service's current track is located in the new list.
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an object
                    // and then by URI. Example: a current item at service index 4 that sits at
                    // index 2 in the new order gives index 2.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem streamItem = audioService.getCurrentItem();
                        if (streamItem != null) {
                            trackIndex = newPlaylist.indexOf(streamItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(streamItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state so rows show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the playlist to the list and starts any pending auto-play.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        // Apply the playlist to the recycler view
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445443));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // Scroll restore and cache sync run even when playlist is null.
        restoreListPosition();
        startCacheSync();

        if (playlist == null || audioService == null) {
            return;
        }

        // Auto-play?
        if (autoPlayTrack >= 0) {
            // Same auto-play rule as onServiceConnected, applied when the list arrives after the
            // service.
            boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }

        else if (needsPlaylistRefresh) {
            // A refresh request plays the first track only under the same
            // stopped-or-paused-elsewhere rule.
            boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                playTrack(0);
            }
        } else {
            // Returns without clearing needsPlaylistRefresh when neither request is pending.
            return;
        }
        needsPlaylistRefresh = false;
    }

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheSync() {
        // A running pass is cancelled and a new task made each time, because an AsyncTask instance
        // can be executed only once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new Audio445443.CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * @return True if the current playlist is the playlist being played by the audio service.
     */
    private boolean isPlayingCurrentPlaylist() {

        // isSameAs decides equality; a null playlist or service gives false.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * @return True if the app can write system settings; false otherwise.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no write-settings grant to check.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * @return True if the device has a phone radio or the telephony service is unavailable.
     */
    private boolean hasNoCellSignal() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Returns true when the telephony manager is unavailable or the phone type is anything
        // other than PHONE_TYPE_NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * @return True if external storage is mounted; false otherwise.
     */
    private static boolean isExternalStorageMounted() {
        // Storage counts as available only in the MEDIA_MOUNTED state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @param text The track title text.
     */
    private void setTitleText(String text) {
        // statusText is stored even when the view is absent, so the saved state and the overwrite
        // checks see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is looked up once and cached; when it cannot be found the text is skipped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Start playback of the item at the specified index in the current playlist.
     *
     * @param index The index of the item to play.
     */
    private void playTrack(int index) {
        // The index is set on the playlist before the item is read, so the service receives the
        // list with its cursor already at index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter item or a service nothing is sent; only the playlist index changes.
        AudioItem audioItem = itemAdapter != null ? (AudioItem) itemAdapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio445443.this, audioService.getClass());
            intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi treat the title as unset and
            // write the new now-playing text.
            titleView = null;

            // If the service is not bound, the play intent itself is used to bind so
            // onServiceConnected refreshes the UI; otherwise the UI updates at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Plays the item at the specified list position.
     */
    @Override
    public final void onItemClick(int position) {

        // Negative positions are ignored.
        if (position < 0)
            return;

        // Start playback of the track
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the list to the service and sends the current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise only the
                // local cursor moves and rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a confirmation
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (getRepeatMode()) {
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
    }

    /**
     * Checks for external storage permission and then saves the specified
     * ringtone version of the audio item.
     *
     * @param requestCode The ringtone type (notification, alarm, or ringtone).
     * @param trackIndex  The track index within the playlist.
     */
    private void requestStoragePermission(final int requestCode, int trackIndex) {

        // Flag request
        this.permissionRequestCode = requestCode;
        // Code and index are stored because the permission result arrives later in
        // onRequestPermissionsResult, which reads them. The code doubles as the permission request
        // code: 1 ringtone, 2 notification, 3 alarm.
        this.permissionTrackIndex = trackIndex;

        // Proceed now if we've already got the permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // With the permission already granted the sound is set at once and the pending request
            // is cleared.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
            return;
        }

        // Explain why the permission is needed when the system suggests it
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the system suggests an explanation, the request is made only after the user
            // confirms; declining or cancelling clears the pending request.
            String message = getString(R.string.file_save_permission_request);
            showConfirmDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio445443.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio445443.this.permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio445443.this.permissionRequestCode = -1;
                            Audio445443.this.permissionTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio445443.this.permissionRequestCode = -1;
                    Audio445443.this.permissionTrackIndex = -1;
                }
            });
        } else {
            // Otherwise the system prompt is shown directly, with the sound type as request code.
            ActivityCompat.requestPermissions(Audio445443.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Asks the user to allow writing system settings.
     *
     * @param requestCode The ringtone type (notification, alarm, or ringtone).
     * @param trackIndex  The track index within the playlist.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        // The pending request is stored before the dialog so onActivityResult can resume it.
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package's write-settings grant; request
                        // code 50 is matched in onActivityResult.
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.MELTEREL"));
                        Audio445443.this.startActivityForResult(writeSettingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio445443.this.permissionRequestCode = -1;
                        Audio445443.this.permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio445443.this.permissionRequestCode = -1;
                Audio445443.this.permissionTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        // The same click listener handles both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onOk)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Called on return from Settings regardless of if they changed anything or not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from settings re-checks the grant: if it now holds, the stored request
        // continues with the storage step; if not, the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must still be set, since a cancelled dialog clears them.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the storage permission result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Empty grantResults, as when the prompt is interrupted, count as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared after every result, granted or not.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid item, not a live
     * stream, and for the ringtone type hasNoCellSignal; each failure shows its own toast.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasNoCellSignal() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param type Ringtone type constant (ringtone, alarm, or notification).
     * @return A text-only string of the specified ringtone type.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Only the three RingtoneManager types are mapped; callers in this class pass only
                // those.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    /**
     * Shows the track info dialog for the given item and stream status.
     *
     * @param audioItem  The audio item.
     * @param streamInfo The stream status.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        // The fetch state is cleared immediately; the UI work is posted to the handler created
        // with the activity.
        this.trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Remove the progress dialog first
                    removeDialog(3);

                    String shoutcastHeading = "";
                    // The comparison is by reference, so only the object returned by
                    // StreamInfo.empty() counts as no status.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // With a song title, the dialog title is the item title, a blank line,
                        // then the song title; the status text lists online state, current and
                        // unique listeners, peak, maximum and bitrate on separate lines.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineBreak + lineBreak + streamInfo.getSongTitle() : audioItem.title;
                        // A nonzero status reads as online.
                        shoutcastHeading = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastHeading += lineBreak;
                        shoutcastHeading += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcastHeading += lineBreak;
                        shoutcastHeading += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        shoutcastHeading += lineBreak;
                        shoutcastHeading += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        shoutcastHeading += lineBreak;
                        shoutcastHeading += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastHeading;
                    // Stream items show no artist, album or year.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Set flag to update properties in onPrepareDialog
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean hasNewTrackHtml(String url) {
        // A null trackInfoHtml counts as new for any non-null URL.
        return url != null && !url.equals(trackInfoHtml);
    }

    /**
     * @return True if the cached file for the given path exists.
     */
    private boolean cachedFileExists(String path) {
        // Paths are resolved through the cache service; empty paths or an unbound service count as
        // no file.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Restores the saved list position.
     */
    private void restoreListPosition() {
        // Uses the activity's private preferences; with no saved index the list scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save scroll position.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            // Save the position of the first visible item (or use 0 as
            // a fallback if the position can't be found)
            int adapterPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so row 0 is saved.
            if (adapterPosition == -1) {
                adapterPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", adapterPosition);

                    if (playlist != null) {
                        // The list's player state name and current index are saved along with the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the ad load from onCreate after the base class handles the delayed load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or expand the playlist again if needed
        if (playlistExpandable) {
            // Only expandable lists are refreshed on restart; the ad loader is reset first.
            AdLoader.reset();

            PlaylistStatus plStatus = Audio445443_PlaylistManager.getStatus(this);
            // An EXPANDED status triggers a new expansion, SAVED reloads with the day-long limit,
            // and other statuses do nothing.
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours
            }
        }
    }

    /**
     * @param outState The state to save.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // A fetch in progress is saved so onCreate can treat the restart as restoring track info.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Saved under the key onCreate reads back into trackInfoHtml.
        outState.putString("LastBad7Html", trackInfoHtml);

        // Save showing status
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the track info scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog only while it is showing; otherwise
            // the key is left out and onCreate reads 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Each key here mirrors one read in onCreate.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save whether playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}

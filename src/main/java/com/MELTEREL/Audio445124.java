package com.MELTEREL;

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
 * The activity is itself the click listener for the transport buttons and is passed to
 * PlaylistAdapter in refreshList as both the row click listener and the context menu listener, so
 * taps and long presses on rows come back to onItemClick and onCreateItemContextMenu here.
 */
public class Audio445124 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request codes for the storage permission request. Each one maps to a single RingtoneManager
     * type in requestStorageForRingtone and onRequestPermissionsResult, and the same value is kept
     * in pendingRequestCode while the user visits the write-settings screen, so the sound type
     * survives that round trip.
     */
    private static final int
        PERMISSIONS_REQUEST_SET_RINGTONE            = 1,
        PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND  = 2,
        PERMISSIONS_REQUEST_SET_ALARM_SOUND         = 3;

    /**
     * Context menu items use one of these as the group ID and the row index as the item ID, and
     * onContextItemSelected switches on the group. onCreateItemContextMenu here adds only the
     * track info, ringtone, notification, alarm and share items; the download, play, pause, stop,
     * reset and delete codes are handled in onContextItemSelected as well.
     */
    private static final int
        CONTEXTMENU_ACTION_RINGTONE             = 1,
        CONTEXTMENU_ACTION_NOTIFICATION         = 2,
        CONTEXTMENU_ACTION_ALARM                = 3,
        CONTEXTMENU_ACTION_SHARE                = 4,
        CONTEXTMENU_ACTION_SHOW_TRACK_INFO      = 6,
        CONTEXTMENU_ACTION_DOWNLOAD_AND_PLAY    = 11,
        CONTEXTMENU_ACTION_DOWNLOAD             = 12,
        CONTEXTMENU_ACTION_CANCEL_DOWNLOAD      = 13,
        CONTEXTMENU_ACTION_PLAY_TRACK           = 14,
        CONTEXTMENU_ACTION_PLAY_ITEM            = 15,
        CONTEXTMENU_ACTION_PAUSE_ITEM           = 16,
        CONTEXTMENU_ACTION_STOP_ITEM            = 17,
        CONTEXTMENU_ACTION_RESET_POSITION       = 18,
        CONTEXTMENU_ACTION_DELETE_DOWNLOAD      = 19;

    /**
     * IDs of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_PROGRESS is shown while track info is fetched, and once the result arrives it is
     * removed and DIALOG_TRACK_INFO is shown with the fetched text.
     */
    private static final int
        DIALOG_TRACK_INFO   = 2,
        DIALOG_PROGRESS     = 3;
    
    /**
     * Preference keys. The repeat and shuffle modes go to the named file returned by getPrefs,
     * while the list index, player state and current track go to the activity's own getPreferences
     * file in saveListPosition, so the two groups live in different files.
     */
    private static final String
        PREF_REPEAT_MODE    = "REPEAT_MODE",
        PREF_PLAYLIST_MODE  = "PLAYLIST_MODE",
        PREF_LIST_INDEX     = "listIndex",
        PREF_PLAYER_STATE   = "playerState",
        PREF_CURRENT_TRACK  = "currentTrack";

    /**
     * Extras read by the playback service: the index of the track to start and a player type,
     * which this activity sets to 0 wherever it sets it.
     */
    private static final String
        ARG_TRACK_INDEX         = "com.MELTEREL.extra.TRACK_INDEX",
        ARG_PLAYER_TYPE         = "com.MELTEREL.extra.PLAYER_TYPE";

    /**
     * Keys used by onSaveInstanceState and read back in onCreate, so the track-info dialog, its
     * fetched text and scroll position, a pending fetch, the last failing stream address and the
     * title text survive the activity being recreated.
     */
    private static final String
        BUNDLE_STATUS_TEXT          = "StatusText",
        BUNDLE_GETTING_TRACK_INFO   = "GettingTrackInfo",
        BUNDLE_LAST_BAD_HTML        = "LastBad7Html",
        BUNDLE_SHOWING_TRACK_INFO   = "ShowingTrackInfo",
        BUNDLE_TRACK_INFO_TITLE     = "TrackInfoTitle",
        BUNDLE_TRACK_INFO_ALBUM     = "TrackInfoAlbum",
        BUNDLE_TRACK_INFO_ARTIST    = "TrackInfoArtist",
        BUNDLE_TRACK_INFO_YEAR      = "TrackInfoYear",
        BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
        BUNDLE_TRACK_INFO_DESC      = "TrackInfoDescription",
        BUNDLE_TRACK_INFO_SCROLL    = "TrackInfoScrollY";
        
    /**
     * Only used lowercased by buildEventKey.
     */
    private static final String
        ARG_ACTIVITY_TITLE      = "Audio";

    /**
     * Key given to every PlaylistExpander built here, both the resource playlist in onCreate and
     * the playlist handed to the manager in expandPlaylist, so both paths produce lists with the
     * same key.
     */
    private static final String
    	BUILT_IN_PLAYLIST_FILE  = "Audio445124/playlist_14";
    
    private static boolean firstRun = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it with the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch color received in onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Builds the event key from the title constant, for example "Audio" gives "audio_event".
     */
    private static String buildEventKey()
    {
        return ARG_ACTIVITY_TITLE.toLowerCase() + "_event";
    }
    
    /**
     * Text last given to setTrackTitle. Handlers compare it with the no_track string to decide
     * whether the title may be overwritten or blanked, and it is saved in the instance state so
     * the title returns after recreation even before the service reconnects.
     */
    private String statusText;

    // Audio support
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set back to null in onStop, so every start cycle registers a fresh receiver
     * and none is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache connection arrives; onStop unbinds the cache service only while this is
     * true.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. While it is null, CacheSyncTask does nothing, cancel
     * needs it and is skipped, and the download and delete actions start the cache service with an
     * explicit intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync is meant to run: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels the running task.
     */
    private CacheSyncTask cacheSyncTask;
    
    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist,
         * services and cacheFileExists through it on a background thread, and returns a Boolean
         * that tells onPostExecute whether any entry changed and the rows need redrawing.
         */
        Audio445124 activity;
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Works in one of two passes. With a bound player it fixes file flags, restarts queued
         * downloads, turns stale playing states into STOPPED and marks the current item's state;
         * without a player it only fixes file flags. Both loops test isCancelled before each item,
         * so a cancelled sync stops early.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Becomes true when any entry is changed, so the adapter is redrawn once at the end
            // instead of once per item.
            boolean refreshAdapter = false;
            if (playlist != null && activity.audioCacheService != null) {
                // When storage is unavailable this is false and every cached or downloaded entry
                // counts as missing: a cached entry loses its cached flag and a DOWNLOADED entry
                // is set back to NONE.
                boolean networkAllowsCache = NetworkState.isStorageAvailable();
                // Queued downloads are only requested again when this is true.
                boolean networkAllowsQueue = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    // The player's current item is only read when the service plays this same
                    // list; otherwise the empty item is used, and since isCurrentItem is only ever
                    // used together with isPlaylistActive, it has no effect on the outcome.
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistActive
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    for (int ndx = 0; ndx < count && !isCancelled(); ++ndx) {
                        AudioItem item = playlist.getItem(ndx);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Items without a cache entry skip these checks, but the current item
                            // of the playing list can still get a state from the block further
                            // down, which does not require an entry.
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem info = activity.audioCacheService.getCacheItem(itemUri);
                                // A cached entry whose file is gone keeps its entry but loses the
                                // cached flag. A DOWNLOADED entry is promoted to cached if its
                                // file exists or reset to NONE if not, and either way the list is
                                // redrawn. Example: an entry in state DOWNLOADED with no file on
                                // disk becomes NONE and sets refreshAdapter.
                                if (info.cached) {
                                    boolean isCached =
                                            networkAllowsCache && activity.cacheFileExists(info.fileName);
                                    if (!isCached) {
                                        activity.audioCacheService.setCachedFlag(itemUri, false);
                                        refreshAdapter = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached =
                                            networkAllowsCache && activity.cacheFileExists(info.fileName);
                                    if (isCached) {
                                        activity.audioCacheService.setCachedFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    refreshAdapter = true;
                                }

                                CacheItem.CacheState state = info.state;
                                // A queued download is requested again only for a remote item that
                                // is not a live stream, and only when downloads are allowed; local
                                // items and live streams keep their state.
                                if (networkAllowsQueue && state == CacheItem.CacheState.QUEUED) {
                                    // If the song was queued, restart the download.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A playing state on an item that isn't playing becomes STOPPED.
                                    boolean isPlaying = isPlaylistActive && isCurrentItem;
                                    // Example: an item left in STREAMING after the player switched
                                    // to another playlist fails isPlaylistActive, so it becomes
                                    // STOPPED and the row is redrawn.
                                    if (!isPlaying) {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        refreshAdapter = true;
                                    }
                                }
                            }

                            // The current item of the playing list gets STREAMING or PLAYING while
                            // playing and PAUSED while paused. In any other player state continue
                            // leaves its entry as the earlier checks left it, and refreshAdapter
                            // is not touched for it.
                            if (isPlaylistActive && isCurrentItem) {
                                AudioCacheService cacheService = activity.audioCacheService;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    newState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setStatus(itemUri, newState);
                                refreshAdapter = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only file checks are made. A cached entry whose file
                    // still exists and an entry that is neither cached nor DOWNLOADED are skipped
                    // with continue; every other entry with an entry in the cache is changed and
                    // sets refreshAdapter. Playing states are left alone, since there is no player
                    // to compare them with.
                    int count = playlist.size();
                    for (int ndx = 0; ndx < count && !isCancelled(); ++ndx) {
                        AudioItem item = playlist.getItem(ndx);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem info = activity.audioCacheService.getCacheItem(itemUri);
                                if (info.cached) {
                                    boolean isCached =
                                            networkAllowsCache && activity.cacheFileExists(info.fileName);
                                    if (isCached) {
                                        continue;
                                    } else {
                                        activity.audioCacheService.setCachedFlag(itemUri, false);
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached =
                                            networkAllowsCache && activity.cacheFileExists(info.fileName);
                                    if (isCached) {
                                        activity.audioCacheService.setCachedFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                refreshAdapter = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed into a Boolean, which onPostExecute unboxes with a cast.
            return refreshAdapter;
        }
        
        /**
         * Runs on the UI thread after doInBackground. A full notifyDataSetChanged is used because
         * any number of rows may have changed state during the pass.
         */
        @Override
        protected final void onPostExecute(Object refreshAdapter)
        {
            // A sync cancelled by startCacheSync or onStop does not touch the list.
            if (!isCancelled()) {
                if ((Boolean) refreshAdapter) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // Interface to the list of audio items.
    protected RecyclerView recyclerView;
    /**
     * Built in onCreate; restoreListPosition scrolls it and saveListPosition reads the first fully
     * visible row from it.
     */
    protected LinearLayoutManager layoutManager;

    // Track info support.
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved in onSaveInstanceState while the dialog shows
     * and reapplied by a posted scrollTo in onPrepareDialog; every new fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Content of the track-info dialog. showTrackInfo fills these for live streams and the
     * metadata callback in onPrepareDialog fills them for files; a null or empty field hides its
     * heading, divider line and text in the dialog.
     */
    String
        trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_PROGRESS is shown, cleared when a
     * result, a failure or a cancel arrives, and saved across recreation so onPrepareDialog starts
     * the fetch again for the new instance.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last stream whose info came back empty. It is written from the RemoteInfoTask
     * listener and saved across recreation, and hasChangedHtml compares against it so that address
     * is not fetched again.
     */
    volatile String lastBadHtml;

    // Playlist support.
    private boolean playlistExpandable;
    private boolean refreshPending, retainingConfig;
    
    // Refresh support.
    private MenuItem refreshMenuItem;
    /**
     * progressRunning remembers a request to show the refresh progress made before the menu item
     * existed, so onCreateOptionsMenu can show it later; needRefreshAction keeps the refresh item
     * in the menu only for expandable playlists. Both are saved in the instance state.
     */
    private boolean progressRunning, needRefreshAction;

    /**
     * True while the track-info dialog is, or should be, on screen. onCreate restores it, and
     * while it or a pending fetch is set the saved playlist is loaded with a maximum age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;
    
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The list shown in the rows and handed to the player. It is null until onCreate builds it or
     * the playlist manager delivers it, and it is replaced by the service's own instance when
     * onServiceConnected finds both are the same list, so later index and mode changes act on the
     * list the player uses.
     */
    private Playlist playlist;
    private AdHelper adHelper;

    // Playback support.
    int defaultSource = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by whichever of onServiceConnected and refreshList first finds both the playlist and
     * the service ready.
     */
    private int autoPlayTrackIndex = -1;
    private int displayRotation = -1;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Looked up lazily with findViewById and then reused; onStop clears only titleView and
     * seekBar, so those two are looked up again on the next start.
     */
    private ImageButton playButton, pauseButton;

    /**
     * Reused by showToast so a new mode message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Both tints are recomputed by applyThemeColors. tintColor colors the transport controls and
     * time texts, and in the indicators a mode that is on; activeTintColor colors an indicator
     * whose mode is off.
     */
    private int tintColor = -536870913, activeTintColor = -536870913;

    // Context and options menu switches.
    private boolean
        ringtoneMenuEnabled     = true,
        notificationMenuEnabled = true,
        alarmMenuEnabled        = true,
        shareMenuEnabled        = true,
        shareActionEnabled      = true;
    
    // Service binding support.
    private boolean serviceBound = false;
    /**
     * Stops onStart from binding a second time before the first connection arrives; onStop clears
     * it together with serviceBound, but only when the bind had completed.
     */
    private boolean bindRequested = false;
    /**
     * Notified once the playback service binds, either from onStart or from playTrack when the
     * binding had been lost.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service through serviceRef; audioService is read back with
            // get(), and each use below checks it for null before calling it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            
            // Initialize the UI.
            updatePlaybackUi();

            // Start blinking now if we're paused.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused player leaves the current time blinking, so a screen that connects
                // while paused starts the blinker at once instead of waiting for the next state
                // broadcast.
                startBlinking();
            }
            
            if (playlist != null && audioService != null) {
                // If the service has no playlist, give it ours; if it has the same one, use the service's.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: a fresh service with an empty list receives this playlist with
                // autostart off, so nothing plays until the user asks. A service already playing a
                // different list is left alone, and this screen keeps its own copy.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance means later changes to the current
                        // index, shuffle or repeat act on the very list the player uses, and the
                        // adapter is switched to it so the rows show the player's state.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // Update the adapter with the new list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                
                // Start playing a new track, if requested.
                if (autoPlayTrackIndex >= 0) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    // A requested track starts only if the player is stopped, or paused on another
                    // list, so playback already running on this list is not interrupted. The
                    // request is cleared either way so it runs at most once.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            
            // Make the indicators show correctly.
            updateIndicators();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache is switched to the shared cache file and then merged with this screen's
            // own file before the sync starts, so the sync works on the entries as they stand
            // after both calls.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio445124_cache.dat");
            startCacheSync();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            adHelper = null;
        }
    };
    
    // Receives state broadcasts from the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Registered on the local broadcast manager in onStart for five actions. Every broadcast
         * is ignored unless this screen's playlist is the one the service holds, so playback
         * started from another screen never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Pay attention only if this activity's playlist is the one being played.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as its enum name, which valueOf turns back into a
                // PlaybackState; a missing or unknown name makes valueOf throw.
                String sState = intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra(ARG_PLAYER_TYPE, 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
                switch (state) {
                // Preparing shows the pause button and a zeroed seek bar and time before the first
                // position broadcast arrives.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTimeDisplay();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // The seek bar is looked up again because onStop may have cleared it. The title is
                // blanked only when it shows something other than the no_track text, so a no_track
                // title stays.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    resetTimeDisplay();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Playing rebuilds the whole control state through updatePlaybackUi, which also
                // starts the once-a-second progress updates, and resetTimeDisplay stops any pause
                // blinking.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    resetTimeDisplay();
                    break;
                case Paused:
                    // Start blinking the current time.
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Rows show each item's play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is unset, for example between
                // onStop and the next updatePlaybackUi.
                if (seekBar != null) {
                    int posInSecs = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posInSecs);
                    setCurrentTime(TimeFormatter.format(posInSecs));
                }
            } else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Display the text that comes with the broadcast.
                String text = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. When the player is stopped and the title
                // shows something other than no_track, the incoming text is replaced by an empty
                // title, matching what the Stopped branch does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playerState = audioService.getState();
                    if (playerState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
                // Display the error info.
                String sMsg = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                // Errors replace the track title, and a message of null leaves the title as it
                // was.
                if (sMsg != null) {
                    setTrackTitle(sMsg);
                }
            }
        }
    }
    
    // Handles broadcasts from the cache service; currently does nothing.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Broadcast receiver used to respond to the Set Ringtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Broadcast receiver used to respond to the Audio445124 playlist manager service.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles results from Audio445124_PlaylistManager, started by loadPlaylist,
         * expandPlaylist and savePlaylist. A failed load leads to an expansion, and both a
         * finished load and a finished expansion swap in the manager's current playlist while
         * keeping this screen's repeat and shuffle modes.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.MELTEREL.Audio445124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See whether the service plays no list or the same list as this activity.
                boolean serviceUsesPlaylist = true;
                // This is decided before playlist is replaced, so it compares the service's list
                // with the old playlist; a bound service with no list counts as using it, and an
                // unbound service never does.
                if (audioService == null) {
                    serviceUsesPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        serviceUsesPlaylist = false;
                    }
                }
                
                // Keep the repeat and shuffle modes and reapply them to the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before playlist changes, because getRepeatMode and
                // getShuffleMode fall back to the current playlist when no stored value can be
                // read.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // The manager hands the list over through a static holder, not through the
                // broadcast, so a null here means nothing was set and the screen keeps its old
                // list.
                Playlist newPlaylist = Audio445124_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the new list to the service and, where the service's list is the same
                    // list in another order, carries its current track over to the new one.
                    syncServicePlaylist(playlist);

                    // Update the adapter and store the updated list.
                    refreshList();
                    updateIndicators();
                    // Only the load branch saves here; the expansion branch does not, while the
                    // intent built in expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    
                    // Fix the UI.
                    updatePlaybackUi();
                    // A paused player needs the blinker restarted here, since updatePlaybackUi
                    // does not start it.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.MELTEREL.Audio445124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            } else if ("com.MELTEREL.Audio445124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See whether the service plays no list or the same list as this activity.
                boolean serviceUsesPlaylist = true;
                // Same test as in the load branch, again made before playlist is replaced.
                if (audioService == null) {
                    serviceUsesPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        serviceUsesPlaylist = false;
                    }
                }
                
                // Keep the repeat and shuffle modes and reapply them to the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Audio445124_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter.
                    refreshList();
                    updateIndicators();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // Hide the refresh progress, too.
                hideRefreshButton();
            } else if ("com.MELTEREL.Audio445124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.MELTEREL.Audio445124.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name. Only ERROR_EXPANDING changes the
                // screen, by hiding the refresh progress that expandPlaylist showed; other errors
                // leave it as is.
                String status = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pm_status = PlaylistStatus.valueOf(status);
                    switch (pm_status) {
                    case ERROR_EXPANDING:
                        hideRefreshButton();
                        break;
                    default:
                        // Do nothing.
                        break;
                    }
                }
            }
        }
    }
    
    // Blinks the current time while paused.
    private Blinker blinkHelper = new Blinker(
    new Runnable()
    {
        @Override
        public final void run() {
            // Does nothing while the current time view has not been looked up yet.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Each run of the blinker's runnable shows the time when this is true and hides it when false,
     * then flips it; it starts false, so the first run hides the time. How often the runnable runs
     * is up to Blinker.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    
    // Format the "currently listening to X" text from the given item.
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds a title followed by artist, album and year in parentheses, then the address for
        // remote items, and wraps the result in the listening_to string. Example: title "Song",
        // artist "A", no album, year "1999", remote item at address U gives "Song (A, 1999) U".
        // Without a title the address alone is used, and a null item formats listening_to with an
        // empty text.
        String text = "";
        if (item != null) {
            String label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // The year field fills the third slot, under the local name composer.
                String composer = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                if (hasArtist || hasAlbum || hasComposer) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasComposer) {
                            label += ", " + composer;
                        }
                    } else {
                        if (hasAlbum) {
                            label += album;
                            if (hasComposer) {
                                label += ", " + composer;
                            }
                        } else if (hasComposer) {
                            label += composer;
                        }
                    }
                    label += ")";
                }
                
                // If the item's a stream, append its address too.
                if (item.isRemote()) {
                    // The space is only added when some label text already exists, so the address
                    // never starts with a blank.
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
                text = label;
            } else {
                String sTrackURI = item.uri;
                if (sTrackURI != null && sTrackURI.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Set a ringtone, asking for the storage permission where necessary.
    private int pendingRequestCode = -1, pendingItemIndex = -1;
    /**
     * Second step of setting a sound, reached once writing system settings is allowed.
     * pendingRequestCode and pendingItemIndex record which sound type and row the request is for,
     * -1 in both meaning nothing pending. Without the storage permission it asks for it, through a
     * rationale dialog first when the platform suggests one, and the grant comes back to
     * onRequestPermissionsResult; with the permission it sets the sound at once.
     */
    private void requestStorageForRingtone(int requestCode, int indexInListView)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = indexInListView;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored request code goes out with the request, so
                            // onRequestPermissionsResult can tell the three sound types apart.
                            ActivityCompat.requestPermissions(Audio445124.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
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
                        pendingItemIndex = -1;
                    }
                };
                // OK in this dialog asks for the permission; Cancel, any other button and a
                // dismissal all clear the pending request, so a stale row index is never used
                // later.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            int ringtoneType;
            // Maps the request code to its RingtoneManager type; an unknown code does nothing here
            // but still clears the pending state below.
            switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setRingtoneFromItem(indexInListView, ringtoneType);
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneFromItem(indexInListView, ringtoneType);
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setRingtoneFromItem(indexInListView, ringtoneType);
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }
    
    // Ask the playlist manager to load the saved playlist.
    private void loadPlaylist(long maxAgeInMillisecs)
    {
        // Asks the manager to load the saved playlist file. Results come back through
        // PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to expandPlaylist. onCreate and
        // onRestart pass 86400000 ms, one day, and onCreate passes 0 while the track-info dialog
        // is being restored.
        Intent loadIntent = new Intent("com.MELTEREL.Audio445124.PlaylistManager.action.LOAD", null, this,
                Audio445124_PlaylistManager.class);
        loadIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445124_playlist.json");
        loadIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(loadIntent);
    }

    /**
     * Called with the result of the RemoteInfoTask listener, or directly with the empty info when
     * the address failed before. The task fields are cleared at once, and the dialog work is
     * posted to the handler so the views are touched on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_PROGRESS);

                    // Parse the info into strings and update the display.
                    String content = "",
                           title = "";
                    // With server info the title is the item title, two line separators and the
                    // current song, and the body lists status, current and unique listeners, peak,
                    // maximum and bitrate one per line. Example: title "T" and song "S" give "T",
                    // a blank line, then "S". With the empty info only the item title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        title = info.getSongTitle().length() > 0
                                ? item.title + sep + sep + info.getSongTitle()
                                : item.title;
                        content = "";
                        // A status of 0 reads as offline and any other value as online.
                        content += getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + sep;
                        content += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + sep;
                        content += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + sep;
                        content += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + sep;
                        content += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = content;
                    // Artist, album and year are not known for streams, so they are blanked and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }
    
    // Button click listener.
    @Override
    public void onClick(View view)
    {
        // Handles the transport buttons and the shuffle and repeat indicators by view ID; a null
        // view does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Start playing or resume playing.
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and starts the playlist's
                    // current index, or 0 without a playlist. The action and class come from the
                    // bound service, so the play intent targets whichever service object is bound.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    int nextTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra(ARG_TRACK_INDEX, nextTrackIndex);
                    playIntent.putExtra(ARG_PLAYER_TYPE, 0);
                    startService(playIntent);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause the audio.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Stop the audio.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Switch to the previous track.
                if (isPlaylistPlaying()) {
                    // Previous and next go through the service only when it holds this list.
                    // Otherwise they only move the playlist's current index and redraw the rows,
                    // so nothing starts playing.
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Switch to the next track.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle on or off.
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the button always toggles
                // between the two modes.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the 3 repeat options.
                Playlist.RepeatMode mode = getRepeatMode();
                // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, each change announced with a toast.
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    
    // Update the playback controls from the service state.
    private void updatePlaybackUi()
    {
        // The seek bar is looked up each time because onStop clears it. When this list is the one
        // the service holds, the seek bar is enabled, ranged to the service's duration and set
        // from its position; otherwise every control returns to its idle state with the no_track
        // title.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the title was never set or
                    // still reads no_track, so an error or status message shown earlier is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int posInSecs = audioService.getPosition();
                    String text;
                    // A position or duration of -1 means unknown and shows 0:00.
                    if (posInSecs != -1) {
                        seekBar.setProgress(posInSecs);
                        text = TimeFormatter.format(posInSecs);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int totalLength = audioService.getDuration();
                    text = totalLength != -1
                            ? TimeFormatter.format(totalLength)
                            : "0:00";
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        // Starts progressRunnable one second from now; it keeps reposting itself
                        // while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // Only a drag by the user seeks, and only while this list is the one playing; the
                // setProgress calls made by broadcasts and by progressRunnable arrive with
                // fromTouch false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without this list playing the seek bar is disabled, so it can't be dragged while
                // showing no track.
                seekBar.setEnabled(false);
                
                // Set the views to their default values.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                
                resetTimeDisplay();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the position and time once, then posts itself again 1000 ms later while the
     * service reports playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int posInSecs = audioService.getPosition();
                    if (posInSecs != -1) {
                        seekBar.setProgress(posInSecs);
                        setCurrentTime(TimeFormatter.format(posInSecs));
                    } else {
                        seekBar.setProgress(posInSecs);
                        setCurrentTime("0:00");
                    }

                    // Keep updating while playback is active.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };
    
    // Callback for context menu clicks: group ID = action code, item ID = track index.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item ID carries the row index and the group ID the action. An item ID of -1 means
        // the item was not built by this screen's context menu and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logEvent = false;
        int action = item.getGroupId();
        switch (action) {
        // This only records the item and shows the progress dialog; onPrepareDialog then starts
        // the actual fetch for pendingTrackItem.
        case CONTEXTMENU_ACTION_SHOW_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;
        case CONTEXTMENU_ACTION_RINGTONE:
            if (ringtoneMenuEnabled) {
                // Setting a sound needs two grants in order: writing system settings first, then
                // storage. Without the first the user is sent to the system screen, and
                // onActivityResult continues with requestStorageForRingtone once it is granted.
                if (canWriteSettings()) {
                    requestStorageForRingtone(PERMISSIONS_REQUEST_SET_RINGTONE,
                            index);
                } else {
                    requestSettingsForRingtone(PERMISSIONS_REQUEST_SET_RINGTONE,
                            index);
                }
            }
            break;
        case CONTEXTMENU_ACTION_NOTIFICATION:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageForRingtone(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND,
                            index);
                } else {
                    requestSettingsForRingtone(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND,
                            index);
                }
            }
            break;
        case CONTEXTMENU_ACTION_ALARM:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageForRingtone(PERMISSIONS_REQUEST_SET_ALARM_SOUND,
                            index);
                } else {
                    requestSettingsForRingtone(PERMISSIONS_REQUEST_SET_ALARM_SOUND,
                            index);
                }
            }
            break;
        case CONTEXTMENU_ACTION_SHARE:
            if (shareMenuEnabled) {
                // A row share sends plain text built by buildNowPlayingText; a missing playlist or
                // row shows an error toast instead, and the app name is used if the text comes out
                // empty.
                Intent shareIntent = null;
                int messageResId = -1;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String intentStr = buildNowPlayingText(audioItem);
                        if (intentStr.length() == 0) {
                            String source = ActivityUtils.getAppName(this, defaultSource);
                            intentStr = getString(R.string.listening_to, source);
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, intentStr);
                    } else {
                        messageResId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    messageResId = R.string.error_no_playlist;
                }
                if (messageResId != -1) {
                    Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        case CONTEXTMENU_ACTION_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                // Only remote items that are not live streams can be downloaded; other rows do
                // nothing.
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator, so pending
                    // intents for different downloads are kept apart instead of one replacing
                    // another.
                    int audio_callback_id = IdGenerator.next();

                    // Build the intent that starts playback once the download is done.
                    Playlist queue = playlist;
                    String title = audioItem.title;
                    // When fired, this intent asks AudioService to play this row of this playlist,
                    // and it carries the playlist ID, the manager's action prefix, the title and a
                    // PendingIntent for loading the playlist file.
                    Intent audioIntent = new Intent("com.MELTEREL.audio.action.PLAY", null,
                            this, AudioService.class);
                    audioIntent.putExtra(ARG_TRACK_INDEX, index);
                    audioIntent.putExtra(ARG_PLAYER_TYPE, 0);
                    if (queue != null) {
                        audioIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", queue.id);
                    }
                    audioIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio445124_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        audioIntent.putExtra("com.MELTEREL.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio445124_PlaylistManager.createLoadIntent(this,
                            "Audio445124_playlist.json");
                    audioIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent audioPendingIntent = PendingIntent.getService(this,
                            audio_callback_id, audioIntent, 0);

                    if (audioPendingIntent != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise the service is started with a DOWNLOAD intent carrying the
                        // address, the autoplay flag and the autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true,
                                    audioPendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT",
                                    audioPendingIntent);
                            startService(serviceIntent);
                        }
                        logEvent = true;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case CONTEXTMENU_ACTION_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // A plain download follows the same split: a DOWNLOAD intent with AUTOPLAY
                    // false while unbound, or queueDownload once bound.
                    if (audioCacheService == null) {
                        Intent actionIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        actionIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
                        actionIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                        startService(actionIntent);
                    } else {
                        audioCacheService.queueDownload(audioItem.uri);
                    }
                }
            }
            break;
        case CONTEXTMENU_ACTION_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; without it the action does nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case CONTEXTMENU_ACTION_PLAY_TRACK:
        case CONTEXTMENU_ACTION_PLAY_ITEM:
            playTrack(index);
            logEvent = true;
            break;
        case CONTEXTMENU_ACTION_PAUSE_ITEM:
            // Pause and stop act only on the current row of the list the service holds; on any
            // other row the action does nothing. Autostart is turned off first.
            if (null != audioService && null != playlist) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (isPlaylistActive && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            break;
        case CONTEXTMENU_ACTION_STOP_ITEM:
            if (null != audioService && null != playlist) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (isPlaylistActive && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            break;
        case CONTEXTMENU_ACTION_RESET_POSITION:
            // On the current row of the playing list the player seeks to 0 and the stored progress
            // is cleared; on any other row only the stored progress is cleared, which needs the
            // cache service. The rows are redrawn only when something was reset.
            if (null != audioService && null != playlist) {
                boolean isReset = false;
                boolean isListViewActive = playlist.isSameAs(audioService.getPlaylist());
                if (isListViewActive && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                    }
                    isReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                    isReset = true;
                }
                if (isReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case CONTEXTMENU_ACTION_DELETE_DOWNLOAD:
            // Without the bound cache service the file is deleted by starting the service with a
            // DELETE intent.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        Intent actionIntent = new Intent("com.MELTEREL.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        actionIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
                        startService(actionIntent);
                    } else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        if (logEvent) {
            buildEventKey();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    // Callback for the context menu.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Builds the long-press menu for one row, with the action as the group ID and the row
        // index as the item ID for onContextItemSelected. A valid index is required; the track
        // info item needs a non-null item, and the ringtone item also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXTMENU_ACTION_SHOW_TRACK_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXTMENU_ACTION_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXTMENU_ACTION_NOTIFICATION, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXTMENU_ACTION_ALARM, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXTMENU_ACTION_SHARE, index, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        // The steps after this need the content view, and the controls are wired before the
        // playlist is built, since refreshList needs recyclerView and layoutManager.
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445124_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep their own ID, so they are found below by
            // that ID.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields are only looked up while still null, so a field set earlier is kept.
        if (playButton == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultSource == -1) {
            defaultSource = ActivityUtils.getThemeColor(this);
        }

        // Restore the track info state.
        boolean keepTrackInfo;
        // A pending info fetch counts as keeping track info, which makes the playlist load below
        // pass 0 instead of one day as the maximum age.
        if (bundle != null) {
            keepTrackInfo = bundle.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = keepTrackInfo;
            lastBadHtml = bundle.getString(BUNDLE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) bundle.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                keepTrackInfo = true;
            }
            trackInfoTitle = bundle.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(BUNDLE_TRACK_INFO_DESC);
            trackInfoScrollY = bundle.getInt(BUNDLE_TRACK_INFO_SCROLL, 0);
            statusText = bundle.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so a refresh progress that was running before recreation is shown again
            // once the menu exists.
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            keepTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra, meaning nothing is started
            // automatically.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // Load, expand or build the playlist.
        if (!Audio445124_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable set of tracks goes through the playlist manager, and
            // playlistExpandable then also decides whether onRestart reloads and whether onStop
            // saves. Example: when no track info is being restored the load passes 86400000 ms,
            // one day, as the maximum age. A fixed set is built directly from the four resource
            // arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445124_track_types,
                    R.array.Audio445124_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !keepTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = BUILT_IN_PLAYLIST_FILE;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio445124_track_files, R.array.Audio445124_track_titles,
                        R.array.Audio445124_track_descriptions, R.array.Audio445124_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is already busy, a first start works out expandability again, but
            // a recreated activity keeps the flags restored above; the result then arrives through
            // PlaylistManagerReceiver.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio445124_track_types, R.array.Audio445124_track_files);
            }
            // An expansion in progress shows the refresh progress, or marks it to be shown once
            // the menu exists.
            if (Audio445124_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the tints from the toolbar theme; onToolbarSwatchReady may apply other colors
        // later.
        applyThemeColors(-1);
    }
    
    // Clean up at destruction time.
    @Override
    public void onDestroy()
    {
        // Stop the track info task.
        if (trackInfoTask != null) {
            // Cancelling here keeps a late result from posting dialog work after the activity is
            // gone.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // Dropped so a late callback does not reach the service through a destroyed activity.
        audioService = null;

        super.onDestroy();
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position. Closing the dialog by OK or by
            // cancel clears showingTrackInfo, so it is not shown again after recreation.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                }) .setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                }) .create();
            break;
        case DIALOG_PROGRESS:
            // Cancelling the progress dialog cancels a running fetch and removes the dialog, so
            // the next request builds it fresh.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    // Main menu construction.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share action stays in the menu only when shareActionEnabled is set, and the refresh
        // action only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
            
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept so showRefreshButton and hideRefreshButton can expand and
        // collapse its action view; a refresh requested earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    // Ask the user to allow writing the system settings.
    private void requestSettingsForRingtone(int requestCode, int indexInListView)
    {
        // First step of setting a sound when writing system settings is not yet allowed. The row
        // and type are recorded, then a dialog explains the request; OK opens the system screen
        // for this package, and Cancel or dismissal clears the pending request.
        pendingRequestCode = requestCode;
        pendingItemIndex = indexInListView;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The data URI names this package, so the system screen opens on this app's
                    // setting.
                    intent.setData(Uri.parse("package:com.MELTEREL"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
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
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }
    
    /**
     * Write-settings access exists as a separate grant from API level 23; older versions always
     * report it as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    // Select and set the passed track as the ringtone.
    private void setRingtoneFromItem(int indexInListView, int ringtoneType)
    {
        // Checks storage, playlist, row and type in that order before handing the item, the
        // playlist folder and the type to SetRingtoneService. Each failure shows its own toast;
        // live streams can't be set as a sound.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistItem = null;
                boolean hasTrack = playlist.isValidIndex(indexInListView);
                if (hasTrack) {
                    playlistItem = playlist.getItem(indexInListView);
                }
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        String typeString = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A plain ringtone needs a phone radio, while notification and alarm
                        // sounds do not.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", playlistItem);
                            serviceIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        // Load the content ad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded again into the same layout used in onCreate.
        AdLoader.load(this, contentAdLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The scroll position is saved before re-expanding, so refreshList can restore it once the
        // expanded list arrives.
        case R.id.refresh:
            // Re-expand the playlist.
            saveListPosition();
            expandPlaylist();
            buildEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
            String intentStr = "";
            // The service's now-playing text is preferred, followed by the address of a remote
            // item; without a track the playlist's current item is used, and if everything is
            // empty the app name.
            if (audioService != null && audioService.hasTrack()) {
                String sourceStr = audioService.getNowPlayingText();
                if (sourceStr != null && sourceStr.length() > 0 && !sourceStr.equals(getString(R.string.no_track))) {
                    intentStr = getString(R.string.listening_to, sourceStr);
                }
                AudioItem streamImpl = audioService.getCurrentItem();
                if (streamImpl != null && streamImpl.isRemote()) {
                    if (intentStr.length() > 0) {
                        intentStr += " ";
                    }
                    intentStr += streamImpl.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                intentStr = buildNowPlayingText(playlist.getCurrentItem());
            }
            
            // If the text is empty, use something generic.
            if (intentStr.length() == 0) {
                String source = ActivityUtils.getAppName(this, defaultSource);
                intentStr = getString(R.string.listening_to, source);
            }

            Intent actionIntent = new Intent(Intent.ACTION_SEND);
            actionIntent.setType("text/plain");
            actionIntent.putExtra(Intent.EXTRA_TEXT, intentStr);
            startActivity(actionIntent);
            handled = true;
            break;
        // The repeat menu items need a playlist, so without one they fall through to the
        // superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            // Stop the audio.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        // Save the current list position.
        saveListPosition();
        
        // retainingConfig is only true between onRetainCustomNonConfigurationInstance and the next
        // onPause.
        retainingConfig = false;
    }
    
    // Called just before the dialogs are displayed to update their content.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, including after recreation. DIALOG_TRACK_INFO
        // fills the dialog from the trackInfo fields; DIALOG_PROGRESS starts the fetch for
        // pendingTrackItem, so a fetch is started again for a restored pending item.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each optional field below shows its heading, divider line and text only when
            // non-empty, and otherwise hides all three, so an empty field leaves no gap in the
            // dialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title shows the track_has_no_title string rather than an empty
                    // line.
                    titleView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                
                // Year
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                
                // Shoutcast
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                
                // Description
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the last scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; an immediate scrollTo could be cut short by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // pendingTrackItem is copied to a final local so the callbacks below keep the same
            // item even after the field is cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get their info from the server, unless it failed last time.
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    // Example: if the last fetch for address U came back empty, lastBadHtml is U,
                    // hasChangedHtml(U) is false, and the dialog opens at once with only the item
                    // title.
                    boolean changedHtml = hasChangedHtml(item.uri);
                    if (changedHtml) {
                        pendingTrackItem = item;
                        RemoteInfoTask.ResultListener streamListener = new RemoteInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(StreamInfo info)
                            {
                                // An empty result records this address so the next request for it
                                // skips the fetch.
                                if (info == StreamInfo.empty()) {
                                    // An empty result records this address as failing, so the next
                                    // request for it skips the fetch.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback metadataListener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // Nothing found shows the playlist title and no tags.
                            final TrackInfo tags = info != null ? info : TrackInfo.empty();
                            // The callback may arrive off the main thread, so the dialog work is
                            // posted to the handler.
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(DIALOG_PROGRESS);
                                        // A tag title wins over the playlist title when the tags
                                        // have one.
                                        trackInfoTitle = tags.title != null && tags.title.length() > 0
                                                ? tags.title
                                                : item.title;
                                        trackInfoAlbum = tags.album;
                                        trackInfoArtist = tags.artist;
                                        trackInfoYear = tags.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset files are read from the APK through a file descriptor, other items
                    // through their URL.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metadataListener);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            // Assets are opened inside the playlist folder when one is set.
                            // Example: folder "music" and item "a.mp3" open "music/a.mp3"; an
                            // empty or null folder opens "a.mp3".
                            String assetPath = playlist != null ? playlist.folder : null;
                            String assetFile = assetPath != null && !"".equals(assetPath)
                                    ? assetPath + "/" + assetName
                                    : assetName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        } catch (IOException ex) {
                            // An asset that can't be opened closes the progress dialog without
                            // showing any info.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                        showingTrackInfo = false;
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // closed.
                if (handler != null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }

    // Check the current shuffle and repeat modes in their submenus.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu items that match the current modes. Any shuffle mode other than
        // SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than ONE_TRACK and
        // ALL_TRACKS checks repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subItem = shuffleMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subItem = repeatMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }

            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    // Result of asking for permission to write the external storage.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The permission result carries only the request code, so the row comes from
        // pendingItemIndex. A denied or empty result does nothing, and the pending state is
        // cleared in every case.
        int ringtoneType;
        switch (requestCode) {
        case PERMISSIONS_REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setRingtoneFromItem(pendingItemIndex, ringtoneType);
            }
            break;
        case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneFromItem(pendingItemIndex, ringtoneType);
            }
            break;
        case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setRingtoneFromItem(pendingItemIndex, ringtoneType);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    
    // Update the shuffle button.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL gets activeTintColor and SHUFFLE gets tintColor; SEQUENTIAL and the default
        // branch also reset the icon.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                color = activeTintColor;
                break;
            case SHUFFLE:
                color = tintColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    // Set the shuffle mode.
    private void setShuffleMode(Playlist.ShuffleMode mode, String shuffleStatus)
    {
        // Applies the mode to this playlist and to the service's playlist, which may be a
        // different object. Turning shuffle on reshuffles this list, and the service list only if
        // its order then differs, so the same object is not shuffled twice. The mode is then
        // shown, stored with commit and announced when a message is given.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: when the service holds this same object, it was just shuffled above,
                // hasSameOrder is true and no second shuffle happens.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        
        // Reset the shuffle button.
        updateShuffleIndicator(mode);
        
        // Store it.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which readStoredShuffleMode turns back with valueOf.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        
        // Show a toast explaining the new shuffle mode.
        if (shuffleStatus != null && shuffleStatus.length() > 0) {
            showToast(shuffleStatus);
        }
    }
    
    // Update the repeat button.
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // ONE_TRACK gets the repeat-one icon and the other modes the plain repeat icon; OFF is
        // tinted with activeTintColor and the two repeating modes with tintColor.
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (mode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeTintColor;
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = tintColor;
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = tintColor;
                break;
            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    // Set the repeat mode (All, Single or Off).
    private void setRepeatMode(Playlist.RepeatMode mode, String repeatStatus)
    {
        // The service gets the mode through setRepeatMode, while this playlist's field is set
        // directly, so both the player and this screen's list follow the change; the mode is then
        // stored and announced like the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        // Update the button and store the mode.
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        
        // Show a toast explaining the new repeat mode.
        if (repeatStatus != null && repeatStatus.length() > 0) {
            showToast(repeatStatus);
        }
    }
    
    // Play the tapped track.
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, which the adapter may report for a row that is gone, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventKey();
        getActivityTitleForAnalytics();
    }

    // Show a confirmation dialog.
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves OK and Cancel and tells them apart by the button
        // constant; the cancel listener covers back presses and outside taps.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Restart any pending playlist operations.
    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again and
        // a SAVED status reloads with a one-day maximum age: 24 * (60 * 60 * 1000) = 86400000 ms.
        // Any other status changes nothing.
        super.onRestart();
        
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus plStatus = Audio445124_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                long maxAgeInMillisecs = 24 * (60 * 60 * 1000);
                loadPlaylist(maxAgeInMillisecs);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Saves what onCreate reads back. A pending fetch item is saved so onPrepareDialog can
        // start it again after recreation.
        super.onSaveInstanceState(bundle);

        // Remember a pending track info request.
        if (pendingTrackItem != null) {
            bundle.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        // Also remember the last failed attempt to get info from an online stream.
        bundle.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        
        bundle.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog and saved only while the dialog is
        // showing; otherwise no value is saved and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Remember the scroll position of the dialog.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(BUNDLE_TRACK_INFO_SCROLL, trackInfoScrollY);
            }
        }

        bundle.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(BUNDLE_TRACK_INFO_DESC, trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressRunning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString(BUNDLE_STATUS_TEXT, statusText);
    }
    
    // Show a short message.
    private void showToast(String message)
    {
        // A null or empty message shows nothing; the first call creates the toast and later calls
        // reuse it with new text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    // Bind to the audio service and register the broadcast receivers.
    @Override
    public void onStart()
    {
        // Binds both services once per start cycle; bindRequested ignores a second onStart before
        // the connection arrives. The receivers are registered on the local broadcast manager, and
        // updatePlaybackUi runs now and again when the playback connection arrives, since
        // audioService may still be null here.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        
        // Connect to the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playbackIntent = new Intent("com.MELTEREL.audio.action.START", null, this,
                    AudioService.class);
            playbackIntent.putExtra(ARG_PLAYER_TYPE, 0);
            // BIND_AUTO_CREATE creates each service if needed, so the bindings alone keep them
            // alive until onStop unbinds.
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.MELTEREL.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter ringFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            ringFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringFilter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.MELTEREL.Audio445124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.MELTEREL.Audio445124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.MELTEREL.Audio445124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.MELTEREL.Audio445124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.MELTEREL.Audio445124.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }
        
        // Update the display.
        updatePlaybackUi();
    }

    // Save the playlist if necessary, unbind and unregister everything.
    @Override
    public void onStop()
    {
        // Saving happens only when the manager is not already saving or expanding, since the
        // intent built in expandPlaylist asks for a save after expanding.
        super.onStop();
        
        if (playlistExpandable && !Audio445124_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        // The sync is cancelled before unbinding so it stops reading the services.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Stopping the blinker and forcing the time visible leaves it shown even if it was hidden
        // at the moment playback was paused.
        blinkHelper.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared so the next start looks up both views again.
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    // Sets the track title text view and remembers the text.
    private void setTrackTitle(String sValue)
    {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored later.
        statusText = sValue;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(sValue);
        }
    }
    
    // Sets the value of the total time text view.
    private void setTotalTime(String value)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }
    
    // Sets the value of the current time text view.
    private void setCurrentTime(String value)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }
    
    // Start playing the given track.
    private void playTrack(int trackIndex)
    {
        // Sets the playlist's current index first, so the rows follow even without a service. If
        // the adapter has an item at that index and a service is held, the playlist goes to the
        // service with autostart off and an explicit play intent for the index is sent; a lost
        // binding is made again with the same intent.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            playIntent.putExtra(ARG_TRACK_INDEX, trackIndex);
            startService(playIntent);

            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;
            
            // Bind if necessary.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    // Show the pause button while this playlist is playing, otherwise the play button.
    private void updatePlayPauseButtons(boolean isListening)
    {
        // Exactly one of play and pause is visible. Pause shows only when the caller reports
        // playing and this list is the one the service holds, so playback from another screen
        // shows play here.
        boolean isVisible = isListening && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives the manager a playlist built with no tracks added, carrying this screen's key, modes
     * and owner class, then asks it to expand the four resource arrays, save to the playlist file
     * and answer with PLAYLIST_EXPANDED. The refresh progress shows until that answer or an
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.MELTEREL.Audio445124.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio445124_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = BUILT_IN_PLAYLIST_FILE;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager takes the seed list through a static holder, so it is set before the service
        // starts.
        Audio445124_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio445124_track_files);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio445124_track_titles);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio445124_track_descriptions);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio445124_track_types);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME",
                "Audio445124_playlist.json");
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshButton();
    }
    
    // Start a pass that brings the cache states in line, in place of one still running.
    private void startCacheSync()
    {
        // The activity is set on the task before execute so doInBackground can reach it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }
    
    private void refreshList()
    {
        // Does nothing before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // If there's no adapter, add one; otherwise give it the current playlist.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its listeners; later refreshes
            // only hand it the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio445124));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Either way, scroll to the saved list index.
        restoreListPosition();
        // Each refresh scrolls back to the saved position and starts a new cache sync for the new
        // list.
        startCacheSync();

        // Start a requested track if the service is stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            // The same check runs in onServiceConnected, so a requested track starts whichever of
            // the list and the service is ready first; the request is cleared after the first
            // attempt.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (refreshPending) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrack(0);
                }
            } else {
                // With nothing requested, refreshPending is left untouched.
                return;
            }
            refreshPending = false;
        }
    }
    
    /**
     * Opened by name in private mode, so every activity that opens the same name shares these
     * repeat and shuffle modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.MELTEREL.AudioActivity", Context.MODE_PRIVATE);
    }

    // "Accessors" for initializing the audio state.
    private Playlist.RepeatMode getRepeatMode()
    {
        // readStoredRepeatMode returns null only when getPrefs does, so the stored mode, or OFF
        // when none was stored, normally wins over the playlist and service modes.
        Playlist.RepeatMode mode = readStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same order as getRepeatMode: stored mode first, SEQUENTIAL when none was stored, and the
     * playlist or service mode only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Read the stored modes from the preferences.
    private Playlist.RepeatMode readStoredRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored name no longer matches any mode.
        return prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
            : null;
    }
    private Playlist.ShuffleMode readStoredShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }
    
    private void restoreListPosition()
    {
        // Reads the row saved by saveListPosition from the activity's own preferences, 0 when none
        // was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example before layout, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        // The player state and current index are stored alongside the scroll
                        // position.
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds this same list, whether it is playing, paused or
     * stopped; most UI updates check it so another screen's playback is not shown here.
     */
    private boolean isPlaylistPlaying()
    {
        boolean isPlaying = audioService != null
                && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isPlaying;
    }

    private boolean hasPhoneService()
    {
        boolean result = true;
        // Without a TelephonyManager the device is treated as having a phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Whether the cached file for the given path exists.
    private boolean cacheFileExists(String path)
    {
        // False without the cache service or with an empty name; otherwise the cache service gives
        // the full path and the file is checked. This runs on the sync task's background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Whether the given address differs from the one that last failed.
    private boolean hasChangedHtml(String url)
    {
        // A null address counts as unchanged, so it is never fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.MELTEREL.Audio445124.PlaylistManager.action.SAVE",
            null, this, Audio445124_PlaylistManager.class);
        saveIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445124_playlist.json");
        // The list travels through the manager's static holder, not through the intent, and is set
        // before the service starts.
        Audio445124_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Throws IllegalArgumentException for any other value, so callers pass one of the three
     * RingtoneManager types.
     */
    private int getDisplayName(int type)
	{
		int result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			result = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// Used to name the sound type in the toasts of setRingtoneFromItem.
		return getString(getDisplayName(ringtoneType));
	}

    // Start blinking the current time.
    private void startBlinking()
    {
        // Start and stop are left to Blinker; onStop and resetTimeDisplay stop it.
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

	// Stop the blinking of the current time and show it.
    private void resetTimeDisplay()
    {
        // Does nothing before currentTimeView has been looked up, so an early call leaves any
        // blinking running.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators()
    {
        // Both indicators are redrawn from the stored modes, as resolved by getShuffleMode and
        // getRepeatMode.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Show the refresh progress, or remember to show it once the menu item exists.
    private void showRefreshButton()
    {
        // Expands the refresh item's action view as a progress display. If onCreateOptionsMenu has
        // not run yet, progressRunning is set so the progress appears once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshButton()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a pending show request is dropped.
        progressRunning = false;
    }

    private void applyThemeColors(int color)
    {
        // Set the default color.
        if (color == -1) {
            // With -1 the tint becomes the toolbar theme's primary color, and the previous tint is
            // kept when the theme attribute is missing; any other value becomes the tint directly.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        // activeTintColor starts equal to the tint and is replaced by getSecondaryColor of the
        // toolbar theme when that theme exists.
        activeTintColor = tintColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), tintColor);
        }

        // Play/pause.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        // Previous, next
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with activeTintColor; updateShuffleIndicator and
        // updateRepeatIndicator recolor them for the current modes.
        ImageView mImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (mImage != null) {
            mImage.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mImage2 = (ImageView) findViewById(R.id.indicator_repeat);
        if (mImage2 != null) {
            mImage2.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }
    
    // Give the service the given playlist, keeping its current track where the lists match.
    private void syncServicePlaylist(Playlist playlist)
    {
        // Hands the given list to the service. When the service's list is the same list in a
        // different order, the service's current item is found in the new list and made current
        // there; a list that is not the same makes it return without handing anything over. The
        // order is compared against the playlist field and sameness against the parameter, and
        // both callers pass the field.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.hasSameOrder(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int currentServiceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it still points at the item the
                    // service plays; otherwise the item is searched for again.
                    if (currentServiceIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentServiceIndex),
                                audioService.getCurrentItem())) {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            // Searches by item first and then by address. Example: the service
                            // plays X at its index 2 and the new list holds X at index 5, so index
                            // 5 becomes current; an item found nowhere leaves the current index
                            // unchanged.
                            currentServiceIndex = playlist.indexOf(curItem);
                            if (currentServiceIndex == -1) {
                                currentServiceIndex = playlist.indexOfUri(curItem.uri);
                            }
                        } else {
                            currentServiceIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentServiceIndex)) {
                        playlist.setCurrentIndex(currentServiceIndex);
                    }
                }
                // The new list takes the player's state so the rows show the same play state as
                // before.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio445124_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: when access was granted and a request is pending,
        // it continues with the storage step; when access was not granted, the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageForRingtone(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
	protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor)
    {
        // A swatch of -1 leaves the control background as it was, but the theme color is applied
        // either way; a theme color of -1 makes applyThemeColors use the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing: playback continues when the user leaves.
    }
}

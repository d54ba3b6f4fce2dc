/*
 * Shows one fixed audio playlist with transport buttons, a seek bar, shuffle and repeat toggles
 * and a context menu for each track, while playback runs in AudioService and cached downloads in
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the service fields are only
 * dependable between those two calls. The playlist is either built straight from resource arrays
 * or, when it is expandable, loaded or expanded by Audio445418_PlaylistManager, which hands it
 * back through a static shared playlist and a broadcast. Shuffle and repeat modes persist in
 * SharedPreferences, and the track-info dialog state and the title text survive recreation through
 * the saved-instance Bundle.
 */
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
 * Receives clicks from the player buttons through onClick, and row taps and row context-menu
 * requests from PlaylistAdapter through onItemClick and onCreateItemContextMenu. The adapter is
 * created in refreshPlaylistAdapter with this activity passed as all three listeners.
 */
public class Audio445418 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Root view of the track-info dialog. It is inflated in onCreateDialog, filled field by field
     * in onPrepareDialog, and read in onSaveInstanceState to capture the scroll offset of its
     * ScrollView.
     */
    View trackInfoView;

    /**
     * Last text passed to setTrackTitleText, kept even when the title view is not found. Several
     * paths compare it with the no_track string to decide whether the service's now-playing text
     * may overwrite the title. It is saved in the Bundle under KEY_STATUS_TEXT.
     */
    private String statusText;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index means no valid row, and it is dropped here so that playTrack never
        // moves the playlist's current index to a negative value.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Copies the field into a local, so the null check and the reads that follow all use the
        // same playlist even if a broadcast replaces the field meanwhile.
        Playlist playlist = this.playlist;
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        AudioItem item = playlist.getItem(trackIndex);
        // Each entry stores the track index as its item id, and onContextItemSelected reads it
        // back with getItemId while the group id picks the action. With no item, the menu gets a
        // generic header and no track-info entry, but the sound and share entries below are still
        // offered.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio. hasTelephony reports true when no
        // TelephonyManager is available, so the entry shows in that case too.
        if (ringtoneAllowed && hasTelephony())
            menu.add(MENU_GROUP_SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445418_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the static ParentChecker that the static initializer
        // creates.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Context-menu group ids. They double as the permission request codes passed to
     * ActivityCompat.requestPermissions, which is why onRequestPermissionsResult switches on the
     * same constants. Groups 1 to 4 and 6 are added in onCreateItemContextMenu, and
     * onContextItemSelected handles every group listed here.
     */
    private static final int MENU_GROUP_SET_AS_RINGTONE                     = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND           = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND                  = 3;
    private static final int MENU_GROUP_SHARE                               = 4;
    private static final int MENU_GROUP_TRACK_INFO                          = 6;
    private static final int MENU_GROUP_PLAY_FROM_SELECTED                  = 11;
    private static final int MENU_GROUP_DOWNLOAD_FROM_SELECTED              = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD_FROM_SELECTED       = 13;
    private static final int MENU_GROUP_PLAY_TRACK                          = 14;
    private static final int MENU_GROUP_PLAY_ONLY_TRACK                     = 15;
    private static final int MENU_GROUP_PAUSE_TRACK                         = 16;
    private static final int MENU_GROUP_STOP_TRACK                          = 17;
    private static final int MENU_GROUP_RESUME_TRACK                        = 18;
    private static final int MENU_GROUP_DELETE_FILE                         = 19;

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. The progress dialog 3 starts the metadata fetch, and dialog 2 shows its
     * result.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstLaunch = true;

    /**
     * Set once in the static initializer below and shared by every instance; isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private int toolbarColor;

    // Used to ensure storage permission before setting as ringtone/sound
    private int pendingRequestCode = -1;
    /**
     * Holds the track index of the pending ringtone request, not a RingtoneManager type, while
     * pendingRequestCode holds the menu group. Both stay set across the asynchronous permission
     * dialog or the system settings screen, and every end of that flow, whether granted, denied or
     * cancelled, puts them back to -1, the "nothing pending" value.
     */
    private int pendingRequestType = -1;

    /**
     * Obtained in onCreate. The receivers are registered with it in onStart and removed in onStop,
     * so only broadcasts sent through LocalBroadcastManager inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // These are used when writing to the preferences, to know exactly what
    // we're looking for.
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK go into the activity-private preferences from
     * getPreferences. PLAYLIST_MODE and REPEAT_MODE go into the named PREFS_NAME file from
     * getPrefs, so the two groups live in different files.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static final String PREFS_NAME = "com.MELTEREL.AudioActivity";
    /**
     * PLAYLIST_ID keys the playlist builder, and PLAYLIST_FILENAME names the file the manager
     * loads and saves. When the cache service connects, it switches to CACHE_FILENAME and then
     * merges LEGACY_CACHE_FILENAME into it.
     */
    private static final String PLAYLIST_ID = "Audio445418/playlist_19";
    private static final String PLAYLIST_FILENAME = "Audio445418_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String LEGACY_CACHE_FILENAME = "Audio445418_cache.dat";

    private static final String AUDIO_TYPE = "Audio";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first track is played as soon as both the service and the playlist exist, and
     * the flag is cleared after that attempt. onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * These four flags gate both the context-menu entries and their handlers in
     * onContextItemSelected, so clearing one hides the action and also ignores a stale selection.
     */
    private boolean alarmAllowed = true;

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;

    private boolean shareAllowed = true;

    /**
     * When true, onCreateOptionsMenu pins the Share item to the action bar with an icon; otherwise
     * the item is removed from the menu.
     */
    private boolean shareInMenu = true;

    // Menu item so we can update it when the user clicks Refresh
    private MenuItem refreshMenuItem;

    /**
     * True when the playlist is expandable. onCreateOptionsMenu then keeps the Refresh item, whose
     * expanded action view serves as the busy indicator. It is saved in the Bundle so a recreated
     * activity keeps the item.
     */
    private boolean refreshNeeded;

    /**
     * The activity's own playlist. It may be replaced by the service's instance when both describe
     * the same list, or by the manager's shared playlist after a load or expand, so other code
     * should re-read the field rather than hold on to it.
     */
    private Playlist playlist;

    /**
     * playlistExpandable selects manager loading over a direct build. progressWhenReady records a
     * showRefreshAction call made before the menu existed, so onCreateOptionsMenu can replay it.
     */
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track-info dialog is on screen. It is cleared by the dialog's OK and cancel
     * listeners, and it decides whether onSaveInstanceState records the scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Contents of the track-info dialog, kept in fields so that onPrepareDialog can fill a
     * recreated dialog and onSaveInstanceState can store them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose metadata is being fetched. A non-null value means the progress dialog is up
     * or due, so it is saved in the Bundle and onCreate treats it like an open track-info dialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cleared in showTrackInfo and cancelled by the progress
     * dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI that isNewHtml treats as not worth fetching again; onPrepareDialog then shows
     * empty stream info for it instead of starting RemoteInfoTask. It is declared volatile so a
     * value written on another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    static {
        parentChecker = new ParentChecker();
    }

    private AdHelper adHelper;

    // Service variables
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is requested and blocks onStart from binding a second
     * time before onServiceConnected runs. onStop clears it only when the connection had
     * completed.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection to the playback service. When it connects, it merges the two playlists, runs any
     * pending auto-play and refreshes the player UI.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The flag is set before updatePlayerUi so that a later playTrack call starts the
            // service instead of binding again.
            serviceBound = true;
            updatePlayerUi();
            // A service already paused on this list makes the time label blink, the same as when a
            // Paused broadcast arrives.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // Tell it what we're playing
            if (playlist != null && audioService != null) {
                // This local is the service's playlist and hides the field. If the service has
                // none, or an empty one, it takes ours without auto-start. If it holds the same
                // list, the activity adopts the service's instance so both share the current index
                // and state, and the adapter is pointed at it. A service playing some other list
                // is left untouched.
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || (playlist.size() == 0)) {
                    audioService.setPlaylist(Audio445418.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (Audio445418.this.playlist.isSameAs(playlist)) {
                    Audio445418.this.playlist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                // If we have a track pending playback, play it
                if (autoPlayTrack >= 0) {
                    boolean sameList = Audio445418.this.playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn once the service is known, because getShuffleMode and
            // getRepeatMode can read their values from it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected, it selects the current cache file, merges
     * the legacy file into it and runs a sync pass; CacheSyncTask returns at once while
     * audioCacheService is null, so the pass has to start here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(CACHE_FILENAME);
            audioCacheService.mergeCache(LEGACY_CACHE_FILENAME);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            adHelper = null;
        }
    };

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. They must stay unchanged
     * for a recreated activity to find its values.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Extra that carries the playlist index on every play request sent to the service.
     */
    private static final String KEY_TRACK_INDEX = "com.MELTEREL.extra.TRACK_INDEX";

    private static final java.lang.String KEY_STATUS_TEXT = "StatusText";
    /**
     * Each fragment adds a comma and the value after the artist or album in formatNowPlaying, for
     * example ", Live".
     */
    private static final String FORMAT_NOW_PLAYING_ALBUM = ", %s";
    private static final String FORMAT_NOW_PLAYING_YEAR = ", %s";
    private static final String EXTRA_PLAYER_TYPE = "com.MELTEREL.extra.PLAYER_TYPE";

    /**
     * Actions for the Audio445418_PlaylistManager service. Completion of each comes back through
     * the PlaylistManager broadcasts below, not through a return value.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.MELTEREL.Audio445418.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.MELTEREL.Audio445418.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.MELTEREL.Audio445418.PlaylistManager.action.EXPAND";
    /**
     * Broadcast actions listened to in onStart. They must match the strings the services send, or
     * the receivers never fire.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.MELTEREL.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.MELTEREL.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.MELTEREL.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = "com.MELTEREL.broadcast.ERROR";
    private static final String ACTION_START = "com.MELTEREL.audio.action.START";
    private static final String ACTION_PLAY = "com.MELTEREL.audio.action.PLAY";
    private static final String BROADCAST_RINGTONE_SET = "com.MELTEREL.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.MELTEREL.SetRingtoneService.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.MELTEREL.Audio445418.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.MELTEREL.Audio445418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.MELTEREL.Audio445418.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.MELTEREL.Audio445418.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_MANAGER_ERROR = "com.MELTEREL.Audio445418.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_AUTOPLAY = "com.MELTEREL.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.MELTEREL.extra.AUTOPLAY_INTENT";
    private static final String ACTION_CACHE_DELETE = "com.MELTEREL.AudioCache.action.DELETE";
    private static final String ACTION_CACHE_DOWNLOAD = "com.MELTEREL.AudioCache.action.DOWNLOAD";
    private static final java.lang.String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the ringtone flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    private static final String EXTRA_FROM_URI = "com.MELTEREL.extra.FROM_URI";

    /**
     * -1 marks "not yet read"; onCreate fills it from the theme color. It is also passed to
     * ActivityUtils.getAppName for the share fallback text.
     */
    int defaultColor = -1;

    // Variables used to make the current time blink while paused
    private boolean timeLabelVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible. Because
     * timeLabelVisible starts false, the first tick hides the label. resetBlink stops the blinker
     * and forces the label visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the service position, then posts itself again after
     * 1000 ms while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio445418.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Created when the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set true when the system retains a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static final java.lang.String EXTRA_FILE_NAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";

    /**
     * Display rotation captured in onCreate, with -1 until then.
     */
    private int rotation = -1;

    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheSync() {
        // Only one pass runs at a time. cancel(true) makes doInBackground stop at its next
        // isCancelled check, and the activity reference must be set before execute because the
        // background thread reads it.
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Tint colors that applyToolbarColor replaces before they are first drawn on the controls.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Track to auto-play, taken from the launch intent extra, with -1 meaning none. It is reset to
     * -1 after one attempt in onServiceConnected or refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Lower-cases AUDIO_TYPE and adds a suffix, so it returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return AUDIO_TYPE.toLowerCase() + "_event";
    }

    /**
     * With -1, the accent is taken from the primary color of the toolbar theme; if that attribute
     * is missing, accentColor keeps its previous value. The secondary color starts as the accent
     * and is replaced by the theme's secondary color when the theme exists. Play, pause, previous
     * and next icons and the title and time texts get the accent, while the shuffle and repeat
     * indicators get the secondary color. onCreate calls this with -1, and onToolbarSwatchReady
     * calls it with the swatch text color.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, theme));
                accentColor = toolbarColor;
            }
        } else {
            accentColor = toolbarColor;
        }
        secondaryColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, theme), accentColor);
        }

        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) ivPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) ivPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(accentColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(accentColor);

        ImageView ivPrev = (ImageView) findViewById(R.id.prev);
        if (ivPrev != null) ivPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView ivNext = (ImageView) findViewById(R.id.next);
        if (ivNext != null) ivNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) ivShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) ivRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(accentColor);
    }

    /**
     * Builds the share text for one item. A title with extras gives "Song (Band, Live)"; with only
     * an album it gives "Song (Live)", and a title alone stays as it is. Remote items append a
     * space and the URI. With no title, the URI alone is used. A null item still returns the
     * listening_to string with an empty argument, so the result is never empty.
     */
    private String formatNowPlaying(AudioItem item) {
        StringBuilder history = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    history.append(title).append(" (");
                    if (haveArtist) {
                        history.append(artist);
                        if (haveAlbum) { history.append(String.format(FORMAT_NOW_PLAYING_ALBUM, album)); }
                        if (haveYear) { history.append(String.format(FORMAT_NOW_PLAYING_YEAR, year)); }
                    } else if (haveAlbum) {
                        history.append(album);
                        if (haveYear) { history.append(String.format(FORMAT_NOW_PLAYING_YEAR, year)); }
                    } else if (haveYear) {
                        history.append(year);
                    }
                    history.append(")");
                } else {
                    history.append(title);
                }
                if (item.isRemote()) {
                    if (history.length() > 0) history.append(" ");
                    history.append(item.uri);
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    history.append(item.uri);
                }
            }
        }
        return getString(R.string.listening_to, history.toString());
    }

    /**
     * The second argument is the track index, passed on to setAsRingtoneOrSound despite its name.
     * It is stored first, because the permission result and the rationale dialog finish
     * asynchronously and read it back from the fields. When the permission is already granted, the
     * menu group is mapped to a RingtoneManager type and the fields are cleared at once.
     */
    private void ensureStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRequestType = ringtoneType;
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown only when the system asks for one. Its OK button makes
            // the real request with pendingRequestCode, so the answer comes back to
            // onRequestPermissionsResult under the same menu-group code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE :
                                    ActivityCompat.requestPermissions(Audio445418.this, 
                                                                      new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                                                      pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE :
                                default:
                                    // Cancel, or any other button, ends the flow and clears both
                                    // pending values.
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
                return;
            }
            // No rationale is needed, so the system prompt is requested directly;
            // onRequestPermissionsResult continues from there.
            ActivityCompat.requestPermissions(this, 
                                              new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                              requestCode);
            return;
        }
        switch (requestCode) {
            case MENU_GROUP_SET_AS_RINGTONE:
                setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_SET_AS_ALARM_SOUND:
                setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of the TYPE_ constants.
     */
    private String getRingtoneTypeName(int type) {
        int name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(name);
    }

    private static boolean isExternalStorageMounted() { return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

    /**
     * Asks the manager service to read PLAYLIST_FILENAME if it is no older than ageInMillis; 0 is
     * passed when a dialog restore needs fresh data. The result arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long ageInMillis) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio445418_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, PLAYLIST_FILENAME);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(intent);
    }

    /**
     * Settings.System.canWrite exists only from API 23, and older releases need no runtime grant,
     * so they report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist or
     * item, for live streams, or for a ringtone on a device without telephony. Otherwise it hands
     * the item, the playlist folder and the type to SetRingtoneService; the outcome is broadcast
     * to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, 
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
                            Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
            Toast.makeText(this, 
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist's current index first, so the row highlight follows even when no service
     * is available. The item comes from the adapter, not the playlist, and nothing is sent to the
     * service unless both the item and the service exist. Clearing trackTitleView makes the next
     * setTrackTitleText look the view up again. When the service is not bound yet, the same play
     * intent is also used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(KEY_TRACK_INDEX, index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; the playlist, then the service, then OFF are used only when it is
     * null. Because the preference read supplies OFF as its default, the fallbacks run only
     * without a preferences object. A stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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
     * Same precedence as getRepeatMode, with SEQUENTIAL as the default value.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    /**
     * Reads the named preferences file, not the activity-private one, with OFF's name as the
     * default string.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retval = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return retval;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retval = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return retval;
    }

    /**
     * Without a TelephonyManager it answers true; otherwise any phone type except PHONE_TYPE_NONE
     * counts as telephony.
     */
    private boolean hasTelephony() {
        boolean retval = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            retval = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return retval;
    }

    /**
     * Stores the menu group and index, then asks for confirmation before opening the system
     * write-settings screen for this package. The answer comes back in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which continues with ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.MELTEREL"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    /**
     * Scrolls to the saved first row, or row 0 when nothing was saved. The list must already have
     * its adapter for the scroll to apply.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The playlist object goes to the manager through the static shared slot, not through the
     * intent, so it must be set before startService. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Audio445418_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, PLAYLIST_FILENAME);
        Audio445418_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION), along
     * with the playlist's player state and current index. commit writes synchronously before
     * returning.
     */
    private void saveListScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The view is looked up once and cached. onStop does not clear this cache, whereas
     * trackTitleView is cleared there.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * The text is recorded before the view lookup, so statusText stays current even while the
     * layout has no title view.
     */
    private void setTrackTitleText(String status) {
        statusText = status;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(status);
    }

    /**
     * True only when a service exists and holds a playlist that isSameAs treats as ours; most
     * playback UI depends on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Turns the cache entry's file name into a path through the cache service and checks the file
     * system, so it blocks on disk and is called from CacheSyncTask in the background.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Keeps the service's current track selected in a newly loaded playlist
    // and hands that playlist to the service.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service's list has a different order and is not the same list, the method returns
        // and the service keeps its own list. Otherwise the service's index is kept when it still
        // points at the service's current item; if not, the item is searched for in the loaded
        // list, first as an item and then by URI. For example, a current track now at row 5 gives
        // index 5. The service state is then copied, and the loaded list is handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.hasSameOrder(playlist)) {
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) index = loadedPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) loadedPlaylist.setCurrentIndex(index);
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shuffles our playlist when the mode is SHUFFLE. The service's playlist is shuffled
     * separately only when its order differs from ours, so a shared instance is not shuffled
     * twice. The mode is persisted with commit, and the toast appears only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null; 
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * SHUFFLE keeps the current icon and is tinted with the accent, while SEQUENTIAL resets the
     * icon and uses the secondary color. Other values take the default branch and return after
     * tinting.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and the other modes use the plain repeat icon.
     * Active modes are tinted with the accent and OFF with the secondary color, and the final
     * setColorFilter sets the tint that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist separately because they may be different
     * objects, then redraws the indicator, commits the preference and shows the message if one was
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. A
     * cancel by back or by an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, 
                                   DialogInterface.OnClickListener clickListener, 
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * One Toast is reused, so a quick second message replaces the text shown instead of queueing
     * behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showRefreshAction() {
        // If the menu item isn't ready yet, defer until onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            // The expanded action view of the Refresh item serves as the busy indicator until
            // hideRefreshAction collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * true means "playing", so the pause button is shown and play is hidden. The value is forced
     * to false when the service is not on this list, so another list's playback never shows a
     * pause button here.
     */
    private void updatePlayPauseButtons(boolean show) {
        show = show && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. When the service
     * plays this list, the bar's maximum is the track duration, the title is replaced only if it
     * is unset or still no_track, the times are filled, and the progress loop starts while
     * playing. Otherwise the bar is disabled, everything resets to "0:00" and no_track, blinking
     * stops and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            int max;
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    max = audioService.getDuration();
                    seekBar.setMax(max);
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int timeValue = audioService.getPosition();
                    if (timeValue != -1) {
                        seekBar.setProgress(timeValue);
                        timeText = TimeFormatter.format(timeValue);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    timeValue = audioService.getDuration();
                    if (timeValue != -1) {
                        timeText = TimeFormatter.format(timeValue);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. It reacts only to user drags, and seeks the
                // service only while it still plays this list, though the time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * The adapter is created once and afterwards only given the new playlist. Scroll restore and a
     * cache sync pass follow every refresh. A pending track from autoPlayTrack, or track 0 when
     * autoPlayPending is set, then plays under the same stopped-or-paused-elsewhere rule as
     * onServiceConnected; with nothing pending, the method returns and leaves autoPlayPending as
     * it is.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445418));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListScrollPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            boolean sameList = false;
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than ||. The track plays if the service is stopped, or if
                // it is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds an empty playlist carrying the key and the current modes, publishes it through the
     * static shared slot, and sends the manager the resource ids of the track arrays to fill it.
     * SAVE_AFTER_EXPANDING makes the manager save the result as well. The busy indicator stays
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Audio445418_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist expanded = builder.build();
        Audio445418_PlaylistManager.setSharedPlaylist(expanded);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445418_track_files);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445418_track_titles);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445418_track_descriptions);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445418_track_types);
        intent.putExtra(EXTRA_FILE_NAME, PLAYLIST_FILENAME);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Stops blinking and leaves the label visible, so a stop or new track never leaves the time
     * hidden. It does nothing before currentTimeView has been found.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                // Returning from the settings screen does not report the grant, so
                // canWriteSettings is checked again. When the grant is present, the stored group
                // and index continue into the storage-permission step; without the grant, the
                // request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Buttons
    @Override
    public void onClick(View view) {
        // Pause and stop send action intents to the service's class. Next and previous go to the
        // service only when it plays this list; otherwise they move the local selection and redraw
        // the rows. Play hands our playlist to the service at the current index. Shuffle toggles,
        // and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The current index may be -1 when nothing is selected; 0 is used only
                        // when there is no playlist at all.
                        intent.putExtra(KEY_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            String message = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, message);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, message);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, message);
                            break;
                        default:
                            break;
                    }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu, and the group id names the
        // action. An id of -1, or an unknown group, goes to the superclass.
        int position = item.getItemId();
        boolean retval = true;
        Intent intent;
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            // Only the item is stored here. The actual fetch starts in
                            // onPrepareDialog when the progress dialog is shown.
                            this.pendingTrackItem = item2;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_RINGTONE:
                    // The write-settings check comes first; storage permission is requested only
                    // after it, either here or after the settings screen returns.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(MENU_GROUP_SET_AS_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_AS_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_AS_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(MENU_GROUP_SET_AS_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_AS_ALARM_SOUND, position);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_TRACK:
                case MENU_GROUP_PLAY_ONLY_TRACK:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Only remote tracks that are not live streams qualify. The play request is
                // wrapped in a PendingIntent with a fresh IdGenerator request code, because
                // PendingIntents that differ only in their extras would otherwise be merged. A
                // second PendingIntent lets the service reload the playlist file. The cache
                // service downloads the file and is handed the play request; when it is not bound,
                // an intent with EXTRA_AUTOPLAY carries the same request.
                case MENU_GROUP_PLAY_FROM_SELECTED:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                            int id = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String name = item2.title;
                            intent = new Intent(ACTION_PLAY, null, Audio445418.this, AudioService.class);
                            intent.putExtra(KEY_TRACK_INDEX, position);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (currentPlaylist != null)
                                intent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
                            intent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio445418_PlaylistManager.getPackagePrefix());
                            if (name != null && !name.isEmpty())
                                intent.putExtra("com.MELTEREL.extra.TITLE", name);
                            Intent loadIntent = Audio445418_PlaylistManager.createLoadIntent(
                                    Audio445418.this, PLAYLIST_FILENAME);
                            intent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio445418.this,
                                            IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, id, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            item2.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI, item2.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio445418.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues the download directly on a bound cache service; otherwise it starts the
                // service with a download intent whose EXTRA_AUTOPLAY is false.
                case MENU_GROUP_DOWNLOAD_FROM_SELECTED:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null && item2.isRemote()
                                && !item2.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item2.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                            } else {
                                this.audioCacheService.queueDownload(item2.uri);
                                intent = null;
                            }
                            if (intent != null) startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                case MENU_GROUP_CANCEL_DOWNLOAD_FROM_SELECTED:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            this.audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Deletes through the bound cache service, or through an ACTION_CACHE_DELETE
                // intent when it is not bound.
                case MENU_GROUP_DELETE_FILE:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            if (this.audioCacheService == null) {
                                intent = new Intent(ACTION_CACHE_DELETE, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, item2.uri);
                                startService(intent);
                            } else {
                                this.audioCacheService.deleteCachedFile(item2.uri);
                            }
                        }
                    }
                    break;
                // Shares formatNowPlaying text for the selected row as plain text through
                // ACTION_SEND; a missing playlist or item gives a toast with the matching error
                // instead.
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        intent = null;
                        int errorResId = 0;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(position);
                            if (item2 != null) {
                                String text = formatNowPlaying(item2);
                                if (text.length() == 0) {
                                    String colorName = ActivityUtils.getAppName(this, defaultColor);
                                    text = getString(R.string.listening_to, colorName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case MENU_GROUP_PAUSE_TRACK:
                    // Pausing or stopping only applies when the row is the current track of the
                    // list the service is playing; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_RESUME_TRACK:
                    // Restarts the row from position 0. For the service's current track, it seeks
                    // the player and clears the stored progress; for any other row, only the
                    // stored progress in the cache service is reset. The rows are redrawn only
                    // when one of the two happened.
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            // Restart the current track from the beginning
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(
                                        playlist.getUri(position), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    retval = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retval = super.onContextItemSelected(item);
        }
        return retval;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445418_activity_title);

        // The player controls are inflated into the stub; if inflation yields no view, the stub is
        // hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so setHasFixedSize applies; the layout
        // manager is kept in a field for scroll save and restore.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) defaultColor = ActivityUtils.getThemeColor(this); 

        // Check whether we're recreating a previously destroyed instance
        boolean showTrackInfo = false;
        // Restores the dialog and title state. A pending track item also counts as an open
        // track-info dialog, because its fetch must be redone.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            showTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            showTrackInfo = showTrackInfo || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) setTrackTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra selects a row to start once the service and playlist are
            // ready, with -1 meaning none.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // While the manager is idle, an expandable list is loaded from file with a max age of 0
        // when a track-info dialog must be restored, or 86400000 ms (24 hours) otherwise. A fixed
        // list is built here from the resource arrays. While the manager is busy, nothing new
        // starts: on a fresh start only the flags are computed, and the busy indicator shows while
        // it expands.
        if (!Audio445418_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
                                                       R.array.Audio445418_track_types, 
                                                       R.array.Audio445418_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist((showingTrackInfo || showTrackInfo) 
                                 ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio445418_track_files,
                        R.array.Audio445418_track_titles,
                        R.array.Audio445418_track_descriptions,
                        R.array.Audio445418_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist is loading, so don't bother loading it again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, 
                                                           R.array.Audio445418_track_types, 
                                                           R.array.Audio445418_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio445418_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Help content ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 asks applyToolbarColor to derive the colors from the toolbar theme; the swatch color
        // replaces them later in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info dialog view is inflated anew for each created dialog. Both OK and cancel
            // clear showingTrackInfo, so a later recreation does not reopen it.
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and clears the pending item.
                // removeDialog makes the next showDialog build a fresh dialog, so onPrepareDialog
                // starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Share is pinned to the action bar or removed depending on shareInMenu. Refresh is kept only
     * for expandable playlists, and a showRefreshAction request made before the menu existed is
     * replayed here. The three-argument super call is the base class's own menu hook.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            // Move the Share item to the action bar.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Help content ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the task and dropping the references keeps a late task callback from acting
        // on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            case R.id.refresh:
                saveListScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retval = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // The share text comes from the service's now-playing text when it is meaningful,
                // plus the URI for remote tracks. Otherwise it comes from the playlist's current
                // item, and as a last resort from the app-name fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0
                    && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, statusText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String colorName = ActivityUtils.getAppName(this, defaultColor);
                    nowPlaying = getString(R.string.listening_to, colorName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                retval = true;
                break;
            // The shuffle items leave retval false, so the superclass also sees them; the repeat
            // items report handled only when a playlist exists.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    retval = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;
            default:
                break;
        }
        return retval || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, so they survive the
        // process being killed while in the background.
        saveListScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View container;
        View label;
        TextView text;
        ScrollView scrollview;

        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                // Fills the dialog from the trackInfo fields only while it is meant to be showing.
                // The title falls back to track_has_no_title. The artist, album, year, stream and
                // description rows are each hidden completely, heading included, when their value
                // is empty.
                if (!showingTrackInfo || trackInfoView == null) break;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                label = trackInfoView.findViewById(R.id.artist_heading);
                container = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (container != null) container.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (container != null) container.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.album_heading);
                container = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (container != null) container.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (container != null) container.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.year_heading);
                container = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (container != null) container.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (container != null) container.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                container = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (container != null) container.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (container != null) container.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                label = trackInfoView.findViewById(R.id.description_heading);
                container = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (container != null) container.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            final View sv = scrollview;
                            // The scroll is posted because the ScrollView has no laid-out height
                            // yet while the dialog is prepared; restoring it any sooner would
                            // scroll nothing.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) label.setVisibility(View.GONE);
                    if (container != null) container.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    // Live streams are queried remotely unless their URI equals lastBadHtml, in
                    // which case empty stream info is shown at once. Asset tracks read their
                    // metadata from an opened asset descriptor, and other tracks from their URL.
                    // Each task reports back through its callback, which must end in
                    // showTrackInfo.
                    if (pendingTrackItem.type.isLiveStream()) {
                        if (isNewHtml(pendingTrackItem.uri)) {
                            AudioItem item = pendingTrackItem;
                            this.pendingTrackItem = item;
                            Audio445418ResultListener listener = new Audio445418ResultListener(this, item);
                            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(item.uri);
                        } else {
                            showTrackInfo(pendingTrackItem, StreamInfo.empty());
                        }
                    } else {
                        AudioItem item = pendingTrackItem;
                        this.pendingTrackItem = item;
                        Audio445418TrackInfoCallback listener = new Audio445418TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = (this.playlist != null) ? this.playlist.folder : null;
                                // A folder name makes the URI a file name inside that asset folder
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + '/' + uri;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(uri);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // The asset cannot be opened, so the fetch is abandoned and a
                                // runnable posted to the UI thread shows the dialog without
                                // metadata.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio445418ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Audio445418ShowErrorToast(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current modes each time the menu opens; any
        // repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                int resId = (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) 
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(resId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatModeId;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The request code is the menu group passed to requestPermissions. On a grant, the stored
        // index is set as the matching sound type. The pending values are cleared whatever the
        // result, so a denial ends the flow.
        switch (requestCode) {
            case MENU_GROUP_SET_AS_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_SET_AS_ALARM_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background, an expandable list is refreshed according to the manager's
        // last status: EXPANDED expands again, and SAVED reloads from file with a max age of
        // 86400000 ms (24 hours).
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio445418_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the system is keeping a non-configuration instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored so onCreate can restart the metadata fetch. The scroll offset
        // is captured only while the info dialog is showing and its view exists.
        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View container = trackInfoView.findViewById(R.id.scrollview);
            if (container != null) {
                trackInfoScrollY = container.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound under the same guard, so the cache service is bound only when
        // the player is neither bound nor binding. onStop clears the guard only when the player
        // connection had completed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(ACTION_START, null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start, and onStop unregisters it and
        // nulls it, so a restart registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction(BROADCAST_PLAYLIST_MANAGER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Draws the idle or playing state right away; onServiceConnected repeats this once the
        // service is available.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Audio445418_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding follows the bound flags; after this, the activity no longer uses the
        // connection, though audioService keeps its reference until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Blinking stops and the label is left visible. The title view and seek bar are dropped so
        // the next start looks them up again, and the busy indicator is collapsed.
        blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background swatch of -1 leaves the controls bar unchanged; the text color still goes
        // to applyToolbarColor, where -1 also means "use the theme".
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A null URI is never new, so onPrepareDialog shows empty stream info for it rather than
     * fetching.
     */
    private boolean isNewHtml(String html) { return html != null && !html.equals(lastBadHtml); }

    /**
     * Called from the metadata task callbacks, so all view work is posted to the UI thread. With
     * real stream info, the dialog shows an offline or online line followed by the listener
     * counts, peak, maximum and bitrate, and the song title is added after a blank line; status 0
     * counts as offline. Without it, only the item title is shown. Artist, album and year are
     * cleared, and showDialog then lets onPrepareDialog fill the view.
     */
    void showTrackInfo(final AudioItem streamItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String streamInfoString;
                    String description;
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        streamInfoString = getString(streamInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        description = (streamInfo.getSongTitle().length() > 0) 
                                            ? streamItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                                            : streamItem.title;
                    } else {
                        description = streamItem.title;
                        streamInfoString = "";
                    }
                    trackInfoTitle = description;
                    trackInfoShoutcast = streamInfoString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = streamItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    Audio445418.this.isNewHtml(streamItem.uri);
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this list, so playback of another
     * list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The extra must hold the name of a PlaybackState constant, because valueOf throws
                // for a missing or unknown name. Preparing resets the time and shows pause,
                // Stopped clears the title unless it is no_track, Playing redraws the whole
                // player, and Paused starts blinking. Every state change redraws the rows.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text arriving after a stop is blanked while
                // the title holds something other than no_track, so a stale track name does not
                // reappear.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // Error messages replace the title text; a broadcast without a message leaves the
                // title alone.
                String message = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitleText(message);
            }
        }
    }

    /**
     * Background pass that makes cache entries agree with the files on disk and with the current
     * playback. It returns true when any entry was changed, and onPostExecute then redraws the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio445418 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changedAnything = false;
            if (playlist == null || activity.audioCacheService == null) {
                return false;
            }

            boolean cacheEnabled = NetworkState.isStorageAvailable();
            boolean downloadsEnabled = NetworkState.isDownloadAllowed();
            if (audioService != null) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                // When the service plays another list, the empty item is used so that no row
                // counts as the current track.
                AudioItem currentItem = playlistsMatch 
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();
                int size = playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) break;
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean trackMatches = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                            // A cached entry loses its flag when storage is unavailable or the
                            // file is gone. A DOWNLOADED entry without the flag gets it back if
                            // the file exists, and is otherwise reset to NONE.
                            if (cache.cached) {
                                if (!(cacheEnabled && activity.hasCachedFile(cache.fileName))) {
                                    activity.audioCacheService.setCachedFlag(uri, false);
                                    changedAnything = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.hasCachedFile(cache.fileName)) {
                                    activity.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changedAnything = true;
                            }
                            CacheItem.CacheState state = cache.state;
                            // Queued entries are handed to the download queue only when downloads
                            // are allowed, and only for remote tracks that are not live streams. A
                            // PLAYING or STREAMING mark on any row other than the service's
                            // current track becomes STOPPED.
                            if (downloadsEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playlistsMatch || !trackMatches) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedAnything = true;
                                }
                            }
                        }
                        // The service's current track is marked STREAMING or PLAYING while
                        // playing, or PAUSED while paused; a stopped service leaves its mark
                        // unchanged.
                        if (playlistsMatch && trackMatches) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changedAnything = true;
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changedAnything = true;
                            }
                        }
                    }
                }
            } else {
                // With no service, only the file checks run; the playback marks and the download
                // queue are left as they are.
                int size = playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) break;
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(uri);
                            if (cache.cached) {
                                if (!(cacheEnabled && activity.hasCachedFile(cache.fileName))) {
                                    activity.audioCacheService.setCachedFlag(uri, false);
                                    changedAnything = true;
                                }
                            } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.hasCachedFile(cache.fileName)) {
                                    activity.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changedAnything = true;
                            }
                        }
                    }
                }
            }
            return changedAnything;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only for a pass that finished without cancellation and changed
            // something, and only while the list view still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Picks up the playlist the manager publishes through its static shared slot. LOADED and
     * EXPANDED replace our playlist, give it the saved modes before the adapter is built, and sync
     * it with the service. NOT_LOADED falls back to expanding, and ERROR_EXPANDING hides the busy
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                boolean startPlayback = true;
                // Decided before our playlist is replaced. A null service gives false, a service
                // with no playlist gives true, and a service playing a list that is not ours gives
                // false, since && binds tighter than ||.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    startPlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio445418_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Restore properties we need set *before* we can create the adapter.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again right away; the expanded branch skips this
                    // because the manager was told to save after expanding.
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean startPlayback = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    startPlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio445418_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Restore properties we need set *before* we can create the adapter.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_MANAGER_ERROR.equals(action)) {
                String stateName = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and the ringtone ERROR action; its onReceive takes no
     * action on either broadcast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

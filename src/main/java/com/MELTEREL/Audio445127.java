/*
 * Shows a playlist of audio tracks in a list with a bottom control bar, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloaded copies of the
 * tracks. onCreate either builds the playlist straight from resource arrays or asks
 * Audio445127_PlaylistManager to load or expand it. Those answers come back as local broadcasts to
 * PlaylistManagerReceiver, which installs the playlist, hands it to the service and refreshes the
 * list. onStart binds both services and registers the receivers, and onStop undoes each step, so
 * the UI follows service state only between those two calls. Shuffle and repeat modes persist in
 * shared preferences and are applied to both the local playlist and the service's copy. Context
 * menu entries lead to a track info dialog, sharing, cache actions, or setting a track as a system
 * sound once the storage and write-settings permissions are in place.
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

/** Play the tracks in a playlist file. */
public class Audio445127 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog. They
     * live in a different channel from the request codes below, so the shared value 2 does not
     * clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;
    /**
     * Request codes for the permission flow. They come back in onRequestPermissionsResult, and
     * both that method and requestStoragePermission map each one to the matching RingtoneManager
     * sound type for setAsSound.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;
    /**
     * Result code for the system write-settings screen. It differs from the three sound codes, so
     * onActivityResult can recognise the return from that screen.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the maximum cache age that onCreate and
     * onRestart pass to loadPlaylist.
     */
    private static final long ONE_DAY = 86400000L;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Renaming one breaks
     * restoring state after recreation.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * This key and STATE_KEY and CURRENT_TRACK_INDEX_KEY go into the activity's own getPreferences
     * file through saveListPosition, not into the AUDIO_ACTIVITY_PREFS file.
     */
    private static final String SCROLL_POSITION_KEY = "listIndex";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat mode names below.
     * getPrefs opens it.
     */
    private static final String AUDIO_ACTIVITY_PREFS = "com.MELTEREL.AudioActivity";
    /**
     * The stored values are enum names, so loadSavedShuffleMode and loadSavedRepeatMode rebuild
     * them with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";
    private static boolean autoAdvance = true;
    /**
     * One static checker serves every instance. isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet. onCreate fills it from ActivityUtils.getThemeColor, and the share
     * paths pass it to ActivityUtils.getAppName.
     */
    int themeId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Mirrors the text last put in the title view. It is saved in the bundle, and other code
     * compares it with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * True when the track resource arrays need expanding through Audio445127_PlaylistManager. It
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * Set when track 0 should start once both the playlist and the service are available.
     * refreshList and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * The trackInfo fields hold the contents of the track info dialog. showTrackInfo fills them,
     * onPrepareDialog reads them, and they survive recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null when the menu has no refresh item. In that case showRefreshItem records its
     * request in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * replays it once the menu item is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu. It is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be visible. The OK and cancel handlers clear it, and
     * onSaveInstanceState uses it to decide whether to save the scroll position.
     */
    boolean trackInfoShowing;
    /**
     * The activity's own playlist. onServiceConnected can replace it with the service's instance
     * when the two match, so that both sides share one current index.
     */
    private Playlist playlist;
    /**
     * Null until onServiceConnected runs, and set back to null in onDestroy. Most control paths
     * check it before use.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The item whose details are being fetched. When it is non-null, the wait dialog's
     * onPrepareDialog starts a task for it, and it is saved as a Parcelable so the fetch can
     * resume after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewErrorHtml compares against this uri to decide whether a live stream's remote info is
     * fetched again. It is restored from the bundle.
     */
    volatile String lastBadHtml;
    /**
     * A Handler built with no arguments binds to the looper of the constructing thread, so posted
     * runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 in both fields means no permission request is pending. Note that pendingStorageType
     * carries the playlist position of the chosen track.
     */
    private int pendingRequestCode = -1;
    private int pendingStorageType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick successive messages replace its text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int iconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * serviceConnected and bindingInProgress together keep onStart from binding the services again
     * while a bind is already active or under way.
     */
    private boolean serviceConnected = false;
    private boolean bindingInProgress = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AdHelper adLoader;
    /**
     * Switches for the context menu entries and the toolbar share action. All of them are true
     * here.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each blinker tick to alternate the visibility of the current-time view.
     */
    private boolean titleVisible = false;
    private int lastRotation = -1;
    /**
     * The track index from the AutoPlayTrack intent extra, or -1 for none. It is played once, then
     * reset to -1 by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick toggles the current-time view, so the time blinks while playback is paused. It
     * starts on the Paused state and stops in showTitleView and onStop.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Connection for AudioService. On connect it refreshes the controls, then reconciles the local
     * playlist with the service's playlist, then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Take the service instance held by the binder
            ServiceBinder binder = (ServiceBinder) service;
            // Later code checks audioService for null before using it, so a missing service leaves
            // the UI in its no-track state.
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;
            updatePlayerUi();
            if (audioService != null) {
                // A service already paused on this playlist restarts the blinking time, matching
                // what AudioServiceReceiver does for the Paused state.
                if (isCurrentPlaylistPlaying()) {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // When both sides hold the same playlist, the activity adopts the service's
                    // instance. The adapter is rebound so rows reflect the service's current index
                    // and state.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // && binds tighter than ||, so a stopped service always plays the requested track,
                // and a paused one plays it only when paused on another playlist. Example: paused
                // on this playlist means no play, but autoPlayTrack still resets to -1.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylistPlaying) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. The audioService reference stays, which playTrack relies
            // on to decide whether to bind again.
            serviceConnected = false;
        }
    };

    /**
     * Connection for AudioCacheService. Once it is bound, the cache files are prepared and a sync
     * pass reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Take the service instance held by the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before this activity's own cache file is merged
            // into it. startCacheSync needs cacheService set, so it runs last.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio445127_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clearing adLoader on disconnect leaves no ad helper referenced after the cache
            // service goes away.
            adLoader = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445127_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The checker decides reachability with the "material" argument for this activity.
        boolean isParentReachable = parentChecker.isReachable(this, "material");
        return isParentReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the storage request
     * that was waiting for it. A refused one clears the pending values. Every result also goes to
     * the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingStorageType != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingStorageType);
                }
            } else {
                pendingRequestCode = -1;
                pendingStorageType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service as start intents.
     * Prev and next go to the service only when it holds this playlist; otherwise they just move
     * the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this playlist to the service, then asks for the current
                    // index. It falls back to index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service holds another playlist, prev only moves this list's selection
                // and redraws the rows. Nothing plays.
                if (isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on here, so a press switches it back to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newMode;
                String toast;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toast = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, toast);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * Wires the controls and restores saved state. It then obtains the playlist either directly
     * from resources or through the playlist manager, loads the ad, records the display rotation
     * and applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445127_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout. onToolbarSwatchReady
            // later looks up music_controls to colour it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, which updatePlayPauseButtons also fills
        // lazily if they are still null.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ActivityUtils.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the info dialog fields, the pending fetch and the menu flags. A non-null
        // pendingItem means a fetch was running, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // Restoring the status text also writes it into the title view right away.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so no autoplay happens.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", - 1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // This branch runs when the manager is not already loading. Expandable playlists load
        // through the manager with a one-day cache age, dropped to 0 while track info is showing
        // or being fetched. Other playlists are built synchronously from the resource arrays.
        if (! Audio445127_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio445127_track_types,
                    R.array.Audio445127_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long cacheMilliseconds = ONE_DAY;
                // Example: rotating the device during a track info fetch restores pendingItem, so
                // the playlist reloads with a 0 ms cache age.
                if (trackInfoShowing || gettingTrackInfo) {
                    cacheMilliseconds = 0;
                }
                loadPlaylist(cacheMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This key and owner must match the ones used in expandPlaylist so both build the
                // same playlist.
                expander.key = "Audio445127/playlist_15";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(
                        Audio445127.this,
                        R.array.Audio445127_track_files,
                        R.array.Audio445127_track_titles,
                        R.array.Audio445127_track_descriptions,
                        R.array.Audio445127_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = Audio445127.this.getClass().getName();
                // refreshList installs the adapter on first use and starts a cache sync pass.
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // A load is already running. Expandability is recomputed only on a fresh start,
            // because a restored bundle already holds it. An expansion in progress shows the
            // refresh spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio445127_track_types,
                        R.array.Audio445127_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio445127_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(Audio445127.this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Both OK and cancel on the info dialog clear
     * trackInfoShowing, so a later save does not reopen it. Cancelling the wait dialog stops the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                })
                .create();
        } else if (id == DIALOG_WAIT_FOR_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog1) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        // removeDialog discards the managed dialog, so it is not kept or shown
                        // again for a stale fetch.
                        Audio445127.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }

            });
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * The share action shows as an always-visible icon or is removed. The refresh item is kept
     * only when refreshNeeded, and a spinner requested earlier is replayed once refreshMenuItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = super.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(Audio445127.this, adLayout);
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the menu entries. consumed decides whether the base class still sees the item; the
     * shuffle entries set it to false after switching, so they also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The share text is the service's now-playing text, unless it is empty or equals
            // no_track, with a remote item's uri appended. Otherwise it describes the local
            // current item, and with neither it names the app.
            case R.id.share:
                String playingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    playingText = "";
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    playingText = describeItem(item2);
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                break;

            // The scroll position is saved first, then expandPlaylist starts the manager and shows
            // the spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and track state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section for artist, album, year, stream info and description is
     * shown only when its text is non-empty, and its heading and divider hide with it. For the
     * wait dialog, it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoShowing && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText = "";
                    // An empty or null title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollLayout = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollLayout != null) {
                            // Posting delays the scroll until after layout, when the description
                            // text has its height, so the saved trackInfoScrollY can take effect.
                            scrollLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollLayout.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT_FOR_TRACK_INFO) {
            // Live streams get remote info only when their uri differs from lastBadHtml; otherwise
            // they show empty info. Assets are opened from the playlist folder. Other items are
            // read by uri. Every path ends in showTrackInfo or in the callback object.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingItem = item;
                        RemoteInfoTask.ResultListener listener = new RemoteInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamInfo result) {
                                showTrackInfo(item, result);
                            }
                        };
                        RemoteInfoTask loader = new RemoteInfoTask(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio445127TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        AssetFileDescriptor descriptor = null;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give the asset path
                            // "music/a.mp3". A null or empty folder leaves the uri as it is.
                            if ((folder != null) && ! "".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            descriptor = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{ descriptor });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and item are cleared and
                            // empty info is shown on a later loop turn, after this preparation
                            // returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask localTask = new UrlInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{ item.uri });
                    }
                }
            } else {
                // With no pending item, for instance after a restore without one, the wait dialog
                // is removed once the current preparation finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio entry in each submenu that matches the current shuffle and repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu options = item.getSubMenu();
            if (options != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else{
                    shuffleId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = options.findItem(shuffleId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu options = item.getSubMenu();
            if (options != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = options.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant for one of the three sound codes sets the track stored in pendingStorageType as that
     * sound type. Only the first result is checked, since each request asks for one permission.
     * The pending values are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingStorageType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_SOUND_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingStorageType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_SOUND_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingStorageType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingStorageType = -1;
    }

    /**
     * On return for an expandable playlist, the ads reset and the manager's status decides the
     * next step. EXPANDED expands again, SAVED reloads with a one-day cache age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio445127_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is stored only when non-null, so the null check in onCreate can tell that no
     * fetch was running. The scroll offset is read from the live dialog view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, trackInfoShowing);
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services once, guarded by the two flags, then registers the service, ringtone and
     * playlist receivers through LocalBroadcastManager, which carries only in-process broadcasts.
     * updatePlayerUi shows the no-track state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The cache binding sits under the same guard, so both binds happen together or not at
        // all.
        if (!serviceConnected && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.MELTEREL.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.MELTEREL.Audio445127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.MELTEREL.Audio445127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.MELTEREL.Audio445127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.MELTEREL.Audio445127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.MELTEREL.Audio445127.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then stops the cache sync. It
     * unbinds, unregisters the receivers, stops the blinker, drops the cached views and hides the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio445127_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Leaves the time view visible, so it is not stuck hidden mid-blink when the activity
        // comes back.
        blinkHelper.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Nulling these makes setTrackTitle and the progress updater look the views up again, and
        // a null seekBar ends the progressUpdater loop.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch color of -1 leaves the bar background unchanged
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }
        // The text colour goes to applyThemeColors even when the background stays, and -1 there
        // means take the colour from the theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only for a non-null value that differs from lastBadHtml, so null counts as not new.
     * Example: with lastBadHtml "x", "y" gives true and "x" gives false. It does not update
     * lastBadHtml.
     */
    private boolean isNewErrorHtml(String html) {
        boolean isNewError = false;
        if ((html != null) && !html.equals(lastBadHtml)) {
            isNewError = true;
        }
        return isNewError;
    }

    /**
     * Records the pending request, then asks for confirmation. OK opens the system screen for this
     * package with code 50, and onActivityResult picks the request up from there. Negative or
     * cancel clear the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, int storageType) {
        pendingRequestCode = requestCode;
        pendingStorageType = storageType;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.MELTEREL"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingStorageType = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingStorageType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * When WRITE_EXTERNAL_STORAGE is already granted, it acts at once by mapping the request code
     * to a sound type. Otherwise it shows a rationale dialog or requests the permission directly,
     * and the answer arrives in onRequestPermissionsResult. storageType carries the track
     * position.
     */
    private void requestStoragePermission(final int requestCode, int storageType) {
        pendingRequestCode = requestCode;
        pendingStorageType = storageType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending code stored when the dialog opened, which
                                // matches requestCode unless another request replaced it
                                // meanwhile.
                                ActivityCompat.requestPermissions(Audio445127.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingStorageType = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingStorageType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_REQUEST: {
                    setAsSound(storageType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case NOTIFICATION_SOUND_REQUEST: {
                    setAsSound(storageType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case ALARM_SOUND_REQUEST: {
                    setAsSound(storageType, RingtoneManager.TYPE_ALARM);
                }
                break;
                default:
            }
            pendingRequestCode = -1;
            pendingStorageType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given maximum age in
     * milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long cacheMilliseconds) {
        Intent intent = new Intent("com.MELTEREL.Audio445127.PlaylistManager.action.LOAD", null,
                this, Audio445127_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445127_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMilliseconds);
        startService(intent);
    }

    /**
     * When the service holds this playlist, it enables the seek bar and shows its position and
     * duration, with -1 shown as 0:00. It replaces the title only when none is shown or it reads
     * no_track. Otherwise everything resets to the no-track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // While playing, progressUpdater is posted to run after one second and then
                    // keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it holds this playlist, but the time
                // label follows the drag either way.
                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                };
                seekBar.setOnSeekBarChangeListener(seekListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTitleView();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still gets saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Pause shows only when playing and the service holds this playlist. Otherwise play shows, so
     * one of the two buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean podcastIsPlaying = playing;

        if (podcastIsPlaying && isCurrentPlaylistPlaying()) {
            podcastIsPlaying = true;
        } else {
            podcastIsPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (podcastIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (podcastIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the seek bar and time label, then reposts itself every 1000 ms while the service
     * plays. The loop ends on pause or stop, or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.format(position);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(position);
                        String timeText = "0:00";
                        setCurrentTime(timeText);
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Null or empty messages are skipped. The shared Toast has its text replaced, so a new message
     * shows over the last one.
     */
    private void showToast(String message) {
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

    /**
     * -1 takes the primary colour of the toolbar theme when that theme resolves, and otherwise
     * keeps the current iconColor. activeIconColor comes from the theme's secondary colour
     * relative to iconColor. Transport icons and times use iconColor; the shuffle and repeat
     * indicators use activeIconColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeResId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        activeIconColor = iconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeResId), iconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(iconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(iconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(iconColor);
        }
    }

    /**
     * Switching to SHUFFLE shuffles the local playlist. The service's copy takes the mode and is
     * shuffled only if its order differs from the local one, so a shared instance is not shuffled
     * twice. The mode name is then committed synchronously, and a toast shows only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            boolean okToShuffle = (mode == Playlist.ShuffleMode.SHUFFLE);
            if (okToShuffle) {
                if (playlist != null) {
                    okToShuffle = ! serviceList.hasSameOrder(playlist);
                }
                if (okToShuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE_KEY, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in activeIconColor. SHUFFLE keeps the current
     * drawable and uses iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int foreColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    foreColor = activeIconColor;
                    break;

                case SHUFFLE:
                    foreColor = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and persists
     * the mode name. The menu path passes a null message, so no toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE_KEY, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon and
     * differ by colour, and the filter at the end is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int foreColor;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    foreColor = activeIconColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    foreColor = iconColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    foreColor = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stops the blinking and leaves the time view visible. It does nothing until the time view has
     * been found.
     */
    private void showTitleView() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Negative positions, such as an unresolved adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the list position, and
     * onContextItemSelected decodes them in the same way. The ringtone entry appears only on
     * devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                if (isPhoneSupported()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by group id with the position taken from the item id, and -1 goes to the base
     * class. Groups 1 to 3 set sounds through the permission flow, 4 shares, and 6 shows info.
     * Groups 11 to 19 download, queue, cancel, play, pause, stop, reset progress or delete cached
     * files.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            case 1: {
                if (showRingtoneOption) {
                    // Without write-settings access the system screen comes first, and
                    // onActivityResult continues to the storage request on return.
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, position);
                    }
                }
            }
            break;
            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_SOUND_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, position);
                    }
                }
            }
            break;
            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_SOUND_REQUEST, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_REQUEST, position);
                    }
                }
            }
            break;
            case 4: {
                if (showShareOption) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String sampleText = describeItem(item1);
                            if (sampleText.length() == 0) {
                                sampleText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, sampleText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            case 6: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = item1;
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
            }
            break;
            case 11: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    // Only remote tracks that are not live streams download-and-play. A PLAY
                    // intent for the service is wrapped in a PendingIntent, along with a load
                    // intent so the playlist can be reloaded, and it fires after the download.
                    // Without a bound cache service, a DOWNLOAD start intent carries the same
                    // PendingIntent.
                    if (item1 != null && item1.isRemote() && !item1.type.isLiveStream()) {
                        // PendingIntents with equal intents and the same request code are reused,
                        // so fresh ids from IdGenerator keep each play request separate.
                        int requestCode = IdGenerator.next();
                        Playlist queue = playlist;
                        String title = item1.title;
                        intent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
                        intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                        if (queue != null) {
                            intent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", queue.id);
                        }
                        intent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445127_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.MELTEREL.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio445127_PlaylistManager.createLoadIntent(this, "Audio445127_playlist.json");
                        intent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true, pendingPlay);
                            } else {
                                intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MELTEREL.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                intent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if ((item1 != null) && item1.isRemote()) {
                        if (!item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item1.uri);
                            } else {
                                intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MELTEREL.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            break;
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
            }
            break;
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Matches group 17 but sends pause instead of stop.
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when the service holds this same playlist and
                        // the position is its current track.
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Context context = this;
                            Class<?> target = audioService.getClass();
                            intent = new Intent(audioService.getPauseAction(), null, context, target);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Context context = this;
                            Class<?> target = audioService.getClass();
                            intent = new Intent(audioService.getStopAction(), null, context, target);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            // For the current track of the service's playlist, playback seeks to 0 and the cached
            // progress resets. For other tracks only the cached progress resets, and only with a
            // bound cache service. The rows redraw only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                        } else {
                            intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MELTEREL.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a null check meant nothing was done.
        return true;
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist and the player
     * state. activity must be set before execute, because doInBackground reads its fields.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio445127 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * For each item with a cache entry, a cached flag is cleared if the file is missing, and a
         * DOWNLOADED entry becomes cached or NONE depending on whether its file exists. Queued
         * items are re-queued when downloads are allowed. A stale PLAYING or STREAMING entry
         * becomes STOPPED, and the service's current item gets STREAMING, PLAYING or PAUSED. It
         * returns whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            String uri;
            // Reads the playlist and the service once on the background thread; the loops check isCancelled
            // so onStop can stop the pass early.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean okToKeep = NetworkState.isStorageAvailable();
                boolean downloading = NetworkState.isDownloadAllowed();
                boolean playlistIsPlaying = false;
                AudioItem currentItem = null;
                if (audioService != null) {
                    playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, the comparison is against
                    // AudioItem.empty() rather than null.
                    currentItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem itemInPlaylist = playlist.getItem(index);
                        if (itemInPlaylist == null) {
                            continue;
                        }
                        uri = itemInPlaylist.uri;
                        boolean matchesCurrentItem = itemInPlaylist.isSameAs(currentItem);
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);
                            if (item.cached) {
                                boolean isCached = false;
                                // When storage is unavailable, isCached stays false, so every
                                // entry flagged as cached loses its flag. Example: unmounting
                                // storage clears them all in one pass.
                                if (okToKeep) {
                                    if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(item.fileName));
                                        isCached = file.exists();
                                    }
                                }
                                if (!isCached) {
                                    activity.cacheService.setCachedFlag(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = false;
                                if (okToKeep) {
                                    if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(item.fileName));
                                        isCached = file.exists();
                                    }
                                }
                                if (isCached) {
                                    activity.cacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // Only remote, non-live items are re-queued, matching the rule that
                            // applies to manual downloads.
                            if (downloading && (state == CacheItem.CacheState.QUEUED)) {
                                if (itemInPlaylist.isRemote() && (! itemInPlaylist.type.isLiveStream())) {
                                    activity.cacheService.queueDownload(itemInPlaylist.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (! (playlistIsPlaying && matchesCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        if (playlistIsPlaying && matchesCurrentItem) {
                            boolean isPlaying = audioService.isPlaying();
                            if (isPlaying) {
                                boolean streaming = audioService.isStreaming();
                                if (streaming) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else {
                                boolean paused = audioService.isPaused();
                                if (paused) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file-existence checks run, and no playing states
                    // are touched.
                    int size = playlist.size();
                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem itemInPlaylist = playlist.getItem(index);
                        if (itemInPlaylist == null) {
                            continue;
                        }
                        uri = itemInPlaylist.uri;
                        if (activity.cacheService.hasEntry(uri)) {
                            CacheItem item = activity.cacheService.getCacheItem(uri);
                            if (item.cached) {
                                boolean isCached = false;
                                if (okToKeep) {
                                    if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(item.fileName));
                                        isCached = file.exists();
                                    }
                                }
                                if (!isCached) {
                                    activity.cacheService.setCachedFlag(uri, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = false;
                                if (okToKeep) {
                                    if (activity.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(item.fileName));
                                        isCached = file.exists();
                                    }
                                }
                                if (isCached) {
                                    activity.cacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, and a cancelled or unchanged pass leaves the
            // list alone.
            boolean changed = (Boolean)result;
            if (! isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name
     * matches no constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The saved mode wins. The playlist, the service and finally SEQUENTIAL are consulted only
     * when the loader returns null.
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Sets the local index, then takes the item from the adapter at that index. It plays only when
     * both the item and the service exist. When the connection flag is down but a service
     * reference remains, it binds again with the same intent; otherwise it refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
            startService(i);
            // Nulling titleView makes the next setTrackTitle find the view again.
            titleView = null;
            if (! serviceConnected) {
                bindingInProgress = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
     * item then has a space and its uri appended. Without a title only the uri is used, and the
     * result always goes through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String trackText = "";
        String title = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                Boolean hasArtist = ((artist != null) && (artist.length() > 0));
                Boolean hasAlbum = ((album != null) && (album.length() > 0));
                Boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    String uri = item.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += uri;
                }
                trackText = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Needs mounted external storage, a playlist and a valid position. Live streams cannot be set,
     * and ringtones are refused on devices without telephony. Otherwise SetRingtoneService gets
     * the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! isPhoneSupported()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Context context = this;
                    Class<?> target = SetRingtoneService.class;
                    Intent intent = new Intent(context, target);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value.
     * The callers shown pass only those three.
     */
    private String getSoundTypeName(int type) {
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * True whenever the service holds the same playlist, whether that playlist is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if ((audioService != null) && (playlist != null)) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            isPlaying = samePlaylist;
        }
        return isPlaying;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it marks the request
     * as pending so onCreateOptionsMenu can show it later.
     */
    private void showRefreshItem() {
        boolean pending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as unsupported, and a missing telephony manager counts as
     * supported.
     */
    private boolean isPhoneSupported() {
        boolean supported = true;
        TelephonyManager telephonyManager = null;
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            supported = false;
        }
        return supported;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * Clears the task and the pending item at once, then on the UI thread removes the wait dialog,
     * fills the info fields and shows the info dialog. Artist, album and year are cleared, and the
     * description comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    String shoutcastText = "";
                    // The empty sentinel is checked by identity. Any other result adds its song
                    // title after a blank line and builds the online or offline status, listener,
                    // peak, maximum and bitrate lines.
                    if ((result != null) && (result != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        String detail = result.getSongTitle();
                        StringBuilder builder = new StringBuilder();
                        if (detail.length() > 0) {
                            builder.append(item.title);
                            builder.append(lineSeparator);
                            builder.append(lineSeparator);
                            builder.append(detail);
                            trackInfoTitle = builder.toString();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        builder.setLength(0);
                        // A nonzero status selects the online text and 0 selects offline.
                        int status = result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        builder.append(getString(status));
                        builder.append(lineSeparator);

                        builder.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        builder.append(lineSeparator);

                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        builder.append(lineSeparator);

                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        builder.append(lineSeparator);

                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));

                        shoutcastText = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Lower-casing "Audio" gives the name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reacts only while the service holds this playlist. State changes update the controls and
     * then redraw the list. Position changes move the seek bar, and the text and error broadcasts
     * replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;

            if (! isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
                int sourceType = intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name, since valueOf throws
                // otherwise.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTitleView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showTitleView();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showTitleView();
                        // A stopped player blanks the title, unless the title already reads
                        // no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                }
            } else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, new text is replaced by an empty title
                // unless the title already reads no_track.
                if ((trackText == null) || (trackText.length() == 0)) {
                    trackText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                }
                setTrackTitle(trackText);
            } else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles the playlist manager's answers. Loaded and expanded playlists replace the local one
     * and are handed to the service. A failed load starts an expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;
            if ("com.MELTEREL.Audio445127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist is replaced, and it also counts a service
                // with no playlist, unlike isCurrentPlaylistPlaying(). The method call further
                // down runs after the replacement.
                boolean isCurrentPlaylistPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist can return null, in which case nothing in the activity
                // changes for this broadcast.
                Playlist loadedPlaylist = Audio445127_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager.
                    savePlaylist();
                    if (isCurrentPlaylistPlaying) {
                        // We need to update the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (isCurrentPlaylistPlaying()) {
                        if (audioService != null) {
                            state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.MELTEREL.Audio445127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the tracks are rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.MELTEREL.Audio445127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylistPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio445127_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylistPlaying) {
                        // We need to update the service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner hides even when no playlist came back. The expand request asked the
                // manager to save, so no save is started here.
                hideRefreshItem();
            } else if ("com.MELTEREL.Audio445127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.MELTEREL.Audio445127.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusAsString = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                if (statusAsString != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Both callers pass the playlist field itself, so playlist and newPlaylist are the same
        // here. A service playlist in a different order that is not the same playlist makes it
        // return without handing anything over. A service with no playlist simply receives the new
        // one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service index 3 points at item X while the service is playing
                    // Y. Y is then looked up in the new playlist by item, then by uri, and the
                    // match becomes the current index.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item in the service the index becomes -1, which
                            // isValidIndex rejects, so the new playlist keeps its own selection.
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The new playlist takes over the service's playback state before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The playlist is registered as the manager's current playlist before the SAVE action starts
     * for the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445127.PlaylistManager.action.SAVE", null,
                this, Audio445127_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445127_playlist.json");
        Audio445127_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the stored first visible row, which defaults to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(Audio445127.SCROLL_POSITION_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The player state name and the
            // current index are saved beside it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == - 1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(Audio445127.SCROLL_POSITION_KEY, index);
                    if (playlist != null) {
                        ed.putString(Audio445127.STATE_KEY, playlist.playerState.name());
                        ed.putInt(Audio445127.CURRENT_TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Uses the same key and owner as the non-expandable path in onCreate. It registers the
     * expander's playlist with the manager and passes the track resource ids for the manager to
     * expand, with a save afterwards. The spinner shows until an EXPANDED or ERROR broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445127.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio445127_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio445127/playlist_15";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio445127.this.getClass().getName();
        Audio445127_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445127_track_files);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445127_track_titles);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445127_track_descriptions);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445127_track_types);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445127_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheSync() {
        // The old task's loops check isCancelled, so cancelling stops it at the next item, and its
        // onPostExecute skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and later only
     * rebinds the playlist. It then restores the scroll position and starts a cache sync.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio445127));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null) {
            if (audioService != null) {
                // Autoplay follows the same rule as onServiceConnected: a stopped service, or one
                // paused on another playlist. Without a service autoPlayPending stays set, and
                // onServiceConnected handles it later.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylistPlaying) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylistPlaying) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

}

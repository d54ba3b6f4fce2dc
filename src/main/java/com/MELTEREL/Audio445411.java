/*
 * Runs an audio playlist screen that shows a track list with transport controls, plays it through
 * a bound playback service and keeps download state in step with a bound cache service. The
 * playlist comes from one of two sources. It is built straight from resource arrays, or, when
 * those arrays call for expansion, it comes from the playlist manager service, whose broadcasts
 * swap in the shared playlist that service built. onStart binds both services and registers three
 * local receivers; onStop saves the list, unbinds and unregisters. The playback connection
 * callback merges this screen's list with the service's before running any pending auto-play.
 * Shuffle and repeat modes persist in shared preferences and are written into both this list and
 * the service's.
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
 * Acts as the click listener for its own control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows. Row taps therefore reach playTrackAt through onItemClick, and
 * row menus are built in onCreateItemContextMenu and decoded in onContextItemSelected.
 */
public class Audio445411 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    // checks at runtime whether the parent activity is reachable
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts at -1 and is filled once in onCreate with the theme color. The share fallbacks pass
     * it to ActivityUtils.getAppName.
     */
    int defaultTheme = -1;
    private int toolbarColor;
    /**
     * Last text put in the track title. setTrackTitleText keeps it in step, it survives recreation
     * under StatusText, and several checks compare it with the no-track string before overwriting
     * the title.
     */
    private String statusText;
    /**
     * Set from the binder on connect and nulled only in onDestroy, so it keeps its value after
     * onStop unbinds. Nearly every use tests it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Current cache sync pass. startCacheSync cancels and replaces it, and onStop cancels it and
     * clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState read its children, so it stays null until that dialog has been created
     * once.
     */
    private View trackInfoView;
    /**
     * Track info dialog content. showTrackInfo fills these fields, onPrepareDialog renders them
     * and onSaveInstanceState carries them across recreation, so a reopened dialog shows the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up. It is saved as a parcelable, and a
     * non-null value after recreation marks the screen as recreating, which makes onCreate request
     * the saved playlist with a zero age.
     */
    AudioItem pendingItem;
    /**
     * Running info task. It is cancelled in onDestroy and when the progress dialog is cancelled,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URL that isNewBadHtml compares against. A live stream whose URL equals it gets empty info at
     * once, with no remote task. The value is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need the playlist manager to expand them. In that case the
     * list is loaded, saved and refreshed through that service rather than built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are ready.
     * refreshPlaylistView and the connection callback reset it to false after acting on it.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while refreshNeeded is true and null otherwise. While it is
     * null, startRefreshAnimation can only record refreshSpinning for later.
     */
    private MenuItem refreshItem;
    /**
     * Pending spin request: true when the animation was asked for before the menu existed.
     * onCreateOptionsMenu starts the spin, and startRefreshAnimation then clears the flag.
     */
    private boolean refreshSpinning;
    /**
     * Whether the menu keeps the refresh item. It is true when the playlist is expandable, and it
     * is saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be up. Its OK and cancel handlers clear it, and
     * it is saved so a recreated screen can restore the dialog content.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It is compared with the service's list through isSameAs to decide
     * whether service state applies here, and it is replaced by the manager's shared list on load
     * or expand.
     */
    private Playlist playlist;
    private AdHelper cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both are -1 when no ringtone action is waiting. Otherwise they hold the context menu group
     * (1 ringtone, 2 notification, 3 alarm) and the track position, kept while a permission dialog
     * or the system settings screen is open.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so successive messages replace one another.
     */
    private Toast toast = null;
    /**
     * Accent and tint start at the same fixed color until applyThemeColors replaces them. The
     * accent colors the transport controls and active mode icons, the tint the inactive mode
     * icons.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback and bindRequested when bindService is called.
     * onStart binds only when both are false, so a bind still in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flags for the context menu entries and for pinning share to the action bar, all true as
     * initialized here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    private boolean timeBlinkVisible = false;
    /**
     * Built by the no-argument Handler constructor on the thread that creates the activity, so its
     * posts run on that thread's looper. showTrackInfo and onPrepareDialog use it to defer dialog
     * work.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when there is none. The
     * first path that sees both a playlist and a bound service consumes it.
     */
    private int autoPlayTrack = -1;
    private boolean cacheBound;
    /**
     * Bound cache service, set on connect. CacheSyncTask and several context actions use it when
     * it is bound and fall back to intents when it is not.
     */
    private AudioCacheService cacheService;
    /**
     * Binding callback for the playback service. It reconciles the two playlists and then runs any
     * pending auto-play, so it relies on playlist having been set by onCreate or by the manager's
     * broadcast.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through serviceRef. The null checks that follow cover a
            // null result from get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // When the service is paused on this same list, the current time starts blinking,
            // matching the Paused branch of the state receiver.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three outcomes. A non-empty service list equal to ours replaces the
                // local copy, so the rows and the service share one object. A non-empty different
                // list is left untouched. A null or empty one receives ours, without auto-start.
                if (servicePlaylist != null &&
                        servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing startPosition before setAutoStart(false) keeps the service from
                        // jumping to an old offset when it is next told to play.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);    // don't auto-play
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);    // don't auto-play
                }
                // Pending auto-play plays the intent's track only if the service is stopped or is
                // paused on another list. Either way both auto-play requests are cleared, so they
                // do not fire again on a later bind.
                if (autoPlayTrack >= 0) {
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The mode icons are redrawn here because getShuffleMode and getRepeatMode can fall
            // back to the service's modes once it is bound.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Cache service binding. On connect it selects and merges the cache data files, and only then
     * runs a cache sync over the current playlist, which reads the entries.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The order is kept as switchCache, then mergeCache, then startCacheSync, so the sync
            // sees the merged entries.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio445411_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Each run flips the current time view between visible and invisible. The Blinker is started
     * while playback is paused, and stopTimeBlink stops it and leaves the view visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the current time from the service, then reposts itself one second
     * later while the service is playing. Once playback stops, the chain ends by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int secs = audioService.getPosition();
            // A position of -1 means there is none. The bar still receives -1, which ProgressBar
            // clamps to its minimum, and the text shows 0:00.
            if (secs != -1) {
                seekBar.setProgress(secs);
                setCurrentTimeText(TimeFormatter.format(secs));
            }
            else {
                seekBar.setProgress(secs);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the analytics event name by lowercasing the word and appending a suffix, which gives
     * audio_event.
     */
    private static String getEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Audio".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445411_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the controls and the list and restores saved state. It then obtains the playlist by
     * one of three routes: a load request to the playlist manager, a direct build from resource
     * arrays, or waiting on a manager that is already busy. Binding to the services waits for
     * onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445411_activity_title);
        // inflate the music controls into their stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each lookup runs only while its field is empty. The controls are optional, so a missing
        // button simply gets no listener.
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
        // The layout must provide R.id.recycler: it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTheme == -1) {
            defaultTheme = ActivityUtils.getThemeColor(this);
        }
        boolean recreating = false;
        // Restores the dialog, status and menu state that onSaveInstanceState wrote, key by key,
        // so a recreated screen shows the same title and track info.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means an info fetch was under way, and that marks the screen
            // as recreating.
            recreating = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. Any other value is kept until both the service and the
            // playlist are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);  // -1 for no auto-play
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // while the playlist manager is loading or expanding, wait for its broadcast instead
        if (!Audio445411_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable decides from the track types and files whether the arrays need
            // expanding. An expandable list is loaded from the manager's saved file; a plain one
            // is built here at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio445411_track_types,
                    R.array.Audio445411_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Worked value: 24*60*60*1000 = 86,400,000 ms. A zero age is passed instead when
                // the track info dialog is showing or an info fetch was restored.
                long maxAge = (showingTrackInfo || recreating) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);   // saved playlist expires after one day
            }
            else {
                // Builds the list directly from four parallel resource arrays under a fixed key.
                // The modes come from getShuffleMode and getRepeatMode and the activity's class
                // name is set as owner; the list is then bound to the rows.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio445411/playlist_18";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio445411_track_files,
                        R.array.Audio445411_track_titles,
                        R.array.Audio445411_track_descriptions,
                        R.array.Audio445411_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // With the manager busy, a fresh start still works out whether the list is expandable,
            // so the menu knows to keep the refresh item; a restored state already carries that
            // flag. An expansion in progress starts the refresh spinner, or records that it should
            // start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio445411_track_types,
                        R.array.Audio445411_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio445411_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 asks applyThemeColors to derive colors from the toolbar theme. onToolbarSwatchReady
        // calls it again with the real foreground color.
        applyThemeColors(-1);
    }

    /**
     * Also records the text in statusText, so it is saved and compared later even when the title
     * view is missing.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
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
     * The view is looked up once and cached, as in setTotalTimeText. onStop resets titleView and
     * seekBar but keeps this one.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Stops blinking only when both the blinker and the view exist, and forces the view visible so
     * it is not left hidden mid-blink.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null &&
                currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is taken from the open dialog's
     * scroll view; if the dialog is not showing, no offset is written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any info fetch and drops the pending item and the service reference before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Returning to a stopped screen with an expandable list re-checks the manager's stored status.
     * An EXPANDED list is sent for expansion again, and a SAVED one is reloaded with the one-day
     * age of 86,400,000 ms; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio445411_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, then binds both services and registers the three local receivers.
     * Each step is guarded, so an onStart after onStop re-creates what onStop released and nothing
     * more.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // start the playback service and bind to it
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null. onStop unregisters and nulls them, which keeps
        // registration and unregistration paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.Audio445411.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MELTEREL.Audio445411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MELTEREL.Audio445411.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MELTEREL.Audio445411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MELTEREL.Audio445411.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // initialize in case service started but not playing ...
        updatePlaybackUi();
    }

    /**
     * Stores the list scroll position and current track every time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Releases what onStart set up. It saves an expandable list unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds, unregisters and stops the blinker.
     * Clearing titleView and seekBar forces fresh lookups later.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio445411_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Resetting bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        timeBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A backgroundColor of -1 means no swatch color. The controls then keep their background, but
     * the foreground color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Seeds the manager's shared slot with a playlist built from the key, modes and owner class
     * alone. It then asks the manager to expand from the resource arrays and save the result to
     * the JSON file. The receiver handles the outcome as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.MELTEREL.Audio445411.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio445411_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio445411/playlist_18";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio445411_PlaylistManager.setSharedPlaylist(builder.build());
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445411_track_files);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445411_track_titles);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445411_track_descriptions);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445411_track_types);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445411_playlist.json");
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON list, with maxAgeMillis as the age limit. The
     * receiver handles the replies: PLAYLIST_LOADED adopts the shared list, and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.MELTEREL.Audio445411.PlaylistManager.action.LOAD",
                null, this, Audio445411_PlaylistManager.class);
        loadIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445411_playlist.json");
        loadIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The list to save goes through the manager's shared slot before the service is started,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.MELTEREL.Audio445411.PlaylistManager.action.SAVE",
                null, this, Audio445411_PlaylistManager.class);
        saveIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445411_playlist.json");
        Audio445411_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.MELTEREL.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, and ignores every one of them unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState serviceState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (serviceState) {
                    // Stopped resets the seek display and buttons, and blanks any title other than
                    // the no-track text.
                    case Stopped:
                        resetSeekDisplay();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Preparing already shows the pause button and a zeroed position, so the
                    // controls react before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so they reflect the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. Text that arrives while the service is
                // stopped and a real title is already shown blanks the title instead.
                String statusText = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Audio445411.this.statusText != null &&
                            !Audio445411.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitleText(statusText);
            }
            else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the shared playlist with the
     * saved modes; LOADED also saves it back and refreshes the controls, and NOT_LOADED falls back
     * to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MELTEREL.Audio445411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // newPlaylist ends up true when the service is bound and holds either no list or
                // one equal to the current list. A service on a different list keeps that list.
                boolean newPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    newPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio445411_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    // replace currently-set playlist ...
                    playlist = sharedPlaylist;
                    // The saved modes override whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistForService runs before the rows are refreshed, so a carried-over
                    // current index is already in place when they are drawn.
                    setPlaylistForService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    // A bound service with no list, or with an equal list, is pointed at the new
                    // list and reset to position 0.
                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.MELTEREL.Audio445411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved file, so the list is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.MELTEREL.Audio445411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Adopts the list as PLAYLIST_LOADED does, but without saving, because
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // then stops whether or not a list arrived.
                boolean newPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    newPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio445411_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    // replace currently-set playlist ...
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistForService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.MELTEREL.Audio445411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do ...
            }
            else if ("com.MELTEREL.Audio445411.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it stops the spinner. The status extra must
                // name a PlaylistStatus constant.
                String statusStr = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a list equal to this screen's. Most UI paths
     * use it to decide whether service state applies here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Used on Stopped. Unlike updatePlaybackUi, it leaves the bar's maximum and enabled state
     * alone.
     */
    private void resetSeekDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. Without a bound
     * service on this list everything shows zero and no track. Otherwise the bar is enabled and
     * sized to the track, and while playing the per-second updater is scheduled.
     */
    private void updatePlaybackUi() {
        // Always looked up afresh, because onStop clears the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null ||
                !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The bar's maximum is the track duration, in the same unit as getPosition(), so progress
            // values map directly onto the track.
            seekBar.setMax(audioService.getDuration());
            // The service's title is taken only when nothing useful is shown yet, so a title set
            // by a broadcast, such as an error, is not overwritten.
            if (titleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            int secs = audioService.getPosition();
            String time;
            if (secs != -1) {
                seekBar.setProgress(secs);
                time = TimeFormatter.format(secs);
            }
            else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTimeText(time);
            int duration = audioService.getDuration();
            // A duration of -1 shows 0:00, as for the position.
            time = duration == -1 ? "0:00" : TimeFormatter.format(duration);
            setTotalTimeText(time);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000); // update current time every second
            }
        }
        else {
            seekBar.setProgress(0);
        }
        // The listener is replaced on every call. Only user drags seek, and only when the service
        // is on this list; with a bound service the time label follows the thumb in both cases.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int seekPos, boolean fromUser) {
                if (fromUser) {
                    if (audioService == null) {
                        return;
                    }
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(seekPos);
                    }
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Play and pause are shown as a pair with exactly one visible. Pause shows only when playing
     * is requested and the service is on this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Counts as a phone when no telephony service is returned or the phone type is not NONE. This
     * gates the ringtone entry.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a bound cache service, a non-empty key and an existing file at the path the
     * service gives for it.
     */
    private boolean hasCachedFile(String key) {
        return cacheService != null && key != null && key.length() > 0 &&
                new File(cacheService.getFilePath(key)).exists();
    }

    /**
     * The saved preference comes first. The playlist's mode, then the service's, then SEQUENTIAL
     * are used only when loadSavedShuffleMode gives null, which happens only when getPrefs returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the saved preference first, then the playlist, the service and
     * finally OFF, the last three only with null prefs.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Pushes an updated list into the service, copying over the service's player state whenever
     * the service had a list. When the service's order differs from this screen's list, the update
     * goes through only if the service list equals updated; the service's current track is then
     * located in updated.
     */
    private void setPlaylistForService(Playlist updated) {
        if (audioService != null && updated != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    if (!servicePlaylist.isSameAs(updated)) {
                        return;
                    }
                    // carry the service's current track over to the updated playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // If the stored index is -1 or no longer points at the item the service plays,
                    // the item is looked up in updated by item, then by URI. With no current item
                    // the index becomes -1. Example: the service sits at index 3 on item X, and X
                    // is at 5 in updated, which gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = updated.indexOf(current);
                            if (index == -1) {
                                index = updated.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index outside updated, including -1, leaves updated's current index
                    // unchanged.
                    if (updated.isValidIndex(index)) {
                        updated.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied whenever it had a list, even when the order
                // matched.
                updated.playerState = audioService.getState();
            }
            audioService.setPlaylist(updated);
            audioService.startPosition = 0;
        }
    }

    /**
     * Binds the list to the recycler, with a new adapter the first time and setPlaylist
     * afterwards. It then restores the scroll position, restarts the cache sync and runs pending
     * auto-play if the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445411));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play happens only when the service is stopped, or is paused on a
                // different list, so an ongoing session of the same list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheSync() {
        // The old task is cancelled, not awaited. Its loops and onPostExecute test isCancelled, so
        // its results are dropped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity is set before execute because doInBackground reads its fields on the worker
        // thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Moves the local cursor first. Then, if the adapter has the item and the service is bound, it
     * hands the list to the service and sends a play intent for the index. A lost binding is
     * rebound with the same intent; otherwise the controls refresh at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;
        if (item == null ||
                audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
        startService(playIntent);
        // Cleared so that updatePlaybackUi takes the service's title for the new track.
        titleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updatePlaybackUi();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SEQUENTIAL resets the icon and uses the tint color. SHUFFLE keeps the current drawable and
     * uses the accent color. Any other mode is drawn like sequential.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Writes the mode into this list and the service's, shuffling where needed. It then updates
     * the icon, saves the mode name under PLAYLIST_MODE with a synchronous commit, and shows the
     * message if there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String musicMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // the service list needs its own shuffle only when it differs from this list
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (musicMessage != null && musicMessage.length() > 0) {
            showToast(musicMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon, and ONE_TRACK uses the repeat-one icon. The
     * active modes end with the accent color and OFF with the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this list, updates the icon and stores the name under
     * REPEAT_MODE, as setShuffleMode does for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String musicMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (musicMessage != null && musicMessage.length() > 0) {
            showToast(musicMessage);
        }
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this list to the service and starts it at the list's current index, or 0 with
        // no list. Play therefore also moves the service over from another list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop only send their action to the service; the state broadcast that
                // follows updates the controls.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, prev and next go to the service. Otherwise they
            // only move the local cursor and redraw the rows, and with no list a toast reports it.
            if (isPlayingThisPlaylist()) {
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
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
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
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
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

    // *** OPTIONS MENU ***
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then either pins share to the action bar or removes it, and keeps the
        // refresh item only when refreshNeeded is true.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            // make sure share icon is in action bar ...
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // A spin requested before the menu existed starts now that the refresh item is known.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the current shuffle and repeat modes each time the
        // menu is prepared.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem shuffleModeRadio = shuffleModeSubMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeRadio != null) {
                    shuffleModeRadio.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off radio; ONE_TRACK and ALL_TRACKS select their own
                // radios.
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
                MenuItem shuffleModeRadio = repeatModeSubMenu.findItem(id);
                if (shuffleModeRadio != null) {
                    shuffleModeRadio.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Share text comes from the first source that yields one: the service's current title
            // plus the URI of a remote track, then the list's current item, then the app name.
            case R.id.share: {
                String statusText = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null &&
                            item1.isRemote()) {
                        if (statusText.length() > 0) {
                            statusText = statusText + " ";
                        }
                        statusText = statusText + item1.uri;
                    }
                }
                else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    statusText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to,
                            ActivityUtils.getAppName(this, defaultTheme));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat radio items count as handled only when a playlist exists; otherwise
                // the base class receives them.
                handled = playlist != null;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.refresh:
                // save our list position before updating playlist ...
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // *** CONTEXT MENU ***
    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes from the adapter are ignored; any other row tap plays that track.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu entries encode the action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the track index in the item id, which onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null &&
                playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Info is offered only for a present item; otherwise only a generic header title
                // is set.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs a phone device; notification, alarm and share depend only on
            // their flags.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position, and -1 goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and opens dialog 3, whose prepare step starts the info fetch.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 need the system write-settings grant. With it they go on to the
            // storage permission check; without it the user is first sent to grant it.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares one track's text, built as in the action-bar share but for the selected row,
            // with the app name as fallback.
            case 4:
                if (shareEnabled) {
                    Intent inputIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String statusText = buildNowPlayingText(selectedItem);
                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to,
                                        ActivityUtils.getAppName(this, defaultTheme));
                            }
                            inputIntent = new Intent(Intent.ACTION_SEND);
                            inputIntent.setType("text/plain");
                            inputIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (inputIntent != null) {
                        startActivity(inputIntent);
                    }
                }
                break;
            // Group 11 downloads a remote, non-live track and plays it afterwards. A play intent
            // carrying the position, list id, manager action prefix and title is wrapped in a
            // pending intent. That pending intent goes to the cache service, either directly or
            // through a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                // download, then play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() &&
                            !selectedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.MELTEREL.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio445411_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.MELTEREL.extra.TITLE", title);
                        }
                        // The manager's load intent for the saved list is wrapped in its own
                        // pending intent and carried inside the play intent.
                        Intent loadIntent = Audio445411_PlaylistManager.createLoadIntent(this, "Audio445411_playlist.json");
                        playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 queues a remote, non-live track for download without playing it.
            case 12:
                // queue for download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() &&
                            !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selectedItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download, which is possible only while the cache service is
            // bound.
            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, and stop below, act only on the row the service is currently playing from
            // this list; startPosition and auto-start are reset first.
            case 16:
                // pause the current track
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop the current track
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind seeks to 0 when the row is the current track of this playing list. Any row's
            // stored progress is reset to 0 through the cache service when it is bound, and the
            // rows redraw only when something was reset.
            case 18:
                // rewind to the beginning of the track
                if (audioService != null && playlist != null) {
                    boolean resetDone = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        resetDone = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        resetDone = true;
                    }
                    if (resetDone) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete uses the bound cache service or, when it is unbound, a DELETE intent to it.
            case 19:
                // delete cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.MELTEREL.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Dialog 2 shows track info from an inflated layout kept in trackInfoView. Dialog 3 is the
     * indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3: {
                // progress while track info is being read
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // When a fetch is running, cancelling the progress dialog aborts it and
                        // removes dialog 3, so the next showDialog(3) builds and prepares it anew.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. Dialog 2 is refilled from the stored fields,
     * and dialog 3 starts a new fetch every time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the no-title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                bindTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                bindTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                bindTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                bindTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The scroll offset is restored only when the description is shown, and it is
                // posted so it runs after this prepare pass.
                if (bindTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    // restore the saved scroll position of the description
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
        else if (id == 3) {
            // Starts reading info for pendingItem: live streams through the server info task,
            // assets through their file descriptor, other items through their URL. The stream
            // path reports back through showTrackInfo, the others through Audio445411TrackInfoCallback.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, a URL other than lastBadHtml starts a remote info task whose
                // result goes to showTrackInfo; the known URL gets empty info right away.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoTask.ResultListener() {
                            @Override
                            public void onResult(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                Audio445411TrackInfoCallback listener = new Audio445411TrackInfoCallback(this, item);
                // Assets open through the asset manager under the playlist folder. For example,
                // folder tracks and uri a.mp3 give tracks/a.mp3, while a null or empty folder uses
                // a.mp3 alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A file that cannot be opened clears the fetch and posts an empty-info
                        // dialog, so the progress dialog is still replaced.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item reads its info from its URL through UrlInfoTask.
                UrlInfoTask task = new UrlInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch. The removal is posted so it happens after
            // this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // shows or hides one heading/line/text group of the track info dialog
    private boolean bindTrackInfoSection(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // A null or empty value hides the heading, line and text together. The result is true only
        // when the text view exists and is shown.
        boolean visible = value != null && value.length() > 0;
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (text != null) {
            if (visible) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        return visible && text != null;
    }

    /**
     * The request codes here are the ringtone types 1 to 3 that were passed to requestPermissions,
     * and pendingRingtoneType holds the track position to set. The pending pair is cleared
     * whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so the method reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the type and position, then asks the user to open the system write-settings screen
     * for this package. The answer comes back to onActivityResult as request 50, and declining or
     * cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRingtoneType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.MELTEREL"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write-settings screen
        if (requestCode == 50) {
            // If the grant was given, the stored action resumes with the storage permission check;
            // otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    this.setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The second gate needs WRITE_EXTERNAL_STORAGE. Without it, the request is made with the type
     * as request code, after a rationale dialog when the system asks for one, and the pending pair
     * waits for onRequestPermissionsResult. With it, the matching ringtone type is set at once and
     * the pair is cleared.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; explain first if needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio445411.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream and, for the phone ringtone, that this
     * is a phone device. Each failure shows its own toast. An item that passes goes to
     * SetRingtoneService with the list folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }

    /**
     * Clears the fetch state at once, then posts the UI work: dismiss the progress dialog, fill
     * the info fields and show dialog 2. Posting runs that work on the handler's thread, whatever
     * thread the result came from.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        // post it ourselves, back to UI thread ...
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    String shoutcastData;
                    // Without stream info, the title is the item title and the server statistics
                    // block stays empty.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastData = "";
                    }
                    else {
                        // Example: item title T and song S give T, two line separators, then S; an
                        // empty song title leaves T alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // Status reads online for any non-zero status, and the listener counts,
                        // peak, maximum and bitrate follow on separate lines.
                        shoutcastData = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastData;
                    // Artist, album and year are blanked, so their sections hide; the description
                    // comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * -1 derives the accent from the toolbar theme's primary color, keeping the previous accent
     * when no theme attribute resolves; any other value becomes the accent. The tint is the
     * theme's secondary color, falling back to the accent. Both colors are then applied to the
     * controls.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
                this.accentColor = toolbarColor;
            }
        }
        else {
            this.accentColor = toolbarColor;
        }
        this.tintColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), this.accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Shuffle and repeat modes are stored in this named file, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.MELTEREL.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF. A stored name that is not a RepeatMode constant makes
            // valueOf throw.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as SEQUENTIAL, so the caller's fallbacks run only when prefs is
            // null.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int position;
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0. The player state
     * and current track are saved too when a list exists.
     */
    private void saveListPosition() {
        int position;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL counts as already known.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void startRefreshAnimation() {
        // without a menu item yet, remember to start once the menu is created
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the animation, and the pending flag
            // is cleared because nothing is left waiting.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always clears the pending spin.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. Back
     * or a touch outside the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create();
        alertDialog.show();
    }

    /**
     * One toast is reused, so a new message replaces the text of the toast showing instead of
     * queueing behind it.
     */
    private void showToast(String musicMessage) {
        if (musicMessage != null &&
                musicMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(musicMessage);
                toast.show();
            }
        }
    }

    /**
     * Example: title Song, artist Artist and year Y give Song (Artist, Y). A remote item then
     * appends a space and its URI, and an item with no title falls back to its URI alone. The
     * result is always wrapped in the listening_to string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String statusText = "";
        if (item != null) {
            String infoText = item.title;
            if (infoText != null && infoText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                String separator = ", ";
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = infoText + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + separator + album;
                        }
                        if (hasYear) {
                            details = details + separator + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + separator + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    infoText = details + ")";
                }
                if (item.isRemote()) {
                    statusText = (infoText.length() > 0 ? infoText + " " : infoText) + item.uri;
                }
                else {
                    statusText = infoText;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                statusText = item.uri;
            }
        }
        return getString(R.string.listening_to, statusText);
    }

    /**
     * Background pass that makes cache entries agree with the files on disk and with what the
     * service is playing. It returns whether anything changed, so the rows redraw on the main
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio445411 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] args) {
            // The playlist and service are read once, so the pass works on the objects present
            // when it starts.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean itemsChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean mediaAllowed = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                // With a bound service, the pass also corrects playing states; without one it only
                // checks files.
                if (audioService != null) {
                    boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another list, rows are compared against
                    // AudioItem.empty(), so no row counts as playing.
                    AudioItem servicePlayingItem = playlistsMatch ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem contentItem = playlist.getItem(i);
                        if (contentItem != null) {
                            String url = contentItem.uri;
                            boolean isPlaying = contentItem.isSameAs(servicePlayingItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached flag is kept only while mediaAllowed is true and the
                                // file exists; otherwise it is cleared.
                                if (cacheItem.cached) {
                                    // the cached file must still exist
                                    if (!(mediaAllowed && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setCachedFlag(url, false);
                                        itemsChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag gets the flag when its
                                    // file exists, and is reset to NONE otherwise.
                                    if (mediaAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setCachedFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items are queued again when
                                // networkAvailable is true.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (contentItem.isRemote() &&
                                            !contentItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(contentItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playlistsMatch || !isPlaying)) {
                                    // A row marked PLAYING or STREAMING that the service is not
                                    // playing from this list becomes STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // mirror the service's state on the item it is playing
                            if (playlistsMatch && isPlaying) {
                                CacheItem.CacheState newState;
                                // Playing maps to STREAMING or PLAYING according to isStreaming,
                                // and paused maps to PAUSED. Any other service state leaves the
                                // entry as it is.
                                if (audioService.isPlaying()) {
                                    newState = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newState);
                                itemsChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the cached flag and DOWNLOADED entries are checked,
                    // and entries that already agree are skipped.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem contentItem = playlist.getItem(i);
                        if (contentItem != null) {
                            String url = contentItem.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (mediaAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCachedFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setCachedFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(itemsChanged);
        }

        @Override
        protected final void onPostExecute(Object args) {
            boolean itemsChanged = ((Boolean) args).booleanValue();
            // Runs on the main thread. The rows redraw only for a pass that was not cancelled and
            // changed something.
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

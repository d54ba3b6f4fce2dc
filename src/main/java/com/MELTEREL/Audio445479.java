/*
 * Shows a playlist of tracks in a RecyclerView above play, pause, previous, next, shuffle and
 * repeat controls, while playback runs in a bound AudioService and downloads in a bound
 * AudioCacheService. The playlist is built from resource arrays in onCreate, or is loaded and
 * expanded by the Audio445479_PlaylistManager service. That service's local broadcasts reach
 * PlaylistManagerReceiver, which installs the new list, hands it to the audio service and rebuilds
 * the adapter. onStart binds both services and registers the receivers, and onStop unbinds and
 * unregisters them. Controls go to the audio service as Intents, and its broadcasts update the
 * seek bar, times, title and buttons.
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
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener. PlaylistAdapter therefore calls back into onItemClick and
 * onCreateItemContextMenu with row indexes, and these are used directly as indexes into playlist.
 */
public class Audio445479 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Request code for the system write-settings screen. It is kept apart from the codes 1, 2 and
     * 3, which name the ringtone, notification and alarm actions and also serve as
     * storage-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids passed to showDialog. onCreateDialog builds the dialog for each id, and onPrepareDialog
     * fills it in or starts the work behind it each time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * -1 means the theme has not been read yet. onCreate fills it from
     * ActivityUtils.getThemeColor, and the share paths pass it to ActivityUtils.getAppName for the
     * fallback share text.
     */
    int themeIndex = -1;

    /**
     * Hold the sound action (1 ringtone, 2 notification, 3 alarm) and the track that wait on a
     * permission across the dialogs and system screens. -1 in either means nothing is pending, and
     * each path that ends a request, whether granted, denied or cancelled, resets both.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    /**
     * The list the adapter shows. It is replaced when the manager broadcasts a loaded or expanded
     * list. When the bound service already holds an equal list, it is swapped for the service's
     * own instance, so that current index and modes are shared.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most controls and sync steps check it
     * for null and do nothing without it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Views found lazily by the setter methods. onStop drops trackTitleView and seekBar so that
     * they are looked up again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * accentColor and iconTintColor are recomputed by applyToolbarColor and read by the shuffle
     * and repeat indicators. toolbarColor keeps the last swatch background given to
     * onToolbarSwatchReady.
     */
    private int toolbarColor, accentColor = -536870913, iconTintColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect. bindRequested
     * stops onStart from binding again while a bind is already under way, and onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Each flag gates one context-menu entry and is checked again when that entry is selected, so
     * an entry cannot run once its flag is false.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the toolbar share action is pinned with its own icon; when false, it is removed
     * from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Next visibility for the blinking current-time label; each blinker tick applies it and then
     * flips it.
     */
    private boolean timeVisible = false;

    /**
     * Compared by isNewHtml, which treats any non-null uri that differs from this value as new. It
     * survives recreation through the "LastBad7Html" key in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being fetched. It is set before the progress dialog is shown, is
     * read by onPrepareDialog, and is parcelled into the saved state so that a restored activity
     * knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Content and scroll offset of the track-info dialog. They are kept in fields so that
     * onSaveInstanceState can store them and onCreate can restore them, letting the dialog
     * reappear with the same text and position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, and onCreate
     * reads the restored value to choose the playlist cache age.
     */
    boolean showingTrackInfo;
    /**
     * Set when the activity hands out a retained instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    /**
     * The last text passed to setTrackTitle. It is saved and restored with the instance state, and
     * it is compared against the no-track string to decide whether a title may be replaced or
     * blanked.
     */
    private String statusText;

    /**
     * The info fetch in flight. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once its result is shown.
     */
    TrackInfoTask metadataTask;

    /**
     * startProgressWhenReady records an expansion that began before the options menu existed.
     * needRefreshAction decides whether the refresh item stays in the menu, and playlistExpandable
     * says whether the list comes from the manager service. All three are saved with the instance
     * state.
     */
    private boolean startProgressWhenReady, needRefreshAction, playlistExpandable;

    /**
     * Created by the thread that constructs the activity, the main thread, so the runnables posted
     * from metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is
     * removed from the menu. showRefreshItem and hideRefreshItem check it before touching the
     * action view.
     */
    private MenuItem refreshMenuItem;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private AdHelper metadataLoader;

    /**
     * Display rotation read once in onCreate; it stays -1 when no default display is available.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, with -1 for none. It is consumed once,
     * either in onServiceConnected or in refreshPlaylistAdapter, whichever finds both a service
     * and a playlist first.
     */
    private int autoPlayTrack = -1;

    /**
     * When true and no autoPlayTrack is set, track 0 is started once both service and playlist
     * exist. onCreate clears it.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached so that updatePlayPauseButtons can show exactly one of the two buttons at a time.
     */
    private ImageButton playButton, pauseButton;
    private View trackInfoView;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder carries a reference to the running service object, read here through
            // serviceRef.get(). If it yields null, the later steps in this callback and elsewhere
            // are skipped by their null checks.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            //	setup seekbar & textviews etc.
            updatePlaybackUi();

            //	restart blinker if we were paused
            if (audioService != null && isPlayingCurrentPlaylist() == true
                    && audioService.getState() == AudioService.PlaybackState.Paused) {

                if (timeBlinker != null) {

                    timeBlinker.start();
                }
            }

            // Reconciles the two lists. If the service already holds a non-empty list equal to
            // ours, the activity adopts the service's instance; otherwise the service receives
            // ours. In both cases the service's start position is reset to 0 and autostart is
            // turned off.
            if (playlist != null && audioService != null) {

                Playlist currentList = audioService.getPlaylist();

                if (currentList != null && currentList.size() != 0) {

                    //	make sure the service has our own playlist object
                    if (playlist.isSameAs(currentList) == true) {

                        // Adopting the service's object means that index changes made by the
                        // service, and the modes set here, act on one shared instance. The adapter
                        // is pointed at the same object so that its rows follow playback.
                        playlist = currentList;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter ra = (PlaylistAdapter) recyclerView.getAdapter();

                        if (ra != null) {
                            ra.setPlaylist(currentList);
                        }
                    }
                }
                else {

                    // An empty or missing service list is replaced by ours, so previous and next
                    // actions sent later refer to this screen's tracks.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                //	auto-start playback as a separate step
                if (autoPlayTrack >= 0) {

                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Java binds && tighter than ||, so this plays when the service is stopped, or
                    // when it is paused on a different list. For example, a stopped service plays
                    // autoPlayTrack, while a service paused on this same list stays paused.
                    if (audioService.isStopped() || audioService.isPaused() && samePlaylist == false) {

                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not playback started, so a later reconnection does not
                    // restart the track.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true) {

                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed here because the service is now available. getPlaylistMode
            // and getRepeatMode fall back to the playlist or the service only when no preferences
            // are available.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared. audioService keeps the old reference until onDestroy, so
            // code that tests audioService alone can still reach it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected and this screen's entries are merged into it
            // before the sync pass starts. startCacheSync reads audioCacheService, so it runs only
            // after the field above has been set.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio445479_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Each tick flips the visibility of the current-time label, giving a blinking time while
     * paused. showTimeCurrent and onStop stop it and leave the label visible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {

            if (currentTimeView != null) {

                // The label is shown when timeVisible is true, and then the flag is flipped, so
                // successive runs alternate between visible and invisible.
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second. It reposts itself only while isPlaying returns true, so the
     * chain ends on its own after a pause or stop. A position of -1 is shown as 0:00.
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
                    }
                    else {

                        // A progress of -1 is clamped by ProgressBar to its minimum, so the bar
                        // rests at its start.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying() == true) {

                        // Posted through the seek bar so that the next run happens on the UI
                        // thread that owns the view.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * True between onServiceConnected and onServiceDisconnected of the cache connection, or until
     * onStop unbinds it.
     */
    private boolean cacheBound;

    /**
     * The current cache reconciliation pass. startCacheSync cancels it before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Parent activity class names come from a resource array, for the base class's navigation
     * checks.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A background of -1 means the swatch gave no color, and the control bar keeps its layout
     * color. The text color is passed to applyToolbarColor even when it is -1, in which case
     * applyToolbarColor takes the toolbar theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor) {

        if (toolbarBgColor != -1) {

            toolbarColor = toolbarBgColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {

                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        //	icon tint
        applyToolbarColor(toolbarTextColor);
    }

    /**
     * Overrides the base behaviour without calling super, so nothing happens when the user leaves
     * the screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Yields "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio445479_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Asks the shared static ParentChecker whether the parent screen can be reached, under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * When ads load late, the base work runs first and then the ad is placed in contentAdLayout,
     * the same container onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the controls and list, restores dialog and title state from the bundle, and then
     * decides where the playlist comes from. If the manager service is idle, an expandable list is
     * requested from it, while a plain list is built directly. If the manager is busy, the result
     * arrives later through PlaylistManagerReceiver once onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445479_activity_title);

        // setInflatedId(-1) passes View.NO_ID, so the inflated control bar keeps the id its own
        // layout gives it. onToolbarSwatchReady later looks the bar up again by
        // R.id.music_controls.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

        if (vs != null) {

            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(-1);

            if (vs.inflate() == null) {

                vs.setVisibility(View.GONE);
            }
        }

        // Lookups are guarded so that a cached button is not searched for again. Every button
        // found routes its clicks to onClick, which tells them apart by view id.
        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play); }

        if (playButton != null) {
            playButton.setOnClickListener(this); }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause); }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this); }

        // Despite its name, this variable holds the R.id.prev button, which onClick handles as
        // previous track. Likewise, playlistButton below is the repeat indicator.
        ImageButton stopButton = (ImageButton) findViewById(R.id.prev);

        if (stopButton != null) {
            stopButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this); }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this); }

        ImageButton playlistButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (playlistButton != null) {
            playlistButton.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a full relayout when the adapter reports changes,
        // which happens often here through notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //	get theme color
        if (themeIndex == -1) { themeIndex = ActivityUtils.getThemeColor(this); }

        // True when the activity comes back with the info dialog open or an info fetch pending. An
        // expandable playlist is then requested with a zero cache age instead of the one-day
        // window.
        boolean backFromTrackInfo = false;

        if (savedInstanceState != null) {

            //	see if we're bringing back track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The restored dialog flag alone is enough to count as returning from track info.
            backFromTrackInfo = showingTrackInfo;

            //	see if we're bringing back a bad html string
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            //	track item we might be getting info about
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A parcelled pending item also means an info fetch was under way when the activity
            // was destroyed.
            if (pendingTrackItem != null) {
                backFromTrackInfo = true; }

            //	track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to the top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown at once, before the service connects and supplies
            // its own.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {

                setTrackTitle(statusText);
            }

            // These three flags are restored so that the refresh item and its busy state come back
            // as they were. The else branch below relies on them when the manager is still busy.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {

            // -1 when the extra is absent, which disables auto-play of a specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Asks the manager service whether a load or expansion is still running from an earlier
        // instance. If one is, its broadcast will deliver the playlist, and nothing new is
        // started.
        if (Audio445479_PlaylistManager.isLoadingOrExpanding(this) == false) {    //	no background task

            // Decided from the track type and file arrays. An expandable list goes through the
            // manager service and a JSON file, while a plain list is built synchronously below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445479_track_types, R.array.Audio445479_track_files);

            if (playlistExpandable == true) {

                //	show the 'refresh' icon in the action bar
                needRefreshAction = true;

                boolean loadFromCache = (showingTrackInfo == false && backFromTrackInfo == false);

                if (loadFromCache == true) {

                    //	try to load cached playlist for one day
                    loadPlaylist(24 * 60 * 60 * 1000L);
                }
                else {

                    // Passes a zero age instead of the one-day window when the activity returns to
                    // the info dialog or a pending fetch.
                    loadPlaylist(0L);
                }
            }
            else {

                // A non-expandable list is built straight from the resource arrays, so the adapter
                // can be attached at once without waiting for a broadcast. The key and owner class
                // name match those set in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio445479/playlist_30";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio445479_track_files, R.array.Audio445479_track_titles,
                        R.array.Audio445479_track_descriptions, R.array.Audio445479_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                //	preferences
                resourceExpander.shuffleMode = getPlaylistMode();
                // Saved shuffle and repeat preferences override the defaults, so a rebuilt list
                // keeps the user's modes.
                resourceExpander.repeatMode = getRepeatMode();

                //	ownership
                resourceExpander.ownerClassName = this.getClass().getName();

                playlist = resourceExpander.build();

                // Attaches or updates the adapter, restores the scroll position and starts the
                // cache sync. Any pending auto-play also starts here, if the service is already
                // bound.
                refreshPlaylistAdapter();
            }
        }
        else {

            // On a first creation while the manager is busy, the flags are computed fresh. After
            // recreation, the restored values from the bundle are kept instead.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio445479_track_types, R.array.Audio445479_track_files);

                needRefreshAction = playlistExpandable;
            }

            // Puts the refresh item into its busy state, or defers that through
            // startProgressWhenReady until the menu exists.
            if (Audio445479_PlaylistManager.isExpanding(this) == true) {
                showRefreshItem(); }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);   // set hardware volume buttons to music

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        // Rotation stays -1 when the window manager returns no default display.
        if (display != null) {

            rotation = display.getRotation();
        }

        //	icon tint
        applyToolbarColor(-1);
    }

    /**
     * TRACK_INFO_DIALOG inflates the info layout and keeps it in trackInfoView for onPrepareDialog
     * and onSaveInstanceState. PROGRESS_DIALOG is an indeterminate spinner whose cancel aborts the
     * fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result;

        switch (id) {

            case TRACK_INFO_DIALOG:

                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in a field because onPrepareDialog fills the same view on every show and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                // Both the OK and the cancel path clear the flag, so a closed
                                // dialog is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }

                        ).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        }
                        ).create();
                break;

            case PROGRESS_DIALOG:

                // The progress dialog is indeterminate because the fetch gives no progress.
                // Cancelling it aborts the task, drops the pending item and removes the dialog, so
                // the next showDialog builds it afresh.
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Only a running fetch is cancelled. Without a task, the dialog simply
                        // closes.
                        if (metadataTask != null) {

                            //	cancel task
                            metadataTask.cancel(true);
                            metadataTask = null;

                            //	cleanup
                            pendingTrackItem = null;

                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                result = pd;
                break;

            default:

                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Runs each time showDialog shows a dialog. For the info dialog it copies the stored strings
     * into the views. For the progress dialog it starts the metadata fetch that matches the
     * pending item's kind: live stream, asset or URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case TRACK_INFO_DIALOG:

                if (showingTrackInfo == true && trackInfoView != null) {

                    //	update formatted text
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    // An empty or null title falls back to the no-title string, so the title row
                    // always has text.
                    boolean haveTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0);
                    String title = (haveTitle == true ? trackInfoTitle : getString(R.string.track_has_no_title));

                    if (tv != null) { tv.setText(title); }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream status and description follow the same pattern.
                    // The heading, divider and text are shown together when the value is non-empty
                    // and all set to GONE otherwise, so an empty section takes no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (heading != null) { heading.setVisibility(View.VISIBLE); }

                        if (line != null) { line.setVisibility(View.VISIBLE); }

                        if (tv != null) {

                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (heading != null) { heading.setVisibility(View.GONE); }

                        if (line != null) { line.setVisibility(View.GONE); }

                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (heading != null) { heading.setVisibility(View.VISIBLE); }

                        if (line != null) { line.setVisibility(View.VISIBLE); }

                        if (tv != null) {

                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (heading != null) { heading.setVisibility(View.GONE); }

                        if (line != null) { line.setVisibility(View.GONE); }

                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (heading != null) { heading.setVisibility(View.VISIBLE); }

                        if (line != null) { line.setVisibility(View.VISIBLE); }

                        if (tv != null) {

                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (heading != null) { heading.setVisibility(View.GONE); }

                        if (line != null) { line.setVisibility(View.GONE); }

                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (heading != null) { heading.setVisibility(View.VISIBLE); }

                        if (line != null) { line.setVisibility(View.VISIBLE); }

                        if (tv != null) {

                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {

                        if (heading != null) { heading.setVisibility(View.GONE); }

                        if (line != null) { line.setVisibility(View.GONE); }

                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (heading != null) { heading.setVisibility(View.VISIBLE); }

                        if (line != null) { line.setVisibility(View.VISIBLE); }

                        if (tv != null) {

                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {

                                // Posted so the scroll happens after the new description has been
                                // laid out. ScrollView limits scrollTo to its current content
                                // height, so an earlier scroll could stop short.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {

                        if (heading != null) { heading.setVisibility(View.GONE); }

                        if (line != null) { line.setVisibility(View.GONE); }

                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }
                }
                break;

            case PROGRESS_DIALOG:

                // Captured in a final local so that the callbacks below still refer to this item
                // after pendingTrackItem is cleared.
                final AudioItem currentItem = pendingTrackItem;

                if (currentItem != null) {

                    // Live streams are queried for server status through RemoteInfoTask, while
                    // files are read for tags through AssetInfoTask or UrlInfoTask.
                    if (currentItem.type.isLiveStream()) {

                        // A uri equal to lastBadHtml is not queried again and is shown straight
                        // away with empty stream info.
                        if (isNewHtml(currentItem.uri) == true) {

                            //	starts a new thread to read the stream info
                            //	then posts back to us
                            pendingTrackItem = currentItem;

                            RemoteInfoTask remoteTask = new RemoteInfoTask(new RemoteInfoTask.ResultListener() {

                                @Override
                                public void onResult(StreamInfo streamInfo) {

                                    showTrackInfo(currentItem, streamInfo);
                                }
                            });

                            // Stored so that cancelling the progress dialog or destroying the
                            // activity can stop the task.
                            metadataTask = remoteTask;

                            remoteTask.execute(new String[]{currentItem.uri});
                        }
                        else {

                            // StreamInfo.empty() makes showTrackInfo take its no-status branch,
                            // showing only the item's own title and description.
                            showTrackInfo(currentItem, StreamInfo.empty());
                        }
                    }
                    else {

                        pendingTrackItem = currentItem;

                        // The UI work is posted to handler, so it runs on the main thread
                        // whichever thread delivers the tag result.
                        TrackInfoCallback trackInfoListener = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {

                                // No info found shows the same as a file without tags.
                                final TrackInfo tags = (info != null) ? info : TrackInfo.empty();

                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        //	cleanup
                                        metadataTask = null;
                                        pendingTrackItem = null;

                                        removeDialog(PROGRESS_DIALOG);

                                        // The tag title is preferred. For example, a file tagged
                                        // "Intro" shows "Intro", while one without a title tag
                                        // shows the playlist title.
                                        trackInfoTitle = (tags.title != null && tags.title.length() > 0) ? tags.title : currentItem.title;
                                        trackInfoArtist = tags.artist;
                                        trackInfoAlbum = tags.album;
                                        trackInfoYear = tags.year;
                                        // File tracks have no stream status, so that section is
                                        // hidden by onPrepareDialog.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = currentItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        };

                        // Assets are opened from the APK through a file descriptor, and other
                        // items are read from their URI.
                        if (currentItem.isAsset() == true) {

                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);

                            metadataTask = assetTask;

                            try {

                                String path = currentItem.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // Prefixes the playlist folder. For example, folder "music" and
                                // uri "a.mp3" give "music/a.mp3", while a null or empty folder
                                // leaves "a.mp3".
                                String assetPath = (folder != null && "".equals(folder) == false) ? folder + "/" + path : path;

                                // openFd throws IOException for a missing asset, or for one stored
                                // compressed in the APK, which leads to the error path below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {

                                e.printStackTrace();

                                //	cleanup
                                metadataTask = null;
                                pendingTrackItem = null;

                                // The dialog removal and the error toast are posted, so they run
                                // after the progress dialog that is being prepared has been shown.
                                if (handler != null) {

                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {

                                            removeDialog(PROGRESS_DIALOG);

                                            showToast(getString(R.string.error_could_not_get_selected_item));
                                        }
                                    });
                                }
                            }
                        }
                        else {

                            UrlInfoTask urlTask = new UrlInfoTask(trackInfoListener);

                            metadataTask = urlTask;

                            urlTask.execute(new String[]{currentItem.uri});
                        }
                    }
                }
                else {

                    // With no pending item, for example after a failed restore, the progress
                    // dialog is removed again and an error is shown instead of a fetch.
                    if (handler != null) {

                        handler.post(new Runnable() {

                            @Override
                            public final void run() {

                                removeDialog(PROGRESS_DIALOG);

                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Null or empty text shows nothing. A single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {

            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

            if (toast != null) {

                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean isNewHtml(String html) { return (html != null && html.equals(lastBadHtml) == false); }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the largest age in
     * milliseconds the saved file may have; 86,400,000 is one day. The outcome comes back as a
     * broadcast that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxCacheAgeMillis) {

        Intent importIntent = new Intent("com.MELTEREL.Audio445479.PlaylistManager.action.LOAD", null, this, Audio445479_PlaylistManager.class);

        importIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445479_playlist.json");
        importIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);

        startService(importIntent);
    }

    /**
     * Expands the refresh item's action view as the busy state. Before the menu exists, only
     * startProgressWhenReady is set, and onCreateOptionsMenu calls this again once the item has
     * been found.
     */
    private void showRefreshItem() {

        startProgressWhenReady = false;

        if (refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem); }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the busy state and also clears the deferred request, so a menu created later does
     * not show it.
     */
    private void hideRefreshItem() {

        if (refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem); }

        startProgressWhenReady = false;
    }

    /**
     * Inflates the menu, pins or removes share, and keeps or removes refresh depending on
     * needRefreshAction. A deferred busy state is applied here because refreshMenuItem only now
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        //	remove share item if it's disabled
        if (shareActionEnabled == true) {

            MenuItem androidShareItem = menu.findItem(R.id.share);

            if (androidShareItem != null) {

                androidShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (androidShareItem != null) {

                    androidShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    androidShareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }

        //	'refresh' here means that the playlist can be expanded
        if (needRefreshAction == true) {

            // The item is kept for showRefreshItem and hideRefreshItem, which expand and collapse
            // its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady == true) {

                //	take care of an expansion that started before the menu existed
                showRefreshItem();
            }
        }
        else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The playlist object is handed to the manager through a static before the save Intent is
     * sent, so the manager has the list to write when it handles the request.
     */
    private void savePlaylist() {

        Intent exportIntent = new Intent("com.MELTEREL.Audio445479.PlaylistManager.action.SAVE", null, this, Audio445479_PlaylistManager.class);

        exportIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445479_playlist.json");

        //  tell the service which playlist object we want to save
        Audio445479_PlaylistManager.setCurrentPlaylist(playlist);

        startService(exportIntent);
    }

    /**
     * Each entry's group id names the action and its item id carries the row index, so
     * onContextItemSelected recovers both from the MenuItem. The info entry appears only for a
     * non-null item, and the ringtone entry only on devices with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index) == true) {

            //	show title in header
            AudioItem item = playlist.getItem(index);

            if (item != null) {

                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled == true && hasPhoneService() == true) {

                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled == true) {

                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled == true) {

                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled == true) {

                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row index from the item id and the action from the group id. The sound actions
     * pass first through the write-settings check and then the storage check. Groups 11 to 19
     * drive caching and playback for the row, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int menuIndex = item.getItemId();

        boolean selected = false;

        if (menuIndex != -1) {

            selected = true;

            switch (item.getGroupId()) {

                case 1:  //  set as ringtone

                    if (ringtoneEnabled == true) {

                        // Writing system sound settings needs the write-settings grant. Without
                        // it, the action is parked in the pending fields and resumed from
                        // onActivityResult.
                        if (canWriteSettings() == true) {

                            requestFileSaveAction(1, menuIndex);
                        }
                        else {
                            requestSettingsPermission(1, menuIndex);
                        }
                    }
                    break;

                case 2:  //  set as notification sound

                    if (notificationEnabled == true) {

                        if (canWriteSettings() == true) {

                            requestFileSaveAction(2, menuIndex);
                        }
                        else {
                            requestSettingsPermission(2, menuIndex);
                        }
                    }
                    break;

                case 3:  //  set as alarm sound

                    if (alarmEnabled == true) {

                        if (canWriteSettings() == true) {

                            requestFileSaveAction(3, menuIndex);
                        }
                        else {
                            requestSettingsPermission(3, menuIndex);
                        }
                    }
                    break;

                case 4:  //  share item

                    if (shareEnabled == true) {

                        Intent shareIntent = null;

                        if (playlist != null) {

                            AudioItem shareItem = playlist.getItem(menuIndex);

                            if (shareItem != null) {

                                String extraText = buildTrackDescription(shareItem);

                                //	don't send empty shares
                                if (extraText.length() == 0) {

                                    // The fallback share text names the app, so a share never goes
                                    // out empty.
                                    extraText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                            }
                            else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) { startActivity(shareIntent); }
                    }
                    break;

                case 6: //  show info

                    if (playlist != null) {

                        AudioItem infoItem = playlist.getItem(menuIndex);

                        if (infoItem != null) {

                            // Set before showDialog because onPrepareDialog reads pendingTrackItem
                            // to decide which fetch to start.
                            pendingTrackItem = infoItem;
                            showDialog(PROGRESS_DIALOG);
                        }

                    }
                    break;

                case 11: //  download to cache, then play

                    if (playlist != null) {

                        AudioItem cacheItem = playlist.getItem(menuIndex);

                        // Only remote files are downloaded. Local assets and live streams are
                        // skipped.
                        if (cacheItem != null && cacheItem.isRemote() && cacheItem.type.isLiveStream() == false) {

                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // two downloads do not collapse into one PendingIntent with replaced
                            // extras.
                            int pendingID = IdGenerator.next();

                            Playlist currentPlaylist = playlist;

                            String trackTitle = cacheItem.title;

                            //	start playback after downloading
                            Intent playIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", menuIndex);
                            playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            // The manager prefix and playlist id let the audio service tie the
                            // later play request back to this screen's list.
                            playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445479_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && trackTitle.isEmpty() == false) {

                                playIntent.putExtra("com.MELTEREL.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio445479_PlaylistManager.createLoadIntent(this, "Audio445479_playlist.json");

                            // A second PendingIntent, with its own request code, carries the
                            // manager's load request for the saved playlist alongside the play
                            // request.
                            playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent resultIntent = PendingIntent.getService(this, pendingID, playIntent, 0);

                            if (resultIntent != null) {

                                // A bound cache service is called directly. Otherwise the same
                                // download is sent as an Intent, which starts the cache service if
                                // needed.
                                if (audioCacheService != null) {

                                    audioCacheService.download(cacheItem.uri, false, true, resultIntent);
                                }
                                else {

                                    Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", cacheItem.uri);
                                    downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", resultIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12: //  download to cache only

                    if (playlist != null) {

                        AudioItem cacheItem = playlist.getItem(menuIndex);

                        if (cacheItem != null && cacheItem.isRemote() && cacheItem.type.isLiveStream() == false) {

                            if (audioCacheService != null) {

                                audioCacheService.queueDownload(cacheItem.uri);
                            }
                            else {

                                Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: //  cancel download

                    if (playlist != null && audioCacheService != null) {

                        AudioItem cacheItem = playlist.getItem(menuIndex);

                        if (cacheItem != null) {

                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;

                case 14: //  play

                case 15:

                    playTrack(menuIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: //  pause

                    // Pause and stop act only when the service is playing this list and the
                    // selected row is its current track; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) == true && playlist.isCurrentIndex(menuIndex) == true) {

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                    }
                    break;

                case 17: //  stop

                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) == true && playlist.isCurrentIndex(menuIndex) == true) {

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(serviceIntent);
                    }
                    break;

                case 18: //  mark as unheard

                    if (audioService != null && playlist != null) {

                        // The current track is also seeked to 0 in the service. Other tracks only
                        // have their stored progress cleared in the cache, and nothing changes
                        // without a cache service.
                        boolean isCurrentItem = (playlist.isSameAs(audioService.getPlaylist()) == true && playlist.isCurrentIndex(menuIndex) == true);

                        boolean needRefresh = false;

                        if (isCurrentItem == true) {

                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);             //  set marker to zero on current item

                            if (audioCacheService != null) {

                                audioCacheService.setProgress2(playlist.getUri(menuIndex), 0);
                            }

                            needRefresh = true;
                        }
                        else if (audioCacheService != null) {

                            //  just tell the cache service to clear it
                            audioCacheService.setProgress2(playlist.getUri(menuIndex), 0);

                            needRefresh = true;
                        }

                        if (needRefresh == true) {

                            // Rows are redrawn so that their progress marks reflect the cleared
                            // value.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                    }
                    break;

                case 19: //  delete cached file

                    if (playlist != null) {

                        AudioItem cacheItem = playlist.getItem(menuIndex);

                        if (cacheItem != null) {

                            // A bound cache service deletes the file directly; otherwise a delete
                            // Intent is sent to start it.
                            if (audioCacheService != null) {

                                audioCacheService.deleteCachedFile(cacheItem.uri);
                            }
                            else {

                                Intent deleteIntent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.MELTEREL.extra.FROM_URI", cacheItem.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:

                    selected = super.onContextItemSelected(item);
                    break;
            }
        }
        else {

            selected = super.onContextItemSelected(item);
        }

        return selected;
    }

    /**
     * Called from a background result. It clears the fetch fields at once and posts the dialog
     * work to the main thread. Stream status is turned into lines for the status section, and
     * artist, album and year are left empty because live streams have none.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {

        //	cleanup
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(PROGRESS_DIALOG);

                    // Compared by reference, so only the exact object returned by
                    // StreamInfo.empty() counts as having no info.
                    boolean hasStreamInfo = (streamInfo != null && streamInfo != StreamInfo.empty());

                    if (hasStreamInfo == true) {

                        String lineSep = System.getProperty("line.separator");

                        // The song line is appended under the station name. For example, station
                        // "Radio X" playing "Song A" gives "Radio X", a blank line, then "Song A".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + streamInfo.getSongTitle() : item.title;

                        // A non-zero status reads as online and zero as offline, followed by lines
                        // for listeners, peak, maximum and bitrate.
                        String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status += lineSep;
                        status += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        status += lineSep;
                        status += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        status += lineSep;
                        status += getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        status += lineSep;
                        status += getString(R.string.metadata_bitrate, streamInfo.bitrate);

                        trackInfoShoutcast = status;
                    }
                    else {

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Settings.System.canWrite exists from API 23. On earlier versions the manifest permission
     * alone decides, so true is returned.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {

            if (Settings.System.canWrite(this) == false) {

                result = false;
            }
        }

        return result;
    }

    /**
     * Remembers the pending action and explains the request. OK opens the system write-settings
     * screen for this package, with the result returning to onActivityResult. Cancel, other
     * buttons or back clear the pending action.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        //  explain why we need this permission
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE:

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:

                        Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.MELTEREL"));

                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The grant is read back with canWriteSettings rather than from resultCode. If the grant was
     * given, the parked action moves on to the storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:

                boolean permissionGranted = canWriteSettings();

                if (permissionGranted == true) {

                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

                        requestFileSaveAction(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {

                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // devices without a TelephonyManager are treated as phones
    private boolean hasPhoneService() { TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; }

    /**
     * Second step for the sound actions. The action code 1, 2 or 3 doubles as the permission
     * request code, so onRequestPermissionsResult can map a grant back to the right sound type.
     * With storage access already granted, the sound is set at once.
     */
    private void requestFileSaveAction(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {

            // Shows the explanation first when the system asks for one. Only OK goes on to the
            // permission request, using the code kept in pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String reasonText = getString(R.string.file_save_permission_request);

                //  explain why we need this permission
                showConfirmDialog(reasonText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Audio445479.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: default:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {

                // No explanation is needed, so the system prompt is shown directly, and its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {

            switch (requestCode) {

                case 1:

                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            //	clean up
            pendingRequestCode = -1;
            // Cleared after an immediate success, so a later settings result does not repeat the
            // action.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored; any other index starts
     * that track.
     */
    @Override
    public final void onItemClick(int index) {

        if (index >= 0) {

            //  start playing selected track
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles the toolbar items. The shuffle items leave handled false, so they are also passed to
     * the base class, while the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                handled = true;

                // This item only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:

                if (audioService != null) {

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }

                handled = true;
                break;

            case R.id.share:

                // The share text comes from the service's now-playing text and remote uri when the
                // service has a track, otherwise from the playlist's current item. If both give
                // nothing, it falls back to the app name.
                String extraText = "";

                if (audioService != null && audioService.hasTrack() == true) {

                    String trackTitle = audioService.getNowPlayingText();

                    // The no-track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && trackTitle.equals(getString(R.string.no_track)) == false) {

                        extraText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    // Remote tracks add their URI after the title, separated by a space only when
                    // text already exists.
                    if (trackItem != null && trackItem.isRemote() == true) {

                        if (extraText.length() > 0) {
                            extraText += " ";
                        }

                        extraText += trackItem.uri;
                    }
                }
                else {

                    //	build track description from currently-selected playlist item
                    if (playlist != null && playlist.getCurrentIndex() != -1) {

                        extraText = buildTrackDescription(playlist.getCurrentItem());
                    }
                }

                //	don't send empty shares
                if (extraText.length() == 0) {

                    extraText = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:

                //	update playlist
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:

                break;
        }

        if (handled == false) {

            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the submenu entry that matches the current saved shuffle and repeat modes each time
     * the menu opens, so the checks follow changes made through the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {

            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {

                int which = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = submenu.findItem(which);

                if (item != null) { item.setChecked(true); }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {

            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                int which = R.id.repeat_mode_off;

                switch (repeatMode) {

                    case ONE_TRACK:

                        which = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        which = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(which);

                if (item != null) { item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks a configuration change; onPause resets the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels an info fetch so its callback does not reach a destroyed activity, and drops the
     * service reference. Unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {

        if (metadataTask != null) {

            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * For an expandable list, reads the manager's last status on return. EXPANDED triggers a fresh
     * expansion, SAVED reloads the saved file with the one-day window, and other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable == true) {

            AdLoader.reset();

            PlaylistStatus status = Audio445479_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {

                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * The scroll position and player state are written on every pause, so the next start can
     * restore them.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    // save list position & playback state
    private void saveListPosition() {

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example an empty list or a row taller than the screen, and that case is stored as 0.
        if (layoutManager != null) {

            //  save index of position of top list item for next startup
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topPosition == -1) {
                topPosition = 0;
            }

            // getPreferences uses a file private to this activity class, separate from the
            // getPrefs file that holds the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", topPosition);

                    if (playlist != null) {

                        editor.putString("playerState", playlist.playerState.name());
                        // The player state and current index are saved by name. Nothing in this
                        // class reads them back; restoreListPosition reads only listIndex.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    // restore list position
    private void restoreListPosition() {

        // A missing entry gives index 0, the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {

            int restoredIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(restoredIndex);
            }
        }
    }

    /**
     * Stores the dialog, fetch and title state under the keys onCreate reads back, so each key
     * here must match its counterpart there.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only a fetch in progress is parcelled. A null item writes nothing, and onCreate then
        // reads null.
        if (pendingTrackItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        //	update scroll position
        if (showingTrackInfo == true && trackInfoView != null) {

            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {

                trackInfoScrollY = sv.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        //	track info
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

    /**
     * When the service plays this list, enables the seek bar, sets its range, position and times,
     * starts the one-second updater and sets the buttons. Otherwise it resets everything to the
     * idle state. The seek bar is looked up again on each call because onStop drops it.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist() == true) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack() == true) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, nothing has been
                    // shown yet, or the placeholder is showing. Status or error text set by a
                    // broadcast therefore stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    // A position of -1 shows the bar at 0 and the time as 0:00. A valid position,
                    // for example 65000, is shown through TimeFormatter.
                    if (position != -1) { seekBar.setProgress(position); timeText = TimeFormatter.format(position); }
                    else { seekBar.setProgress(0); }

                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();

                    timeText = "0:00";
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) { timeText = TimeFormatter.format(duration); }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying() == true) {

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {

                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek the service, so the
                // setProgress calls from the updater and broadcasts do not loop back into seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser == true) {

                            if (audioService != null) {

                                //	can only seek the service object that we're controlling
                                if (isPlayingCurrentPlaylist() == true) {

                                    audioService.seekTo(progress);
                                }

                                // The time label follows the thumb even when no seek is sent.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {

                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Stops blinking and leaves the time label visible, since nothing is paused on
                // this list.
                showTimeCurrent();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the bound service holds a list that isSameAs ours. Many controls use it to
     * decide between driving the service and moving the local selection.
     */
    private boolean isPlayingCurrentPlaylist() { return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())); }

    /**
     * SEQUENTIAL resets the shuffle icon and uses iconTintColor, while SHUFFLE keeps the icon and
     * uses accentColor. Any other value resets to the plain look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode state) {

        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {

            int color;

            switch (state) {

                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTintColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon tinted with iconTintColor. ONE_TRACK switches to the
     * repeat-one icon, and ALL_TRACKS keeps the plain one. The filter applied after the switch
     * replaces any filter set inside it, so ALL_TRACKS ends tinted with accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode state) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {

            int color = accentColor;

            switch (state) {

                case OFF:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTintColor;
                    break;

                case ONE_TRACK:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Derives accentColor from the given color, or from the toolbar theme's primary color when -1
     * is given. iconTintColor is then the theme's secondary color, computed with accentColor
     * passed along, or accentColor itself when no toolbar theme exists. Play, pause, prev, next
     * and the time and title texts get the accent, and the two indicators get the tint.
     */
    private void applyToolbarColor(int iconTextColor) {

        //	-1 means: take the primary color of the assigned toolbar theme
        if (iconTextColor == -1) {

            int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // With no toolbar theme and -1 given, accentColor keeps its previous value.
            if (toolbarThemeID != 0) {

                iconTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeID));

                accentColor = iconTextColor;
            }
        }
        else {

            accentColor = iconTextColor;
        }

        iconTintColor = accentColor;

        int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeID != 0) {

            iconTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeID), accentColor);
        }

        //	play & pause buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        //	track label & time text
        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {

            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {

            textView.setTextColor(accentColor);
        }

        //	prev & next buttons AND shuffle & repeat indicators
        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {

            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {

            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {

            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        //	total time text
        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {

            textView.setTextColor(accentColor);
        }
    }

    /**
     * Routes control-bar clicks by view id. Play and pause go to the service as Intents. Prev and
     * next drive the service only when it plays this list, and otherwise just move the local
     * selection. The two indicators step through the shuffle and repeat modes.
     */
    @Override
    public void onClick(View button) {

        if (button != null) {

            int id = button.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    // The service is given this list before the play Intent, so the index sent
                    // next refers to our tracks. Without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    //	pass in track index
                    serviceIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                    serviceIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {

                if (audioService != null) {

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {

                if (audioService != null) {

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {

                // When the service plays another list or none, only the local selection moves and
                // the rows are redrawn; nothing starts playing.
                if (isPlayingCurrentPlaylist() == true) {

                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist() == true) {

                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);

                }
                else if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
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

                    default:
                        break;
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button shows only while the service plays this list. In any other case play
        // shows, so exactly one of the two is visible.
        boolean isStreamPlaying = (isPlaying == true && isPlayingCurrentPlaylist() == true);

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play); }

        if (playButton != null) {

            playButton.setVisibility(isStreamPlaying == true ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause); }

        if (pauseButton != null) {

            pauseButton.setVisibility(isStreamPlaying == true ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {

            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {

            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {

            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so the text is saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the track as current, then sends the play Intent with its index. If the service is not
     * bound yet, the activity binds and returns, and onServiceConnected refreshes the UI;
     * otherwise the UI is refreshed at once. Nothing happens without an adapter item or a service
     * reference.
     */
    private void playTrack(int index) {

        if (playlist != null) { playlist.setCurrentIndex(index); }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            //	pass in track index
            serviceIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Dropping the cached title view makes the trackTitleView == null test in
            // updatePlaybackUi pass, so the new track's now-playing text replaces the old title.
            trackTitleView = null;

            if (serviceBound == false) {

                bindRequested = true;

                //	this starts the service then connects to it
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            //	show change to UI if we didn't bind to the service just now
            updatePlaybackUi();
        }
    }

    /**
     * Saved preferences win. Only when getPrefs returns null does the value come from the
     * playlist, then the service, then OFF. valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode result = loadSavedRepeatMode();

        if (result == null) {

            if (playlist != null) {

                result = playlist.repeatMode;
            }
            else if (audioService != null) {

                result = audioService.getRepeatMode();
            }
            else {

                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: saved preference first, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode result = loadSavedPlaylistMode();

        if (result == null) {

            if (playlist != null) {

                result = playlist.shuffleMode;
            }
            else if (audioService != null) {

                result = audioService.getShuffleMode();
            }
            else {

                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Sets the mode on our list and, when turning shuffle on, shuffles it. The service's list is
     * shuffled only if its order still differs from ours, so a shared instance that was just
     * shuffled is not shuffled twice. The mode is then saved and confirmed with a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {

        //	notify playlist & service object
        if (playlist != null) {

            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {

            currentPlaylist.shuffleMode = mode;

            boolean differentPlaylist = playlist != null ? currentPlaylist.hasSameOrder(playlist) == false : true;

            if (mode == Playlist.ShuffleMode.SHUFFLE && differentPlaylist) {

                currentPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        //	save it off to shared preferences
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {

            showToast(feedback);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and saves the mode.
     * A null or empty feedback string skips the toast, as menu selections do.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {

        //	notify service object
        if (audioService != null) {

            audioService.setRepeatMode(mode);
        }

        //	notify playlist
        if (playlist != null) {

            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        //	save it off to shared preferences
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {

            showToast(feedback);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {

        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedPlaylistMode() {

        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The mode preferences live in a named file separate from the activity's getPreferences file.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.MELTEREL.AudioActivity", android.content.Context.MODE_PRIVATE); }

    /**
     * One listener serves both buttons, and its which argument tells OK from cancel. Back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)

                .setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Codes 1, 2 and 3 come from requestFileSaveAction and map to ringtone, notification and
     * alarm. An empty grantResults array, which the system delivers for an interrupted request,
     * counts as denial. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        //	clean up
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid and the item not a live stream, and that a ringtone target has phone service. Only
     * then is the item, with its folder and type, sent to SetRingtoneService. Each failed check
     * shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted() == true) {

            if (playlist != null) {

                AudioItem ringtoneItem = null;

                if (playlist.isValidIndex(trackIndex) == true) {

                    ringtoneItem = playlist.getItem(trackIndex);
                }

                if (ringtoneItem != null) {

                    if (ringtoneItem.type.isLiveStream() == true) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                    ringtoneIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", ringtoneItem);

                    // pass in playlist folder
                    ringtoneIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    // pass in RingtoneManager.TYPE value
                    ringtoneIntent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(ringtoneIntent);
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

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() { return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())); }

    // stops the blinking and leaves the current time visible
    private void showTimeCurrent() { if (timeBlinker != null && currentTimeView != null) { timeBlinker.stop(); currentTimeView.setVisibility(View.VISIBLE); } }

    /**
     * False without a cache service or for a null or empty name; otherwise checks that the path
     * the cache service builds for the name exists on disk.
     */
    private boolean cacheFileExists(String fileName) {

        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Only the three RingtoneManager types used by the sound actions map to a name. Any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int value) {

        int resid;

        switch (value) {

            case RingtoneManager.TYPE_RINGTONE:

                resid = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                resid = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:

                resid = R.string.alarm_sound;
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + value);
        }

        return getString(resid);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and appends the URI for remote
     * items. For example, "Song" with artist "A" and year "1999" gives "Song (A, 1999)". Without a
     * title, only the URI is used. The result is wrapped in the listening_to string, so even a
     * null item gives that string with empty text.
     */
    private String buildTrackDescription(AudioItem item) {

        String result = "";

        if (item != null) {

            String song = item.title;

            if (song != null && song.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                result = song;

                if (hasArtist == true || hasAlbum == true || hasYear == true) {

                    result += " (";

                    if (hasArtist == true) {

                        result += artist;

                        if (hasAlbum == true) { result += ", " + album; }

                        if (hasYear == true) { result += ", " + year; }
                    }
                    else if (hasAlbum == true) {

                        result += album;

                        if (hasYear == true) { result += ", " + year; }
                    }
                    else if (hasYear == true) {
                        result += year;
                    }

                    result += ")";
                }

                if (item.isRemote() == true) {

                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            }
            else {

                String url = item.uri;

                if (url != null && url.length() > 0) {

                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Builds a template playlist with the screen's key, modes and owner and hands it to the
     * manager. It then sends the resource array ids with a request to save after expanding, and
     * shows the busy state until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {

        //	update playlist
        Intent importIntent = new Intent("com.MELTEREL.Audio445479.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445479_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio445479/playlist_30";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        //	preferences
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();

        //	ownership
        expander.ownerClassName = this.getClass().getName();

        // Handed over before startService, so the manager has the template when the expand request
        // is handled.
        Audio445479_PlaylistManager.setCurrentPlaylist(expander.build());

        importIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445479_track_files);
        importIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445479_track_titles);
        importIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445479_track_descriptions);
        importIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445479_track_types);

        importIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445479_playlist.json");

        importIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(importIntent);

        //	show updating state
        showRefreshItem();
    }

    /**
     * Starts a pass that reconciles the cache entries with the playlist, in place of one still
     * running.
     */
    private void startCacheSync() {

        if (cacheSyncTask != null) {

            // cancel only requests a stop. The old pass checks isCancelled between items and skips
            // its onPostExecute refresh.
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute, because doInBackground reads its playlist and
        // services.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist. It then
     * restores the scroll position, restarts the cache sync and starts any pending auto-play,
     * using the same stopped-or-paused-on-another-list rule as onServiceConnected.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {

            // The activity is passed as the context and as both listeners, so row clicks and
            // context menus call back into this class.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445479));
        }
        else {

            PlaylistAdapter ra = (PlaylistAdapter) recyclerView.getAdapter();

            if (ra != null) { ra.setPlaylist(playlist); }
        }

        restoreListPosition();
        startCacheSync();

        //	start pending playback
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && samePlaylist == false) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {

                // Without a pending auto-play, it returns before the flag is touched.
                if (autoPlayPending == false) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && samePlaylist == false) {

                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    // hands the given playlist to the service, keeping the current track position where possible
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Keeps the track the service is on when a new list arrives. If the service holds a
        // different list entirely, only the player state is copied and the service then receives
        // the new list. Otherwise the current item is located in the new list, first by index,
        // then by item, then by URI.
        if (audioService != null && newPlaylist != null) {

            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {

                // Runs before any comparison below; the comparisons depend on whatever state
                // Playlist.prepare() clears.
                Playlist.prepare();

                // Callers pass the playlist field itself, so playlist and newPlaylist are the same
                // object here.
                if (currentPlaylist.hasSameOrder(playlist) == false) {

                    // When the service's list is not the same list as the new one, nothing is
                    // handed over and the service keeps playing its own list.
                    if (currentPlaylist.isSameAs(newPlaylist) == false) {
                        return;
                    }

                    //  find track index in new list
                    int index = currentPlaylist.getCurrentIndex();

                    // The stored index is used only while it still points at the item the service
                    // is playing. For example, if the service is on item X at index 3 of its list
                    // and X moved to index 5 in the new list, index 5 is chosen.
                    if (index == -1 || AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()) == false) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {

                                //  try it by URL
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index) == true) {

                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state so that the new list reports the same state
                // to the adapter.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable == true) {

            //	don't save playlist if it's being saved or expanded
            boolean updating = Audio445479_PlaylistManager.isSavingOrExpanding(this);

            // The list is saved here only when the manager is neither saving nor expanding.
            if (updating == false) {

                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {

            // Stops a running sync pass so it does not refresh the adapter after the activity
            // stops.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only connections that were established. bindRequested is reset so the next
        // onStart binds again.
        if (serviceBound == true) {

            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound == true) {

            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled, so onStart registers fresh ones and none is
        // registered twice.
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

        // Leaves the time label visible while stopped, so it does not stay hidden if a blink tick
        // was the last to run.
        timeBlinker.stop();

        if (currentTimeView != null) {

            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so that onStart and updatePlaybackUi look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Refreshes the player type, binds both services unless a bind is already pending, registers
     * the three local receivers, and refreshes the UI to cover broadcasts missed while stopped.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false) {

            bindRequested = true;

            //	start and bind to the service
            Intent serviceIntent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound inside the same check, so it is bound only when the audio
            // service bind is requested.
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            // The receiver follows state, now-playing text, position, track change and error
            // broadcasts from the audio service.
            IntentFilter receiverFilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.MELTEREL.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {

                localBroadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter ringtoneFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {

                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter playlistFilter = new IntentFilter("com.MELTEREL.Audio445479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.MELTEREL.Audio445479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.MELTEREL.Audio445479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.MELTEREL.Audio445479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.MELTEREL.Audio445479.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {

                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        //	update UI in case we missed any state/info broadcasts
        updatePlaybackUi();
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and returns whether anything
     * changed, as a Boolean. With a service, it also stops stale playing markers, queues waiting
     * downloads and marks the current item. Without one, it only matches the cached flags to the
     * files on disk.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio445479 activity;

        @Override
        protected final Object doInBackground(Object[] none) {

            // The fields are read once at the start, so a playlist replaced during the pass does
            // not change what this pass walks.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;

            boolean cacheChanged = false;

            if (playlist != null && activity.audioCacheService != null) {

                boolean cacheAllowed = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (audioService != null) {

                    boolean currentListActive = playlist.isSameAs(audioService.getPlaylist());

                    // When the service plays another list, an empty item stands in, so isSame is
                    // false for every row.
                    AudioItem currentItem = currentListActive ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    for (int i = 0; i < count && isCancelled() == false; i++) {

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {

                            String url = item.uri;
                            boolean isSame = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasEntry(url) == true) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.cached) {

                                    //	it was cached before and may be missing its file
                                    if ((cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) == false) {

                                        activity.audioCacheService.setCachedFlag(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {

                                        activity.audioCacheService.setCachedFlag(url, true);
                                    }
                                    else {

                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Waiting downloads are requeued when downloads are allowed, for
                                // remote non-live items only.
                                if (autoDownload == true && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isRemote() == true && item.type.isLiveStream() == false) {

                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (currentListActive == false || isSame == false)) {

                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);

                                    cacheChanged = true;
                                }
                            }

                            // The current item is marked STREAMING, PLAYING or PAUSED from the
                            // service state. A stopped service writes nothing for it.
                            if (currentListActive == true && isSame == true) {

                                //	update on-air indicator
                                AudioCacheService cacheService;
                                CacheItem.CacheState playState;

                                if (audioService.isPlaying() == true) {

                                    if (audioService.isStreaming() == true) {

                                        cacheService = activity.audioCacheService;
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {

                                        cacheService = activity.audioCacheService;
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {

                                    if (audioService.isPaused() == false) {
                                        continue;
                                    }

                                    cacheService = activity.audioCacheService;
                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                cacheService.setStatus(url, playState);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {

                    int count = playlist.size();

                    for (int i = 0; i < count && isCancelled() == false; i++) {

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {

                            String url = item.uri;

                            if (activity.audioCacheService.hasEntry(url) == true) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Same file check as above, but an entry that still matches its
                                // file is skipped without counting as a change.
                                if (cacheItem.cached) {

                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setCachedFlag(url, false);
                                }
                                else {

                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheAllowed && activity.cacheFileExists(cacheItem.fileName)) {

                                        activity.audioCacheService.setCachedFlag(url, true);
                                    }
                                    else {

                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {

                AudioCacheService cacheService = activity.audioCacheService;
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread. Rows are redrawn only when the pass was not cancelled, changed
         * something, and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object cacheChanged) {

            if (isCancelled() == false && ((Boolean) cacheChanged).booleanValue() == true && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both outcome broadcasts from SetRingtoneService are received and leave the UI unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {

                //	nothing to update in UI
            }
            else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {

                //	nothing to update in UI
            }
        }
    }

    /**
     * Updates the control bar from audio service broadcasts, but only while the service plays this
     * list. State changes set the title, times, buttons and blinker, and then redraw the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about another list are ignored, so a different screen's playback does not
            // overwrite this control bar.
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();

            if (isCurrentPlaylist == false) {

                //	only refresh UI for current player session
                return;
            }

            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");

                intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException if the state extra is missing, and
                // IllegalArgumentException if it names no constant.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    case Preparing:

                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // The pause button appears while preparing, so the user can stop a slow
                        // start.
                        updatePlayPauseButtons(true);

                        showTimeCurrent();

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:

                        if (seekBar == null) {

                            // The seek bar is looked up again because onStop may have dropped it
                            // before this broadcast arrived.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        showTimeCurrent();

                        //	blank the track title but hang on to the status description
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {

                            // The title is blanked only when it shows real text; the no-track
                            // placeholder is left as it is.
                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        //	refresh title, duration etc. when we have playback info
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        showTimeCurrent();
                        break;

                    case Paused:

                        //	toggle buttons from pause to play
                        updatePlayPauseButtons(false);

                        //	blink current time
                        if (timeBlinker != null) {

                            timeBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
            else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {

                // Only moves the bar and time label; a missing extra reads as position 0.
                if (seekBar != null) {

                    int playPosition = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(playPosition);

                    setCurrentTimeText(TimeFormatter.format(playPosition));
                }
            }
            else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string. While the service is stopped, other text
                // blanks the title, unless the placeholder is showing.
                if (text == null || text.length() == 0) {

                    text = getString(R.string.no_track);
                }
                else {

                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

                        //	blank the track title but hang on to the status description
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {

                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {

                //	nothing to update
            }
            else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");

                if (message != null) {

                    // The service's error message replaces the title until the next title update.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces ours, keeps the saved
     * modes, is synced to the service and redrawn. A failed load triggers an expansion. An
     * expansion error clears the busy state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.MELTEREL.Audio445479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                //    see if the service is free or already playing this playlist
                boolean shouldStartPlayback = true;

                // Decided before the list is swapped. It is false when there is no service, or
                // when the service holds a different non-null list. A service with no list at all
                // counts as free.
                if (audioService == null || audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist) == false) {

                    shouldStartPlayback = false;
                }

                // Modes are read before the swap, so the loaded list's own modes cannot override
                // the user's saved preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio445479_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    //  keep repeat & shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    //	make new adapter, restore list position and highlight the item
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    //	save the fresh playlist
                    savePlaylist();

                    if (shouldStartPlayback == true) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    //	show time played etc.
                    updatePlaybackUi();

                    // A paused service on this list resumes the time blinker, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() == true
                            && audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (timeBlinker != null) {

                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.MELTEREL.Audio445479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                //	generate fresh playlist
                expandPlaylist();

            }
            else if ("com.MELTEREL.Audio445479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                //    see if the service is free or already playing this playlist
                boolean shouldStartPlayback = true;

                if (audioService == null || audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist) == false) {

                    shouldStartPlayback = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Audio445479_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;

                    //  keep repeat & shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    //	make new adapter, restore list position and highlight the item
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldStartPlayback == true) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                //	remove busy icon
                hideRefreshItem();
            }
            else if ("com.MELTEREL.Audio445479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                //	nothing to update
            }
            else if ("com.MELTEREL.Audio445479.PlaylistManager.broadcast.ERROR".equals(action)) {

                // A missing status extra leaves the UI unchanged. Otherwise the extra must name a
                // PlaylistStatus constant, or valueOf throws.
                String playlistStatusString = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");

                if (playlistStatusString != null) {

                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

                    switch (playlistStatus) {

                        // Only a failed expansion clears the busy state; other error statuses
                        // leave the UI as it is.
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
}

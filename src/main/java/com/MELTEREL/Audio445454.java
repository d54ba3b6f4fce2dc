/*
 * Runs a playlist screen for audio tracks. It shows the playlist in a RecyclerView, binds to a
 * playback service and a cache service, and sends them intents to play, pause, stop, skip,
 * download or delete tracks. On create it either builds the playlist straight from resource arrays
 * or asks a playlist manager service to load a saved copy, expanding the resources when that
 * fails; the manager's broadcasts then swap in the new playlist, keep the shuffle and repeat
 * modes, and hand it to the playback service. Playback broadcasts and a one-second poll drive the
 * seek bar, times, title and play/pause buttons, and a background pass brings cache entries in
 * line with the playlist after each adapter refresh and cache bind. Setting a track as a ringtone,
 * notification or alarm sound goes through a write-settings check and a storage permission
 * request, with the request and track index held in two fields between the steps.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter; refreshAdapter passes this three times when it
 * builds the adapter.
 */
public class Audio445454 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen. onActivityResult looks for it to resume
     * the pending sound request once the user comes back from that screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sFirstLaunch = true;
    /**
     * Shared by every instance of this activity; within this class only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Request codes for the storage permission request. Each one also picks the RingtoneManager
     * type that startRingtoneService gets once the permission is granted, both in
     * requestSaveFilePermission and in onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Ids for the managed dialogs: the progress dialog shown while track metadata is fetched, and
     * the dialog that then shows that metadata. onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    // Context menu command group constants
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    /**
     * Each context menu entry uses one of these as its group id and the track index as its item
     * id, so onContextItemSelected switches on the group and reads the track from the id.
     */
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_DOWNLOADED_FILE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_DOWNLOAD = 18;
    private static final int CONTEXT_MENU_DROP_DOWNLOAD = 19;

    /**
     * -1 marks the color as not yet resolved. onCreate fills it from the theme, and the share
     * paths pass it to getAppName when building the fallback text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Hold the sound request code (1 to 3) and the track position across the permission dialogs
     * and the write-settings screen. pendingPermissionType holds a track position, not a
     * permission type. -1 in either means nothing is pending; the paths that finish or cancel a
     * request reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown on screen. It stays null until it is built in onCreate or loaded by the
     * playlist manager. It may be replaced by the service's own instance when both describe the
     * same playlist.
     */
    private Playlist playlist;
    private PlayerType streamType = PlayerType.STREAM;
    private AdHelper cacheHelper;

    private Toast toast = null;
    /**
     * Fixed defaults until applyThemeColors replaces them. The primary color tints the play
     * controls and text and marks active shuffle and repeat modes; the secondary color marks the
     * inactive ones.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequested stops onStart from binding again while a bind is still in flight;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * When set, track 0 is played once both the playlist and the service are available; onCreate
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Switches for the menu entries. The sound and share flags are checked both when the context
     * menu is built and when an entry is chosen. showRefreshOption decides whether the share
     * action stays in the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showRefreshOption = true;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built directly. It is saved in the instance state and decides whether onStop saves the
     * playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * refreshMenuItem is only set while needRefreshAction holds. startProgressWhenReady records a
     * request to expand the refresh action that came before the menu existed; onCreateOptionsMenu
     * replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. It is saved in the instance state, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * from the metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private AudioService audioService;
    /**
     * Connection to the playback service. On connect it takes the service instance from the
     * binder, refreshes the controls, and then reconciles the playlists, so that the service and
     * this screen work on the same playlist before any autoplay starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs first, so the seek bar and buttons reflect the service's state before the
            // playlist is reconciled below.
            updateSeekBarAndUi();

            // Resume blinking the elapsed time if our playlist is paused.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // Only a paused service restarts the blinker; other states leave the elapsed-time
                // label as updateSeekBarAndUi set it.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Give the service our playlist if it doesn't have one yet.
            if (playlist != null && audioService != null) {
                // A missing or empty service playlist gets ours, with start position 0 and
                // autostart off. If binding happens before the playlist exists, this step is
                // skipped and PlaylistManagerReceiver hands the playlist over later.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else { // The service already has a playlist
                    // When the service already holds the same playlist, this screen adopts the
                    // service's instance and points the adapter at it. Later changes made through
                    // either reference then affect one object, so the current index and state
                    // shown match the service.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopt the service's playlist.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // If autoplay is configured, play the track.
                if (autoPlayTrack >= 0) {
                    // Because && binds tighter than ||, the requested track plays only if the
                    // service is stopped, or paused on a different playlist; paused playback of
                    // this playlist is left alone. Either way the request is consumed, so a later
                    // reconnect does not replay it.
                    boolean servicePlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || audioService.isPaused() && !servicePlaylistMatches) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Unlike the requested-track path above, a pending autoplay starts track 0
                    // without checking the service's state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Show the current shuffle and repeat modes.
            updateShuffleIndicator(getShuffleMode());
            // Both read the stored preferences first, so the indicators show the saved modes even
            // if the adopted service playlist holds different ones.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps the last instance until onDestroy, and
            // the null checks elsewhere do not catch a disconnected service.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Connection to the cache service. On connect it selects the cache files and starts a
     * reconciliation pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            // Both cache files are named before startCacheSync, so the first pass reads entries
            // only after this switch and merge are done.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio445454_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // audioCacheService is not cleared here, so code that checks it for null may still
            // reach the old instance after a disconnect.
            cacheBound = false;
            cacheHelper = null;
        }
    };
    private boolean cacheBound;
    /**
     * Each run flips the elapsed-time label between visible and invisible, using labelVisible as
     * the toggle, so repeated runs make it blink. labelVisible starts false, so the first run
     * hides the label.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (labelVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Looked up again in updateSeekBarAndUi and nulled in onStop. progressUpdater and the position
     * broadcasts do nothing while it is null.
     */
    private SeekBar seekBar;
    private boolean labelVisible = false;

    /**
     * Polls the service once a second while it plays. Each run copies the position into the seek
     * bar and the elapsed-time label, and posts itself again only while isPlaying() holds. The
     * loop ends by itself when playback pauses or stops, or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();
                // The service reports -1 when it has no position; the label then shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Re-run after one second.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The receivers are registered in onStart and unregistered and nulled in onStop; the null
     * checks make each registration happen once per start.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. It is consumed by
     * whichever of onServiceConnected or refreshAdapter first sees both a playlist and a connected
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * It is also saved in the instance state, and the title updates compare it with the no-track
     * string to decide whether a new title may replace it.
     */
    private String statusText; // current status text, could be "No track playing"
    /**
     * Views looked up lazily by the setters below. trackTitleView is nulled in playTrack and
     * onStop; a null trackTitleView also lets updateSeekBarAndUi replace the title with the
     * service's now-playing text.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Values behind the track info dialog. They are filled before showDialog, read in
     * onPrepareDialog, and saved in the instance state so the dialog shows the same text after
     * recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose metadata is being fetched. It is saved as a parcelable, so if the progress
     * dialog is restored after recreation, onPrepareDialog can start the fetch again; onCreate
     * also uses it to force a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * At most one reconciliation pass is kept: startCacheSync cancels the old task before starting
     * a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose lookup returned empty info. hasNewHtml compares against
     * it, so that stream is not queried again until a different one fails. It is saved in the
     * instance state.
     */
    volatile String lastBadHtml;

    private boolean retainedInstance;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means the swatch has none: the music control bar then keeps its background,
     * and applyThemeColors derives the icon colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarSecondaryColor) {
        if (toolbarPrimaryColor != -1) {
            toolbarColor = toolbarPrimaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarSecondaryColor);
    }

    /**
     * Picks the primary icon color from the argument, or else from the toolbar theme's primary
     * color, and leaves it unchanged when neither is available. It then tints each control it
     * finds, skipping views missing from the layout. onCreate calls it with -1, so theme colors
     * apply before any swatch arrives.
     */
    private void applyThemeColors(int toolbarSecondaryColor) {
        if (toolbarSecondaryColor != -1) {
            primaryIconColor = toolbarSecondaryColor;
        } else {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarSecondaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, theme));
                primaryIconColor = toolbarSecondaryColor;
            }
        }
        // The secondary color defaults to the primary one and changes only when a toolbar theme
        // resolves; getSecondaryColor gets the primary color as its second argument.
        secondaryIconColor = primaryIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryIconColor =
                    ThemeUtils.getSecondaryColor(
                            ThemeUtils.wrapTheme(this, theme),
                            primaryIconColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryIconColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryIconColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryIconColor);
        }
    }

    /**
     * Builds the share line as title (artist, album, year), leaving out absent parts and their
     * commas, then appends the URI for remote tracks. For example, title T, artist A and album B
     * give T (A, B), and a title with only a year Y gives T (Y). Without a title it uses the bare
     * URI, and with neither, listening_to gets an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String description = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    // description starts with the non-empty title here, so the separating space is
                    // always added before the URI.
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
                trackDescription = description;
            } else { // no title for the current track
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null gives false.
     * onPrepareDialog uses it to skip querying a stream that already came back empty.
     */
    private boolean hasNewHtml(String htmlBlock) {
        boolean newlyBad = false;
        if (htmlBlock != null) {
            newlyBad = !htmlBlock.equals(lastBadHtml);
        }
        return newlyBad;
    }

    /**
     * False when the cache service is not bound, or the name is null or empty; otherwise it checks
     * that the file at the service's path for that name exists. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a copy up to
     * maxAge milliseconds old. The load results come back as the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.MELTEREL.Audio445454.PlaylistManager.action.LOAD", null,
                this, Audio445454_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445454_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A negative index, such as a click that maps to no row, is ignored; any other index goes to
     * playTrack.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Marks the index current in our playlist, hands the playlist to the service and starts it
     * with the play action and the track index. It then binds if needed, or refreshes the
     * controls. Nothing is sent when the adapter has no item at that index or no service instance
     * exists yet, though the playlist's current index has already moved.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // Hand our playlist to the service before starting playback.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                String serviceAction = audioService.getPlayAction();

                // The command goes through startService with the track index extra, using the
                // service's runtime class as the explicit target.
                Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", itemIndex);
                startService(intent);

                // Nulling the view makes the next updateSeekBarAndUi put the service's now-playing
                // text in the title.
                trackTitleView = null;
                // A bind here is only reached when a service instance exists but the connection
                // flag is down, for example after onServiceDisconnected, which leaves audioService
                // set.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarAndUi();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a valid index. The header is the track title, or a generic
     * title when the item is null, in which case the info entry is left out. The sound and share
     * entries follow their flags, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_SHARE_TRACK, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445454_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
     * hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony;
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions have no runtime write-settings
     * grant, so they count as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks storage, playlist, index, live stream and telephony in that order and shows a toast
     * for the first failure. Otherwise it starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type; SetRingtoneReceiver listens for that service's
     * completion and error broadcasts.
     */
    private void startRingtoneService(
            int indexOfRingtone,
            int typeOfRingtone) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index, including -1 from a reset pending field, leaves item null and
                // leads to the could-not-get-item toast.
                if (playlist.isValidIndex(indexOfRingtone)) {
                    item = playlist.getItem(indexOfRingtone);
                }
                if (item != null) {
                    // Don't set live stream as ringtone, notification sound, or alarm sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(typeOfRingtone)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // if wifi-only device, don't set ringtone
                    if (!hasTelephony() && typeOfRingtone == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", typeOfRingtone);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(typeOfRingtone)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Every call in this class
     * passes one of the three handled types; anything else throws.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * Dispatches the control-bar buttons by view id. Play, pause and stop do nothing until a
     * service instance exists. Play sends the playlist's current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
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
            // isCurrentPlaylistPlaying only checks that the service holds the same playlist, not
            // that audio is playing, so a paused or stopped service still gets the previous
            // command. Otherwise only our playlist's index moves and the list is redrawn, with no
            // playback started.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Any mode other than SEQUENTIAL counts as on, so the button switches it to
            // sequential.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through off, one track and all tracks.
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

    /**
     * The item id is the track index and the group picks the command. An id of -1 or an unknown
     * group goes to the superclass. Handled groups return true even when a guard skipped the work,
     * so the menu does not pass them on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the metadata fetch for pendingItem.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                handled = true;
                break;
            }
            // Missing write-settings access is asked for first; once it is granted,
            // requestSaveFilePermission handles storage and then calls startRingtoneService. The
            // same two steps serve the notification and alarm entries below.
            case CONTEXT_MENU_SET_RINGTONE: {
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestSaveFilePermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                handled = true;
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestSaveFilePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                handled = true;
                break;
            }
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSaveFilePermission(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                handled = true;
                break;
            }
            // Builds a plain-text send intent from describeTrack for the chosen row and starts it;
            // with no playlist or no item it only shows a toast.
            case CONTEXT_MENU_SHARE_TRACK: {
                if (showShareOption) {
                    Intent share = null;
                    String shareMessage = "";
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            shareMessage = describeTrack(currentItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                handled = true;
                break;
            }
            // Only remote tracks that are not live streams are downloaded. The play intent for
            // this track is wrapped in a PendingIntent and passed along with the download as its
            // autoplay intent, together with the playlist id, manager prefix, title and a loader
            // for the playlist file.
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // PendingIntents with the same action and component and the same
                            // request code are treated as one, and their extras are not compared.
                            // A fresh id keeps the play intents for different downloads from
                            // replacing each other.
                            int notificationId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // Supply the playlist manager prefix.
                            playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio445454_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.MELTEREL.extra.TITLE", title);
                            }
                            // Add an intent to load the playlist containing the track.
                            Intent loadPlaylistIntent = Audio445454_PlaylistManager.createLoadIntent(this,
                                    "Audio445454_playlist.json");
                            // It gets its own request code from IdGenerator for the same reason as
                            // the play intent.
                            PendingIntent loadPlaylistPI = PendingIntent.getService(this,
                                    IdGenerator.next(), loadPlaylistIntent, 0);
                            playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPI);
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent, which also creates the
                                // service if it is not running.
                                if (audioCacheService != null) {
                                    audioCacheService.download(uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", uri);
                                    downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
                handled = true;
                break;
            }
            // Same eligibility as a download, but no autoplay intent is attached; the fallback
            // intent sets AUTOPLAY false.
            case CONTEXT_MENU_QUEUE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(uri);
                            } else {
                                Intent queueDownloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueDownloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", uri);
                                queueDownloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                                startService(queueDownloadIntent);
                            }
                        }
                    }
                }
                handled = true;
                break;
            }
            // Needs a bound cache service; unlike download and delete, there is no intent
            // fallback.
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        audioCacheService.cancelDownload(uri);
                    }
                }
                handled = true;
                break;
            }
            // Both entries start the track the same way as a row click.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_DOWNLOADED_FILE: {
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; for other rows nothing is sent.
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        String serviceAction = audioService.getPauseAction();
                        Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        String serviceAction = audioService.getStopAction();
                        Intent intent = new Intent(serviceAction, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;
            }
            // For the service's current track, playback seeks to 0 and the stored cache progress
            // is reset; for other rows only the cache progress is reset. A service instance is
            // required even for the second case. The list is redrawn only when something changed.
            case CONTEXT_MENU_RESET_DOWNLOAD: {
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean playerUpdated = false;
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setProgress2(uri, 0);
                        }
                        playerUpdated = true;

                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(position);
                        audioCacheService.setProgress2(uri, 0);
                        playerUpdated = true;
                    }
                    if (playerUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }
            // Deletes the cached file through the bound service, or else through a DELETE intent
            // that starts the cache service.
            case CONTEXT_MENU_DROP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(uri);
                        } else {
                            Intent intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MELTEREL.extra.FROM_URI", uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Stores the request first so the asynchronous callbacks can find it. With the storage
     * permission already granted, it finishes at once, using the position it just stored, and
     * clears the fields. Otherwise it shows the rationale dialog when the system asks for one, or
     * requests directly; onRequestPermissionsResult then finishes the request.
     */
    private void requestSaveFilePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        // OK requests the permission under the stored request code; Cancel, or any
                        // other button, clears the pending request.
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission using the provided request code.
                            // When this completes, the appropriate onRequestPermissionsResult
                            // callback will be called.
                            ActivityCompat.requestPermissions(Audio445454.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog without a button also clears the pending request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // Request the permission using the provided request code.
                // When this completes, the appropriate onRequestPermissionsResult
                // callback will be called.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else { // We already have the required permission.
            // Complete the operation that requested permission.
            switch (requestCode) {
                // A code without a case starts nothing, and the fields are cleared below either
                // way.
                case REQUEST_SET_RINGTONE:
                    startRingtoneService(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    startRingtoneService(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    startRingtoneService(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset pending variables now that we've completed the request.
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Explains the need in a dialog, then opens the system's manage-write-settings screen for this
     * package with startActivityForResult; onActivityResult continues the pending request from
     * there.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                    new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.MELTEREL"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * The outcome depends on canWriteSettings, checked again here, and not on resultCode. With
     * access granted and a request still pending, it moves on to the storage permission step;
     * without access, the request is dropped. Other request codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continue with the request that needed the settings permission.
                if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                    requestSaveFilePermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button argument;
     * closing the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty result array or a denial leaves the sound unset. The pending fields are cleared
     * after every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Complete the operation that requested permission.
                startRingtoneService(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_SET_NOTIFICATION_SOUND: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Complete the operation that requested permission.
                startRingtoneService(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_SET_ALARM_SOUND: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Complete the operation that requested permission.
                startRingtoneService(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        // Reset pending variables now that we've completed the request.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Null or empty messages are ignored. One Toast is reused and its text replaced on each call,
     * instead of creating a new one per message.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Shows pause and hides play only when isPlaying is true and the service holds our playlist;
     * any other case shows play. For example, a service playing another screen's playlist leaves
     * play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = View.VISIBLE;
            if (isCurrentPlaylistPlaying) {
                visibility = View.GONE;
                playButton.setVisibility(visibility);
            } else {
                playButton.setVisibility(visibility);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = View.GONE;
            if (isCurrentPlaylistPlaying) {
                visibility = View.VISIBLE;
                pauseButton.setVisibility(visibility);
            } else {
                pauseButton.setVisibility(visibility);
            }
        }
    }

    /**
     * The stored preference comes first. loadRepeatModePref returns OFF for a missing key and null
     * only without a preferences object, so the playlist and service fallbacks are reached only in
     * that case. getShuffleMode below follows the same order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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
     * SEQUENTIAL, and any mode other than SHUFFLE, shows the shuffle icon in the secondary color.
     * SHUFFLE keeps whatever drawable is set and only tints it with the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;

                default:
                    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                        color = primaryIconColor;
                    } else {
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                        return;
                    }
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist, reshuffling when it is turned on, and then to the
     * service's playlist. The service playlist is shuffled only when its order differs from ours,
     * which keeps a shared or matching playlist from being shuffled twice. It then updates the
     * indicator, stores the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceContextPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (serviceContextPlaylist != null) {
            serviceContextPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceContextPlaylist.hasSameOrder(playlist)) {
                        serviceContextPlaylist.shuffle();
                    }
                } else {
                    serviceContextPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // PLAYLIST_MODE is the key loadShuffleModePref reads, and getShuffleMode prefers
                // it over the playlist's own field.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF, and any mode not handled below, shows the plain repeat icon in the secondary color.
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain icon, both tinted with
     * the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;

                default:
                    switch (repeatMode) {
                        case ONE_TRACK:
                            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                            color = primaryIconColor;
                            break;

                        case ALL_TRACKS:
                            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                            color = primaryIconColor;
                            break;
                        default:
                            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                            return;
                    }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on our playlist, updates the indicator and stores the mode
     * under REPEAT_MODE, the key loadRepeatModePref reads. Unlike shuffle, no reordering is
     * needed.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Expands the refresh item's action view now, or records the request for onCreateOptionsMenu
     * when the menu has not been created yet.
     */
    private void showRefreshAction() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // The menu isn't ready yet; show the progress once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any request waiting for the menu, so a late onCreateOptionsMenu does not expand
     * it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Keeps the share action in the action bar when showRefreshOption is set, and removes it
     * otherwise. The refresh item stays only while needRefreshAction holds, and a request to
     * expand it made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showRefreshOption) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Marks the submenu entries that match the current modes. The modes are read again on each
     * call, so the marks follow changes made with the buttons. SHUFFLE and any unknown shuffle
     * mode mark on; any unknown repeat mode marks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                MenuItem modeItem;
                Playlist.ShuffleMode mode = getShuffleMode();
                int mode_id;
                switch (mode) {
                    case SEQUENTIAL:
                        mode_id = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        mode_id = R.id.shuffle_mode_on;
                        break;
                }
                modeItem = shuffleModeSubmenu.findItem(mode_id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                MenuItem modeItem;
                Playlist.RepeatMode mode = getRepeatMode();
                int mode_id;
                switch (mode) {
                    default:
                    case OFF:
                        mode_id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mode_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode_id = R.id.repeat_mode_all;
                        break;
                }
                modeItem = repeatModeSubmenu.findItem(mode_id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries do not set handled, so they are also passed to the superclass. The
     * repeat entries work only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position first, so the list can scroll back after the rebuilt
            // playlist arrives through the PLAYLIST_EXPANDED broadcast.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // When the service has a track, the text comes from its now-playing text (unless that
            // is the no-track text) plus the URI of a remote current item, even if that track
            // belongs to another playlist. Otherwise it describes our playlist's current item. The
            // app-name line is the last fallback.
            case R.id.share: {
                String trackDescription = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.uri;
                    }
                } else {
                    int currentTrackIndex = -1;
                    if (playlist != null) {
                        currentTrackIndex = playlist.getCurrentIndex();
                    }
                    if (currentTrackIndex != -1) {
                        trackDescription = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True when the service holds a playlist that isSameAs ours, whatever the playback state; the
     * name does not mean audio is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Binds both services once per start, registers the three local receivers and then refreshes
     * the controls. updateSeekBarAndUi shows the no-track state until a service instance whose
     * playlist matches ours exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Bind to the player service.
        if (!serviceBound && !bindRequested) {
            // The cache bind shares this guard, so it is retried only together with the playback
            // bind. BIND_AUTO_CREATE creates each service if it is not running.
            bindRequested = true;
            Intent startIntent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up the broadcast receiver
        if (audioReceiver == null) {
            // Only broadcasts sent through the LocalBroadcastManager reach these receivers.
            IntentFilter filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter fileSaveReceiver = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            fileSaveReceiver.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            fileSaveReceiver.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, fileSaveReceiver);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.Audio445454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MELTEREL.Audio445454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MELTEREL.Audio445454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MELTEREL.Audio445454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MELTEREL.Audio445454.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBarAndUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only for expandable playlists: picks up where the playlist manager left off, expanding again
     * if its last status was EXPANDED, or loading the saved file if it was SAVED, accepting a copy
     * up to 86400000 ms (24 hours) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            // Continue from what the playlist manager last did.
            PlaylistStatus status = Audio445454_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers and stops the blinker with the
     * label left visible. Nulling seekBar stops progressUpdater from scheduling itself again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio445454_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the player service.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregister the broadcast receiver.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister the file save receiver.
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister the playlist receiver.
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        blinker.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Saves the list position and state on each pause, so restoreListPosition can scroll back
     * after refreshAdapter.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list, restores the saved UI
     * state, and reads the autoplay track from the launch intent. It then either builds the
     * playlist, asks the manager to load it, or waits for a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445454_activity_title);
        // Inflate music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML instead of
            // taking the stub's.
            stub.setInflatedId(-1);
            View music_controls = stub.inflate();
            if (music_controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // The layout must contain this RecyclerView; the next line would fail without it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ActivityUtils.getThemeColor(this);
        }
        // Set initial instance member settings from the savedInstanceState.
        boolean showingTrackInfo = false;
        // The local flags decide the load age below: a restored info dialog or a fetch in progress
        // forces a load with max age 0. The keys read here must match those written in
        // onSaveInstanceState.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back in the title right away.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Read the track to play, if one was supplied via the intent.
        Intent intent = getIntent();
        // autoPlayTrack stays -1 when the extra is absent.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With no load or expand in progress, expandability is decided from the track type and
        // file arrays. Expandable playlists go through the manager, with max age 0 after track
        // info state was restored and 86400000 ms otherwise; the rest are built right here from
        // the resource arrays.
        if (!Audio445454_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio445454_track_types,
                    R.array.Audio445454_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist directly from our resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio445454/playlist_27";
                Playlist.PlaylistExpander trackBuilder = builder
                        .addTracks(this, R.array.Audio445454_track_files,
                                R.array.Audio445454_track_titles,
                                R.array.Audio445454_track_descriptions,
                                R.array.Audio445454_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else { // we are either loading or expanding
            // During a load or expand a recreated activity keeps its restored flags; only a fresh
            // start recomputes them, and it needs the refresh action exactly when the playlist is
            // expandable.
            if (savedInstanceState == null) { // not recreated, need to initialize flag
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio445454_track_types,
                        R.array.Audio445454_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows the refresh progress while the manager is still expanding; hideRefreshAction
            // runs when the expand finishes or fails.
            if (Audio445454_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the content ad.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Track the display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once here; nothing else in this class updates it.
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position. OK and cancel both clear showingTrackInfo.
     * The progress dialog's cancel stops the fetch and removes the dialog, so the next showDialog
     * builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
        }
        if (dialog != null) {
            return dialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    /**
     * Refills the info dialog each time it is shown, hiding heading, line and text of each empty
     * section; it does nothing unless showingTrackInfo is set. For the progress dialog it starts
     * the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case TRACK_INFO_DIALOG: {
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the no-title string instead.
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleTextView.setText(title);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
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
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Picks the fetch by track type. Live streams get a remote info query unless their URI
            // matches lastBadHtml. Assets are read from the app's assets, and any other track is
            // read from its URI. Each path ends by posting the switch from the progress dialog to
            // the info dialog.
            case GET_TRACK_INFO_DIALOG: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            RemoteInfoTask.ResultListener resultListener
                                    = new RemoteInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamInfo streamInfo) {
                                    if (streamInfo == StreamInfo.empty()) {
                                        // Remember the stream so we don't query it again.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, streamInfo);
                                }

                                @Override
                                public void onTaskCancelled() {
                                    pendingTask = null;
                                }
                            };

                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(resultListener);
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                            return;
                        }
                        // A stream that already came back empty is shown at once with empty info
                        // instead of being queried again.
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    TrackInfoCallback resultListener
                            = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // Clears the pending task first; the dialog work is posted through
                            // handler so it runs on the thread that created the activity.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        // A non-empty metadata title wins over the item's title,
                                        // while album, artist and year are taken from the metadata
                                        // as they are; a null or empty value hides that section in
                                        // onPrepareDialog.
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        if (info != null) {
                                            if (info.title != null && info.title.length() > 0) {
                                                trackInfoTitle = info.title;
                                            }
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTaskCancelled() {
                            pendingTask = null;
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
                        pendingTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            // A playlist folder is put in front of the asset path; for example,
                            // folder music and uri a.mp3 open music/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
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
                        return;
                    }
                    UrlInfoTask urlInfoTask = new UrlInfoTask(resultListener);
                    pendingTask = urlInfoTask;
                    urlInfoTask.execute(item.uri);
                    return;
                }
                // With no pending item there is nothing to fetch, so only the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the pending fetch, then on the handler's thread swaps the progress dialog for the
     * info dialog. With real stream info, the song title goes two lines below the track title, and
     * the stream statistics fill one line each; empty info leaves them blank. Artist, album and
     * year are always cleared on this path.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String trackInfoShoutcast = "";
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = trackItem.title;
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + streamInfo.getSongTitle();
                        }
                        // A status of 0 shows the offline string; any other value shows online.
                        String online = getString(streamInfo.status == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online);
                        trackInfoShoutcast = online + newLine;
                        String listeners = getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners);
                        trackInfoShoutcast += listeners + newLine;
                        String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        trackInfoShoutcast += peakListeners + newLine;
                        String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        trackInfoShoutcast += maxListeners + newLine;
                        String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast += bitrate;
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    Audio445454.this.trackInfoShoutcast = trackInfoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Sends the manager an EXPAND request with the track resource array ids and asks it to save
     * the result. Beforehand it registers a playlist with the same key and current modes as the
     * manager's current one, built without calling addTracks. The refresh progress stays shown
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445454.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio445454_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio445454/playlist_27";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio445454_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445454_track_files);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445454_track_titles);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445454_track_descriptions);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445454_track_types);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445454_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Writes the keys onCreate reads back. The scroll position is measured again here because the
     * user may have scrolled the dialog; it is written only while the dialog is showing, and
     * onCreate reads 0 otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll position might have changed, so recalculate before we store it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any metadata fetch and drops the item and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Background pass over the playlist that brings each cache entry in line with the disk and the
     * player. It returns whether any entry changed, so onPostExecute can redraw the list. activity
     * must be set before execute, as startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio445454 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean cacheChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                // While isStorageAvailable is false, goodCache stays false for every entry, so
                // each cached entry loses its flag and each downloaded one drops back to NONE.
                boolean wifiState = NetworkState.isStorageAvailable();
                boolean offlineState = !NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistMatched = playlist.isSameAs(audioService.getPlaylist());
                    // The value of currentItem won't be used if playlistMatched is false.
                    AudioItem currentItem = playlistMatched ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops between tracks once the task is cancelled; null items are
                    // skipped.
                    int trackCount = playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uriStr = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasEntry(uriStr)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriStr);
                            // A cached entry whose file is gone loses its cached flag; a
                            // downloaded entry gains the flag when its file exists and is reset to
                            // NONE when not.
                            if (cacheItem.cached) {
                                boolean goodCache = false;
                                if (wifiState) {
                                    goodCache = activity.cacheFileExists(cacheItem.fileName);
                                }
                                if (!goodCache) {
                                    activity.audioCacheService.setCachedFlag(uriStr, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean goodCache = false;
                                if (wifiState) {
                                    goodCache = activity.cacheFileExists(cacheItem.fileName);
                                }
                                if (goodCache) {
                                    activity.audioCacheService.setCachedFlag(uriStr, true);
                                } else {
                                    activity.audioCacheService.setStatus(uriStr, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are queued again only while downloads are allowed,
                            // and only for remote tracks that are not live streams.
                            if (!offlineState && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // Only the service's current track of this same playlist may stay
                                // PLAYING or STREAMING; stale marks on any other track become
                                // STOPPED.
                                if (!playlistMatched || !isCurrent) {
                                    activity.audioCacheService.setStatus(uriStr, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing, or PAUSED; a
                        // stopped service leaves its status as it is.
                        if (playlistMatched && isCurrent) { // update the player status
                            CacheItem.CacheState status;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(uriStr, status);
                            cacheChanged = true;
                        }
                    }
                } else { // no player service
                    // Without a player service only the disk checks run; queued and play statuses
                    // are left untouched.
                    int trackCount = playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uriStr = item.uri;
                        if (activity.audioCacheService.hasEntry(uriStr)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriStr);
                            if (cacheItem.cached) {
                                boolean goodCache = false;
                                if (wifiState) {
                                    goodCache = activity.cacheFileExists(cacheItem.fileName);
                                }
                                if (!goodCache) {
                                    activity.audioCacheService.setCachedFlag(uriStr, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean goodCache = false;
                                if (wifiState) {
                                    goodCache = activity.cacheFileExists(cacheItem.fileName);
                                }
                                if (goodCache) {
                                    activity.audioCacheService.setCachedFlag(uriStr, true);
                                } else {
                                    activity.audioCacheService.setStatus(uriStr, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean cacheChanged = (Boolean)o;
            // Redraws only when the pass finished uncancelled and changed something, and the list
            // still exists.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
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

    /**
     * Ignores every broadcast unless the service holds our playlist. It then maps state changes to
     * the controls and the list, position broadcasts to the seek bar, now-playing text and errors
     * to the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    // startBlink stops any blinking, so the elapsed time stays visible while the
                    // track prepares.
                    startBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // The seek bar and elapsed time go back to zero.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                    // Clear the title unless it's currently "No track."
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateSeekBarAndUi();
                    updatePlayPauseButtons(true);
                    startBlink();
                    break;
                // Only the paused state starts the blinker; each other state stops it.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                }
                // Update the view to show the current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(text);
                }
            } else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped, a new title
                // is shown only if the title currently reads no-track; otherwise it is cleared.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't update with title unless the trackTitle is currently "No track."
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {
                // We don't use this.
            } else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist while keeping this screen's modes;
     * NOT_LOADED starts an expand from resources; ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MELTEREL.Audio445454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it is playing our playlist or none.
                boolean restoreSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Preserve shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // restoreSamePlaylist and both modes are read before playlist is replaced, so they
                // describe the old playlist.
                Playlist loadedPlaylist = Audio445454_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Apply the preserved settings.
                    playlist.repeatMode = repeatMode;
                    // syncServicePlaylist runs before refreshAdapter, so any autoplay that
                    // refreshAdapter starts sees the service already holding the new playlist.
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back to the file; the expand path skips this step
                    // because its request already asks the manager to save.
                    savePlaylist();
                    if (restoreSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndUi();
                    // Resume blinking the elapsed time if our playlist is paused.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.MELTEREL.Audio445454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.MELTEREL.Audio445454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service only if it is playing our playlist or none.
                boolean restoreSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Preserve shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // As with the load case, these values come from the old playlist, read before it
                // is replaced.
                Playlist loadedPlaylist = Audio445454_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Apply the preserved settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restoreSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.MELTEREL.Audio445454.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.MELTEREL.Audio445454.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING changes
                    // anything.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Carries the current track over to a reloaded playlist and gives it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // In both callers playlist already refers to newPlaylist, so the order check below
        // compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    // A service playing a different playlist is left untouched, and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // the same item and then by URI, giving -1 if it is absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves the new playlist's own current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist, when the orders already match, or after
            // the index was carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A missing key gives OFF, a null preferences object gives null, and a stored name that is not
     * a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same rules as loadRepeatModePref: a missing key gives SEQUENTIAL, a null preferences object
     * gives null, and an unknown name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Both mode keys live in this one named file, apart from the per-activity preferences that
     * hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.MELTEREL.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the old pass's thread; its loop also stops at the next
        // isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the list adapter on first use and replaces its playlist afterwards. It then restores
     * the scroll position and starts any pending autoplay. Autoplay runs only when the service is
     * stopped, or when it is paused on a different playlist, so paused playback of this same
     * playlist is never restarted.
     */
    private void refreshAdapter() {
        // Without the list there is nothing to refresh, and the cache pass and autoplay below are
        // skipped too.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445454));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored before the cache pass, which redraws the list only if
        // entries changed.
        restoreListPosition();
        startCacheSync();
        // Without a connected service the autoplay request stays pending; onServiceConnected
        // handles it once the service binds.
        if (playlist != null && audioService != null) {
            // Auto-play the requested track.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistMatches = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !servicePlaylistMatches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistMatches = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !servicePlaylistMatches) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands the current playlist object to the manager through setCurrentPlaylist before starting
     * the SAVE request, so the manager saves this playlist under the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445454.PlaylistManager.action.SAVE", null,
                this, Audio445454_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445454_playlist.json");
        Audio445454_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Finds the seek bar again on each call. While the service holds our playlist it copies
     * duration, position, title and times and attaches a seek listener, replacing the previous
     * one. Otherwise it disables the bar, zeroes the times, shows no-track and redraws the list.
     */
    private void updateSeekBarAndUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, in the same units as the positions passed
                    // to setProgress and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // Update the title if it's currently blank or "No track..."
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    // Starts the one-second polling loop only while playing; paused and stopped
                    // states show a single snapshot.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on the service's playlist when it is
                        // ours; the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                // Seek to the user-requested position.
                                audioService.seekTo(progress);
                            }
                            // Show the selected elapsed time either way.
                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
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
                setTrackTitle(getString(R.string.no_track));

                startBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if onStop or startup left it null, then zeroes it and the elapsed-time
     * label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * statusText is recorded even when the view is missing, so a later restore or comparison still
     * sees the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Stops the blinker and leaves the elapsed time visible; it does nothing until timeCurrentView
     * has been looked up.
     */
    private void startBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the first visible row index from this activity's own preferences file, 0 by default.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION). With a
     * playlist it also stores the player state name and the current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}

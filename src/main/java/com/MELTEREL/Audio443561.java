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
 * Acts as click listener for the control buttons and as the adapter's row-tap and context-menu
 * listener, so row taps arrive in onItemClick and menu building in onCreateItemContextMenu.
 */
public class Audio443561 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker ratingHelper = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by showRefreshItem when the refresh menu item does not exist yet, so onCreateOptionsMenu
     * can replay the progress state once the menu is built; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it tracks playlistExpandable when onCreate
     * decides the playlist source, and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; onPrepareDialog fills the dialog
     * only when it is set, and onCreate reloads with a zero max age when it was saved as true.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from the playlist manager service rather than being built
     * directly; onStop saves and onRestart reloads only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0 and then clears it;
     * the shown code only ever sets it false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private AdHelper boundCacheTask;
    /**
     * At most one cache pass runs at a time: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Vibrant toolbar colour from onToolbarSwatchReady, used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set by the cache connection callback and cleared by its disconnect callback or onStop;
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme colour, and the share paths
     * pass it to getAppName.
     */
    int accentColor = -1;
    /**
     * Request code of a sound-setting action waiting on a permission step, -1 when none; the
     * values 1, 2 and 3 stand for ringtone, notification and alarm.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position for the pending sound-setting action, -1 when none;
     * onRequestPermissionsResult reads it after the system permission dialog returns.
     */
    private int pendingTrackIndex = -1;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and kept null when the refresh action
     * is not wanted; showRefreshItem and hideRefreshItem check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; compared
     * against the no_track string to decide whether a real title is shown, and saved across
     * recreation.
     */
    private String statusText;
    /**
     * One Toast reused by showToast so a new message replaces the text of the previous one instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Colour for enabled icons and control texts; applyToolbarColor replaces this starting value
     * from the toolbar theme or the swatch.
     */
    private int activeIconColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators when their mode is off; applyToolbarColor
     * derives it from the toolbar theme, falling back to activeIconColor.
     */
    private int inactiveIconColor = -536870913;
    /**
     * These flags gate the context menu entries (ringtone, notification, alarm, share) and the
     * share action in the options menu; each is checked again when the entry is selected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved across recreation and reapplied when
     * the dialog is prepared; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; each section's heading, rule and text are hidden when
     * its string is null or empty, and all of them are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched, null when no fetch is pending; it is saved as a
     * parcelable so a recreated activity can reopen the progress dialog for it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result or error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup failed; isNewHtml reports false for that uri,
     * so the stream is shown with empty info instead of being queried again.
     */
    volatile String lastBadHtml;
    /**
     * serviceBound is true between onServiceConnected and onStop; bindRequested is set as soon as
     * a bind is issued so onStart does not bind twice while the connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Receives the AudioService; on connect it refreshes the UI, resumes the pause blink,
     * reconciles playlists and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the result may still be null, which
            // is why every following step checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service already paused on this playlist gets the blinking time display straight
            // away, matching what the Paused broadcast would do.
            if ((audioService != null) && (isPlayingThisPlaylist())
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist localPlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist equal to ours wins: the activity adopts
                // the service's instance so current index and state match. An empty or missing
                // service playlist is replaced by ours instead; a different non-empty one is left
                // untouched.
                if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
                    if (playlist.isSameAs(localPlaylist)) {
                        playlist = localPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (localPlaylistAdapter != null) {
                            localPlaylistAdapter.setPlaylist(localPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack comes from the launching intent. It starts only when the service
                // is stopped, or paused on a different playlist, so a track already playing is not
                // interrupted; e.g. autoPlayTrack 2 while the service plays this playlist is
                // simply cleared.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService; on connect it selects the shared cache file, merges this
     * playlist's own cache file into it and starts a cache pass, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio443561_cache.dat");
            startCacheSync();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped together with the binding because it belongs to the bound cache service.
            boundCacheTask = null;
        }
    };
    /**
     * Each run flips the current time view between visible and invisible, which makes the time
     * blink while playback is paused; stopStatusBlink restores it to visible.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (statusBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = (!statusBlinkVisible);
            }
        }
    });
    /**
     * Visibility to apply on the next blink step; toggled after each step.
     */
    private boolean statusBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; the info task
     * callbacks post their dialog work here.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both the playlist and the service are available, -1 for none; read from
     * the launching intent's AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;
    /**
     * Moves the seek bar and current time once per second while the service is playing; it
     * reschedules itself only while isPlaying is true, so it stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int i = audioService.getPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title followed by the non-empty parts of artist,
     * album and year in parentheses, then the uri for remote items. For title "Song", artist "A",
     * no album, year "1999" the inner text is "Song (A, 1999)". Without a title only the uri is
     * used and the metadata is skipped. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String str = "";
        boolean bool;
        if (item != null) {
            str = item.title;
            if ((str == null) || (str.length() == 0)) {
                str = item.uri;
                if ((str != null) && (str.length() > 0)) {
                    str = item.uri;
                } else {
                    str = "";
                }
            } else {
                String str1 = item.artist;
                String str2 = item.album;
                String str3 = item.year;
                bool = ((str1 != null) && (str1.length() > 0));
                boolean bool2 = ((str2 != null) && (str2.length() > 0));
                boolean bool3 = ((str3 != null) && (str3.length() > 0));
                // Commas go only between parts that are present, so artist plus year gives "A,
                // 1999" and album alone gives just the album.
                if ((bool) || (bool2) || (bool3)) {
                    str = str + " (";
                    if (bool) {
                        str = str + str1;
                        if (bool2) {
                            str = str + ", " + str2;
                        }
                        if (bool3) {
                            str = str + ", " + str3;
                        }
                    } else if (bool2) {
                        str = str + str2;
                        if (bool3) {
                            str = str + ", " + str3;
                        }
                    } else if (bool3) {
                        str = str + str3;
                    }
                    str = str + ")";
                }
                if (item.isRemote()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{str});
    }

    /**
     * Records the pending request, then checks the storage permission. With it granted the request
     * code is turned into a sound type at once (1 to 1, 2 to 2, 3 to 4); otherwise the system
     * request is made, after a rationale dialog when the platform asks for one, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void handleStoragePermissionResult(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button continues to the system permission request,
                        // using the stored code; any other button or a cancel clears the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio443561.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }
            // The action ran immediately, so nothing remains pending.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is the maximum
     * age in milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent localIntent = new Intent("com.MELTEREL.Audio443561.PlaylistManager.action.LOAD", null, this, Audio443561_PlaylistManager.class);
        // The same JSON file name is used by savePlaylist and expandPlaylist, so load, save and
        // expand all work on one stored playlist.
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio443561_playlist.json");
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(localIntent);
    }

    /**
     * Fills the dialog texts for an item. With real stream info the title gets the current song
     * after a blank line, and the stream section lists online or offline status, current and
     * unique listeners, peak, maximum and bitrate on separate lines. Without info only the item
     * title and description are set. Artist, album and year are always emptied here, hiding those
     * sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator).append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with a lookup result: clears the task and pending item, then posts to the main
     * thread, where it removes the progress dialog (id 3) before filling and showing the info
     * dialog (id 2) with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE is shown in the active colour; it keeps whatever drawable the button already
     * has, while the other modes reset the plain shuffle icon and use the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, reshuffling the
     * activity's list first. The service list is reshuffled only when hasSameOrder says it no
     * longer matches the activity's freshly shuffled one. The mode is then drawn, stored under
     * PLAYLIST_MODE with a synchronous commit, and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, redraws the indicator
     * and stores it under REPEAT_MODE, which getRepeatMode reads back before any playlist value.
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell OK from Cancel by the which argument;
     * dismissing without a button reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist; in
     * every other case the play button shows. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean buttonsHidden = ((playing) && (isPlayingThisPlaylist()));
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonsHidden) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonsHidden) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri other than lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String uri) {
        boolean i = false;
        if (uri != null) {
            if (!(uri.equals(this.lastBadHtml))) {
                i = true;
            }
        }
        return i;
    }

    /**
     * Needs the bound cache service to turn the cached file name into a path; false when the
     * service is missing or the name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the pending request and asks the user to allow system setting changes. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * then continues with the storage step; any other answer clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.MELTEREL"));
                        startActivityForResult(localIntent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over when the service is not bound or no new playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service's list has moved away from the activity's order but holds the same
                // playlist: find its current track in the new list, first by the service's index,
                // then by item, then by uri. For example, a service whose current item sits at
                // index 4 of the new list gets the new list with index 4 selected.
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    // A service playing some other playlist keeps it; returning here skips the
                    // setPlaylist call below.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state into the new list so its rows show the
                // right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * color -1 asks for the toolbar theme's primary colour; when the theme attribute is missing,
     * activeIconColor keeps its previous value. The inactive colour comes from the theme's
     * secondary colour with the active one as fallback. Play, pause, previous, next and the time
     * and title texts take the active colour; shuffle and repeat take the inactive one until
     * updateModeIndicators redraws them.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
                this.activeIconColor = color;
            }
        } else {
            this.activeIconColor = color;
        }
        this.inactiveIconColor = this.activeIconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId), this.activeIconColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        playImageView = (ImageView) findViewById(R.id.pause);
        if (playImageView != null) {
            playImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView local = (TextView) findViewById(R.id.track_title);
        if (local != null) {
            local.setTextColor(this.activeIconColor);
        }
        local = (TextView) findViewById(R.id.time_current);
        if (local != null) {
            local.setTextColor(this.activeIconColor);
        }
        playImageView = (ImageView) findViewById(R.id.prev);
        if (playImageView != null) {
            playImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        nextImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        nextImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        local = (TextView) findViewById(R.id.time_total);
        if (local != null) {
            local.setTextColor(this.activeIconColor);
        }
    }

    /**
     * soundType is the sound type 1, 2 or 4. getSoundTypeName throws for any other value, so the
     * messages below rely on that range.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and a
        // phone radio when a ringtone is wanted. Only then is SetRingtoneService started with the
        // item, the playlist folder and the type; each failed check shows its own toast instead.
        if (isExternalStorageMounted()) {
            AudioItem localAudioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    localAudioItem = playlist.getItem(trackIndex);
                }
                if (localAudioItem != null) {
                    if (localAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasTelephony()) && (soundType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent localIntent = new Intent(this, SetRingtoneService.class);
                    localIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", localAudioItem);
                    localIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    localIntent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(localIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the position in the playlist, then asks the adapter for the item; both the item and
     * a bound service are needed before anything plays. The service receives the playlist and a
     * play intent with the track index through startService, and a missing binding is requested
     * with the same intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem localAudioItem = null;
        if (localPlaylistAdapter != null) {
            localAudioItem = (AudioItem) localPlaylistAdapter.getItem(position);
        }
        if ((localAudioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent i = new Intent(audioService.getPlayAction(), null /* uri */, this, audioService.getClass());
            i.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
            startService(i);
            // Dropping the cached title view makes updatePlayerUi look it up again and so refresh
            // the title from the service.
            this.trackTitleView = null;
            if (!(serviceBound)) {
                bindRequested = true;
                bindService(i, audioServiceConnection, 1);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound type used by setAsSound to its display name: 1 ringtone, 2 notification
     * sound, 4 alarm sound; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result = null;
        switch (soundType) {
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * statusText is updated before the view lookup, so the text survives even when the view does
     * not exist yet and is restored from the saved state later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Registers an empty placeholder playlist carrying the key, AUTOMATIC expand mode, the current
     * shuffle and repeat modes and this class name, then asks the playlist manager to expand it
     * from the resource arrays and save it to the JSON file. The refresh spinner shows until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.MELTEREL.Audio443561.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio443561_PlaylistManager.class);
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.key = "Audio443561/playlist_2";
        localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localPlaylistExpander.shuffleMode = getShuffleMode();
        localPlaylistExpander.repeatMode = getRepeatMode();
        localPlaylistExpander.ownerClassName = getClass().getName();
        Audio443561_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio443561_track_files);
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio443561_track_titles);
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio443561_track_descriptions);
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio443561_track_types);
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio443561_playlist.json");
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist afterwards, so list state
     * is kept. It then restores the scroll position, restarts the cache pass and handles a pending
     * auto-play or refresh start under the same stopped-or-paused-elsewhere rule as the service
     * connection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio443561));
        } else {
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
                localPlaylistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own getPreferences file that keeps the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.MELTEREL.AudioActivity", 0);
    }

    /**
     * The stored mode wins. Because the stored lookup defaults to OFF, the playlist, service and
     * OFF fallbacks below are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * Same order as getRepeatMode: stored mode, then playlist, then service, then SEQUENTIAL; with
     * preferences present the stored lookup defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences localSharedPreferences = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (localSharedPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is (an empty list, or no row fully on
     * screen), together with the playlist's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only with a bound service whose playlist isSameAs the activity's; playback broadcasts
     * and the controls act on the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the check always passes
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Keeps the ringtone menu entry hidden and refuses ringtones on devices without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // without a telephony manager the device is treated as a phone
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The remembered flag is cleared even when there is no item to collapse, so a later menu build
     * does not restart the spinner.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on every call, since onStop drops it. Without a bound service on this
     * playlist everything resets to zeros and the no_track title. Otherwise, for a loaded track,
     * the seek bar range is the duration, position and total time are shown (0:00 for -1) and the
     * per-second updater starts while playing.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopStatusBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is taken only when no title is shown yet or the no_track
                // text is, so a message set by a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String timeText = "0:00";
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(timeText);
                int trackDuration = audioService.getDuration();
                timeText = trackDuration != -1 ? TimeFormatter.format(trackDuration) : "0:00";
                setTotalTime(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this playlist plays; the time label follows the
            // drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot, which the SAVE
     * action then writes to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio443561.PlaylistManager.action.SAVE", null, this, Audio443561_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio443561_playlist.json");
        Audio443561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Redraws both indicators from the resolved modes, stored values first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void startStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Ends the blink with the time visible so it is not left hidden mid-blink; nothing happens
     * until the time view has been looked up once.
     */
    private void stopStatusBlink() {
        if ((statusBlinker != null) && (currentTimeView != null)) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem localAudioItem = playlist.getItem(position);
            if (localAudioItem != null) {
                menu.setHeaderTitle(localAudioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio443561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return ratingHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // With the grant given and both pending values set, the flow moves on to the storage
        // permission step; without it the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    handleStoragePermissionResult(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stop and pause are sent to the service as actions. Play hands the service this playlist and
     * starts its current index (0 without a playlist). Previous and next go to the service while
     * it plays this playlist, else they only move the local selection and redraw the rows. Shuffle
     * toggles and repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        Playlist.RepeatMode repeatMode;
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            default:
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.play:
                if (this.audioService == null) {
                    break;
                }
                // The playlist is handed over before the intent so the service plays the index
                // from this list, not from one it held before.
                this.audioService.setPlaylist(playlist);
                this.audioService.startPosition = 0;
                Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                if (playlist != null) {
                    localIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    localIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", 0);
                }
                localIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                startService(localIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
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
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * The group id selects the action and the item id is the row position; an item id of -1 goes
     * to the superclass. Groups 1 to 3 pass the write-settings step, then the storage step. 4
     * shares, 6 opens track info, 11 downloads then plays, 12 queues a download, 13 cancels it, 14
     * and 15 play, 16 pauses, 17 stops, 18 restarts from zero and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default:
                return super.onContextItemSelected(menuItem);

            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermissionResult(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermissionResult(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermissionResult(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // Falls back to a listening_to text built from the app name when the
                            // item text is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, new Object[]{ActivityUtils.getAppName(this, this.accentColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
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
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        // Opens the progress dialog; its onPrepareDialog starts the lookup for
                        // pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only remote, non-live items can be downloaded and played from the cache.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the play and load
                        // PendingIntents from matching each other or earlier ones, since the
                        // system treats PendingIntents with equal request codes and intents as the
                        // same.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio443561_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.MELTEREL.extra.TITLE", title);
                        }
                        // The wrapped load intent lets the audio service reload this playlist from
                        // the JSON file when it starts playing after the download.
                        Intent loadIntent = Audio443561_PlaylistManager.createLoadIntent(this, "Audio443561_playlist.json");
                        playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service downloads directly; otherwise the cache
                            // service is started with a DOWNLOAD action carrying the uri, the
                            // auto-play flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", service);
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
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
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
                if ((playlist != null) && (this.audioCacheService != null)) {
                    AudioItem localAudioItem = playlist.getItem(itemId);
                    if (localAudioItem != null) {
                        this.audioCacheService.cancelDownload(localAudioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean recalcRequired = false;
                    // For the current track the playback itself seeks to 0 as well; for other
                    // tracks only the stored cache progress is reset, and only when the cache
                    // service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        recalcRequired = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        recalcRequired = true;
                    }
                    if (recalcRequired) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String sourceUri = audioItem.uri;
                        // Without a bound cache service the deletion is sent as a DELETE action to
                        // the service instead.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MELTEREL.extra.FROM_URI", sourceUri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(sourceUri);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores the dialog and menu state
     * and reads the auto-play track. Then it picks the playlist source: while the manager is
     * already loading it waits for the broadcast; an expandable playlist is loaded from the file;
     * any other is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio443561_activity_title);
        ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (localViewStub != null) {
            localViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id of its own root instead of taking the
            // stub's id.
            localViewStub.setInflatedId(View.NO_ID);
            View viewStub = localViewStub.inflate();
            if (viewStub == null) {
                localViewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ActivityUtils.getThemeColor(this);
        }
        boolean trackItemSet = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key strings here must match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackItemSet = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;

        // A load or expansion already under way will answer with a broadcast, so no new request is
        // made; the expandability check runs only on a fresh start because a restored state
        // already carries it.
        if (Audio443561_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio443561_track_types, R.array.Audio443561_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio443561_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio443561_track_types, R.array.Audio443561_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a restored info dialog or pending
                // lookup asks for max age 0 instead.
                long maxAge = ((!this.showingTrackInfo) && (!(trackItemSet))) ?
                        86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio443561/playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio443561_track_files, R.array.Audio443561_track_titles, R.array.Audio443561_track_descriptions, R.array.Audio443561_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Starts from the theme colours; onToolbarSwatchReady later recolours from the toolbar
        // image.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info view with an OK button, and both OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while a lookup runs;
     * cancelling it stops the lookup and removes the dialog so the next showDialog builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    /**
     * The share item is shown as an action with the share icon, or removed when sharing is off.
     * The refresh item is kept only when the playlist is expandable, and a spinner requested
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (this.shareActionAllowed) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup so its callbacks do not reach a destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The local flag marks an item as handled here; unhandled items, including the shuffle
     * entries, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        String trackInfo;
        boolean isPlaying = false;
        switch (menuItem.getItemId()) {
            default:
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                isPlaying = true;
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text plus the uri of a remote
                // current item; without a loaded track it uses the playlist's current item, and as
                // a last resort the app name.
                trackInfo = "";
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String statusText = this.audioService.getNowPlayingText();
                    if ((statusText != null) && (statusText.length() > 0) && (!statusText.equals(getString(R.string.no_track)))) {
                        trackInfo = getString(R.string.listening_to, new Object[]{statusText});
                    }
                    AudioItem localAudioItem = this.audioService.getCurrentItem();
                    if ((localAudioItem != null) && (localAudioItem.isRemote())) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }
                        trackInfo = trackInfo + localAudioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem localAudioItem = playlist.getCurrentItem();
                    trackInfo = buildNowPlayingText(localAudioItem);
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, new Object[]{ActivityUtils.getAppName(this, this.accentColor)});
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackInfo);
                startActivity(intent);
                isPlaying = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it in refreshList.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                isPlaying = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isPlaying = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isPlaying = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isPlaying = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isPlaying = true;
                }
                break;
        }
        if (isPlaying) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and current track whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it fills the title, which falls back to track_has_no_title, and the artist,
     * album, year, stream and description sections, hiding each whose text is empty. For dialog 3
     * it starts the lookup for pendingTrackItem: live streams are queried remotely unless they
     * already failed, assets are read from the APK, and anything else by uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View view;
        TextView textView;
        ScrollView scrollView;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo) {
                return;
            }

            if (this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        String str = this.getString(R.string.track_has_no_title);
                        textView.setText(str);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.artist_heading);
                View view2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                boolean focus = (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0);
                if (focus) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                View view3 = this.trackInfoView.findViewById(R.id.album_heading);
                View view4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                boolean focus2 = (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0);
                if (focus2) {
                    if (view3 != null) {
                        view3.setVisibility(View.VISIBLE);
                    }
                    if (view4 != null) {
                        view4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                    if (view4 != null) {
                        view4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.year_heading);
                view2 = this.trackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                boolean focus3 = (this.trackInfoYear != null && this.trackInfoYear.length() > 0);
                if (focus3) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoYear);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                boolean focus4 = (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0);
                if (focus4) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoShoutcast);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.description_heading);
                view2 = this.trackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                boolean focus5 = (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0);
                if (focus5) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoDescription);
                        textView2.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // text; scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }

        if (id == 3) {
            final AudioItem trackItem = this.pendingTrackItem;
            // Without an item there is nothing to look up; the toast is posted so it runs after
            // the dialog preparation.
            if (trackItem == null) {
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        public final void run() {
                            Toast.makeText(Audio443561.this.getBaseContext(), R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }

            if (trackItem.type.isLiveStream()) {
                // A stream whose uri is lastBadHtml is not queried again and gets the dialog with
                // empty info.
                if (isNewHtml(trackItem.uri)) {
                    this.pendingTrackItem = trackItem;
                    RemoteInfoTask.ResultListener streamListener = new RemoteInfoTask.ResultListener() {
                        public final void onResult(StreamInfo info) {
                            trackInfoTask = null;
                            showTrackInfo(trackItem, info);
                        }

                        public final void onError(String html, int code) {
                            trackInfoTask = null;
                            // Remembers the failing stream so reopening the dialog shows empty
                            // info instead of retrying, then removes the progress dialog on the
                            // main thread.
                            if (isNewHtml(trackItem.uri)) {
                                lastBadHtml = trackItem.uri;
                            }
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio443561.this.getBaseContext(), R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(streamListener);
                    this.trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{trackItem.uri});
                    return;
                }
                showTrackInfo(trackItem, StreamInfo.empty());
                return;
            }

            this.pendingTrackItem = trackItem;
            TrackInfoCallback fileListener = new Audio443561TrackInfoCallback(this, trackItem);

            if (trackItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                this.trackInfoTask = assetInfoTask;
                try {
                    String filePath = trackItem.uri;
                    String assetDir = this.playlist != null ? this.playlist.folder : null;
                    // Assets live under the playlist folder when one is set: folder "sounds" and
                    // uri "a.mp3" give "sounds/a.mp3", while a null or empty folder gives "a.mp3".
                    String assetPath = assetDir != null && !("".equals(assetDir)) ? assetDir + "/" + filePath : filePath;
                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingTrackItem = null;
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new Runnable() {
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio443561.this.getBaseContext(), R.string.error_audio_file_not_found, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return;
                }
            }

            UrlInfoTask urlInfoTask = new UrlInfoTask(fileListener);
            trackInfoTask = urlInfoTask;
            urlInfoTask.execute(new String[]{trackItem.uri});
        }
    }

    /**
     * Checks the submenu entry that matches the resolved shuffle and repeat modes each time the
     * menu is shown; OFF is the default for any repeat mode other than single or all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int local4;
        MenuItem localMenuItem1 = menu.findItem(R.id.shuffle_mode);
        SubMenu localSubMenu;
        if (localMenuItem1 != null) {
            localSubMenu = localMenuItem1.getSubMenu();
            if (localSubMenu != null) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    local4 = R.id.shuffle_mode_off;
                } else {
                    local4 = R.id.shuffle_mode_on;
                }
                MenuItem localMenuItem2 = localSubMenu.findItem(local4);
                if (localMenuItem2 != null) {
                    localMenuItem2.setChecked(true);
                }
            }
        }

        MenuItem localMenuItem3 = menu.findItem(R.id.repeat_mode);
        if (localMenuItem3 != null) {
            localSubMenu = localMenuItem3.getSubMenu();
            if (localSubMenu != null) {
                Playlist.RepeatMode localRepeatMode = getRepeatMode();
                local4 = R.id.repeat_mode_off;
                switch (localRepeatMode) {
                    case ONE_TRACK:
                        local4 = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        local4 = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem localMenuItem4 = localSubMenu.findItem(local4);
                if (localMenuItem4 != null) {
                    localMenuItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4 and act only on a granted result. The
     * pending values are cleared after every code, including ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist the last manager status decides the refresh: an expanded
     * playlist is expanded again and a saved one is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Audio443561_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description scroll is read from the dialog only while it is showing; otherwise the last
     * known value is written back as it is.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services once per start, since bindRequested stays set until
     * onStop, then registers the three receivers with the local broadcast manager and refreshes
     * the player UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if ((!(this.serviceBound)) && (!(this.bindRequested))) {
            this.bindRequested = true;
            Intent serviceIntent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.Audio443561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MELTEREL.Audio443561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MELTEREL.Audio443561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MELTEREL.Audio443561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MELTEREL.Audio443561.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or loading, cancels the
     * cache pass, unbinds both services and unregisters all receivers. It then ends the blink with
     * the time visible and drops the cached title view and seek bar, so the next start looks them
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((this.playlistExpandable) && (!(Audio443561_PlaylistManager.isSaving(this)))
                && (!(Audio443561_PlaylistManager.isLoading(this)))) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.statusBlinker.stop();
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int invertedColor) {
        // -1 means no vibrant colour was found, so the control bar keeps its background; the icons
        // are recoloured either way, and -1 there falls back to the theme colours.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(invertedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(str)) {
            } else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(str)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes update
     * the buttons, blink, seek bar and title and then redraw the rows; position changes move the
     * seek bar; title changes and errors update the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio443561.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped:
                        if (Audio443561.this.seekBar == null) {
                            Audio443561.this.seekBar = ((SeekBar) Audio443561.this.findViewById(R.id.seekbar));
                        }
                        if (Audio443561.this.seekBar != null) {
                            Audio443561.this.seekBar.setProgress(0);
                        }
                        Audio443561.this.setCurrentTime("0:00");
                        Audio443561.this.updatePlayPauseButtons(false);
                        Audio443561.this.stopStatusBlink();
                        // After a stop a real title is blanked, while the no_track text stays.
                        if (Audio443561.this.statusText != null) {
                            if (!(Audio443561.this.statusText.equals(Audio443561.this.getString(R.string.no_track)))) {
                                Audio443561.this.setTrackTitle("");
                            }
                        }
                        break;
                    case Paused:
                        Audio443561.this.updatePlayPauseButtons(false);
                        Audio443561.this.startStatusBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            Audio443561.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio443561.this.updatePlayPauseButtons(true);
                        Audio443561.this.stopStatusBlink();
                        if (Audio443561.this.seekBar != null) {
                            Audio443561.this.seekBar.setProgress(0);
                        }
                        Audio443561.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // A full refresh sets the seek bar range for the new track and restarts
                        // the per-second updater.
                        Audio443561.this.updatePlayerUi();
                        Audio443561.this.updatePlayPauseButtons(true);
                        Audio443561.this.stopStatusBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio443561.this.seekBar != null) {
                    int curPosition = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    Audio443561.this.seekBar.setProgress(curPosition);
                    Audio443561.this.setCurrentTime(TimeFormatter.format(curPosition));
                }
                return;
            }
            String nowPlayingText;
            if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text arriving while stopped and a real
                // title is already shown is blanked, matching the Stopped handling.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio443561.this.statusText != null
                            && !Audio443561.this.statusText.equals(Audio443561.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio443561.this.getString(R.string.no_track);
                }
                Audio443561.this.setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                if (nowPlayingText != null) {
                    Audio443561.this.setTrackTitle(nowPlayingText);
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
     * LOADED and EXPANDED adopt the manager's current playlist, apply the stored repeat and
     * shuffle modes, hand it to the service and redraw; LOADED also saves it again. NOT_LOADED
     * falls back to expanding from the resources. An expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needAutoPlay;
            String action = intent.getAction();
            if ("com.MELTEREL.Audio443561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list again
                // when it has no playlist or holds the one this activity had shown.
                if (Audio443561.this.audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSameAs(Audio443561.this.playlist)) {
                            needAutoPlay = true;
                        } else {
                            needAutoPlay = false;
                        }
                    } else {
                        needAutoPlay = true;
                    }
                } else {
                    needAutoPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist loadedPlaylist = Audio443561_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio443561.this.playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (needAutoPlay) {
                        // needAutoPlay is only true when audioService was non-null at the start of
                        // this broadcast.
                        audioService.setPlaylist(Audio443561.this.playlist);
                        audioService.startPosition = 0;
                    }
                    Audio443561.this.updatePlayerUi();

                    // A service paused on the newly adopted list gets the blinking time display.
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                    }
                }
            } else if ("com.MELTEREL.Audio443561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else {
                if ("com.MELTEREL.Audio443561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                    // Same rule as needAutoPlay for a loaded playlist; the spinner is hidden
                    // whether or not a playlist was received.
                    boolean recalcRequired = false;
                    if (audioService != null) {
                        if (audioService.getPlaylist() != null) {
                            if (audioService.getPlaylist().isSameAs(playlist)) {
                                recalcRequired = true;
                            }
                        } else {
                            recalcRequired = true;
                        }
                    }

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode2 = getShuffleMode();
                    Playlist expandedPlaylist = Audio443561_PlaylistManager.getCurrentPlaylist();
                    if (expandedPlaylist != null) {
                        playlist = expandedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode2;
                        syncServicePlaylist(playlist);
                        refreshList();
                        updateModeIndicators();
                        if (recalcRequired) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    hideRefreshItem();
                } else if ("com.MELTEREL.Audio443561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.MELTEREL.Audio443561.PlaylistManager.broadcast.ERROR".equals(action)) {
                    action = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                    if (action != null) {
                        switch (PlaylistStatus.valueOf(action)) {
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

    /**
     * Corrects the cache entries of the playlist items in the background and returns whether
     * anything changed. A cached flag whose file is gone is cleared; a DOWNLOADED entry gets the
     * flag when its file exists or drops to NONE. With a bound audio service it also re-queues
     * QUEUED downloads when allowed, stops stale PLAYING or STREAMING marks and marks the current
     * item as streaming, playing or paused.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and
         * services directly from the background thread.
         */
        Audio443561 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // item counts as current and every playing mark is reset to STOPPED.
                    AudioItem currentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop also checks for cancellation so a replaced pass stops early.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = playlist.getItem(j);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's mark is then set from the live player: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and left alone when
                            // stopped.
                            if (isPlayingPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    // Without an audio service only the cached flag and DOWNLOADED corrections
                    // run; entries that need no change are skipped with continue so they do not
                    // count as changed.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = playlist.getItem(j);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService localAudioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for a pass that finished uncancelled and changed at least one
         * entry.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            }
        }

    }
}

/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * binds to AudioService and AudioCacheService to play tracks and keep their cache entries in step.
 * Playback state comes back as local broadcasts handled by AudioServiceReceiver, which updates the
 * seek bar, time labels, title and play/pause buttons. Loading and expanding the playlist run in
 * Audio445460_PlaylistManager, which reports back through PlaylistManagerReceiver. Binding and
 * receiver registration happen in onStart and are undone in onStop, so the service fields can be
 * null at many points and are checked before use. A background CacheSyncTask reconciles each
 * track's cache entry with the files on disk, and the context-menu sound actions pass through a
 * write-settings step and then a storage-permission step before SetRingtoneService gets the track.
 * Shuffle and repeat modes are stored in shared preferences and copied into both this screen's
 * playlist and the service's.
 */
package com.MELTEREL;

import android.Manifest;
import android.app.Activity;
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the transport buttons and as both the item-click and context-menu
 * listener of the list adapter; refreshList passes this activity to the adapter in those roles.
 */
public class Audio445460 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Returned as the analytics activity type, and lowercased by getAnalyticsEvent to build the
     * analytics event name.
     */
    private static final String SOURCE_CLASS_SHORT_NAME = "Audio";

    private static boolean sInitialized = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Filled from the binder in serviceConnection and cleared in onDestroy; it stays null until
     * the bind completes, so callers either check it or go through isPlayingThisPlaylist.
     */
    private AudioService audioService;

    /**
     * Filled from the binder in cacheConnection; while it is null, the download, delete and
     * cache-then-play menu actions send intents to AudioCacheService instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Registered with the local broadcast manager in onStart and removed and nulled in onStop; the
     * null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The reconciliation pass now running, if any; startCacheSync cancels it before starting a new
     * one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    // Reconciles the cache entries of the playlist with the files on disk and the service's playback state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the task reads the playlist, both services and the
         * list view through this reference.
         */
        Audio445460 activity;

        /**
         * Walks the playlist entries that have a cache entry and returns Boolean true if it
         * rewrote any cache flag or state. With the playback service bound it also maps playback
         * onto rows: the service's current track gets STREAMING, PLAYING or PAUSED, and any other
         * track still marked PLAYING or STREAMING becomes STOPPED. Without the service only the
         * file-existence checks run. Cancellation is checked before each item, so a cancelled pass
         * can stop partway through the list.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Read once per pass. When storage is unavailable no file counts as existing, so
                // cached entries lose their cached flag and DOWNLOADED entries are reset to NONE.
                boolean cacheOK = NetworkState.isStorageAvailable();
                // Only gates the re-queuing of QUEUED entries further down; it does not affect the
                // file checks.
                boolean queueOK = NetworkState.isDownloadAllowed();
                String url;
                if (audioService != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist an empty item is compared instead,
                    // so no track of this list counts as the current one.
                    AudioItem mediaItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(mediaItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached entry whose file is missing loses its cached flag. If
                                // the file exists the entry is left alone and the pass is not
                                // marked as changed.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (cacheOK && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(fullPath);
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheOK && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(fullPath);
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries are queued for download again only when downloads
                                // are allowed and the track is remote and not a live stream;
                                // re-queuing does not count as a change.
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueOK && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !(item.type.isLiveStream())) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Example: track 3 still shows PLAYING, but the service now
                                    // plays track 5 of the same list. isCurrentTrack is false for
                                    // track 3, so it is set to STOPPED.
                                    if (!sameList || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Applies whether or not the cache had an entry for this URL. A
                            // service that is neither playing nor paused changes nothing here.
                            if (sameList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Runs the same file checks without the service: playback states are left as
                    // they are and QUEUED entries are not queued again.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (cacheOK && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(fullPath);
                                        exists = file.exists();
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheOK && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String fullPath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(fullPath);
                                        exists = file.exists();
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
            return;
        }

        /**
         * Runs on the main thread. It redraws the list only when the pass changed something, and
         * the isCancelled check skips a pass that startCacheSync or onStop has already superseded.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (isCancelled()) {
                return;
            }
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return;
        }
    }

    /**
     * Assigned in onCreate. Its adapter is created lazily in refreshList and is null until the
     * first list is shown, which is why callers check getAdapter.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Saved and restored under the "LastBad7Html" key. hasNewHtml treats a URL equal to it as not
     * new, and for a live stream that shows the dialog with empty stream info instead of starting
     * a fetch.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog is open; saved across recreation and cleared by the
     * dialog's OK and cancel handlers. When it is set at creation, onCreate loads the saved
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Set when the playback service connects and cleared on disconnect; onStop unbinds only when
     * it is set.
     */
    private boolean serviceBound = false;

    private boolean cacheBound;

    /**
     * Keeps onStart from binding a second time while a bind is still pending. onStop clears it
     * only when the service had connected.
     */
    private boolean bindRequested = false;

    /**
     * True when the track resources contain entries that need expanding. The list then comes
     * through the playlist manager, is saved on stop, and is reloaded or expanded again on
     * restart.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to start once both the playlist and the service exist; onCreate sets it to
     * false and the auto-play paths clear it after use.
     */
    private boolean autoPlayPending;

    /**
     * Each of these four flags decides both whether its context-menu item is added and whether
     * choosing it does anything.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Set when a non-configuration instance is retained and reset in each onPause.
     */
    private boolean retainingConfig;

    /**
     * Decides whether the options-menu share action is shown as an action or removed.
     */
    private boolean shareOptionEnabled = true;

    /**
     * The list this screen shows. Manager broadcasts replace it, and onServiceConnected swaps in
     * the service's instance when the two match, so comparisons use isSameAs rather than
     * references.
     */
    private Playlist playlist;

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityUtils, and it is passed in when
     * the app name is fetched for share text.
     */
    int themeIndex = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdHelper pendingAd;

    /**
     * Set from the toolbar swatch and used as the background of the control rail.
     */
    private int toolbarColor;

    /**
     * Starts as a fixed packed color and is replaced in applyThemeColors. It tints the play,
     * pause, previous and next buttons, the time and title text, and the shuffle or repeat icon
     * while that mode is on.
     */
    private int accentColor = -536870913;

    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyThemeColors derives it
     * from the theme and accentColor.
     */
    private int secondaryColor = -536870913;

    /**
     * Holds the refresh item only while the options menu keeps it; startRefreshSpinner expands its
     * action view when it is present.
     */
    private MenuItem refreshMenuItem;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once the refresh item appears; saved across recreation.
     */
    private boolean refreshSpinning;

    /**
     * Together with pendingTrackIndex, carries a ringtone, notification or alarm request through
     * the permission dialogs and the settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * refreshList and onServiceConnected first has both the playlist and the service uses it and
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Both callbacks of a ServiceConnection run on the main thread, so they can touch views
     * directly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Refreshes the UI first, then reconciles the two playlists. An empty service receives
        // this list but is told not to auto-start. A service already holding an equal list gives
        // its own instance back to the activity and the adapter. A pending auto-play runs only if
        // the service is stopped, or paused on a different list, so a session already on this list
        // is not restarted.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Audio445460.this.audioService = (AudioService) serviceBinder.serviceRef.get();
            Audio445460.this.serviceBound = true;
            Audio445460.this.refreshPlaybackUi();
            if (Audio445460.this.audioService != null && isPlayingThisPlaylist()) {
                // A paused session starts the blinking time label again, so the paused state is
                // still visible when the activity comes back.
                if (Audio445460.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio445460.this.titleBlinker != null) {
                        Audio445460.this.titleBlinker.start();
                    }
                }
            }
            if (Audio445460.this.playlist != null && Audio445460.this.audioService != null) {
                Playlist servicePlaylist = Audio445460.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio445460.this.audioService.setPlaylist(Audio445460.this.playlist);
                    Audio445460.this.audioService.startPosition = 0;
                    Audio445460.this.audioService.setAutoStart(false);
                } else {
                    if (Audio445460.this.playlist.isSameAs(servicePlaylist)) {
                        // The adapter is switched to the same instance, so the rows show the
                        // service's list, including its current index.
                        Audio445460.this.playlist = servicePlaylist;
                        Audio445460.this.audioService.startPosition = 0;
                        Audio445460.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio445460.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Example: launched with AutoPlayTrack 2 while the service is paused on another
                // list, samePlaylist is false and track 2 starts. If the service were playing
                // instead, nothing starts, but the request is still cleared.
                if (Audio445460.this.autoPlayTrack >= 0) {
                    boolean samePlaylist = Audio445460.this.playlist.isSameAs(Audio445460.this.audioService.getPlaylist());
                    if (Audio445460.this.audioService.isStopped() || (Audio445460.this.audioService.isPaused() && !samePlaylist)) {
                        Audio445460.this.playTrack(Audio445460.this.autoPlayTrack);
                    }
                    Audio445460.this.autoPlayTrack = -1;
                    Audio445460.this.autoPlayPending = false;
                } else if (Audio445460.this.autoPlayPending) {
                    Audio445460.this.playTrack(0);
                    Audio445460.this.autoPlayPending = false;
                }
            }
            // The icons are set after the playlist changes above, because getShuffleMode and
            // getRepeatMode can fall back to the playlist or the service.
            Audio445460.this.updateShuffleIcon(Audio445460.this.getShuffleMode());
            Audio445460.this.updateRepeatIcon(Audio445460.this.getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is dropped; audioService keeps its last reference until onDestroy.
            Audio445460.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Switches the cache service to the shared "audio_cache.dat" store and merges this
        // screen's own cache file into it. The reconciliation pass starts only after that, once
        // the merged entries can be read.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Audio445460.this.audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            Audio445460.this.cacheBound = true;
            Audio445460.this.audioCacheService.switchCache("audio_cache.dat");
            Audio445460.this.audioCacheService.mergeCache("Audio445460_cache.dat");
            Audio445460.this.startCacheSync();
        }

        public void onServiceDisconnected(ComponentName className) {
            Audio445460.this.cacheBound = false;
            Audio445460.this.pendingAd = null;
        }
    };

    /**
     * Content of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's scroll view. It is saved across recreation and applied
     * again after the dialog has been laid out.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold the dialog's text so it can be rebuilt after recreation; a null
     * or empty field hides its heading, divider and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is non-null while the progress dialog runs a fetch,
     * and it is saved as a parcelable so a recreated activity can prepare that dialog again.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean titleBlinkVisible = false;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The last text passed to setTrackTitle. It is compared with the no-track string to decide
     * whether to replace or blank the title, and saved across recreation.
     */
    private String statusText;
    /**
     * Created along with the activity, so it posts to the main thread; showTrackInfo and
     * onPrepareDialog use it to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time label between visible and invisible, with titleBlinkVisible
     * holding the next state. It is started for a paused session and stopped by resetTitleBlink
     * and onStop, both of which leave the label visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Rebuilds the transport area from the service. When the service plays this screen's list, it
     * enables the seek bar, sets its maximum to the duration, shows position and duration, and
     * starts the one-second progress poll while playing. Otherwise it disables and zeroes
     * everything, shows the no-track title and redraws the list. It looks the seek bar up on every
     * call because onStop clears the field.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when the title view is
                // not cached yet, no text was set, or the title still says no track, so an error
                // or status message already on screen stays.
                if (titleView == null || statusText == null || statusText.equals((getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String s = "0:00";
                // A position of -1 means none is known; the bar and label then show 0.
                if (position != -1) {
                    seekBar.setProgress(position);
                    s = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(s);
                int duration = audioService.getDuration();
                s = "0:00";
                if (duration != -1) {
                    s = TimeFormatter.format(duration);
                }
                setTotalTime(s);
                if (audioService.isPlaying()) {
                    // Posts the first poll; progressRunnable schedules each following tick itself
                    // for as long as the service keeps playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on each refresh. A user drag seeks only while the service
            // plays this list, but the time label follows the thumb whenever the service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Reached when the service is not bound or is busy with another list.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current-time
     * label. When isPlaying returns false the chain ends, and refreshPlaybackUi starts it again on
     * the next Playing state.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                // A -1 position is written to the bar as it is, while the label shows 0:00.
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Marks the index as current, gives the list to the service with auto-start off, then sends
     * the play action with the index as TRACK_INDEX through startService. If the service is not
     * bound yet it binds, and onServiceConnected refreshes the UI; otherwise it refreshes now. If
     * the adapter has no item at that index, or there is no service, it returns after the current
     * index has already been updated.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem mediaItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (mediaItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoStart(false);
        // Action and class come from the bound service, so the intent goes to that same service.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
        startService(intent);
        // Cleared so that refreshPlaybackUi treats the title as unset and shows the service's
        // now-playing text, and setTrackTitle looks the view up again.
        titleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshPlaybackUi();
    }

    /**
     * Handles the playback service's local broadcasts and ignores all of them unless the service
     * is on this screen's list. The STATE_CHANGED extra must name a PlaybackState constant, since
     * valueOf throws for any other string.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button early and resets the progress before any
                    // duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // Paused leaves the position as it is and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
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
                        resetTitleBlink();
                        // The title is blanked unless it already shows the no-track text, so a
                        // stopped session does not keep showing the last title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows, so they can reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text is shown as no track. Non-empty text is blanked when the service is
                // stopped and a title other than no-track is showing, which matches the Stopped
                // case above.
                String freq = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                if (freq == null || freq.length() == 0) {
                    freq = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            freq = "";
                        }
                    }
                }
                setTrackTitle(freq);
            } else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it can be saved and
     * restored; the view is looked up once and cached.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * This method and setTotalTime look up their label once and cache it, and do nothing when the
     * layout lacks the view.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Shows exactly one of play and pause. The flag is forced to false when the service is on
     * another list, so that session shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops blinking and makes the time label visible again. It does nothing until the label has
     * been looked up, because it works on the cached field.
     */
    private void resetTitleBlink() {
        if (titleBlinker == null) {
            return;
        }
        if (currentTimeView == null) {
            return;
        }
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED both take the manager's current
     * playlist, keep this screen's shuffle and repeat modes, pass it to the service and rebuild
     * the list. LOADED also saves it and refreshes the playback UI, while EXPANDED stops the
     * refresh spinner. NOT_LOADED falls back to expanding from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MELTEREL.Audio445460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service is bound and
                // either has no list or holds one equal to the old list. Example: a service on a
                // different list gives false, so the new list is not forced onto it.
                boolean samePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // Both modes are read before the swap, so the getters' fallbacks still see the old
                // list's values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio445460_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylistFromManager(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.MELTEREL.Audio445460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved file that is missing or too old leads to a fresh expansion from the
                // resources.
                expandPlaylist();
            } else if ("com.MELTEREL.Audio445460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio445460_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylistFromManager(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.MELTEREL.Audio445460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.MELTEREL.Audio445460.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING gets
                // a reaction, which stops the spinner started by expandPlaylist.
                String statusText = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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

    /**
     * Builds a playlist with this screen's key and modes but no tracks, makes it the manager's
     * current list, and asks the manager to expand the four track resource arrays into it and save
     * the result. The outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
     * which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445460.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio445460_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio445460/playlist_28";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist mirrorPlaylist = builder.build();
        Audio445460_PlaylistManager.setCurrentPlaylist(mirrorPlaylist);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445460_track_files);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445460_track_titles);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445460_track_descriptions);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445460_track_types);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445460_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Asks the manager to read the saved playlist file, subject to maxAgeMillis. onCreate passes
     * one day, or 0 when track info was showing. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.MELTEREL.Audio445460.PlaylistManager.action.LOAD", null, this,
                Audio445460_PlaylistManager.class);

        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445460_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The current playlist is set on the manager before the save starts, because the save intent
     * carries only the file name and not the list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445460.PlaylistManager.action.SAVE", null, this,
                Audio445460_PlaylistManager.class);

        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445460_playlist.json");
        Audio445460_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int INDETERMINATE_PROGRESS_DIALOG = 3;

    /**
     * Group ids for context-menu items. onContextItemSelected switches on the group and reads the
     * track index from the item id.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int INFO_MENU_GROUP = 6;
    private static final int CACHE_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int START_AGAIN_MENU_GROUP = 18;
    private static final int DELETE_FILE_MENU_GROUP = 19;

    /**
     * Request codes for the storage permission. They also travel in pendingRequestCode and pick
     * the ringtone type once permission is granted.
     */
    private static final int PERMISSION_SAVE_AS_RINGTONE = 1;
    private static final int PERMISSION_SAVE_AS_NOTIFICATION = 2;
    private static final int PERMISSION_SAVE_AS_ALARM = 3;

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Counts the device as having telephony unless its phone type is NONE, and assumes telephony
     * when there is no TelephonyManager. The result decides whether the ringtone option is offered
     * and accepted.
     */
    private boolean hasTelephony() {
        boolean present = true;
        TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tel != null) {
            int type = tel.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                present = false;
            }
        }
        return present;
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package with request code 50. OK starts that screen; the other buttons and dismissal forget
     * the request. The flow continues in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.MELTEREL"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * On return from the settings screen, moves on to the storage-permission step only if write
     * access is now granted and a request is still remembered; otherwise it forgets the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step before setting a sound. If storage write is already granted it acts at once and
     * clears the pending request. Otherwise it shows a rationale dialog first when the system
     * advises one, or requests the permission directly, and the result arrives in
     * onRequestPermissionsResult with the same code.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio445460.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Example: PERMISSION_SAVE_AS_NOTIFICATION with index 4 sets track 4 as the
            // notification sound.
            switch (requestCode) {
                case PERMISSION_SAVE_AS_RINGTONE:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SAVE_AS_NOTIFICATION:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SAVE_AS_ALARM:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal by the back key.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Acts only when the first grant result is GRANTED, using the remembered track index. The
     * pending request is cleared for every code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SAVE_AS_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SAVE_AS_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SAVE_AS_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * True only for MEDIA_MOUNTED; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445460_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return SOURCE_CLASS_SHORT_NAME;
    }

    /**
     * Inflates the control rail, connects the buttons to onClick, sets up the list, and restores
     * saved state. It then decides how to get the playlist: if the manager is already busy it
     * waits for its broadcast, if the tracks need expanding it loads the saved file, and otherwise
     * it builds the list straight from the resources and shows it. Services are bound later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle b) {

        super.onCreate(b);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445460_activity_title);
        ViewStub railStub = (ViewStub) findViewById(R.id.music_controls);
        if (railStub != null) {
            railStub.setLayoutResource(R.layout.music_controls);
            // -1 as the inflated id leaves the inflated view with the id its own layout gives it,
            // which onToolbarSwatchReady later looks up.
            railStub.setInflatedId(-1);
            View railView = railStub.inflate();
            if (railView == null) {
                railStub.setVisibility(View.GONE);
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
        // Resolved only once; a value of -1 means no theme has been looked up yet.
        if (themeIndex == -1) {
            themeIndex = ActivityUtils.getThemeColor(this);
        }
        boolean savedShowingTrackInfo = false;
        if (b != null) {
            savedShowingTrackInfo = b.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            // A saved in-progress fetch is treated like an open info dialog when the load max age
            // is chosen below.
            lastBadHtml = b.getString("LastBad7Html");
            pendingTrackItem = b.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is loading or expanding, no new request is sent. The flags are worked
        // out again only on a fresh start, since a recreated activity restored them from the
        // bundle.
        if (Audio445460_PlaylistManager.isLoadingOrExpanding(this)) {
            if (b == null) {
                needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio445460_track_types, R.array.Audio445460_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Audio445460_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445460_track_types,
                    R.array.Audio445460_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start accepts a saved file up to one day old, while an open or
                // pending info dialog passes 0.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || savedShowingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Tracks that need no expanding are built here from the four resource arrays, so
                // the list is ready without waiting for the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio445460/playlist_28";
                builder = builder.addTracks(this, R.array.Audio445460_track_files,
                        R.array.Audio445460_track_titles,
                        R.array.Audio445460_track_descriptions,
                        R.array.Audio445460_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * This preference file holds the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE"; the list position is kept apart in getPreferences.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.MELTEREL.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Defaults to OFF when nothing is stored. A stored name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored, with the same valueOf rule as the repeat
     * mode.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * The playlist, service and OFF fallbacks apply only when readRepeatPref returns null, which
     * needs the preferences object to be missing; otherwise the stored value or its default wins.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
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
     * Puts the playlist into the adapter, creating the adapter on first use, and scrolls back to
     * the saved position. It then starts any pending auto-play if the service is stopped, or
     * paused on a different list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio445460);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // A new reconciliation pass follows every rebuild, since the rows may now hold different
        // tracks.
        startCacheSync();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With no auto-play requested, it returns without touching autoPlayPending.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Starts a pass that reconciles the cache entries with the playlist, in place of one still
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
     * Loads into the same content ad layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Called from the info tasks' callbacks. It posts to the main handler, removes the progress
     * dialog, and fills the info fields from the item, plus a multi-line status block when stream
     * info is present. Artist, album and year are blanked, so those sections stay hidden. Example:
     * a live stream whose song title is "X" gets the item title, a blank line, then "X" as its
     * title.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(INDETERMINATE_PROGRESS_DIALOG);
                    String title = item.title;
                    // StreamInfo.empty() is compared by reference, so only the object it returns
                    // counts as having no info.
                    if (info != null && info != StreamInfo.empty()) {
                        StringBuilder builder = new StringBuilder();
                        String separator = System.getProperty("line.separator");
                        String streamName = info.getSongTitle();
                        if (streamName.length() > 0) {
                            builder.append(title).append(separator);
                            builder.append(separator).append(streamName);
                            title = builder.toString();
                        }
                        builder = new StringBuilder();
                        // A status of 0 is shown as offline and any other value as online.
                        builder.append(getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        builder.append(separator).append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        builder.append(separator).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(separator).append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(separator).append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoShoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean hasNewHtml(String url) {
        boolean isNew = (url != null && !url.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Builds each managed dialog. The info dialog's content is filled each time it is shown, in
     * onPrepareDialog, and both its OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                Activity parent = this;
                LayoutInflater inflater = LayoutInflater.from(parent);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(parent);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case INDETERMINATE_PROGRESS_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and forgets the item, so a later recreation does not
                // start it again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(INDETERMINATE_PROGRESS_DIALOG);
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
     * For the info dialog, copies each stored field into the view and hides a section's heading,
     * line and text when its field is empty. For the progress dialog, starts the fetch for
     * pendingTrackItem: live streams use RemoteInfoTask unless their URL equals lastBadHtml,
     * assets use AssetInfoTask on a file descriptor, and other items use UrlInfoTask. With no
     * pending item the progress dialog is dismissed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleString;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleString = trackInfoTitle;
                        } else {
                            titleString = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(titleString);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the scroll view
                                // knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case INDETERMINATE_PROGRESS_DIALOG:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            RemoteInfoTask.ResultListener infoHandler = new RemoteInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                            };
                            RemoteInfoTask liveInfoTask = new RemoteInfoTask(infoHandler);
                            trackInfoTask = liveInfoTask;
                            liveInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // Results for items that are not live streams go through
                        // Audio445460TrackInfoCallback instead of calling showTrackInfo directly.
                        final TrackInfoCallback infoHandler = new Audio445460TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoHandler);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder uses the uri alone.
                                if (folder != null && (!"".equals(folder))) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(folder);
                                    builder.append("/");
                                    builder.append(fileName);
                                    fileName = builder.toString();
                                }
                                assetInfoTask.execute(getAssets().openFd(fileName));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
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
                            UrlInfoTask urlInfoTask = new UrlInfoTask(infoHandler);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Dismissal is posted instead of done at once, because the dialog is still
                    // being prepared at this point.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(INDETERMINATE_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Play starts the service at the playlist's current index, or 0 without a list, and needs the
     * bound service. Previous and next go to the service when it plays this list; otherwise they
     * only move this list's current index and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then back to OFF.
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
            if (isPlayingThisPlaylist()) {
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
            if (isPlayingThisPlaylist()) {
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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
                default:
                    break;
            }
        }
    }

    /**
     * Builds the per-track menu with the track index as every item's id. Info is offered only when
     * the item exists, and the ringtone entry also needs telephony. Nothing is added for an
     * invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(NOTIFICATION_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(ALARM_SOUND_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
                }
            }

        }
    }

    /**
     * True only when the service is bound and holds a list equal to this one by isSameAs; most
     * playback UI updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The item id carries the track index and the group carries the action; ids of -1 and unknown
     * groups go to the superclass. Sound actions check write-settings access first and then go
     * through the storage-permission chain.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean processed = true;
        int index = menuItem.getItemId();
        if (index == -1) {
            processed = super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                case RINGTONE_MENU_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_SAVE_AS_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SAVE_AS_RINGTONE, index);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_MENU_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_SAVE_AS_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SAVE_AS_NOTIFICATION, index);
                        }
                    }
                    break;
                case ALARM_SOUND_MENU_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_SAVE_AS_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_SAVE_AS_ALARM, index);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP:
                    if (shareEnabled) {
                        Intent intent = null;
                        int msgId = 0;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                // The app-name fallback applies only when the track's own share
                                // text comes back empty.
                                String text = getListeningText(item);
                                if (text.length() == 0) {
                                    String tag = ActivityUtils.getAppName(this, themeIndex);
                                    text = getString(R.string.listening_to, tag);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                msgId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            msgId = R.string.error_no_playlist;
                        }
                        if (msgId != 0) {
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        } else if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case INFO_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                        } else {
                            pendingTrackItem = item;
                            showDialog(INDETERMINATE_PROGRESS_DIALOG);
                        }
                    }
                    break;
                case CACHE_MENU_GROUP:
                    // Downloads the track into the cache and plays it once it is there.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isRemote() && !(item.type.isLiveStream())) {
                                // Each PendingIntent gets a new request code from IdGenerator,
                                // because PendingIntents that differ only in extras would
                                // otherwise match an earlier one.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio445460_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.MELTEREL.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio445460_PlaylistManager.buildLoadIntent(this,
                                        "Audio445460_playlist.json");
                                playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, true,
                                                pendingIntent);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.MELTEREL.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                        intent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    int msgId = R.string.error_unable_to_start_audio_service;
                                    int duration = Toast.LENGTH_LONG;
                                    Toast.makeText(this, msgId, duration).show();
                                }
                            }
                        }
                    }
                    break;
                case DOWNLOAD_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isRemote() && !(item.type.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.MELTEREL.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case PLAY_MENU_GROUP:
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the current track of the list the service is playing;
                // other rows are ignored.
                case PAUSE_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case DELETE_FILE_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.MELTEREL.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                case STOP_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                break;
                // Start-again resets the saved progress of the chosen track to 0 through the cache
                // service, and for the current track of the service's list it also seeks to 0. The
                // list is redrawn only when something was reset.
                case START_AGAIN_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            isCurrent = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            isCurrent = true;
                        }
                        if (isCurrent) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CANCEL_MENU_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                default:
                    processed = super.onContextItemSelected(menuItem);
                    break;
            }

        }
        return processed;
    }

    /**
     * Builds the share text: the title, then any album, artist and year in parentheses, then the
     * URI for remote items; without a title only the URI is used. Example: title "T", no album,
     * artist "A" and year "Y" give "T (A, Y)", which is then put into the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        StringBuilder result = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                result.append(title);
                if (hasAlbum || hasArtist || hasYear) {
                    result.append(" (");
                    if (hasAlbum) {
                        result.append(album);
                        if (hasArtist) {
                            result.append(", ").append(artist);
                        }
                        if (hasYear) {
                            result.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        result.append(artist);
                        if (hasYear) {
                            result.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        result.append(year);
                    }
                    result.append(")");
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result.append(" ");
                    }
                    result.append(item.uri);
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result.append(item.uri);
                }
            }
        }
        return getString(R.string.listening_to, result.toString());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
    }

    /**
     * Saves the scroll position and the current track on each pause, so refreshList can scroll
     * back after a rotation or a return to the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Defaults to position 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example when one row is taller than the list; 0 is
        // stored instead.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    String state = playlist.playerState.name();
                    editor.putString("playerState", state);
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    /**
     * Example: "Audio" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        String behaviorStr = SOURCE_CLASS_SHORT_NAME.toLowerCase();
        String playControlStr = behaviorStr + "_event";
        return playControlStr;
    }

    /**
     * Keeps or removes share and refresh according to their flags. When refresh stays and a
     * spinner was asked for earlier, the spinner starts now that refreshMenuItem exists. The base
     * class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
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
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the current modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items, and repeat items when there is no playlist, report false, so the superclass
     * also gets them; everything else handled here returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = true;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                Intent intent = null;
                String message = "";
                // Share text uses the service's now-playing text plus the URI of a remote item.
                // Without a track it falls back to the list's current item, and if the text is
                // still empty, to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = getListeningText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    String tag = ActivityUtils.getAppName(this, themeIndex);
                    message = getString(R.string.listening_to, tag);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                processed = false;
                break;
        }
        return processed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Before the menu item exists it only records the request in refreshSpinning; once the item
     * exists it expands the action view and clears the flag.
     */
    private void startRefreshSpinner() {
        boolean showSpinner = true;
        if (refreshMenuItem != null) {
            showSpinner = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshSpinning = showSpinner;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * For expandable lists, follows up on manager work from before the stop: an EXPANDED status
     * starts a new expansion, and a SAVED status reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio445460_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds both services once per start with BIND_AUTO_CREATE, so they are created if needed,
     * then registers the three local receivers and refreshes the transport UI. The bind results
     * arrive through the two connections.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.Audio445460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MELTEREL.Audio445460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MELTEREL.Audio445460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MELTEREL.Audio445460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MELTEREL.Audio445460.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding, so a running
        // job is not interrupted by a second request.
        if (playlistExpandable && !Audio445460_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Dropping these cached views makes the helpers look them up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels any info fetch and drops the item and the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A background color of -1 means no swatch color, so the rail keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultBackColor, int imageForeColor) {
        if (defaultBackColor != -1) {
            toolbarColor = defaultBackColor;
            LinearLayout railView = (LinearLayout) findViewById(R.id.music_controls);
            if (railView != null) {
                railView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(imageForeColor);
    }

    /**
     * Picks the accent color: the color passed in, or for -1 the toolbar theme's primary color.
     * When -1 is passed and the theme cannot be resolved, the accent keeps its previous value. The
     * secondary color is derived from the theme and the accent and tints shuffle and repeat; the
     * accent tints the other controls.
     */
    private void applyThemeColors(int imageColor) {
        if (imageColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                imageColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, theme));
                accentColor = imageColor;
            }
        } else {
            accentColor = imageColor;
        }
        secondaryColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, theme), accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to rebuild the info dialog, any fetch in progress, the spinner and menu
     * flags, and the title text. The scroll offset is read from the live view and saved only while
     * the dialog is showing; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        if (pendingTrackItem != null) {
            b.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);
        b.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }

    /**
     * Sets the mode on this list and on the service's list, then stores it. Entering SHUFFLE
     * shuffles this list, and shuffles the service's list only if its order now differs, so a list
     * already in this one's order is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean ok = true;
                if (playlist != null) {
                    ok = !servicePlaylist.hasSameOrder(playlist);
                }
                if (ok) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE tints the icon with the accent color and keeps whichever drawable is set; the other
     * modes set the plain shuffle icon with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        int color = secondaryColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The mode goes to the service, the list and the preferences, so getRepeatMode returns it on
     * the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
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
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain icon and differ
     * only in tint: accent for ALL_TRACKS, secondary for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton == null) {
            return;
        }
        int color = secondaryColor;
        switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reuses one Toast, so quick mode changes replace the text on screen instead of stacking
     * toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Last step of setting a sound. It checks that external storage is mounted, the index is
     * valid, the item is not a live stream, and telephony exists when a ringtone is asked for. It
     * then passes the item, folder and type to SetRingtoneService; each failed check shows a toast
     * with the reason.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!(item.type.isLiveStream())) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeStr = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else  {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeStr = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types used
     * here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncAudioServicePlaylistFromManager(Playlist newPlaylist) {
        // Carries the current track over when the service's list is in a different order from the
        // old list but equals the new one. It keeps the service's index if that still points at
        // the service's current item; otherwise it finds that item in the new list by equality,
        // then by URI. Example: the service plays the item with URI U at index 2, and the new list
        // holds U at 5, so index 5 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.hasSameOrder(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || (!AudioItem.areSame(
                            serviceList.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            String url = currItem.uri;
                            index = newPlaylist.indexOf(currItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service held a
                // list, including when the order matched.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, or when its playlist matched. startPosition
            // is then reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Supplies the audio_main layout; the views onCreate looks up after super.onCreate come from
     * it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}

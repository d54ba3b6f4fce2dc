/*
 * Runs an audio playlist screen: it builds or loads a playlist from resource arrays, lists it in a
 * RecyclerView, and forwards play, pause, stop, seek, skip, shuffle and repeat requests to a bound
 * AudioService, mostly by starting it with action intents. Playback state comes back as local
 * broadcasts, which AudioServiceReceiver turns into seek bar, button, title and list updates,
 * while PlaylistManagerReceiver swaps in playlists that the playlist manager service has loaded or
 * expanded. A second bound AudioCacheService handles downloads and cached files, and CacheSyncTask
 * reconciles its entries with the playlist off the main thread. Services are bound and receivers
 * registered in onStart and released in onStop, so the service fields are only usable between
 * those calls. Each track's context menu can set it as a ringtone, notification or alarm sound
 * after permission checks, share it, show a track info dialog, or manage its download.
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

public class Audio445113 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * sound assignment that was waiting for that grant.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The three storage request codes equal the context menu group ids for ringtone, notification
     * and alarm. onContextItemSelected passes its group id straight through saveWithPermission to
     * requestPermissions, so onRequestPermissionsResult can tell the sound type from the code
     * alone.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Created once in the static block and shared by every instance; isParentReachable returns its
     * isReachable answer for this activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker themeHelper;
    private static boolean sFirstRun = true;
    /**
     * -1 means not yet resolved; onCreate fills it from the theme on first creation, and it is
     * later passed to ActivityUtils.getAppName when share text falls back to the app name.
     */
    int defaultColor;
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it only
     * while the dialog is shown, onPrepareDialog applies it through a posted scroll, and each
     * fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of track info dialog 2. showTrackInfo or the metadata
     * callback fills them, onPrepareDialog shows each section only when its string is non-empty,
     * and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; non-null means a lookup
     * is pending, which onPrepareDialog starts and each result path clears. It survives recreation
     * as "GettingTrackInfo", and onCreate counts a restored value toward loading the playlist with
     * a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it; each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True from when dialog 2 is requested until OK or cancel closes it; onPrepareDialog fills the
     * dialog only while it is true, and onSaveInstanceState reads the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * Compared against a track uri by hasNewHtml to decide whether a live stream lookup runs;
     * saved and restored under "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * Feature switches, each set to true by the constructor. The first four gate both adding and
     * handling the matching context menu entries, and shareMenuEnabled decides whether the options
     * menu keeps its share item.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is compared with
     * the no_track string to decide whether the title may be replaced or blanked, and it is saved
     * as "StatusText".
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * comes from the playlist manager service (load first, expand if nothing was loaded), is saved
     * in onStop and reloaded in onRestart; when false, onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both the playlist and the service are present; onCreate sets
     * it false, and onServiceConnected or refreshPlaylistAdapter clear it once it has been
     * handled.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    /**
     * refreshMenuItem exists only while refreshNeeded is true. progressWhenReady records a request
     * to expand the refresh item that was made before the menu existed, and onCreateOptionsMenu
     * applies it. progressWhenReady and refreshNeeded are saved across recreation, while the menu
     * item is looked up again.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    private Playlist playlist;
    private AdHelper adHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The sound request waiting on a permission: the request code (1 ringtone, 2 notification, 3
     * alarm) and the playlist position. Both are -1 when nothing is pending, and every refusal or
     * completion path resets both.
     */
    private int permissionRequestCode;
    private int permissionRequestType;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Default tints until applyThemeColor replaces them. accentColor colors the transport buttons
     * and time texts, and iconColor colors the shuffle and repeat indicators in their inactive
     * state.
     */
    private int accentColor;
    private int iconColor;
    /**
     * serviceBound is set only by the connection callbacks. serviceBindRequested stops onStart and
     * playTrack from issuing a second bind while one is pending. onStop clears both after
     * unbinding, so the next onStart binds again.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * The visibility the blink runnable applies on its next tick; it flips on every tick.
     */
    private boolean textVisible;
    /**
     * Created in the constructor on the thread that builds the activity, so runnables posted to it
     * run on that thread; lookup result paths use it to reach the dialogs.
     */
    private final Handler handler;
    private Blinker blinkHelper;
    private Runnable progressRunnable;
    private int toolbarColor;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed the first time both the playlist and the service are available.
     */
    private int autoPlayTrack;
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int displayRotation;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheServiceConnection;

    /**
     * Sets field defaults and builds the service connections and runnables once per instance. The
     * same ServiceConnection objects therefore reach both bindService and unbindService, which
     * must receive the object used to bind.
     */
    public Audio445113() {
        this.defaultColor = -1;
        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.iconColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.textVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.serviceConnection = new ServiceConnection() {
            // Called when the audio service binding completes. It stores the service and refreshes
            // the seek bar, then reconciles playlists: a non-empty matching service list is
            // adopted, an empty or missing one receives the activity's list, and a different
            // non-empty list is left alone. Last, it handles a pending auto-play request.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the app's ServiceBinder holding a reference to the service; the
                // checks below allow for that reference yielding null.
                Audio445113.this.audioService = (AudioService)
                        ((ServiceBinder) binder).serviceRef.get();
                Audio445113.this.serviceBound = true;
                Audio445113.this.updateSeekBar();
                // A service that is already paused on this list starts the elapsed time blinking
                // at once, as the Paused broadcast would have done.
                if (Audio445113.this.audioService != null && Audio445113.this.isPlayingCurrentPlaylist()) {
                    if (Audio445113.this.audioService.getState() == AudioService.PlaybackState.Paused)
                        Audio445113.this.startBlinking();
                }
                if (Audio445113.this.playlist != null && Audio445113.this.audioService != null) {
                    Playlist servicePlaylist = Audio445113.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopting the service's own instance means the activity and the service
                        // share one current index and player state from here on, and the adapter
                        // is pointed at that same instance.
                        if (Audio445113.this.playlist.isSameAs(servicePlaylist)) {
                            Audio445113.this.playlist = servicePlaylist;
                            // Each hand-over resets startPosition to 0 and turns auto start off,
                            // so merely connecting does not begin playback.
                            Audio445113.this.audioService.startPosition = 0;
                            Audio445113.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)
                                    Audio445113.this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        Audio445113.this.audioService.setPlaylist(Audio445113.this.playlist);
                        Audio445113.this.audioService.startPosition = 0;
                        Audio445113.this.audioService.setAutoStart(false);
                    }
                    // A launch request plays only when the service is stopped, or paused on
                    // another list; a track already playing or paused from this list keeps going.
                    // For example, with autoPlayTrack 3 and the service paused on another
                    // playlist, listMatches is false and pausedOnOtherList is true, so track 3
                    // starts. Either way the request is consumed and any pending start is dropped.
                    if (Audio445113.this.autoPlayTrack >= 0) {
                        boolean listMatches = Audio445113.this.playlist.isSameAs(Audio445113.this.audioService.getPlaylist());
                        boolean pausedOnOtherList = Audio445113.this.audioService.isPaused() && !listMatches;
                        if (Audio445113.this.audioService.isStopped() || pausedOnOtherList)
                            Audio445113.this.playTrack(Audio445113.this.autoPlayTrack);
                        Audio445113.this.autoPlayTrack = -1;
                        Audio445113.this.startPlaybackPending = false;
                    } else if (Audio445113.this.startPlaybackPending) {
                        Audio445113.this.playTrack(0);
                        Audio445113.this.startPlaybackPending = false;
                    }
                }
                // Indicators are refreshed here because getShuffleMode and getRepeatMode can fall
                // back to the service's modes.
                Audio445113.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio445113.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            // Stores the cache service and switches it to the shared "audio_cache.dat" file. It
            // then merges this activity's own cache file into that file and starts a sync pass,
            // which has nothing to do until the cache service exists.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio445113.this.audioCacheService = (AudioCacheService)
                        ((ServiceBinder) binder).serviceRef.get();
                Audio445113.this.cacheBound = true;
                Audio445113.this.audioCacheService.switchCache("audio_cache.dat");
                Audio445113.this.audioCacheService.mergeCache("Audio445113_cache.dat");
                Audio445113.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio445113.this.cacheBound = false;
                Audio445113.this.adHelper = null;
            }
        };
        // Each tick shows the elapsed time when textVisible is true (0 is View.VISIBLE) and
        // otherwise hides it while keeping its space (4 is View.INVISIBLE), then flips the flag. A
        // paused track's time therefore flashes, and stopBlinking makes it visible again.
        this.blinkHelper = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio445113.this.currentTimeView != null) {
                    Audio445113.this.currentTimeView.setVisibility(
                            Audio445113.this.textVisible ? 0 : 4);
                    Audio445113.this.textVisible = !Audio445113.this.textVisible;
                }
            }
        });
        // Polls the service position once a second and reposts itself only while the service
        // reports playing. The loop therefore ends on its own when playback pauses or stops, or
        // when onStop sets seekBar to null. A position of -1 means none is known, and the time
        // then shows "0:00".
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio445113.this.audioService != null) {
                    if (Audio445113.this.seekBar != null) {
                        int pos = Audio445113.this.audioService.getPosition();
                        if (pos != -1) {
                            Audio445113.this.seekBar.setProgress(pos);
                            Audio445113.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Audio445113.this.seekBar.setProgress(pos);
                            Audio445113.this.setCurrentTimeText("0:00");
                        }
                        if (Audio445113.this.audioService.isPlaying())
                            Audio445113.this.seekBar.postDelayed(
                                    Audio445113.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    static {
        themeHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Builds "audio_event" by lowercasing the activity type name and adding a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only for the exact "mounted" state. A read-only mount or any other state counts as
     * unavailable, and setAsSound then explains this with a toast instead of starting the service.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return ("mounted".equals(state));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio445113_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio445113.themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The named preference file holding the shuffle and repeat modes; it is separate from the
     * per-activity preferences that saveListPosition writes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.MELTEREL.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. loadRepeatPref yields null only if no preferences object comes
     * back and otherwise falls back to OFF, so the playlist and service fallbacks apply only in
     * that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatPref();
        if (mode == null)
            if (this.playlist != null) mode = this.playlist.repeatMode;
            else if (this.audioService != null) mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant, so stored names must stay in step with the enum.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the saved preference, then the activity's playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShufflePref();
        if (mode == null)
            if (this.playlist != null) mode = this.playlist.shuffleMode;
            else if (this.audioService != null) mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Publishes an expander-built playlist carrying the key, modes and owner class as the
     * manager's current playlist. It then asks the manager service to expand the tracks described
     * by the four resource arrays and save the result to the json file. The answer comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, either of which hides the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445113.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio445113_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio445113/playlist_11";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio445113_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array
                .Audio445113_track_files);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array
                .Audio445113_track_titles);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio445113_track_descriptions);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio445113_track_types);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445113_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Asks the manager service to load the saved json file, passing maxAgeMillis as its age limit;
     * callers pass 0 when track info was being shown and 86,400,000 (24 hours) otherwise. A
     * PLAYLIST_NOT_LOADED answer makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.MELTEREL.Audio445113.PlaylistManager.action.LOAD",
                null, this, Audio445113_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445113_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, updates the
     * indicator, persists the mode with a synchronous commit and shows the message if there is
     * one. The service's list is shuffled only when its order differs from the activity's, or when
     * the activity has no list. When both fields hold the same instance, as after
     * onServiceConnected adopts the service's list, that list is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }
        Playlist activePlaylist = this.audioService != null ? this.audioService
                .getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !activePlaylist
                    .hasSameOrder(this.playlist) : true))
                activePlaylist.shuffle();
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) this.showToast(msg);
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, updates the indicator, and
     * persists it under "REPEAT_MODE", the key loadRepeatPref reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) this.audioService.setRepeatMode(mode);
        if (this.playlist != null) this.playlist.repeatMode = mode;
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) this.showToast(msg);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the uri for remote
     * items, and uses the uri alone when the title is empty. For example, title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)", and a remote item adds a space and its
     * uri. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasOtherInfo = hasArtist || hasAlbum || hasYear;
                if (hasOtherInfo) {
                    nowPlaying = trackTitle + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) nowPlaying += ", " + album;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) nowPlaying += ", " + year;
                    } else if (hasYear) nowPlaying += year;
                    nowPlaying += ")";
                } else nowPlaying = trackTitle;
                boolean hasUrl = item.isRemote();
                if (hasUrl) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION is -1),
     * along with the playlist's player state and current index; restoreListPosition reads back
     * only "listIndex".
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;
            // getPreferences is per activity, separate from the "com.MELTEREL.AudioActivity" file used
            // for the modes.
            SharedPreferences prefs = this.getPreferences(
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheSync() {
        // A pass that is still running is cancelled first. Its onPostExecute checks isCancelled,
        // so a stale pass cannot refresh the list after the newer one starts.
        if (this.cacheSyncTask != null) this.cacheSyncTask.cancel(true);
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Attaches a PlaylistAdapter on first use, with this activity as both click and context menu
     * listener, and later just swaps its playlist. It then restores the scroll row, starts a cache
     * sync and consumes a pending auto-play. Unlike onServiceConnected, the startPlaybackPending
     * branch here also plays only when the service is stopped or paused on another list, and the
     * early return leaves the flag untouched when nothing was pending. Without a service nothing
     * is consumed, which leaves the request for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null)
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, this.playlist, R.layout.audio_list_row_audio445113));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)
                        this.recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(this.playlist);
            }
            this.restoreListPosition();
            this.startCacheSync();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean listMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                    boolean pausedOnOtherList = this.audioService.isPaused() && !listMatches;
                    if (this.audioService.isStopped() || pausedOnOtherList)
                        this.playTrack(this.autoPlayTrack);
                    this.autoPlayTrack = -1;
                } else if (this.startPlaybackPending) {
                    boolean listMatches = this.playlist.isSameAs(this.audioService.getPlaylist());
                    boolean pausedOnOtherList = this.audioService.isPaused() && !listMatches;
                    if (this.audioService.isStopped() || pausedOnOtherList)
                        this.playTrack(0);
                } else return;
                this.startPlaybackPending = false;
            }
        }
    }

    /**
     * The manager service reads the playlist to save from its current-playlist slot, so that slot
     * is set before the SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445113.PlaylistManager.action.SAVE",
                null, this, Audio445113_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445113_playlist.json");
        Audio445113_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Called when an expansion starts; hideRefreshItem undoes it once the expansion result or an
     * expansion error arrives.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        // Without the menu item yet, the request is kept until the options menu is created.
        this.progressWhenReady = this.refreshMenuItem == null;
    }

    /**
     * Collapses the refresh item and drops any deferred request, so a menu created later does not
     * show progress for an expansion that has finished.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop drops it. When the service is
     * playing this list, it enables the bar, sets its range to the track duration, shows the
     * position and total time, and starts the once-a-second poll if playing. Otherwise it disables
     * the bar, zeroes the times, shows no_track and stops blinking. The title becomes the
     * service's now-playing text only if no title view is cached or the status is empty or
     * no_track; playTrack arranges this by dropping the cached view.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this
                            .statusText.equals(this.getString(R.string.no_track)))
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    int pos = this.audioService.getPosition();
                    String posText;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    this.setCurrentTimeText(posText);
                    int total = this.audioService.getDuration();
                    String totalText;
                    if (total != -1) totalText = TimeFormatter.format(total);
                    else
                        totalText = "0:00";
                    this.setTotalTimeText(totalText);
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                } else
                    this.seekBar.setProgress(0);
                // A new listener is set on each call. Only changes made by the user seek, and only
                // when the service is playing this list; in other cases dragging just updates the
                // elapsed-time text.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser)
                            if (Audio445113.this.audioService != null) {
                                if (Audio445113.this
                                        .isPlayingCurrentPlaylist())
                                    Audio445113.this
                                            .audioService.seekTo(progress);
                                Audio445113.this.setCurrentTimeText(TimeFormatter.format
                                        (progress));
                            }
                    }

                    @Override
                    public final void onStartTrackingTouch(
                            SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // Rows are redrawn so the list reflects that nothing from it is playing.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is playing this list, and play shows in every other case. Both buttons are found
     * lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying) showPause = this.isPlayingCurrentPlaylist();
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null)
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null)
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * SHUFFLE tints the icon with the accent color, and SEQUENTIAL restores the shuffle icon with
     * the icon color. Any other value takes the default branch and returns after applying its own
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon and
     * differ only by tint: the icon color for OFF and the accent color for the two active modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(
                            (Context) this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads both modes through their fallback chains, so the indicators can change once a playlist
     * or service appears.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * The blinker may stop while the time is hidden, so the view is made visible again.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; RecyclerView reports NO_POSITION (-1) for rows that are no
     * longer bound.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Marks the position as current on the activity's playlist first, so a later play button press
     * starts there even when nothing is playing now. Playback starts only if the adapter has an
     * item at that position and a service reference exists. The playlist is then handed over and
     * the play action with TRACK_INDEX is sent through startService, so playback does not depend
     * on the binding. Clearing trackTitleView makes updateSeekBar replace the title. When not
     * bound, the same intent is used to bind, and onServiceConnected refreshes the view later.
     */
    private void playTrack(int position) {
        if (this.playlist != null) this.playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)
                this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this
                .audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this
                    .audioService.getClass());
            intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else this.updateSeekBar();
        }
    }

    /**
     * Menu item ids carry the playlist position and group ids carry the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which is how onContextItemSelected recovers
     * both. Invalid positions get no entries, and the ringtone entry is offered only on devices
     * with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            boolean validPosition = this.playlist.isValidIndex(position);
            if (validPosition) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (this.ringtoneEnabled && this.hasPhoneRadio())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (this.notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (this.alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (this.shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * On return from the write-settings screen, the stored request is retried if the grant now
     * holds, and it then goes through the storage permission check; otherwise the request is
     * dropped. Other request codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS)
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this
                        .permissionRequestType != -1) {
                    this.saveWithPermission(this.permissionRequestCode, this.permissionRequestType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestType = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request before asking, since the answer arrives later through a dialog and then
     * onActivityResult. The confirm dialog uses one listener for both buttons. The positive button
     * (-1) opens the system write-settings screen for this package, and the negative button or
     * cancelling clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int index) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = index;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case -1:
                        Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.MELTEREL"));
                        Audio445113.this.startActivityForResult(
                                intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        Audio445113.this.permissionRequestCode = -1;
                        Audio445113.this.permissionRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio445113.this.permissionRequestCode = -1;
                Audio445113.this.permissionRequestType = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string
                .write_settings_permission_request), positiveListener, cancelListener);
    }

    /**
     * Maps request code 1, 2 or 3 to sound type 1, 2 or 4, the ringtone, notification and alarm
     * values that getSoundTypeName accepts. For example, an alarm request with storage already
     * granted runs setAsSound(position, 4) and clears the stored request. Without the grant, a
     * rationale dialog is shown first when the system asks for one. The permission request itself
     * uses the stored code, so onRequestPermissionsResult can finish the job.
     */
    private void saveWithPermission(int requestCode, final int index) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestType = index;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    this.setAsSound(index, 1);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    this.setAsSound(index, 2);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    this.setAsSound(index, 4);
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionRequestType = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case -1:
                            ActivityCompat
                                    .requestPermissions(Audio445113.this, new String[]{
                                            "android.permission.WRITE_EXTERNAL_STORAGE"}, Audio445113.this
                                            .permissionRequestCode);
                            break;
                        default:
                            Audio445113.this.permissionRequestCode = -1;
                            Audio445113.this.permissionRequestType = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio445113.this.permissionRequestCode = -1;
                    Audio445113.this.permissionRequestType = -1;
                }
            };
            this.showConfirmDialog(this.getString(R.string
                    .file_save_permission_request), positiveListener, cancelListener);
        } else
            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the position
     * holds an item, the item is not a live stream, and, for type 1 (ringtone), that the device
     * has a phone radio. The first failure shows a long toast. On success it hands the item, the
     * playlist folder and the type to SetRingtoneService, whose results arrive as broadcasts to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted())
            if (this.playlist != null) {
                boolean validItem = this.playlist.isValidIndex(index);
                AudioItem item = validItem ? this.playlist.getItem(index) : null;
                if (item != null)
                    if (item.type.isLiveStream()) {
                        String message = this.getString(R.string
                                .unable_to_set_live_stream, this.getSoundTypeName
                                (soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = this.hasPhoneRadio();
                        if (hasPhone || soundType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            this.startService(intent);
                        } else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        else {
            String message = this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException rather than
     * producing a wrong message.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return this.getString(resourceId);
    }

    /**
     * Posts the UI work to the handler because it is called from lookup result paths, and clears
     * the task and the pending item first. With stream info, the dialog title puts the current
     * song two line breaks below the item title, for example "Station", a blank line, then "Song"
     * when the song title is non-empty. The stream section lists online status, listeners, peak,
     * maximum and bitrate on separate lines. Artist, album and year are blanked so their sections
     * stay hidden.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Closes progress dialog 3 before showing info dialog 2; removeDialog also
                // discards it, so it is built afresh next time.
                Audio445113.this.removeDialog(3);
                String extraInfo;
                // StreamInfo.empty() is compared by identity and treated like null: there is no
                // stream section, only the item title.
                if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (streamInfo.getSongTitle().length() > 0)
                        Audio445113.this.trackInfoTitle = item.title + newline +
                                newline + streamInfo
                                .getSongTitle();
                    else
                        Audio445113.this.trackInfoTitle = item.title;
                    String accessInfo = Audio445113.this.getString(
                            streamInfo.status != 0 ? R.string
                                    .metadata_status_online : R.string.metadata_status_offline);
                    String currentListeners = Audio445113.this.getString(R
                            .string.metadata_current_listeners, streamInfo.currentListeners,
                            streamInfo.uniqueListeners);
                    String peakListeners = Audio445113.this.getString(R
                            .string.metadata_peak_listeners, streamInfo.peakListeners);
                    String maxListeners = Audio445113.this.getString(R
                            .string.metadata_max_listeners, streamInfo.maxListeners);
                    String bitrateText = Audio445113.this.getString(R
                            .string.metadata_bitrate, streamInfo.bitrate);
                    extraInfo = accessInfo + newline + currentListeners +
                            newline + peakListeners + newline + maxListeners +
                            newline + bitrateText;
                } else {
                    Audio445113.this.trackInfoTitle = item.title;
                    extraInfo = "";
                }
                Audio445113.this.trackInfoShoutcast = extraInfo;
                Audio445113.this.trackInfoArtist = "";
                Audio445113.this.trackInfoAlbum = "";
                Audio445113.this.trackInfoYear = "";
                Audio445113.this.trackInfoDescription = item.description;
                Audio445113.this.trackInfoScrollY = 0;
                Audio445113.this.showingTrackInfo = true;
                Audio445113.this.showDialog(2);
                Audio445113.this.hasNewHtml(item.uri);
            }
        });
    }

    /**
     * The item id is the playlist position set by onCreateItemContextMenu, and -1 goes to super.
     * Sound groups check the write-settings grant before the storage one. Groups 11 to 19 are
     * handled in a nested switch on the same group id. Every handled group returns true, even when
     * a null check skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        else {
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled)
                        if (this.canWriteSettings())
                            this.saveWithPermission(1, position);
                        else
                            this.requestWriteSettingsPermission(1, position);
                    break;
                case 2:
                    if (this.notificationEnabled)
                        if (this.canWriteSettings())
                            this.saveWithPermission(2, position);
                        else
                            this.requestWriteSettingsPermission(2, position);
                    break;
                case 3:
                    if (this.alarmEnabled)
                        if (this.canWriteSettings())
                            this.saveWithPermission(3, position);
                        else
                            this.requestWriteSettingsPermission(3, position);
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(position);
                            if (item2 == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                String nowPlaying = this.buildNowPlayingText(item2);
                                if (nowPlaying.length() == 0)
                                    nowPlaying = this.getString(R.string.listening_to,
                                            ActivityUtils.getAppName(this, this.defaultColor));
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            }
                        } else
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        if (intent != null) this.startActivity(intent);
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem(position);
                        if (item3 != null) {
                            this.pendingTrackItem = item3;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    boolean updateList = false;
                    boolean trackEvent = false;
                    Intent intent1 = null;
                    switch (item.getGroupId()) {
                        // Download, then play. The PLAY intent for this position is wrapped in a
                        // PendingIntent and handed to the cache service directly, or, when that
                        // service is not bound, as the AUTOPLAY_INTENT extra of a DOWNLOAD intent.
                        // The play intent also carries a PendingIntent that loads the saved
                        // playlist file. Each PendingIntent gets a fresh request code from
                        // IdGenerator.next(), so two downloads do not share one PendingIntent
                        // token. Live streams and items that are not remote are skipped.
                        case 11:
                            if (this.playlist != null) {
                                AudioItem item4 = this.playlist.getItem(position);
                                if (item4 != null && item4.isRemote()) {
                                    if (item4.type.isLiveStream()) break;
                                    int resumeID = IdGenerator.next();
                                    Playlist playlist = this.playlist;
                                    String trackTitle = item4.title;
                                    Intent resumeIntent = new Intent("com.MELTEREL.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    resumeIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
                                    resumeIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                                    if (playlist != null)
                                        resumeIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", playlist.id);
                                    resumeIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio445113_PlaylistManager.getActionPrefix());
                                    if (trackTitle != null && !trackTitle.isEmpty())
                                        resumeIntent.putExtra("com.MELTEREL.extra.TITLE",
                                                trackTitle);
                                    Intent playlistLoadIntent = Audio445113_PlaylistManager.createLoadIntent(this,
                                            "Audio445113_playlist.json");
                                    resumeIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(),
                                                    playlistLoadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this,
                                            resumeID, resumeIntent, 0);
                                    if (pendingIntent != null) {
                                        if (this.audioCacheService != null)
                                            this.audioCacheService.download(item4.uri, false, true,
                                                    pendingIntent);
                                        else {
                                            intent1 = new Intent(
                                                    "com.MELTEREL.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent1.putExtra("com.MELTEREL.extra.FROM_URI",
                                                    item4.uri);
                                            intent1.putExtra(
                                                    "com.MELTEREL.extra.AUTOPLAY", true);
                                            intent1.putExtra(
                                                    "com.MELTEREL.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                            this.startService(intent1);
                                        }
                                        trackEvent = true;
                                    } else
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        // Downloads without autoplay: the download is queued directly when the
                        // cache service is bound, and otherwise sent as a DOWNLOAD intent with
                        // AUTOPLAY false. Live streams and items that are not remote are skipped.
                        case 12:
                            if (this.playlist != null) {
                                AudioItem item5 = this.playlist.getItem(position);
                                if (item5 != null && item5.isRemote())
                                    if (item5.type.isLiveStream()) break;
                                    else if (this.audioCacheService == null) {
                                        intent1 = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent1.putExtra("com.MELTEREL.extra.FROM_URI", item5.uri);
                                        intent1.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                                        this.startService(intent1);
                                    } else
                                        this.audioCacheService.queueDownload(item5.uri);
                            }
                            break;
                        // Cancelling needs the bound cache service; without it nothing happens.
                        case 13:
                            if (this.playlist != null && this.audioCacheService != null) {
                                AudioItem item6 = this.playlist.getItem(position);
                                if (item6 != null)
                                    this.audioCacheService.cancelDownload(item6.uri);
                            }
                            break;
                        // Both groups play the chosen track through playTrack.
                        case 14:
                        case 15:
                            this.playTrack(position);
                            trackEvent = true;
                            break;
                        // Pause and stop act only when the service is playing this list and the
                        // position is its current track, so a menu opened on another row does not
                        // affect playback.
                        case 16:
                            if (this.audioService != null && this.playlist != null) {
                                boolean isMatching = this.playlist.isSameAs(this.audioService
                                        .getPlaylist());
                                boolean isMatching2 = false;
                                if (isMatching) isMatching2 = this.playlist.isCurrentIndex(
                                        position);
                                if (isMatching2) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoStart(false);
                                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
                                            null, this, this.audioService
                                            .getClass());
                                    this.startService(serviceIntent);
                                }
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null) {
                                boolean isMatching = this.playlist.isSameAs(this.audioService
                                        .getPlaylist());
                                boolean isMatching2 = false;
                                if (isMatching) isMatching2 = this.playlist.isCurrentIndex(
                                        position);
                                if (isMatching2) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoStart(false);
                                    Intent serviceIntent = new Intent(this.audioService.getStopAction(),
                                            null, this, this.audioService
                                            .getClass());
                                    this.startService(serviceIntent);
                                }
                            }
                            break;
                        // Restarts the track. When it is current in the playing list, the service
                        // seeks to 0. In all cases the cache service, if bound, records a progress
                        // of 0 for that uri, and the list is redrawn.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean isMatching = this.playlist.isSameAs(this.audioService
                                        .getPlaylist());
                                boolean isMatching2 = false;
                                if (isMatching) isMatching2 = this.playlist.isCurrentIndex(
                                        position);
                                if (isMatching2) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoStart(false);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null)
                                        this.audioCacheService.setProgress2(this.playlist
                                                .getUri(position), 0);
                                    updateList = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress2(this.playlist
                                            .getUri(position), 0);
                                    updateList = true;
                                }
                                if (updateList) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        // Deletes the cached copy directly when the cache service is bound, and
                        // otherwise through a DELETE intent.
                        case 19:
                            if (this.playlist != null) {
                                AudioItem item7 = this.playlist.getItem(position);
                                if (item7 != null)
                                    if (this.audioCacheService == null) {
                                        intent1 = new Intent("com.MELTEREL.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent1.putExtra("com.MELTEREL.extra.FROM_URI", item7.uri);
                                        this.startService(intent1);
                                    } else
                                        this.audioCacheService.deleteCachedFile(item7.uri);
                            }
                            break;
                    }
                    if (trackEvent) {
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the activity's playlist to the service
     * and starts at its current index, or 0 without a playlist; pause and stop send their actions.
     * Previous and next go through the service only when it is playing this list, and otherwise
     * just move the activity's list index and redraw the rows. Shuffle toggles between SEQUENTIAL
     * and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int resourceId = view.getId();
            if (resourceId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(
                            this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist
                            .getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (resourceId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (resourceId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (resourceId == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(
                            this.audioService.getPreviousAction(), null, this, this.audioService
                            .getClass());
                    this.startService(previousIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resourceId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (resourceId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string
                        .audio_shuffle_is_off));
            } else if (resourceId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string
                                .repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R
                                .string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then chooses where
     * the playlist comes from. When the manager service is idle, an expandable list is loaded
     * through it, while a plain list is built from the resource arrays and shown at once. When the
     * manager is busy, its broadcast supplies the list later, and the refresh progress is shown if
     * it is expanding. The services themselves are bound in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;
        Bundle bundle = savedInstanceState;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance((Context) this);
        this.setToolbarTitle(R.string.Audio445113_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(
                R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given by the inflated layout instead of replacing it with one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) viewStub.setVisibility(View.GONE);
        }
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        ImageButton prevBtn = (ImageButton) this.findViewById(R.id.prev);
        if (prevBtn != null) prevBtn.setOnClickListener(this);
        ImageButton nextBtn = (ImageButton) this.findViewById(R.id.next);
        if (nextBtn != null) nextBtn.setOnClickListener(this);
        ImageButton shuffleBtn = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) shuffleBtn.setOnClickListener(this);
        ImageButton repeatBtn = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) repeatBtn.setOnClickListener(this);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.defaultColor == -1) this.defaultColor = ActivityUtils.getThemeColor(this);
        // Restores what onSaveInstanceState wrote, so the keys must match there. A restored
        // pending lookup counts as showing track info, which affects the max age passed to
        // loadPlaylist below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) restoringTrackInfo = true;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString(
                    "TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPlaybackPending = false;
        // While the manager is already loading, no new load or build starts here; the manager's
        // broadcast delivers the list once onStart has registered the receiver.
        boolean managerActive = Audio445113_PlaylistManager.isLoading(this);
        if (!managerActive) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio445113_track_types, R.array.Audio445113_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 24 × 60 × 60 × 1000 gives 86,400,000 ms, one day; 0 is passed when track info
                // was showing or a lookup was pending.
                long maxAgeMillis = this.showingTrackInfo || restoringTrackInfo ?
                        0L : 24L * 60L * 60L * 1000L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio445113/playlist_11";
                expander = expander.addTracks(this, R.array.Audio445113_track_files,
                        R.array.Audio445113_track_titles, R.array.Audio445113_track_descriptions,
                        R.array.Audio445113_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // On recreation, playlistExpandable and refreshNeeded already came from the bundle, so
            // they are computed only on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio445113_track_types, R.array.Audio445113_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio445113_PlaylistManager.isExpanding(this))
                this.showRefreshItem();
        }
        // The hardware volume keys control the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad layout; onDelayedAdLoad repeats this load later.
        AdLoader.load(this, adLayout);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

        // -1 asks applyThemeColor to derive the colors from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * With -1, the accent comes from the toolbar theme's primary color; any other value is used as
     * the accent directly. When the value is -1 and the theme attribute resolves to 0, the accent
     * keeps its previous value. The icon color starts equal to the accent and is replaced by the
     * theme's secondary color when the theme resolves. Transport buttons and time texts get the
     * accent, and the shuffle and repeat indicators get the icon color. onToolbarSwatchReady calls
     * it again with a swatch color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context toolbarContext = ThemeUtils.wrapTheme(this, themeResId);
                this.accentColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        } else this.accentColor = themeColor;
        this.iconColor = this.accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context toolbarContext = ThemeUtils.wrapTheme(this,
                    themeResId);
            this.iconColor = ThemeUtils.getSecondaryColor(toolbarContext, this.accentColor);
        }
        ImageView playBtn = (ImageView)
                this.findViewById(R.id.play);
        if (playBtn != null)
            playBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseBtn = (ImageView)
                this.findViewById(R.id.pause);
        if (pauseBtn != null)
            pauseBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)
                this.findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.accentColor);
        TextView timeView = (TextView)
                this.findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(this.accentColor);
        ImageView prevBtn = (ImageView)
                this.findViewById(R.id.prev);
        if (prevBtn != null)
            prevBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextBtn = (ImageView)
                this.findViewById(R.id.next);
        if (nextBtn != null)
            nextBtn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)
                this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)
                this.findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        timeView = (TextView) this.findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(this.accentColor);
    }

    /**
     * Managed dialogs are created once per id and kept, while onPrepareDialog runs on each
     * showDialog, so the content is filled in onPrepareDialog. Id 2 is the track info dialog,
     * whose view is kept in trackInfoView; id 3 is the indeterminate progress dialog shown during
     * a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final Audio445113 activity = this;
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        activity.showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(
                        activity).setTitle(R.string
                        .track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, onClickListener
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        activity.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string
                        .getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup, clears the pending item
                // and removes the dialog so it is rebuilt next time; without a running task,
                // cancelling only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio445113.this.trackInfoTask != null) {
                            Audio445113.this.trackInfoTask.cancel(true);
                            Audio445113.this.trackInfoTask = null;
                            Audio445113.this.pendingTrackItem = null;
                            Audio445113.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * When sharing is enabled, the share item is always shown as an action (2 is
     * SHOW_AS_ACTION_ALWAYS) with the share icon. The refresh item is kept only while
     * refreshNeeded is true, and a progress request that arrived before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) this.showRefreshItem();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeats the ad load into the content ad layout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)
                this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference; the binding
     * itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll row before expanding, so the new list can return to that row
     * through refreshPlaylistAdapter. Repeat items act only when a playlist exists. Share prefers
     * the service's now-playing text unless it is empty or no_track, adding the uri for remote
     * items. Without a loaded track it describes the playlist's current item, and as a last resort
     * the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                wasHandled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                wasHandled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                wasHandled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track)))
                        nowPlaying = this.getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowPlaying = this.buildNowPlayingText(currentItem);
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = this.getString(R.string.listening_to,
                            ActivityUtils.getAppName(this, this.defaultColor));

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(shareIntent);
                wasHandled = true;
                break;
        }
        return (wasHandled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll row each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For id 2, it fills the five sections from the trackInfo fields, showing the heading, rule
     * and text only when the text is non-empty. For id 3, it starts the lookup for
     * pendingTrackItem; with no pending item, the progress dialog is removed in a posted runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView)
                        this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleText = this.trackInfoTitle;
                    if (titleText == null || titleText.length() <= 0)
                        titleText = this.getString(R.string.track_has_no_title);
                    titleTextView.setText(titleText);
                }
                View headingView =
                        this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)
                        this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() >
                        0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        String artist = this.trackInfoArtist;
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        String album = this.trackInfoAlbum;
                        textView.setText(album);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        String year = this.trackInfoYear;
                        textView.setText(year);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView =
                        this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)
                        this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length
                        () > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        String shoutcast = this.trackInfoShoutcast;
                        textView.setText(shoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)
                        this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription
                        .length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        String description = this.trackInfoDescription;
                        textView.setText(description);
                        textView.setVisibility(View.VISIBLE);
                        // scrollTo is posted because the scroll view has no measured content until
                        // the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView)
                                this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio445113.
                                        this.trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams query the stream only when hasNewHtml reports the uri as non-null and
            // different from lastHtml; otherwise they show empty info at once. Other items read
            // tag metadata: assets through AssetInfoTask on a descriptor opened from the app's
            // assets, and remote items through UrlInfoTask. Each task is stored in trackInfoTask
            // so it can be cancelled.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) if (this.hasNewHtml(item.uri)) {
                    this.pendingTrackItem = item;
                    RemoteInfoTask.ResultListener listener =
                            new RemoteInfoTask.ResultListener() {
                                @Override
                                public final void onResult(StreamInfo streamInfo) {
                                    Audio445113.this
                                            .showTrackInfo(item, streamInfo);
                                }
                            };
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    this.trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                } else this.showTrackInfo(item, StreamInfo.empty());
                else {
                    this.pendingTrackItem = item;
                    final Audio445113 activity = this;
                    TrackInfoCallback trackInfoListener =
                            new TrackInfoCallback() {
                                @Override
                                public final void onTrackInfo(TrackInfo info) {
                                    // Nothing found counts as a failed lookup
                                    if (info == null) {
                                        onFailed();
                                        return;
                                    }
                                    onMetadata(info.title, info.artist, info.album, info.year);
                                }

                                // Closes the progress dialog and shows dialog 2 with the tags
                                // found; an empty title falls back to the item's title, and the
                                // stream section is blanked.
                                public final void onMetadata(String title, String artist,
                                                             String album, String year) {
                                    activity.trackInfoTask = null;
                                    activity.pendingTrackItem = null;
                                    activity.removeDialog(3);
                                    activity.trackInfoTitle = title != null && title.length() > 0
                                            ? title : item.title;
                                    activity.trackInfoArtist = artist;
                                    activity.trackInfoAlbum = album;
                                    activity.trackInfoYear = year;
                                    activity.trackInfoShoutcast = "";
                                    activity.trackInfoDescription = item.description;
                                    activity.trackInfoScrollY = 0;
                                    activity.showingTrackInfo = true;
                                    activity.showDialog(2);
                                }

                                public final void onFailed() {
                                    activity.showTrackInfo(item, StreamInfo.empty());
                                }
                            };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // A non-empty playlist folder is prefixed to the asset path: folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            boolean hasFolder = this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist
                                    .folder);
                            if (hasFolder)
                                assetPath = this.playlist.folder + "/" + assetPath;
                            AssetFileDescriptor assetFd = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    activity.showTrackInfo(item,
                                            null);
                                }
                            });
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(trackInfoListener);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                    return;
                }
            } else if (this.handler != null) this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio445113.this.removeDialog(3);
                }
            });
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes, so the menus
     * reflect preferences changed through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode menuRepeatMode;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                menuRepeatMode = this.getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (menuRepeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * grantResults is empty when the request was interrupted, which counts as a refusal. The
     * stored position in permissionRequestType picks the track, and the stored request is cleared
     * afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.permissionRequestType, 1);
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.permissionRequestType, 2);
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.permissionRequestType, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRequestType = -1;
    }

    /**
     * Only expandable lists are refreshed on return. The manager's recorded status EXPANDED
     * triggers a new expansion, SAVED triggers a load with a 24-hour limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio445113_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                this.loadPlaylist(24L * 60L * 60L * 1000L);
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

    /**
     * Records that the instance is being retained across a configuration change; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while dialog 2 is shown, so the offset of
     * a hidden dialog is not written and restores to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent, and the cache service, once per start, guarded
     * by the bind flags. It registers the three receivers with LocalBroadcastManager, which
     * delivers only broadcasts sent within this process, and the null checks keep a receiver from
     * being registered twice. The player type is read again from PodcastPreferences on each start,
     * and updateSeekBar shows the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.MELTEREL.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            this.bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.MELTEREL.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, broadcastFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, broadcastFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.MELTEREL.Audio445113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.MELTEREL.Audio445113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.MELTEREL.Audio445113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.MELTEREL.Audio445113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.MELTEREL.Audio445113.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, broadcastFilter);
        }
        this.updateSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving, cancels
     * the sync pass, unbinds both services, unregisters the receivers, stops blinking and drops
     * the cached seek bar and title view. With seekBar null, the progress poll stops at its next
     * tick.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio445113_PlaylistManager.isSaving(this))
            this.savePlaylist();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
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
        this.blinkHelper.stop();
        if (this.currentTimeView != null)
            this.currentTimeView.setVisibility(View.VISIBLE);
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * A background of -1 means no swatch color and leaves the controls' background as it is; the
     * accent is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R
                    .id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        this.applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * True only for a non-null uri that differs from lastHtml; with lastHtml null, any non-null
     * uri counts as new.
     */
    private boolean hasNewHtml(String newHtml) {
        boolean result = false;
        if (newHtml != null && !newHtml.equals(this.lastHtml)) result = true;
        return result;
    }

    /**
     * statusText is updated even when no title view is found, so comparisons and saved state stay
     * consistent.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }

    /**
     * The common test used throughout: true only when both the service and the activity's playlist
     * exist and isSameAs matches them. Most controls act on the service only when it holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null && this.playlist != null && this
                .playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel; callers tell them apart by the button value, with -1
     * being the positive button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder
                (this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the check is true there.
     */
    private boolean canWriteSettings() {
        boolean result = Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
        return result;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only an explicit PHONE_TYPE_NONE blocks
     * ringtone use.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager
                .PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (this.blinkHelper != null) this.blinkHelper.start();
    }

    /**
     * Needs the bound cache service to turn the file name into a path, and a non-empty name; the
     * file must then exist on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the reloaded playlist to the service, keeping the service's current track when
    // the reloaded list is the one it is already playing.
    private void syncWithAudioService(Playlist newPlaylist) {
        // With no service list, the new list is handed over directly. When the service's list has
        // the same order as the activity's, no index is recomputed; only the player state is
        // copied before the hand-over. For a reordered copy of the same list, the service's
        // current index is kept if it still points at the item the service plays; otherwise the
        // playing item is looked up in the new list by item, then by uri. For example, if the
        // reloaded list has the playing track at index 5, indexOf returns 5 and it becomes
        // current. A different list returns early and is not handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.hasSameOrder(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Reads the activity's playlist and service fields from a background thread and returns
     * whether any cache entry changed. For each playlist item with a cache entry, the cached flag
     * is cleared when storage is unavailable or the file is gone. A DOWNLOADED entry without the
     * flag gets the flag back if its file exists, and is reset to NONE otherwise. With a service
     * present, queued remote downloads are queued again when downloads are allowed, playing or
     * streaming states on other tracks become STOPPED, and the service's current track takes
     * STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio445113 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean networkCacheMode = NetworkState
                        .isStorageAvailable();
                boolean mobileCacheMode = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    String uri;
                    CacheItem item;
                    boolean playlistMatch = playlist.isSameAs(audioService
                            .getPlaylist());
                    // When the service is playing another list, AudioItem.empty() is compared with
                    // each row instead of the service's current item.
                    AudioItem playingItem = playlistMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean trackMatch = audioItem.isSameAs(playingItem);
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                item = this.activity.audioCacheService.getCacheItem(uri);
                                if (item.cached) {
                                    boolean networkCacheFileOk = networkCacheMode
                                            && this.activity.isCachedFileAvailable(item.fileName);
                                    if (!networkCacheFileOk) {
                                        this.activity.audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileOk = networkCacheMode
                                            && this.activity.isCachedFileAvailable(item.fileName);
                                    if (cacheFileOk)
                                        this.activity.audioCacheService.setCachedFlag(uri, true);
                                    else
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;

                                // Entries left QUEUED are queued again only when NetworkState
                                // allows downloads and the item is remote and not a live stream.
                                if (mobileCacheMode && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatch || !trackMatch)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the row for the service's current track, in the list it is
                            // playing, takes a live state from the service.
                            if (playlistMatch && trackMatch) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) state =
                                            CacheItem.CacheState.STREAMING;
                                    else state = CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else continue;
                                this.activity.audioCacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and play states are left alone.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(uri);
                                if (item.cached) {
                                    boolean fileExists = networkCacheMode
                                            && this.activity.isCachedFileAvailable(item.fileName);
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = networkCacheMode
                                            && this.activity.isCachedFileAvailable(item.fileName);
                                    if (cacheFileExists)
                                        this.activity.audioCacheService.setCachedFlag(uri, true);
                                    else
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * The list is redrawn only for a pass that finished without being cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's list. State changes
     * update the buttons, seek bar, time and title and redraw the rows. Position changes move the
     * seek bar, now-playing text replaces the title, and error messages are shown as the title.
     * TRACK_CHANGED is registered but has no branch of its own.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio445113.this.isPlayingCurrentPlaylist()) {
                if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
                    intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so the service must send
                    // an exact PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (Audio445113.this.audioService != null)
                                Audio445113.this.setTrackTitle(Audio445113.this
                                        .audioService.getNowPlayingText());
                            Audio445113.this.updatePlayPauseButtons(true);
                            Audio445113.this.stopBlinking();
                            if (Audio445113.this.seekBar != null) {
                                Audio445113.this.seekBar.setProgress(0);
                            }
                            Audio445113.this.setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar restarts the once-a-second poll, which stopped reposting
                        // while nothing was playing.
                        case Playing:
                            Audio445113.this.updateSeekBar();
                            Audio445113.this.updatePlayPauseButtons(true);
                            Audio445113.this.stopBlinking();
                            break;
                        case Paused:
                            Audio445113.this.updatePlayPauseButtons(false);
                            Audio445113.this.startBlinking();
                            break;
                        // The title is blanked after a stop unless it already shows no_track.
                        case Stopped:
                            if (Audio445113.this.seekBar == null)
                                Audio445113.this.seekBar = (SeekBar) Audio445113.this
                                        .findViewById(R.id.seekbar);
                            if (Audio445113.this.seekBar !=
                                    null)
                                Audio445113.this.seekBar.setProgress(0);
                            Audio445113.this.setCurrentTimeText("0:00");
                            Audio445113.this.updatePlayPauseButtons(false);
                            Audio445113.this.stopBlinking();
                            if (Audio445113.this.statusText != null && !Audio445113.this.statusText.equals(Audio445113.this
                                    .getString(R.string.no_track)))
                                Audio445113.this.setTrackTitle("");
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio445113.this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio445113.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                        Audio445113.this.seekBar.setProgress(seekPosition);
                        Audio445113.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.MELTEREL.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a non-empty text
                    // blanks any title other than no_track, matching the Stopped handling.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio445113.this.getString(R.string.no_track);
                    } else if (Audio445113.this.audioService != null &&
                            Audio445113.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Audio445113.this.statusText != null && !Audio445113.this.statusText.equals(Audio445113.this
                            .getString(R.string.no_track)))
                        nowPlayingText = "";
                    Audio445113.this.setTrackTitle(nowPlayingText);
                } else if (!"com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)
                        && "com.MELTEREL.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                    if (message != null) Audio445113.this.setTrackTitle(message);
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
     * Takes the playlists produced by the manager service. LOADED and EXPANDED replace the
     * activity's playlist with the manager's current one, reapply the saved modes, reconcile with
     * the service, redraw the list and update the indicators. LOADED also saves the list and
     * refreshes the seek bar, and EXPANDED hides the refresh progress. NOT_LOADED falls back to
     * expanding, and an ERROR carrying ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisListBeforeReload = true;
            if ("com.MELTEREL.Audio445113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: false when there is no service or the service holds a
                // different non-null list, and true when it holds this list or none. It also
                // guards the direct setPlaylist below against a null service.
                if (Audio445113.this.audioService == null
                        || Audio445113.this.audioService.getPlaylist() != null
                        && !Audio445113.this.audioService.getPlaylist().isSameAs(Audio445113.this.playlist)) {
                    playingThisListBeforeReload = false;
                }
                Playlist.RepeatMode repeatMode = Audio445113.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio445113.this.getShuffleMode();
                Playlist playlist = Audio445113_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio445113.this.playlist = playlist;
                    Audio445113.this.playlist.repeatMode = repeatMode;
                    Audio445113.this.playlist.shuffleMode = shuffleMode;
                    Audio445113.this.syncWithAudioService(Audio445113.this.playlist);
                    Audio445113.this.refreshPlaylistAdapter();
                    Audio445113.this.updateModeIndicators();
                    Audio445113.this.savePlaylist();
                    if (playingThisListBeforeReload) {
                        Audio445113.this.audioService.setPlaylist(Audio445113.this.playlist);
                        Audio445113.this.audioService.startPosition = 0;
                    }
                    Audio445113.this.updateSeekBar();
                    if (Audio445113.this.audioService != null && Audio445113.this.isPlayingCurrentPlaylist()
                            && Audio445113.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio445113.this.startBlinking();
                    }
                }
            } else if ("com.MELTEREL.Audio445113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio445113.this.expandPlaylist();
            } else if ("com.MELTEREL.Audio445113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio445113.this.audioService == null
                        || Audio445113.this.audioService.getPlaylist() != null
                        && !Audio445113.this.audioService.getPlaylist().isSameAs(Audio445113.this.playlist)) {
                    playingThisListBeforeReload = false;
                }
                Playlist.RepeatMode repeatMode = Audio445113.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio445113.this.getShuffleMode();
                Playlist playlist = Audio445113_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio445113.this.playlist = playlist;
                    Audio445113.this.playlist.repeatMode = repeatMode;
                    Audio445113.this.playlist.shuffleMode = shuffleMode;
                    Audio445113.this.syncWithAudioService(Audio445113.this.playlist);
                    Audio445113.this.refreshPlaylistAdapter();
                    Audio445113.this.updateModeIndicators();
                    if (playingThisListBeforeReload) {
                        Audio445113.this.audioService.setPlaylist(Audio445113.this.playlist);
                        Audio445113.this.audioService.startPosition = 0;
                    }
                }
                Audio445113.this.hideRefreshItem();
            } else if (!"com.MELTEREL.Audio445113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.MELTEREL.Audio445113.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusStr = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null) {
                    // valueOf throws for an unknown status name; statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio445113.this.hideRefreshItem();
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
            // Results of the ringtone service are received but not shown.
            if (!"com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.MELTEREL.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}

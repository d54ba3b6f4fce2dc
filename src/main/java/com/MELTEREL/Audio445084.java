/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies. The playlist is either built at once from four resource arrays or
 * loaded and expanded by Audio445084_PlaylistManager, which hands its result back through a static
 * shared playlist plus local broadcasts caught by PlaylistManagerReceiver. AudioServiceReceiver
 * copies the player's broadcasts into the seek bar, time labels and title, but only while the
 * service is playing a playlist with the same contents as this screen's. Shuffle and repeat modes
 * persist in shared preferences and are pushed to both the local and the service playlist. Row
 * context menus share a track, open its info dialog, or, after the write-settings and storage
 * permission steps, set it as ringtone, notification or alarm sound.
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
 * Activity for one audio playlist screen; it is both the click listener for the transport buttons
 * and the row click and context-menu listener for the PlaylistAdapter it creates, so all user
 * input arrives in this class's own methods.
 */
public class Audio445084 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445084_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isDetailActivity() { return false; }
    /**
     * The reachability check is delegated to the static ParentChecker shared by every instance,
     * with the key passed exactly as written.
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Minus one means not yet resolved; onCreate replaces it with the theme color from
     * ActivityUtils, and the share paths pass it when building the app-name fallback text.
     */
    int themeColor = -1;
    private static boolean firstRun = true;
    /**
     * Static, so a single checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a sound request that is waiting
     * on a permission; it doubles as the runtime permission request code, and minus one means
     * nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track waiting to be set as a sound, paired with
     * pendingPermissionRequest; each path that ends the request, granted or not, puts both back to
     * minus one.
     */
    private int pendingSoundType = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons and the time and title text;
     * applyThemeColor overwrites it before it is first used, and the shuffle and repeat indicators
     * use it when active.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColor derives
     * it from the toolbar theme or copies accentColor.
     */
    private int iconColor = -536870913;
    private int toolbarColor;
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but the connection may not have arrived yet, so onStart
     * does not bind a second time; onStop clears it together with serviceBound.
     */
    private boolean bindingStarted = false;
    /**
     * These feature flags are set to true here and nothing shown changes them; each one gates both
     * the context-menu entry and the handler for that action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Looked up in onCreate without a null check, and many methods later dereference it directly,
     * so the layout must contain the recycler id.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This screen's playlist. It may be replaced by the service's own instance when both have the
     * same contents, or by the manager's shared playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need the playlist manager to expand them; it decides between
     * loading and building in onCreate, saving in onStop and reloading in onRestart, and survives
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both playlist and service exist; whichever of
     * refreshAdapter or onServiceConnected gets that far clears it.
     */
    private boolean playFirstPending;

    /**
     * Last text put in the title view; the no_track string marks the idle state and several
     * branches compare against it before blanking the title.
     */
    private String trackTitle;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The three receivers are non-null exactly while registered, from onStart to onStop, and the
     * null checks in onStart stop a double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flipped by each blinkTimer run to alternate the current-time label between shown and hidden.
     */
    private boolean titleBlinkVisible = false;


    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, minus one when absent; it is
     * consumed once, by refreshAdapter or onServiceConnected, whichever first has both playlist
     * and service.
     */
    private int autoPlayIndex = -1;


    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdHelper cacheHelper;
    private LocalBroadcastManager broadcastManager;
    /**
     * The refresh menu item, or null before the menu exists or when the menu has no refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh progress should show but the menu item did not exist yet;
     * onCreateOptionsMenu picks it up, and it survives recreation in the saved state.
     */
    private boolean progressPending;
    /**
     * The running cache reconciliation pass, if any; startCacheSync cancels it before replacing it
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * Receives the AudioService once bound. Order here matters: the UI is refreshed from the
     * service's state first, then the two playlists are reconciled, then any pending auto-play
     * runs, and finally the mode indicators are redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's serviceRef; the checks below allow for
            // audioService being null after this line.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // When the service is paused on this screen's playlist, the current-time label starts
            // blinking just as the Paused broadcast would make it.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Playlist reconciliation: a service with no or an empty playlist is given this one
            // without auto start; a service already holding the same contents keeps its instance,
            // which this screen then adopts so current index and player state are shared, and the
            // adapter is repointed to it.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The auto-play index only starts a track when the service is stopped, or paused
                // on a different playlist; a track already playing, or paused on this same
                // playlist, is not interrupted. Either way the index is consumed so it never fires
                // twice.
                if (autoPlayIndex >= 0) {
                    boolean sync = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicators are drawn from the persisted modes, which take precedence over whatever
            // the adopted playlist carries.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old service object until
            // onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Receives the AudioCacheService once bound and starts a reconciliation pass straight away,
     * since the cache entries are available only from this point.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file name goes to switchCache first and this screen's own file to
            // mergeCache second; only after both calls does startCacheSync read cache entries.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio445084_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors AudioService broadcasts into the playback controls. Every broadcast is dropped
     * unless the service is playing a playlist with this screen's contents, so playback started
     * from another screen leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // The state arrives as an enum constant name; PlaybackState.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing.
            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops the
                    // blinking and resets progress to zero before the track has a position.
                    case Preparing:
                        if (audioService!=null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    // Paused keeps the pause state visible by blinking the current-time label
                    // until play resumes or the screen stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop drops the reference and a
                        // Stopped broadcast can arrive before refreshPlaybackUi runs.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // A stopped player blanks the title, except when it already shows the
                        // no_track text, which is left in place.
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so that rows built from the playlist
                // reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is still replaced by an
                // empty title when the service is stopped and the title is not already no_track,
                // matching the Stopped branch above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies results from Audio445084_PlaylistManager. Loaded and expanded playlists arrive
     * through the manager's static shared playlist rather than in the intent, so getSharedPlaylist
     * must be read here, when the broadcast is handled.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.MELTEREL.Audio445084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service holds no playlist
                // or one matching the playlist about to be swapped out, meaning the service should
                // follow the swap.
                boolean sync = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap and written onto the incoming playlist, so the
                // persisted shuffle and repeat choice wins over whatever the loaded file carried.
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                Playlist s = Audio445084_PlaylistManager.getSharedPlaylist();
                if (s != null) {
                    playlist = s;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right after a load writes the playlist back with the current modes
                    // applied.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // As in onServiceConnected, a paused service on this playlist restarts the
                    // blinking label after the swap.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if ((audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.MELTEREL.Audio445084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or stale load falls back to expanding the playlist from the resource
                // arrays again.
                expandPlaylist();
            } else if ("com.MELTEREL.Audio445084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.MELTEREL.Audio445084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean sync = (audioService != null)
                    && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode rmode = getRepeatMode();
                Playlist.ShuffleMode smode = getShuffleMode();
                Playlist s = Audio445084_PlaylistManager.getSharedPlaylist();
                if (s != null) {
                    playlist = s;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is hidden whether or not the manager shared a playlist.
                hideRefreshButton();
            } else if ("com.MELTEREL.Audio445084.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus constant name; valueOf throws for a name
                // it does not know, and only ERROR_EXPANDING has an effect here, hiding the
                // refresh progress.
                String statusString = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and a new playlist exist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();
                // The service's playlist is compared in order against the current field, not
                // against newPlaylist. When the order differs and the contents differ too, the
                // method returns at once and the service keeps its playlist; when only the order
                // differs, the current track is found again before the handover.
                if (!sp.hasSameOrder(playlist)) {
                    if (!sp.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept if it still points at the service's
                    // current item; otherwise the current item is searched for in the new
                    // playlist, by item first and then by URI. For example, an item not found by
                    // indexOf but whose URI sits at position 2 yields index 2; no current item
                    // yields minus one.
                    int index = sp.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem())) {
                        AudioItem si = audioService.getCurrentItem();
                        if (si != null) {
                            index = newPlaylist.indexOf(si);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(si.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is out of range for the new playlist, including minus one,
                    // leaves its current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state, so UI built from it
                // shows what is really playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The gate for almost every UI update: true only when the service is bound, a playlist exists
     * and the service's playlist has the same contents.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService!=null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Looks the title view up lazily because onStop and playTrack drop the cached reference;
     * trackTitle is updated even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazy lookup as in setTrackTitle; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup and no-op rule for the total-time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The cases match RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM values (1,
     * 2 and 4); any other value throws IllegalArgumentException, so callers must pass one of those
     * constants.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case 1:
                soundTypeName = getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * Only the fully mounted state counts; a read-only mount reports a different state and is
     * treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Reports false only when the TelephonyManager says PHONE_TYPE_NONE; if no TelephonyManager is
     * available, a radio is assumed. The result hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasCellRadio() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * From API 23 writing system settings needs the user's grant, checked through
     * Settings.System.canWrite; on earlier versions the permission is granted at install and true
     * is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * expander is built here without addTracks, unlike the non-expandable path in onCreate, and
     * published as the shared playlist before the service starts; the result comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh progress stays up until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445084.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio445084_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio445084/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist eplaylist = expander.build();
        Audio445084_PlaylistManager.setSharedPlaylist(eplaylist);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445084_track_files);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445084_track_titles);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445084_track_descriptions);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445084_track_types);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445084_playlist.json");
        // The manager also saves the expanded playlist to the same JSON file that
        // loadPlaylistWithMaxAge reads.
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its playlist, then restores the
     * scroll position and restarts cache reconciliation. When the playlist or the service is still
     * missing it returns early, leaving any pending auto-play for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio445084));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        startCacheSync();
        if ((playlist==null) || (audioService==null)) {
            return;
        }
        // Same rule as in onServiceConnected: the requested track starts only when the service is
        // stopped or paused on a different playlist, and the index is consumed either way.
        if (autoPlayIndex >= 0) {
            boolean sync = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else {
            // Without a pending first-track request nothing else is done, and playFirstPending
            // stays as it was.
            if (!playFirstPending) {
                return;
            }
            boolean sync = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                playTrack(0);
            }
        }
        playFirstPending = false;
    }

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the worker, and doInBackground also checks isCancelled
        // between tracks, so the old pass stops early and its onPostExecute does not run.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // A new task is created each time because an AsyncTask instance can be executed only once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * A fixed preferences file name not tied to this screen, so screens reading the same name
     * share the stored shuffle and repeat modes; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.MELTEREL.AudioActivity", 0);
    }

    /**
     * The stored preference comes first. Because loadSavedShuffleMode supplies SEQUENTIAL when
     * nothing is stored, the playlist, service and default branches run only when getAppPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    /**
     * Same precedence as getShuffleMode: stored value, then playlist, then service, then OFF; the
     * later branches run only when getAppPrefs returns null.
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
     * Returns OFF when nothing is stored; a stored string that is not a RepeatMode constant name
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }
    /**
     * Stored under the PLAYLIST_MODE key, default SEQUENTIAL, with the same valueOf failure for an
     * unknown name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    /**
     * Reads the activity's own preferences file, unlike getAppPrefs, and scrolls to the row saved
     * by saveListScroll, or to the top when none was saved.
     */
    private void restoreListScroll() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row so restoreListScroll can return to it; when no row is
     * fully visible, for example in an empty list, minus one becomes 0. The player state and
     * current track are stored too, and commit writes synchronously.
     */
    private void saveListScroll() {
        if (layoutManager==null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", index);
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Expanding the refresh item's action view shows its progress. Before the menu exists the
     * request is remembered in progressPending, and onCreateOptionsMenu replays it once
     * refreshItem is found.
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a later menu creation does not show the progress again.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the playback controls from the service. The seek bar is looked up fresh each time
     * because onStop drops the reference; without it nothing is updated.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // With the service on this playlist, the seek bar range becomes the track duration,
        // position and total labels are filled, and a position or duration of minus one, meaning
        // unknown, is shown as 0:00.
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title is shown
                // yet or it is the no_track text, so an error or stream text already displayed is
                // kept.
                if ((trackTitleView == null) || (trackTitle == null) || trackTitle.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                position = audioService.getDuration();
                if (position != -1) {
                    setTotalTimeText(TimeFormatter.format(position));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater is scheduled to refresh the position every
                    // second (1000 ms) and keeps rescheduling itself.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is installed again on each refresh. Only user drags seek, and only
            // while the service is still on this playlist; progress set by code arrives with
            // fromUser false and is ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle state: the seek bar is disabled, both times show 0:00, the title shows
            // no_track, blinking stops and rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when the given string is non-null and differs from lastErrorHtml. onPrepareDialog uses
     * it to decide whether a live stream's info is fetched remotely or shown empty.
     */
    private boolean hasNewErrorHtml(String html) {
        return ((html != null) && (!html.equals(lastErrorHtml)));
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file that exists at the
     * path the service maps that name to.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds share text for a track. With a title and any of album, artist or year it gives, for
     * example, title Song, album A, artist B and no year as Song (A, B); a remote item then gets a
     * space and its URI appended. Without a title only the URI is used. The result, even an empty
     * one, is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title ==null) || (title.length() <= 0)) {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    description = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String date = item.year;
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveDate = ((date != null) && (date.length() > 0));
                if (haveAlbum || haveArtist || haveDate) {
                    description = title + " (";
                    if (haveAlbum) {
                        description = description + album;
                        if (haveArtist) {
                            description = description + ", " + artist;
                        }
                        if (haveDate) {
                            description = description + ", " + date;
                        }
                    } else if (haveArtist) {
                        description = description + artist;
                        if (haveDate) {
                            description = description + ", " + date;
                        }
                    } else if (haveDate) {
                        description = description + date;
                    }
                    description = description + ")";
                } else {
                    description = title;
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Each run flips the current-time label between visible and invisible using titleBlinkVisible;
     * start and stop on the Blinker control when runs happen, and nothing changes while the label
     * has not been looked up.
     */
    private Blinker blinkTimer = new Blinker(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        }
    );

    /**
     * Stops the blinker and leaves the current-time label shown; it does nothing until
     * currentTimeView has been looked up.
     */
    private void startTitleBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY;

    /**
     * Ends a track-info fetch by clearing the task and item, then posts the rest to the main
     * thread so dialogs are handled there whatever thread delivered the result. The progress
     * dialog is removed before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                 @Override
                 public void run() {
                     removeDialog(3);
                     // With no or empty stream info only the item's title and description are
                     // shown; every other field is blanked so values from an earlier track do not
                     // linger.
                     if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                         trackInfoTitle = item.title;
                         trackInfoShoutcast = "";
                         trackInfoArtist = "";
                         trackInfoYear = "";
                         trackInfoAlbum = "";
                         trackInfoDescription = item.description;
                     } else {
                         String nl = System.getProperty("line.separator");
                         // A non-empty song title is appended under the item title after two line
                         // breaks, for example Radio, a blank line, then Tune; the status and
                         // listener lines come from string resources filled with the stream's
                         // counts and bitrate.
                         trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? (item.title + nl + nl + streamInfo.getSongTitle()) : item.title;
                         String status = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                         trackInfoShoutcast =
                             status + nl +
                             getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl +
                             getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl +
                             getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl +
                             getString(R.string.metadata_bitrate, streamInfo.bitrate);
                         trackInfoArtist = "";
                         trackInfoYear = "";
                         trackInfoAlbum = "";
                         trackInfoDescription = item.description;
                     }
                     // The scroll offset is reset so a newly opened dialog starts at the top,
                     // unlike a restored one.
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(2);
                     hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Volatile so a value written on one thread is seen on another; saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastErrorHtml;
    /**
     * The fetch currently running for the info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched; saved as a Parcelable so a fetch in progress can be
     * resumed after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * True while the info dialog is meant to be open; both of its close paths set it false, and it
     * is saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * After the base class's delayed ad handling, the ad container in this layout is loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Wires the controls and list, restores saved state, then obtains the playlist either by
     * asking the manager to load it or by building it at once from the resource arrays. The
     * services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445084_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
        // inflate ViewStub before get view reference
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is optional; a missing button is skipped rather than causing a crash, and
        // all of them report to onClick.
        if (playButton==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton==null) {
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

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ActivityUtils.getThemeColor(this);
        }
        boolean keepTrackInfo;
        // keepTrackInfo is true when the info dialog was showing or a fetch was in progress; in
        // that case the saved playlist is loaded with a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            keepTrackInfo = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoItem = item;
            if (item != null) {
                keepTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            keepTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Minus one when the extra is absent, meaning no track is auto-played.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // Get a saved playlist if possible.
        if (!Audio445084_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable playlist is loaded from its saved file, with a
            // maximum age of one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, unless dialog state is
            // being restored; the reply arrives at PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445084_track_types,
                    R.array.Audio445084_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                final long OLD_PLAYLIST_AGE_MILLISECS = 24L * 60 * 60 * 1000;
                loadPlaylistWithMaxAge((showingTrackInfo||keepTrackInfo) ?
                    0 : OLD_PLAYLIST_AGE_MILLISECS);
            } else {
                // A non-expandable playlist is built here from the file, title, description and
                // type arrays, and the adapter is set up at once.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio445084/playlist_4";
                expander = expander.addTracks(this, R.array.Audio445084_track_files,
                R.array.Audio445084_track_titles, R.array.Audio445084_track_descriptions,
                R.array.Audio445084_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is still busy, a fresh launch recomputes whether a refresh action
            // is needed; after recreation both flags were already restored from the bundle.
            if ((savedInstanceState == null)) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio445084_track_types,
                    R.array.Audio445084_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If expanding, display as such.
            if (Audio445084_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Minus one makes applyThemeColor take the accent from the toolbar theme.
        applyThemeColor(-1);

    }

    /**
     * Share is forced into the toolbar with its own icon. The refresh item is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes; any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu sub = null;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                // The variable is true for SEQUENTIAL, so it selects the shuffle-off entry;
                // SHUFFLE checks shuffle-on.
                boolean shuffle = getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL;
                item = sub.findItem(shuffle ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch(mode) {
                    default:
                    case OFF:
                        id =R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // The scroll position is saved before expanding so the list can return to it after the
            // adapter is refreshed with the new playlist.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                result = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // Share text comes from the service's now-playing text when it has a track, with a
            // remote item's URI appended; otherwise from the playlist's current item through
            // describeTrack; and if both give nothing, from the app name.
            case R.id.share:
                {
                    String title = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        String value = audioService.getNowPlayingText();
                        boolean good = value != null && (value.length() > 0) &&
                            !value.equals(getString(R.string.no_track));
                        if (good) {
                            title = getString(R.string.listening_to, value);
                        }
                        AudioItem item2 = audioService.getCurrentItem();
                        if ((item2 != null) && item2.isRemote()) {
                            if (title.length()>0) {
                                title += " ";
                            }
                            title += item2.uri;
                        }
                    } else if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            title = describeTrack(playlist.getCurrentItem());
                        }
                    }
                    if (title.length() == 0) {
                        title = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                    startActivity(shareIntent);
                    result = true;
                    break;
                }

            // The shuffle entries leave result false, so the base class still receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                }
                break;

            // Repeat entries are handled only with a playlist loaded; otherwise they go on to the
            // base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
        }
        // The base class sees only the items not handled above.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Polls the service once a second while it plays and stops rescheduling as soon as it is not
     * playing; refreshPlaybackUi starts the cycle again. An unknown position of minus one is
     * passed to the seek bar, which clamps it to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if ((seekBar == null)) {
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Transport buttons. Play hands this playlist to the service and starts the current index, or
     * 0 without a playlist. Previous and next go through the service when it is on this playlist;
     * otherwise only the local cursor moves and rows are redrawn, without playing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int vid = v.getId();
        if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),null,
                        this, audioService.getClass());
                    int i = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", i);
                    intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),null,
                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),null,
                        this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // The flag is true when currently sequential, so one tap turns shuffle on and the
                // next turns it off, each with a toast.
                boolean b = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(b ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                    b ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
            } else if (vid == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
                Playlist.RepeatMode rmode = getRepeatMode();
                switch (rmode) {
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
     * The pause button shows only when the service is playing this screen's playlist; otherwise
     * play shows. Exactly one of the two is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton==null) {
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
     * Negative positions, such as RecyclerView's NO_POSITION of minus one, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The current index is set first so the service receives the right track with the playlist.
     * Nothing is played without an adapter item at that position or without a service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter!=null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),null,
                    this, audioService.getClass());
                intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);

                // The play intent is started as a service command and, when not yet bound, also
                // used for binding, so the UI is refreshed by onServiceConnected; when bound, it
                // is refreshed here.
                startService(intent);

                // Dropping the cached title view forces the next title update to look it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * The menu item id is the playlist position and the group id selects the action, matching the
     * groups added in onCreateItemContextMenu. Items with id minus one or an unknown group go to
     * the base class; every handled group returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId) {
                case 1:
                    // Sound groups first check the write-settings permission; without it the user
                    // is asked to grant it, and the request continues in onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share text comes from describeTrack, so it always carries the listening_to
                    // wording; a missing item or playlist gives an error toast instead.
                    if (shareTrackEnabled) {
                        if (playlist != null) {
                            AudioItem info = playlist.getItem(index);
                            if (info != null) {
                                String value = describeTrack(info);
                                if (value.length() == 0) {
                                    value = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, value);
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
                        // Storing the item and showing dialog 3 starts the info fetch, since
                        // onPrepareDialog for that dialog reads trackInfoItem.
                        AudioItem trackInfoItem = playlist.getItem(index);
                        if (trackInfoItem != null) {
                            this.trackInfoItem = trackInfoItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        // Only remote items that are not live streams can be downloaded.
                        if ((item2 != null) && item2.isRemote() && !item2.type.isLiveStream()) {
                            // Distinct request codes keep the play and load PendingIntents from
                            // matching each other or earlier ones, since PendingIntents with equal
                            // request codes and equal intents are reused.
                            int requestId = IdGenerator.next();
                            Playlist p = playlist;
                            String title = item2.title;
                            Intent aintent = new Intent("com.MELTEREL.audio.action.PLAY",
                                null, this, AudioService.class);
                            aintent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
                            aintent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                aintent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", p.id);
                            }
                            aintent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445084_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                aintent.putExtra("com.MELTEREL.extra.TITLE", title);
                            }
                            // The load intent lets the play command reload this screen's saved
                            // playlist file.
                            Intent loadIntent = Audio445084_PlaylistManager.createLoadIntent(this, "Audio445084_playlist.json");
                            aintent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // The play command is wrapped for the download: given directly to the
                            // bound cache service, or placed in a DOWNLOAD intent with AUTOPLAY
                            // set when the cache service is not bound.
                            PendingIntent pintent = PendingIntent.getService(this, requestId, aintent, 0);
                            if (pintent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item2.uri, false, true, pintent);
                                } else {
                                    Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pintent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if ((item2 != null) && item2.isRemote() && !item2.type.isLiveStream()) {
                            // Without a bound cache service the download is requested by intent
                            // with AUTOPLAY false; otherwise it is queued on the service.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.queueDownload(item2.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (playlist != null && (audioCacheService != null)) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause, stop and rewind act only when the service is on this playlist and
                        // the chosen row is its current track.
                        boolean controllingPlayback = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (controllingPlayback) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean controllingPlayback = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (controllingPlayback) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean controllingPlayback = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (controllingPlayback) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            // For the current track playback returns to zero and the stored
                            // progress is cleared; for any other track only the stored progress is
                            // cleared, which needs the cache service. Rows are redrawn only when
                            // one of these happened.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            controllingPlayback = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                                controllingPlayback = true;
                            }
                        }
                        if (controllingPlayback) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.MELTEREL.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(item2.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Dialog 3 is the indeterminate progress shown while info is fetched, and cancelling it
     * cancels the fetch. Dialog 2 is the info view, whose OK and cancel both clear
     * showingTrackInfo so the dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 fills each section from the trackInfo fields and hides the heading, divider and
     * text of any empty one; dialog 3 starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
                                // The scroll is posted so it runs after layout, when the view's
                                // content height is known; trackInfoScrollY is 0 for a new dialog
                                // and the saved offset after recreation.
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
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch remote stream info only when hasNewErrorHtml is true for
                    // the URI; otherwise empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (hasNewErrorHtml(item.uri)) {
                            trackInfoItem = item;
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new RemoteInfoTask.ResultListener() {
                                @Override
                                public void onResult(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback listener = new Audio445084TrackInfoLoadCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty; for example, folder music and URI a.mp3 open
                                // music/a.mp3.
                                String dir = playlist != null ? playlist.folder : null;
                                if ((dir != null) && !"".equals(dir)) {
                                    uri = dir + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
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
                            // Items that are neither live streams nor assets are read from their
                            // URI by UrlInfoTask.
                            UrlInfoTask task = new UrlInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on a later main-thread
                    // pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; on
     * return the grant is checked again and the pending sound request continues, or is dropped if
     * still denied.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingSoundType != -1)) {
                    setSoundWithPermission(pendingPermissionRequest, pendingSoundType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the context-menu group (1, 2 or 3), mapped to the ringtone, notification
     * or alarm type; pendingSoundType holds the playlist position. Pending state is cleared after
     * every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    /**
     * The three branches differ only in the sound type. Without storage permission the request is
     * made directly, or after a rationale dialog when the platform asks for one; with it the sound
     * is set at once and the pending state cleared. Any other request code leaves the pending
     * values set.
     */
    private void setSoundWithPermission(final int requestCode, final int viewId) {
        pendingPermissionRequest = requestCode;
        pendingSoundType = viewId;
        switch (requestCode) {
            case 1:
                if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingPermissionRequest = -1;
                                            pendingSoundType = -1;
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // pendingPermissionRequest still equals requestCode
                                            // here, so onRequestPermissionsResult maps the answer
                                            // to the same sound type.
                                            ActivityCompat.requestPermissions(Audio445084.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                            break;
                                        default:
                                            pendingPermissionRequest = -1;
                                            pendingSoundType = -1;
                                            break;
                                    }
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingPermissionRequest = -1;
                                    pendingSoundType = -1;
                                }
                            }
                        );
                    } else {
                        ActivityCompat.requestPermissions(this,
                            new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                    }
                } else {
                    setAsSound(viewId, RingtoneManager.TYPE_RINGTONE);
                    pendingPermissionRequest = -1;
                    pendingSoundType = -1;
                }
                break;
            case 2:
                if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingPermissionRequest = -1;
                                            pendingSoundType = -1;
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Audio445084.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                            break;
                                        default:
                                            pendingPermissionRequest = -1;
                                            pendingSoundType = -1;
                                            break;
                                    }
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingPermissionRequest = -1;
                                    pendingSoundType = -1;
                                }
                            }
                        );
                    } else {
                        ActivityCompat.requestPermissions(this,
                            new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                    }
                } else {
                    setAsSound(viewId, RingtoneManager.TYPE_NOTIFICATION);
                    pendingPermissionRequest = -1;
                    pendingSoundType = -1;
                }
                break;
            case 3:
                if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingPermissionRequest = -1;
                                            pendingSoundType = -1;
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Audio445084.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                            break;
                                        default:
                                            pendingPermissionRequest = -1;
                                            pendingSoundType = -1;
                                            break;
                                    }
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingPermissionRequest = -1;
                                    pendingSoundType = -1;
                                }
                            }
                        );
                    } else {
                        ActivityCompat.requestPermissions(this,
                            new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                    }
                } else {
                    setAsSound(viewId, RingtoneManager.TYPE_ALARM);
                    pendingPermissionRequest = -1;
                    pendingSoundType = -1;
                }
                break;
        }
    }

    /**
     * Records the request, then asks the user before opening the system write-settings screen; a
     * negative answer or cancellation clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int viewId) {
        pendingPermissionRequest = requestCode;
        pendingSoundType = viewId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingSoundType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen is opened for the package com.MELTEREL.
                            intent.setData(Uri.parse("package:com.MELTEREL"));
                            // The result returns to onActivityResult with request code 50, which
                            // re-checks the grant.
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingSoundType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingSoundType = -1;
                }
            }
        );
    }

    /**
     * Checks run in this order, each ending with a toast: storage mounted, playlist present, valid
     * position, not a live stream, and for ringtones a cell radio. SetRingtoneService then
     * receives the item, the playlist folder and the sound type, and its result broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasCellRadio() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing the dialog any other way goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Group ids here must match those in onContextItemSelected, and the item id carries the
     * position. The track-info entry appears only when the item exists, and the ringtone entry
     * only on devices with a cell radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasCellRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareTrackEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon and commits the
     * preference, which getRepeatMode reads from then on; the toast shows only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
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
     * ONE_TRACK uses the repeat-one drawable, the other modes the plain repeat drawable. The final
     * SRC_IN filter is set in every case, accent for active modes and iconColor for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int color;
            switch (mode) {
                default:
                case OFF:
                    repeatImageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
            }
            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is reshuffled when shuffle turns on; the service playlist is reshuffled
     * only when its order differs from the local one. For example, after onServiceConnected
     * adopted the service's instance both names point at one playlist, so the second shuffle is
     * skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }
        // The preference is committed so getShuffleMode returns the new mode at once.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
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
     * The manager reads the playlist from the static shared slot, so it is set before the SAVE
     * command starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445084.PlaylistManager.action.SAVE", null,
                this, Audio445084_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445084_playlist.json");
        Audio445084_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second one starts a
     * fresh expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.MELTEREL.Audio445084.PlaylistManager.action.LOAD", null,
                this, Audio445084_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445084_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Creates the toast once with empty text and then only changes its text, so rapid messages
     * replace each other.
     */
    private void showToast(String message) {
        if ((message!=null) && (message.length() > 0)) {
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
     * Minus one resolves the accent from the toolbar theme's primary color; if the theme attribute
     * does not resolve, the accent stays as it was. iconColor becomes the toolbar theme's
     * secondary color for that accent, or the accent itself when there is no toolbar theme.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themePrimary = ThemeUtils.wrapTheme(this, toolbarThemeId);
                themeColor = ThemeUtils.getPrimaryColor(themePrimary);
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }
        iconColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themePrimary = ThemeUtils.wrapTheme(this, toolbarThemeId);
            int themeColorDark = ThemeUtils.getSecondaryColor(themePrimary, accentColor);
            iconColor = themeColorDark;
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView2 = (TextView) findViewById(R.id.track_title);
        if (textView2 != null) {
            textView2.setTextColor(accentColor);
        }
        textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(accentColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button!= null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView2 = (TextView) findViewById(R.id.time_total);
        if (textView2 != null) {
            textView2.setTextColor(accentColor);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses iconColor; SHUFFLE keeps the drawable and tints it
     * with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Binds the audio and cache services once, registers the three receivers with the local
     * broadcast manager, then redraws the controls from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound under the same guard, so the cache service is bound again only
        // after onStop has cleared bindingStarted.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.MELTEREL.audio.action.START",null, this, AudioService.class);
            intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.MELTEREL.Audio445084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MELTEREL.Audio445084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MELTEREL.Audio445084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MELTEREL.Audio445084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MELTEREL.Audio445084.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // set the display of the corresponding button and other UI elements based on whether
        // or not audio is playing
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding, cancels
     * reconciliation, unbinds both services, unregisters every receiver and drops cached view
     * references, which the lazy lookups restore later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio445084_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stopping the blinker and showing the label keeps the time from being left hidden on
        // return.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For expandable playlists, the manager's status decides the refresh: EXPANDED triggers a new
     * expansion, SAVED reloads with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio445084_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long OLD_PLAYLIST_AGE_MILLISECS = 24L * 60 * 60 * 1000;

                loadPlaylistWithMaxAge(OLD_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    /**
     * Saving the scroll position here means it is stored before the screen is left or recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate; the dialog's scroll offset is captured only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView!=null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A swatch of minus one leaves the controls background unchanged; the theme color is applied
     * to the controls in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    // Brings the cache state of every playlist track in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's fields from the
         * background thread.
         */
        Audio445084 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Playlist and service are read once at the start so the pass uses one consistent pair
            // even if the fields change meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // instead of the service's item, and isCurrentTrack is always checked together
                    // with isCurrentPlaylist below.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag with no file on disk, or with storage unavailable,
                                // is cleared. A DOWNLOADED entry without the flag gets it back
                                // when the file exists, and otherwise returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED remote, non-live tracks are queued again when downloading
                                // is allowed; a PLAYING or STREAMING entry that is no longer the
                                // service's current track becomes STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and any other state
                            // leaves the entry untouched.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the on-disk reconciliation runs, and changed is set
                    // only when an entry was altered.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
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
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

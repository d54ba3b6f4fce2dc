/*
 * An Android screen that shows a list of audio tracks in a RecyclerView and controls playback
 * through a bound AudioService, while a bound AudioCacheService tracks downloaded copies of the
 * tracks. On create, the playlist is either built at once from resource arrays or requested from
 * Audio445503_PlaylistManager. The manager answers with local broadcasts, and
 * PlaylistManagerReceiver swaps the new list in and hands it to the service. Playback events come
 * back through AudioServiceReceiver, which updates the title, seek bar, times and play/pause
 * buttons only while the service is playing this screen's list. Both services and all receivers
 * are attached in onStart and released in onStop, so the service references can be null at many
 * points. Per-track context menus open a track info dialog, set a track as ringtone, notification
 * or alarm sound after permission checks, share text, and control cached downloads.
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

import com.MELTEREL.CacheItem.CacheState;
import com.MELTEREL.Playlist.RepeatMode;
import com.MELTEREL.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own player buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows, which is why refreshPlaylistView passes this three times when
 * it creates the adapter.
 */
public class Audio445503 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the "material"
     * parent is reachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;

    /**
     * Replaced whenever the playlist manager broadcasts a loaded or expanded list, and swapped for
     * the service's own instance in onServiceConnected when both describe the same list.
     */
    private Playlist playlist;                                        // playlist view reads from this instance

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reset to 0 each time a new info dialog opens; onPrepareDialog scrolls the description back
     * to it.
     */
    int trackInfoScrollY;                                // saved to persist scroll position on screen turn
    /**
     * Toolbar refresh entry whose action view is expanded while the playlist is expanding; null
     * before the menu exists or when refreshNeeded removed it, in which case showRefreshItem
     * records the request in progressPending instead.
     */
    private MenuItem refreshItem;
    private boolean retainingInstance;
    /**
     * Set by the remote info callback to the URI whose lookup came back empty and cleared on a
     * successful lookup; hasChangedHtml compares against it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;                         // don't retry an URL that generated an exception

    /**
     * True when showRefreshItem ran before refreshItem existed; onCreateOptionsMenu replays the
     * request once the menu is built.
     */
    private boolean progressPending;                     // saved to persist display state on screen turn
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu; onCreate sets it
     * from playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the playback service connects and set to null in onDestroy; most uses test it for
     * null first because the connection is asynchronous.
     */
    private AudioService audioService;
    String trackInfoYear;
    /**
     * Set when the cache service connects; when it is null, the download and delete menu actions
     * start the service with an intent instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * True while the track info dialog should be on screen; cleared by its OK button or by cancel,
     * and saved so onCreate can restore it and pick a load age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Obtained first in onCreate because onStart registers all three receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    private ImageButton pauseButton;
    /**
     * Track whose info is being fetched. The context menu sets it before
     * showDialog(PROGRESS_FRAGMENT), showTrackInfo or a cancel clears it, and it is saved as the
     * "GettingTrackInfo" parcelable.
     */
    AudioItem pendingItem;
    /**
     * Filled by setTrackInfo, read by onPrepareDialog to fill the info dialog, and carried across
     * recreation through the saved instance state.
     */
    String trackInfoArtist, trackInfoAlbum, trackInfoDescription, trackInfoShoutcast, trackInfoTitle;
    private TextView currentTimeView;
    /**
     * Content view of the info dialog; onSaveInstanceState reads its scroll view to keep the
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Together with ringtoneEnabled and notificationEnabled, this gates both the context menu
     * entry and its handler.
     */
    private boolean alarmEnabled = true;
    /**
     * One Toast instance reused by showToast, so repeated messages update a single toast instead
     * of stacking new ones.
     */
    private Toast toast = null;
    private boolean ringtoneEnabled = true;
    private TextView totalTimeView;
    /**
     * -1 means not resolved yet; onCreate fills it from the theme, and it is passed to
     * ActivityUtils.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Last text passed to setTrackTitle. Several places compare it to the no_track string to
     * decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * applyThemeColors overwrites this only when it is given a color or the toolbar theme
     * resolves; secondaryColor below is reassigned on every call of that method.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Context-menu group waiting for a permission, or -1 for none; it doubles as the permission
     * request code, and pendingRequestType holds the matching track index.
     */
    private int pendingRequestCode = -1;
    private boolean notificationEnabled = true;

    /**
     * A named preference file that holds the shuffle and repeat modes; it is separate from
     * getPreferences, which stores the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.MELTEREL.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds share text for one item. For example, title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)"; a remote item then gets " " plus its URI appended. The result
     * always passes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items carry their URI in the text, so the shared message includes where
                // the track is played from.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                name = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int defaultId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: defaultId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: defaultId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: defaultId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(defaultId);
    }

    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created during construction, so it posts to the main thread; info task callbacks use it to
     * change dialogs from there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each run flips the current-time view; it is started when this list is paused and stopped by
     * startTitleBlink, which also leaves the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() { public void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
        }
    }});
    private TextView titleView;
    private int swatchColor;
    private SeekBar seekBar;
    /**
     * When true and no autoPlayTrack is set, refreshPlaylistView and onServiceConnected start
     * track 0; onCreate clears it.
     */
    private boolean scrollPending;
    /**
     * bindRequested keeps onStart from binding a second time before the connection callback
     * arrives; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false, bindRequested = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one pass is kept; startCacheSync cancels the previous task and onStop cancels and
     * drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * On connect it switches to the default cache, merges the older per-screen file, and only then
     * starts a sync pass, so the pass runs against the cache those calls set up.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache(DEFAULT_CACHE_NAME);
            audioCacheService.mergeCache("Audio445503_cache.dat");    // so old custom cache files can be used too
            startCacheSync();
        }
        // Clears the bound flag so onStop does not unbind a connection that is already gone.
        @Override public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheInfo = null;
        }
    }
    ;
    private boolean cacheBound;
    private AdHelper pendingCacheInfo;

    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Read from the launching intent's "AutoPlayTrack" extra and reset to -1 once a playlist and
     * the service are both present and the play decision has been made.
     */
    private int autoPlayTrack = -1;         // set to a non-negative value to auto-start a track

    /**
     * Request codes are the context-menu group ids. On a grant it calls setAsSound with the stored
     * track index and the matching RingtoneManager type; the pending pair is cleared after every
     * result, including ones passed to super.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case CONTEXT_MENU_GROUP_RINGTONE:
            // An empty grantResults array means the request was interrupted, so it is treated like
            // a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case CONTEXT_MENU_GROUP_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case CONTEXT_MENU_GROUP_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    private int pendingRequestType = -1;

    /**
     * Stores the group code and track index first, because the permission answer arrives later in
     * onRequestPermissionsResult. If the permission is granted, it acts at once; if a rationale is
     * due, it confirms first; otherwise it asks directly.
     */
    private void handleStoragePermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Put up a dialog explaining the app's request to the user.

                String message = getString(R.string.file_save_permission_request);
                // OK re-requests the permission using the stored pendingRequestCode; Cancel or any
                // other button clears the pending pair.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // Now request the same permission again but this time show the standard dialog.

                        ActivityCompat.requestPermissions(Audio445503.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestCode);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                }};
                // Back or outside-touch dismissal also clears the pending pair, so a later result
                // cannot act on a stale index.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }};
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The system dialog answers through onRequestPermissionsResult, using the group id
                // as request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // The permission is already held, so the chosen sound type is applied without waiting.
            switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                setAsSound(type, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            // Nothing is awaiting an answer any more, so the pending pair is reset.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    // Keeps the service's current track when it switches over to a newly loaded copy of the playlist.

    private void syncServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Index mapping is needed only when the service's list is ordered differently from
                // this screen's current list.
                if (!serviceList.hasSameOrder(playlist)) {
                    // The service is on an unrelated list, so the method returns without handing
                    // the new copy to the service.
                    if (!serviceList.isSameAs(target)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item being played.
                    // Otherwise the playing item is looked up in the new copy, first as an item
                    // and then by URI, giving -1 when it is absent.
                    int savedIndex = serviceList.getCurrentIndex();
                    if (savedIndex == -1 || !AudioItem.areSame(serviceList.getItem(savedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            savedIndex = target.indexOf(currentItem);
                            if (savedIndex == -1) {
                                savedIndex = target.indexOfUri(currentItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    // isValidIndex filters out -1, so a track that vanished from the new copy
                    // leaves the target's index unchanged.
                    if (target.isValidIndex(savedIndex)) {
                        target.setCurrentIndex(savedIndex);
                    }
                }
                // The new copy takes the service's playback state so rows show playing or paused
                // correctly.
                target.playerState = audioService.getState();
            }
            // Reached when the service had no list or the index was carried over; the service then
            // adopts the new copy from its beginning position.
            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's local broadcasts and applies a loaded or expanded list to
     * the screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            if ("com.MELTEREL.Audio445503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tests the old list: true when the
                // service has no list or is on the old copy of this one.
                boolean reset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap so the new copy keeps the modes currently in
                // effect.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the list through its static current playlist rather than in
                // the intent.
                Playlist target = Audio445503_PlaylistManager.getCurrentPlaylist();
                if (target != null) {
                    playlist = target;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back with the modes just applied.
                    savePlaylist();
                    // The service is handed the new instance again when it was on the old copy or
                    // empty, even if syncServicePlaylist returned early.
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused track on this list makes the time display blink, as in the Paused
                    // state broadcast.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("com.MELTEREL.Audio445503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

               // No saved copy could be loaded, so the list is rebuilt by expanding the resource
               // arrays.
               expandPlaylist();

            } else if ("com.MELTEREL.Audio445503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // See comments under PLAYLIST_LOADED above

                boolean reset = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Same steps as PLAYLIST_LOADED without the save, since the expand intent asks the
                // manager to save after expanding, and without the seek bar refresh; the refresh
                // spinner is then hidden.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist target = Audio445503_PlaylistManager.getCurrentPlaylist();
                if (target != null) {
                    playlist = target;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reset) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();

            } else if ("com.MELTEREL.Audio445503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.MELTEREL.Audio445503.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; valueOf throws for a name that is not a
                // PlaylistStatus. Only ERROR_EXPANDING has an effect here: it stops the refresh
                // spinner.
                String statusName = data.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Publishes the list to the manager's static slot before starting the SAVE service, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.MELTEREL.Audio445503.PlaylistManager.action.SAVE", null, Audio445503.this, Audio445503_PlaylistManager.class);
        saveIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445503_playlist.json");
        Audio445503_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Turns playback service broadcasts into title, time, seek bar, button and row updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            // Don't do anything when attached to another playlist.

            if (!isPlaylistPlaying()) {
                return;
            }

            // The state arrives as an enum name; a missing or unknown name makes
            // PlaybackState.valueOf throw.
            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = data.getStringExtra("com.MELTEREL.extra.STATE");
                data.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing a track shows its title and the pause button, stops the blink and
                // rewinds the display to 0:00.
                case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                // The seek bar is looked up again because onStop sets the cached reference to
                // null. Any title other than the no-track text, such as an old track name or an
                // error, is blanked.
                case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                // updateSeekBar sets the max and restarts the one-second progress loop for the new
                // track.
                case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                    }
                    break;

                // Paused leaves the current time blinking until another state stops it.
                case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    break;

                default:
                    break;
                }
                // Rows show per-track state, so any state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value drives the bar and the formatted time, so it is in the units
                    // used by setMax in updateSeekBar.
                    int seekPosition = data.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. While stopped, new text is blanked when
                // the title already shows something other than the no-track string.
                String nowPlaying = data.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a null message leaves the title as it is.
                String errorMessage = data.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent data) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent data) {
            String action = data.getAction();

            if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Resolves the stored file name through the cache service and checks that the file exists;
     * false when the service is not bound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // Brings the cache status of every playlist item in line with the files and the player state.

    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's fields from
         * the worker thread.
         */
        Audio445503 activity;

        @Override protected Boolean doInBackground(Object... ignoreParams) {
            boolean updated = false;

            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                // wifiOnly holds NetworkState.isStorageAvailable(); when it is false, every cached
                // file below counts as unavailable.
                final boolean wifiOnly = NetworkState.isStorageAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // Playback states are corrected only when the service is on this list;
                    // otherwise AudioItem.empty() is the item every track is compared with.
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on each step, so cancel(true) from startCacheSync or
                    // onStop ends the pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            boolean hasEntry = activity.audioCacheService.hasEntry(url);
                            if (hasEntry) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An entry flagged as cached whose file is gone, or unusable
                                // because wifiOnly is false, loses the flag.
                                if (cacheItem.cached) {
                                    boolean available = wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean available = wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Queued files get downloaded when allowed; stale playing states are reset to STOPPED.

                                CacheState status = cacheItem.state;
                                // Queued items are handed to the download queue only when
                                // downloads are allowed, and only for remote items that are not
                                // live streams.
                                if (downloadAllowed && status == CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on a track the service is
                                    // not playing from this list becomes STOPPED.
                                    if (!playlistPlaying || !currentTrack) {
                                        activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Be sure any current track actually shows up correctly.

                            if (playlistPlaying && currentTrack) {
                                // The track being played gets STREAMING or PLAYING from the
                                // service, or PAUSED; a stopped service leaves the entry as it is.
                                if (audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(url, audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the file checks run and playback states
                    // are left alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean hasEntry = activity.audioCacheService.hasEntry(url);
                            if (hasEntry) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean available = wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!available) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean available = wifiOnly && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (available) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updated;
        }

        @Override protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the pass finished and changed an
         * entry.
         */
        @Override protected void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * maxAge is passed as MAX_AGE_MILLISECS; callers use 0 or one day, since 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.MELTEREL.Audio445503.PlaylistManager.action.LOAD", null, Audio445503.this, Audio445503_PlaylistManager.class);
        loadIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445503_playlist.json");
        loadIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Null or empty text is ignored. The toast is created once, then its text is replaced and
     * shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found; the view is looked up lazily
     * because onStop and playTrackAt set titleView to null.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looked up lazily, so it works before the first lookup and after view references are dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Fills the info dialog fields. With stream info, the title becomes the item title, two line
     * separators and the song title, e.g. "Radio X", "", "Tune" on three lines; five metadata
     * lines follow. Artist, album and year are always cleared here, so those sections hide.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Compared by reference with the shared empty StreamInfo; both cases leave the metadata
        // text empty.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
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
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May run from a task callback. It clears the task and pending item at once, then posts the
     * dialog swap, removing the progress dialog and showing the info dialog, to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() { public void run() {
                removeDialog(PROGRESS_FRAGMENT);
                setTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_FRAGMENT);
                hasChangedHtml(item.uri);
            }});
        }
    }

    /**
     * True for a non-null URI that differs from the last one that failed. For example, with
     * lastBadHtml "u1", asking about "u1" gives false, so the progress path shows empty info
     * without fetching again.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Loads the delayed ad into the same content layout that onCreate used.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The result code is not used; the write-settings state is queried again, and if it is now
     * granted, the stored group and index continue into the storage permission step.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the WRITE_SETTINGS permission screen.

        if (requestCode == RESULT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    private static final String DEFAULT_CACHE_NAME = "audio_cache.dat";

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445503_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean isToolbarEnabled() { return true; }

    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Returns "audio_event"; the analytics call sites call it and getActivityTitleForAnalytics
     * without using the values.
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Reads the manager's last status: EXPANDED expands again, SAVED reloads with a one-day max
     * age, and any other status leaves the list as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();

        // Re-expand or reload the playlist depending on its last status.

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio445503_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle data) {
        super.onRestoreInstanceState(data);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Saves the first visible row and the player state so restoreListPosition can scroll back
     * later.
     */
    @Override public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops the blinker and forces the time visible; it is used for every state except Paused.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Applies the primary color (from the argument or the toolbar theme) and the derived secondary color to the controls.

    private void applyThemeColors(int color) {
        // -1 means use the toolbar theme's primary color; when the theme attribute does not
        // resolve, primaryColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // The secondary color starts equal to the primary and is replaced by the theme's secondary
        // color derived from it when the toolbar theme resolves.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.primaryColor);
        }

        // Update controls based on the new color scheme.

        ImageView button;
        // Transport buttons, title and both times get the primary color; the shuffle and repeat
        // indicators get the secondary color until their update methods recolor an active mode.
        button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text;
        text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the primary color, which may be -1,
     * is passed on so applyThemeColors can fall back to the theme.
     */
    @Override protected void onToolbarSwatchReady(int swatch, int primaryColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Binds both services once, registers the three local receivers, and refreshes the controls;
     * before the service connects, updateSeekBar shows the disabled no-track state.
     */
    @Override public void onStart() {
        super.onStart();

        // always set the player type upon start just in case user has changed it
        playerType = PodcastPreferences.getPlayerType(this);

        // Both bindings are requested together; bindRequested blocks a repeat until onStop resets
        // it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.MELTEREL.audio.action.START", null, Audio445503.this, AudioService.class);
            startIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, Audio445503.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already present; onStop sets them to null,
        // so every start registers fresh instances.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.Audio445503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MELTEREL.Audio445503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MELTEREL.Audio445503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MELTEREL.Audio445503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MELTEREL.Audio445503.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Saves the list if needed, cancels the sync pass, unbinds both services, unregisters the
     * receivers and drops cached views, undoing what onStart set up.
     */
    @Override public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is still saving or expanding it.

        if (playlistExpandable && !Audio445503_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads the service fields from a worker thread, so it is cancelled before
        // the services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is reset too, so the next onStart binds again.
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

        // Leaves the time visible so a blink is not frozen in its invisible phase.
        titleBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dropped so the next lookups find the views afresh; updateSeekBar looks the seek bar up
        // again.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Cancelling the info task with interruption stops its result from reaching onPostExecute
     * after the screen is gone.
     */
    @Override public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the pending fetch, last failed URI, dialog contents, live dialog scroll offset,
     * refresh flags and title so onCreate can rebuild the same view.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Seeds the manager with a list that holds only the key, modes and owner class, then asks it
     * to fill the list from the resource arrays and save it; the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.MELTEREL.Audio445503.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445503_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same key is used when onCreate builds the list directly, so both paths produce lists
        // with the same identity key.
        expander.key = "Audio445503/playlist_31";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio445503_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445503_track_files);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445503_track_titles);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445503_track_descriptions);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445503_track_types);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445503_playlist.json");
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // Shows the refresh spinner now, or marks it pending until the menu exists.
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and otherwise points it at the new list. It then restores
     * the scroll position, starts a cache pass, and resolves any pending auto-play once the
     * service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445503));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            // For example, with AutoPlayTrack 3 and a stopped service, track 3 starts; if the
            // service is playing something, nothing starts, but the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean reset = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. This means: play when the service is stopped, or when it
                // is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !reset) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (scrollPending) {
                boolean reset = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !reset) {
                    playTrackAt(0);
                }
            } else {
                // With no auto-play or pending scroll there is nothing to consume, so
                // scrollPending is left as it is.
                return;
            }
            scrollPending = false;
        }
    }

    // Starts a pass that reconciles the cache entries with the playlist, in place of one still running.

    private void startCacheSync() {
        // An AsyncTask can run only once, so each pass uses a new task and the old one is
        // cancelled with interruption.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A -1 from findFirstCompletelyVisibleItemPosition, such as when no row is fully visible, is
     * stored as 0. commit writes synchronously before the screen pauses.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index == -1 ? 0 : index;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    @Override public void onCreate(Bundle data) {
        super.onCreate(data);

        // Obtained first because the receivers registered in onStart use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445503_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id from their own layout,
            // which the colour methods look up later.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize lets RecyclerView skip re-measuring itself when only the rows change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ActivityUtils.getThemeColor(this);
        }
        {
            boolean showingInfo = false;
            // showingInfo becomes true when an info fetch was in flight, which later forces a
            // fresh playlist load with age 0.
            if (data != null) {
                showingTrackInfo = data.getBoolean("ShowingTrackInfo");
                lastBadHtml = data.getString("LastBad7Html");
                pendingItem = (AudioItem) data.getParcelable("GettingTrackInfo");
                if (pendingItem != null) {
                    showingInfo = true;
                }

                trackInfoTitle = data.getString("TrackInfoTitle");
                trackInfoAlbum = data.getString("TrackInfoAlbum");
                trackInfoArtist = data.getString("TrackInfoArtist");
                trackInfoYear = data.getString("TrackInfoYear");
                trackInfoShoutcast = data.getString("TrackInfoShoutcast");
                trackInfoDescription = data.getString("TrackInfoDescription");
                trackInfoScrollY = data.getInt("TrackInfoScrollY", 0);

                statusText = data.getString("StatusText");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }

                progressPending = data.getBoolean("StartProgressWhenActionReady");
                refreshNeeded = data.getBoolean("NeedRefreshAction");
                playlistExpandable = data.getBoolean("PlaylistIsExpandable");
            }

            Intent intent = getIntent();
            if (intent != null) {
                // A missing extra gives -1, meaning no auto-play.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }

            scrollPending = false;

            // While the manager is still loading or expanding, no new request is sent; a fresh
            // start (no saved state) still works out expandability, and an ongoing expansion
            // brings the spinner back.
            if (Audio445503_PlaylistManager.isLoadingOrExpanding(this)) {
                if (data == null) {
                    playlistExpandable = Playlist.isExpandable(this, R.array.Audio445503_track_types, R.array.Audio445503_track_files);
                    refreshNeeded = playlistExpandable;
                }
                if (Audio445503_PlaylistManager.isExpanding(this)) {
                    showRefreshItem();
                }
            } else {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio445503_track_types, R.array.Audio445503_track_files);
                if (playlistExpandable) {
                    refreshNeeded = true;
                    // An expandable list is loaded from the saved file, with max age 0 when an
                    // info dialog was open or pending and one day otherwise.
                    loadPlaylist((showingTrackInfo || showingInfo) ? 0 : 24 * 60 * 60 * 1000);
                } else {
                    // A fixed list is built directly from the resource arrays, and the view is
                    // filled without waiting for the manager.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.key = "Audio445503/playlist_31";
                    expander = expander.addTracks(this, R.array.Audio445503_track_files, R.array.Audio445503_track_titles, R.array.Audio445503_track_descriptions, R.array.Audio445503_track_types);
                    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                    expander.shuffleMode  = getShuffleMode();
                    expander.repeatMode = getRepeatMode();
                    expander.ownerClassName = getClass().getName();
                    playlist = expander.build();
                    refreshPlaylistView();
                }
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    private ImageButton playButton;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * With the managed dialog API, each id is built once and reused; removeDialog forces a
     * rebuild, and onPrepareDialog fills in the contents on every show.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case TRACK_INFO_FRAGMENT:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface di, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Back-button dismissal also clears the flag, so a recreated screen does not
                // reopen the dialog.
                @Override public void onCancel(DialogInterface di) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case PROGRESS_FRAGMENT:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_FRAGMENT);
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
     * TRACK_INFO_FRAGMENT shows each of the five sections, with its heading and divider, only when
     * its text is non-empty. PROGRESS_FRAGMENT starts the fetch for pendingItem with the task
     * suited to the track kind.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_FRAGMENT:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)(trackInfoView.findViewById(R.id.title_text));
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView)(trackInfoView.findViewById(R.id.artist_text));
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)(trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)(trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)(trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
                        if (scroller != null) {
                            // Posted so the scroll runs after the dialog has laid out the
                            // description.
                            scroller.post(new Runnable() { public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }});
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case PROGRESS_FRAGMENT:
            // Live streams use RemoteInfoTask unless the URI is the last one that failed, in which
            // case empty info is shown at once. An empty result records the URI as failed; a null
            // result is treated as empty.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasChangedHtml(item.uri)) {   // don't come back around if this comes back as the same URL that had an exception
                        pendingItem = item;
                        RemoteInfoTask.ResultListener callback = new RemoteInfoTask.ResultListener() {
                            @Override public void onResult(StreamInfo streamInfo) {
                                if (streamInfo != StreamInfo.empty()) {
                                    lastBadHtml = null;
                                } else {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, streamInfo != null ? streamInfo : StreamInfo.empty());
                            }};
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                // Non-stream items use Audio445503TrackInfoCallback, with AssetInfoTask for
                // bundled assets and UrlInfoTask for everything else.
                TrackInfoCallback callback = new Audio445503TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String directory = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed; for example, folder "tracks"
                        // and URI "a.mp3" open "tracks/a.mp3".
                        String path = directory != null && !"".equals(directory) ? directory + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() { public void run() {
                                removeDialog(PROGRESS_FRAGMENT);
                                showToast(item.title);
                            }});
                        }
                        return;
                    }
                }
                UrlInfoTask urlTask = new UrlInfoTask(callback);
                infoTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() { public void run() {
                    removeDialog(PROGRESS_FRAGMENT);
                }});
            }
            break;
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is pinned to the toolbar with its icon when enabled and removed
        // otherwise.
        if (shareActionEnabled) {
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
        // The refresh entry exists only for expandable lists; a spinner requested earlier is shown
        // now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry for the current modes: SEQUENTIAL maps to shuffle off and anything
     * else to shuffle on; ONE_TRACK maps to single, ALL_TRACKS to all, and any other mode to off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Saves the scroll position before re-expanding so the reloaded list can return to it.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat entries count as handled only when a playlist exists; otherwise they fall
            // through to super.
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
            {
                String text = "";
                // Prefers the service's now-playing text, skipping the no-track string, and
                // appends the URI for remote tracks; without a service track, it falls back to the
                // list's current item.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no usable text, the app name fills the listening_to template instead.
                String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        case R.id.shuffle_mode_off:
            // handled stays false for both shuffle entries, so the superclass also receives them.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            // Stop goes through the service's stop action intent, not a direct call.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // User choices from the SHUFFLE MODE menu.

    private void setShuffleMode(ShuffleMode shuffle, String message) {
        // This list is reshuffled when shuffle is turned on. The service's list is reshuffled only
        // if its order differs from this one, so a shared or identically ordered list is not
        // shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffle;
            if (shuffle == ShuffleMode.SHUFFLE) {
                boolean reset = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (reset) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffle);

        // Persisted under PLAYLIST_MODE so getShuffleMode reads the same choice after a restart.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins. Because getSavedShuffleMode falls back to SEQUENTIAL when the key
     * is absent, the playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // A stored string that is not a ShuffleMode name makes valueOf throw.
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Applies the mode to the service, then the list, then the indicator, and persists it under
     * REPEAT_MODE; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * As with shuffle, the saved value defaults to OFF, so the playlist and service fallbacks
     * apply only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode;
        repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * Shuffle off shows the shuffle icon in the secondary color; shuffle on keeps the current icon
     * and uses the primary color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
            case SEQUENTIAL:   // shuffle is off now
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:   // shuffle is on now
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is requested and the
     * service is on this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override public void onItemClick(int index) {
        // Negative indexes are ignored; any other index starts that track.
        if (index < 0) {    // could be -1
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The shared test for whether the service is playing this screen's list; receivers, controls
     * and the seek bar all depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry uses the track index as its item id and the action as its group id, which
     * onContextItemSelected switches on. Nothing is added for an invalid index, and ringtone also
     * requires telephony.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {

        case CONTEXT_MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem audio = playlist.getItem(index);
                if (audio != null) {
                    // Storing the item before showDialog lets onPrepareDialog pick it up and start
                    // the fetch.
                    pendingItem = audio;
                    showDialog(PROGRESS_FRAGMENT);
                }
            }
            break;

        case CONTEXT_MENU_GROUP_RINGTONE:
            // A write-settings grant comes first and survives the settings screen through the
            // pending pair and onActivityResult; the storage permission follows, then setAsSound.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    handleStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                } else {
                    requestWriteSettings(CONTEXT_MENU_GROUP_RINGTONE, index);
                }
            }
            break;

        case CONTEXT_MENU_GROUP_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    handleStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                } else {
                    requestWriteSettings(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                }
            }
            break;

        case CONTEXT_MENU_GROUP_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    handleStoragePermission(CONTEXT_MENU_GROUP_ALARM, index);
                } else {
                    requestWriteSettings(CONTEXT_MENU_GROUP_ALARM, index);
                }
            }
            break;

        case CONTEXT_MENU_GROUP_SHARE:
            // The share text is built from the chosen row, falling back to the app name when the
            // text is empty.
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);
                    if (audio != null) {
                        String listeningTo = buildNowPlayingText(audio);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(Audio445503.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio445503.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audio = playlist.getItem(index);
                // Only remote items that are not live streams can be downloaded.
                if (audio != null && audio.isRemote() && !audio.type.isLiveStream()) {

                    // The cache service starts playback through this pending intent once the download is done.

                    int requestCode = IdGenerator.next();

                    Playlist currentPlaylist = playlist;
                    String fileName = audio.title;

                    Intent actionIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
                    actionIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
                    actionIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        actionIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    actionIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445503_PlaylistManager.getKeyPrefix());
                    if (fileName != null && !fileName.isEmpty()) {
                        actionIntent.putExtra("com.MELTEREL.extra.TITLE", fileName);
                    }
                    Intent loadIntent = Audio445503_PlaylistManager.createLoadIntent(this, "Audio445503_playlist.json");
                    // Each PendingIntent gets a request code from IdGenerator.next(), so the play
                    // intent and the nested load intent do not replace each other's pending
                    // intents.
                    actionIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);

                    // The bound cache service is called directly; otherwise the cache service is
                    // started with a DOWNLOAD intent that asks for auto-play through the same
                    // pending intent.
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audio.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.MELTEREL.extra.FROM_URI", audio.uri);
                            intent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                            intent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case CONTEXT_MENU_GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem audio = playlist.getItem(index);
                if (audio != null && audio.isRemote() && !audio.type.isLiveStream()) {
                    // As with download and play, but queued without auto-play.
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(audio.uri);
                    } else {
                        intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.MELTEREL.extra.FROM_URI", audio.uri);
                        intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case CONTEXT_MENU_GROUP_STOP_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem audio = playlist.getItem(index);
                if (audio != null) {
                    audioCacheService.cancelDownload(audio.uri);
                }
            }
            break;

        case CONTEXT_MENU_GROUP_PLAY:
        case CONTEXT_MENU_GROUP_RESUME:
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case CONTEXT_MENU_GROUP_PAUSE:
            // Pause applies only when the service is on this list and the chosen row is its
            // current track.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case CONTEXT_MENU_GROUP_STOP:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case CONTEXT_MENU_GROUP_RESET:
            if (audioService != null && playlist != null) {
                boolean processed = false;
                // For the current track, the service seeks to 0 and the stored progress is
                // cleared; for any other track, only the stored progress is cleared. Rows are
                // redrawn when either happened.
                boolean reset = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (reset) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                    }
                    processed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                    processed = true;
                }
                if (processed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case CONTEXT_MENU_GROUP_DELETE:
            if (playlist != null) {
                AudioItem audio = playlist.getItem(index);
                if (audio != null) {
                    if (audioCacheService != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when it is not bound.
                        audioCacheService.deleteCachedFile(audio.uri);
                    } else {
                        intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.MELTEREL.extra.FROM_URI", audio.uri);
                        startService(intent);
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
     * Stores type in pendingRequestCode and position in pendingRequestType, then asks for
     * confirmation. OK opens the system write-settings page for this package, whose result arrives
     * in onActivityResult with RESULT_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int type, int position) {
        pendingRequestCode = type;
        pendingRequestType = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int button) {
            switch (button) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.MELTEREL"));
                startActivityForResult(intent, RESULT_WRITE_SETTINGS);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
            }
        }};
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }};
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * OK and Cancel share one listener, which switches on the button; the cancel listener covers
     * back-button dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in turn that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and a telephony device exists for ringtones. It then starts
     * SetRingtoneService with the item, folder and type; each failed check shows a toast.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {    // note: write permissions already confirmed at this point
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(position)) {
                    selected = playlist.getItem(position);
                }
                if (selected != null) {
                    boolean proceed = true;
                    if (selected.type.isLiveStream()) {
                        proceed = false;
                        Toast.makeText(Audio445503.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        proceed = false;
                        Toast.makeText(Audio445503.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    if (proceed) {
                        Intent intent = new Intent(Audio445503.this, SetRingtoneService.class);
                        intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio445503.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio445503.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio445503.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = true;
        if (mgr != null) {
            if (mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // Service bind/unbind.

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Stores the service, refreshes the controls, and blinks if this list is paused. It then
        // reconciles the lists: a matching non-empty service list replaces this screen's copy,
        // keeping the service's index and state, and an empty or missing one receives this
        // screen's list.
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            Playlist reset = playlist;
            if (reset != null && audioService != null) {
                Playlist existing = audioService.getPlaylist();
                // A non-empty service list that does not match leaves both lists unchanged; the
                // controls then treat this list as not playing.
                if (existing != null && existing.size() != 0) {
                    boolean restore = reset.isSameAs(existing);
                    if (restore) {
                        playlist = existing;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter restoreAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (restoreAdapter != null) {
                            restoreAdapter.setPlaylist(existing);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Same auto-play rule as refreshPlaylistView: play when the service is stopped, or
                // paused on a different list; the request and any pending scroll are consumed
                // either way.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    scrollPending = false;
                } else if (scrollPending) {
                    playTrackAt(0);
                    scrollPending = false;
                }
            }
            // Indicators are redrawn with the modes now available from preferences or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    }
    ;

    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean isParentReachable() {
        boolean available = parentChecker.isReachable(this, "material");
        return available;
    }

    /**
     * Makes the track current, reads it from the adapter's list, hands the list to the service and
     * sends the PLAY action with the index. Nothing is sent when the item or the service is
     * missing.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropped so the next setTrackTitle looks the view up again.
            titleView = null;
            // If not bound, the play intent is also used to bind; otherwise the controls are
            // refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Updates the bar and time from the service once a second and reposts itself only while
     * playing, so a pause or stop ends the loop until updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() { public void run() {
        if (audioService == null) {
            return;
        }
        if (seekBar != null) {
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                // A -1 position is passed to the bar, which clamps it to its minimum, and the time
                // shows 0:00.
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    }};

    /**
     * Looks the bar up again on every call. On this screen's list, it sets the max to the
     * duration, fills the title if it is missing or shows the no-track text, sets both times and
     * starts the progress loop while playing. Otherwise it shows a disabled no-track state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // fromTouch filters out the setProgress calls made by this code, so only
                        // user drags seek; seeking also requires the service to still be on this
                        // list.
                        if (fromTouch && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * for onCreateOptionsMenu to replay.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a cancelled request is not replayed
     * later.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override public void onClick(View source) {
        if (source != null) {
            int id = source.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and starts its current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
                    intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, prev and next go to the service; otherwise
                // only the list's selection moves and the rows are redrawn without playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Dialog ids for showDialog; they are a separate namespace from the context-menu group ids
     * below, even where the values coincide.
     */
    static final int PROGRESS_FRAGMENT = 3;
    private static final int TRACK_INFO_FRAGMENT = 2;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int RESULT_WRITE_SETTINGS = 50;
    /**
     * Group ids 1 to 3 also serve as permission request codes in handleStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * The running track info fetch. It is cancelled from the progress dialog's cancel and from
     * onDestroy, and cleared in showTrackInfo.
     */
    TrackInfoTask infoTask;
}

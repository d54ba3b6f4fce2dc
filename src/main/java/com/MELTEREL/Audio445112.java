/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService and per-track download state through a bound
 * AudioCacheService. onStart binds both services and registers local broadcast receivers, and
 * onStop saves an expandable playlist, cancels the cache pass, unbinds and unregisters, so code
 * that uses a service must cope with a null field. Loading and expanding happen in
 * Audio445112_PlaylistManager, which answers by broadcast. PlaylistManagerReceiver then swaps in
 * the result, hands it to the player when that player is on the same playlist, and redraws.
 * Shuffle and repeat modes persist in shared preferences, and a background CacheSyncTask brings
 * each track's cache entry in line with the files on disk and the player's state.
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

@SuppressWarnings("ALL")
public class Audio445112 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Activity state
    private static boolean isFirstLaunch = true;
    /**
     * -1 means not resolved yet; onCreate fills it from ActivityUtils.getThemeColor, and both
     * share paths pass it to ActivityUtils.getAppName for the fallback text.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * Remembers which ringtone action waits on a permission: 1 ringtone, 2 notification sound, 3
     * alarm sound, the same numbers as the context menu groups. -1 here and in pendingPermissionId
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position for the pending ringtone action. It carries the row across the
     * write-settings screen and the storage permission prompt until onActivityResult or
     * onRequestPermissionsResult resumes the action.
     */
    private int pendingPermissionId = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and it is compared with the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    // Set while a non-configuration instance is being retained
    private boolean retainingInstance;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so runnables posted from task callbacks touch views there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * refreshPlaylistAdapter and the player connection sees it first with both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Parent activity checker
    private static ParentChecker themeChecker = new ParentChecker();

    // Audio service
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart registers a receiver only when this is null, and
     * onStop unregisters it and clears the field. The same pattern holds for the other two
     * receivers.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding is set before bindService so that a second onStart, or playTrack, does not
     * bind again before onServiceConnected sets serviceBound; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection on connect and read by onStop to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    // Broadcast receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this app's process; all three receivers go through this
     * manager.
     */
    private LocalBroadcastManager broadcastManager;

    // Cache sync task
    private CacheSyncTask cacheTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState and reapplied
     * in onPrepareDialog, so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog (id 2). showTrackInfo fills these fields, they survive
     * recreation through the saved state, and onPrepareDialog hides each section whose string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. Non-null means a fetch is under way;
     * onCreate treats a restored non-null value as a configuration change.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose URL equals this string is not queried again and
     * is shown with empty stream info. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    // Playlist state
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays. Expandable playlists are
     * loaded and expanded by the playlist manager service, saved on stop and reloaded on restart;
     * others are built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next adapter refresh or player connection starts track 0 and resets it.
     * onCreate sets it to false.
     */
    private boolean shouldRefreshPlaylist;

    // Playlist controls
    protected RecyclerView recyclerView;
    /**
     * Shared by restoreListPosition and saveListPosition, which scroll to and read back the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh playlist
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress request made before the options menu existed; onCreateOptionsMenu
     * replays it through showRefreshItem.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; onCreate sets it for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    // Track info dialog
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdHelper trackInfoLoader;

    // Context and options menu choices
    private boolean showRingtoneOption = true;
    /**
     * These flags gate both the building of each context menu entry and its handling in
     * onContextItemSelected; showShareAction controls the toolbar share entry.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    // Music controls
    private SeekBar seekBar;
    /**
     * View lookups done lazily by the setters below. onStop clears trackTitleView and seekBar so
     * they are looked up again after the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One reused Toast, so a new message replaces the one showing instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting value until applyThemeColors runs in onCreate and replaces both colours.
     */
    private int accentColor = -536870913;
    private int iconTint = -536870913;

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeTextResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeTextResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeTextResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeTextResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeTextResId);
    }

    /**
     * True when no TelephonyManager is available, so the ringtone option stays on by default;
     * otherwise true unless the phone type is PHONE_TYPE_NONE, as on a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts: a read-only mount returns false, and setRingtone then refuses
     * with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * False when the cache service is unbound or the name is null or empty, without touching the
     * file system; otherwise the cache service turns the name into a full path and the file's
     * existence decides.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Background pass over the playlist that corrects each track's cache entry. It clears the
     * cached flag when the file is gone, turns DOWNLOADED entries into cached ones or resets them
     * to NONE, queues QUEUED downloads again when downloads are allowed, and mirrors the player's
     * state onto the track it is on. It returns whether anything changed so onPostExecute can
     * redraw the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads this activity's fields from
         * its worker thread.
         */
        Audio445112 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and player service are read once into locals, so the whole pass works
            // on the same objects even if the activity swaps its fields meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean cacheChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Checked once per pass. When the network counts as unavailable, every file counts
                // as missing, so cached entries lose their flag and DOWNLOADED entries reset to
                // NONE.
                boolean filesAccessible = NetworkState.isAvailable();
                // Gates only the queueing of QUEUED entries below.
                boolean allowDownloads = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // When the player is on another playlist, playingTrack is AudioItem.empty(),
                    // so no track here counts as playing.
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playingTrack = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfTracks = playlist.size();
                    for (int i = 0; i < numberOfTracks; i++) {
                        // Checked per track so that cancel(true) from startCacheSync or onStop
                        // ends the pass early; for a cancelled task onPostExecute is skipped.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        // Null items are skipped without touching the cache.
                        if (track == null) {
                            continue;
                        }
                        String fromUri = track.uri;
                        boolean playing = track.isSameAs(playingTrack);
                        if (activity.audioCacheService.hasEntry(fromUri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
                            // Downloaded/Cached
                            if (item.cached) {
                                // A cached entry whose file no longer exists loses its cached
                                // flag.
                                boolean fileExists = filesAccessible && activity.isCachedFilePresent(item.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setCachedFlag(fromUri, false);
                                    cacheChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // DOWNLOADED but not yet flagged cached: the file decides between
                                // marking it cached and resetting it to NONE, and either way the
                                // list needs redrawing.
                                boolean fileExists = filesAccessible && activity.isCachedFilePresent(item.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setCachedFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            // The state then decides two cases: QUEUED entries for remote,
                            // non-live tracks are queued again when downloads are allowed, and
                            // PLAYING or STREAMING entries become STOPPED unless this is the track
                            // the player is on.
                            CacheItem.CacheState state = item.state;
                            if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(track.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playingThisPlaylist || !playing) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // The player's current track takes the player's state: STREAMING or
                        // PLAYING while playing, depending on isStreaming, and PAUSED while
                        // paused. Any other player state leaves the entry as it is through the
                        // continue.
                        if (playingThisPlaylist && playing) {
                            AudioCacheService svc;
                            CacheItem.CacheState state;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    svc = activity.audioCacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    svc = activity.audioCacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                svc = activity.audioCacheService;
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            svc.setStatus(fromUri, state);
                            cacheChanged = true;
                        }
                    }
                } else {
                    // No audio service: only sync the cached flags
                    int numberOfTracks = playlist.size();
                    // Same flag handling as the first branch, without a player; QUEUED, PLAYING
                    // and STREAMING states are left as they are.
                    for (int i = 0; i < numberOfTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String fromUri = track.uri;
                        if (activity.audioCacheService.hasEntry(fromUri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(fromUri);
                            // Downloaded/Cached
                            if (item.cached) {
                                boolean fileExists = filesAccessible && activity.isCachedFilePresent(item.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setCachedFlag(fromUri, false);
                                    cacheChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = filesAccessible && activity.isCachedFilePresent(item.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setCachedFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService svc = activity.audioCacheService;
            }
            // Boxed to a Boolean, which onPostExecute unboxes.
            return cacheChanged;
        }

        /**
         * A cancelled pass only skips the redraw; changes it already made to the cache entries
         * stay.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // The result is trusted only when the task was not cancelled after doInBackground
            // finished.
            boolean cacheChanged = (Boolean) arg;
            if (!isCancelled()) {
                if (cacheChanged) {
                    // The pass does not track which rows changed, so the whole adapter is redrawn.
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /*================ Callbacks/broadcast receivers ======================== */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
         * removed in onStop.
         */
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            // No feedback is shown for either result
            if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * current one, keeping the current shuffle and repeat modes and the player's position in it. A
     * failed load falls back to expansion, and an expansion error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.MELTEREL.Audio445112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist: true when the player has no
                // playlist or is on one that matches ours, so the new copy is handed over below.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Read before replacing the playlist, because getShuffleMode and getRepeatMode can
                // fall back to the playlist field.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through static state; null leaves the current
                // playlist and views untouched.
                Playlist loadedPlaylist = Audio445112_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio445112.this.playlist = loadedPlaylist;
                    Audio445112.this.playlist.repeatMode = repeatMode;
                    Audio445112.this.playlist.shuffleMode = shuffleMode;

                    // preserve service playlist state
                    preserveServicePlaylistState(Audio445112.this.playlist);

                    // Refresh the views
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back so the file holds the modes just applied.
                    savePlaylist();

                    // The start position resets to 0 along with the playlist.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(Audio445112.this.playlist);
                        audioService.startPosition = 0;
                    }
                    // Rebuilds the controls from the player now that it may hold the new playlist.
                    refreshPlaybackUi();
                    // A paused player sets the current time blinking.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.MELTEREL.Audio445112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load is followed by a fresh expansion from the track resources.
                expandPlaylist();
            } else if ("com.MELTEREL.Audio445112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as for a loaded playlist, without saving or refreshing the
                // controls.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio445112_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    Audio445112.this.playlist = loadedPlaylist;
                    Audio445112.this.playlist.repeatMode = repeatMode;
                    Audio445112.this.playlist.shuffleMode = shuffleMode;

                    // preserve service playlist state
                    preserveServicePlaylistState(Audio445112.this.playlist);

                    // Refresh the views
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(Audio445112.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expansion ends here whether or not a playlist came back. There is no
                // savePlaylist call because expandPlaylist asks the manager to save after
                // expanding.
                hideRefreshItem();
            } else if ("com.MELTEREL.Audio445112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.MELTEREL.Audio445112.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name; valueOf throws
                // IllegalArgumentException for an unknown name. Only ERROR_EXPANDING has an
                // effect.
                String statusTextId = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                if (statusTextId != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTextId);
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
     * Applies the player service's broadcasts to the controls, but only while the service plays
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {

            // Handle messages from the service
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen keeps showing its idle
            // state.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Each state change updates the buttons, progress and title, then redraws the list so
            // row indicators follow the player.
            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the progress to 0:00 before any
                    // duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar is null after onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null) {
                            // The title is blanked unless it already shows the no_track text.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // refreshPlaybackUi reloads duration, position and title and starts the
                    // once-per-second ticker.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Paused shows the play button and sets the current time blinking; every other
                    // state stops the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the bar's max, which refreshPlaybackUi
                    // takes from getDuration.
                    int offset = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);
                    setCurrentTime(TimeFormatter.format(offset));
                }
            } else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text while stopped becomes blank
                // unless no_track is showing. Example: stopped with 'Song A' shown and 'Song A'
                // arriving, the title becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a missing message leaves it alone.
                String message = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker with the string "material".
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445112_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A frame colour of -1 means none, so the controls bar keeps its background. The text colour
     * is always passed on, and -1 there makes applyThemeColors fall back to the toolbar theme's
     * primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchFrameColor, int swatchTextColor) {
        if (swatchFrameColor != -1) {
            toolbarColor = swatchFrameColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
     * code is ignored and Settings.System.canWrite is checked again: when the right was granted
     * the pending ringtone action resumes, otherwise it is dropped. super still runs for every
     * request code, 50 included.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionId != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionId);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play hands this playlist to the player and
     * starts it at the playlist's current index. Prev and next go through the player only when it
     * is on this playlist; otherwise they just move the selection. Shuffle toggles, and repeat
     * cycles.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play does nothing until the player service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the index defaults to 0.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // The player changes track only when it is on this playlist; otherwise a previous or
            // next request would act on another list.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                // Not playing this playlist: only move the selection
                if (playlist != null) {
                    // Only the selection moves, without starting playback; the early return ends
                    // the handling.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                // Not playing this playlist: only move the selection
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its own toast.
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

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; otherwise the tapped row
     * plays at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the group id names the action and the item id carries the row position,
     * which onContextItemSelected reads back. Group 6 is track info, offered only when the item
     * loads; 1 is ringtone, only with telephony; 2 is notification sound, 3 alarm sound and 4
     * share, each behind its flag. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Item ids are row positions, so -1 marks an item this menu did not build and goes to the
        // superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean handled = false;
        // Groups 1 to 4 and 6 come from onCreateItemContextMenu; 11 to 19 cover downloads, cache
        // entries and per-track playback.
        switch (menuItem.getGroupId()) {
            case 6: {
                // Track info
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        // showDialog(3) opens the progress dialog, and onPrepareDialog reads
                        // gettingTrackInfoItem to start the fetch.
                        gettingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            }
            case 1: {
                // The flag is checked again when the entry is handled. Without the right to write
                // system settings the user is asked first, and the action resumes from
                // onActivityResult.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                handled = true;
                break;
            }
            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                handled = true;
                break;
            }
            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                handled = true;
                break;
            }
            // Shares a text description of the row through ACTION_SEND, with toasts when there is
            // no playlist or no item.
            case 4: {
                if (showShareOption) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            String description = describeItem(item);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ActivityUtils.getAppName(this, this.themeId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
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
                handled = true;
                break;
            }
            // Download, then play: the play request for this row is wrapped in a PendingIntent and
            // passed to the cache service as its autoplay intent.
            case 11: {
                // Download and play when ready
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    // Only remote tracks that are not live streams can be downloaded.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator; with
                        // flags 0, an equal intent under the same code would return the existing
                        // PendingIntent and keep its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item.title;

                        // Create a pending intent
                        Intent intent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
                        intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The request also carries the playlist manager prefix and a PendingIntent
                        // that loads Audio445112_playlist.json through the manager.
                        intent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445112_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.MELTEREL.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio445112_PlaylistManager.createLoadIntent(this, "Audio445112_playlist.json");
                        intent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent stoppedIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // A bound cache service is called directly. Otherwise an explicit DOWNLOAD
                        // intent carrying the same URI and autoplay intent starts the service.
                        if (stoppedIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, stoppedIntent);
                            } else {
                                // Cache not bound yet
                                Intent cacheIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", stoppedIntent);
                                startService(cacheIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            }
            // Queues a download without playing, through the bound service or an explicit DOWNLOAD
            // intent with AUTOPLAY false.
            case 12: {
                // Download without playing
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.queueDownload(item.uri);
                        }
                    }
                }
                handled = true;
                break;
            }
            // Cancelling needs the bound cache service; without it the entry is ignored.
            case 13: {
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                handled = true;
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Pauses only when the player is on this playlist and the row is its current track;
            // auto-start is cleared first.
            case 16: {
                if (audioService != null && this.playlist != null) {
                    boolean isPlayingThisPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                    boolean isClickedItemCurrentItem = isPlayingThisPlaylist && this.playlist.isCurrentIndex(position);
                    if (isClickedItemCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                handled = true;
                break;
            }
            // Stops under the same condition as pause: this playlist, and the row is the current
            // track.
            case 17: {
                if (audioService != null && this.playlist != null) {
                    boolean isPlayingThisPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlayingCurrentItem = isPlayingThisPlaylist && this.playlist.isCurrentIndex(position);
                    if (isPlayingCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                handled = true;
                break;
            }
            // The playing current track is seeked to 0 and its stored progress reset; any other
            // row only has its stored progress reset, which needs the cache service. The list
            // redraws only when something was rewound.
            case 18: {
                // Rewind to the start
                if (audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    boolean isPlayingThisPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlayingCurrentItem = isPlayingThisPlaylist && this.playlist.isCurrentIndex(position);
                    if (isPlayingCurrentItem) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }
            // Deletes the row's cached file, through the bound service or an explicit DELETE
            // intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                handled = true;
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return handled;
    }

    /**
     * Sets up the controls, the list and the playlist before onStart binds the services. Saved
     * state restores the track info fields and refresh flags. An expandable playlist is requested
     * from the playlist manager and arrives later by broadcast, while any other is built at once
     * from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio445112_activity_title);

        // Music controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        // Inflates the controls layout in place of the stub. With setInflatedId(NO_ID) the
        // inflated root keeps the id its layout gives it.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View subView = viewStub.inflate();
            if (subView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // All control buttons share this activity's onClick, which tells them apart by id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks from here on, so the layout must provide
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, while it still holds -1.
        if (themeId == -1) {
            themeId = ActivityUtils.getThemeColor(this);
        }

        boolean configChange = false;
        if (savedInstanceState != null) {
            // The keys must match those written in onSaveInstanceState, including LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored fetch marks a configuration change, which makes the load below pass 0 as
            // its maximum age.
            configChange = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        //
        // Load/expand the playlist
        //
        shouldRefreshPlaylist = false;
        // While the manager is already loading or expanding, no new request is sent; the result
        // reaches PlaylistManagerReceiver.
        if (!Audio445112_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable track lists go through the manager. The load passes 86400000 ms, 24
            // hours, as the maximum age, or 0 when the track info dialog or a fetch is being
            // restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445112_track_types, R.array.Audio445112_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist (if it's expandable)
                loadPlaylist(showingTrackInfo || configChange ? 0L : 86400000L);
            } else {
                // Non-expandable lists are built at once from the resource arrays under the key
                // Audio445112/playlist_10, with the current modes, and shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio445112/playlist_10";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio445112_track_files, R.array.Audio445112_track_titles,
                        R.array.Audio445112_track_descriptions, R.array.Audio445112_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Without saved state the flags are recomputed; with it, the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio445112_track_types, R.array.Audio445112_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the refresh progress; a plain load runs without it.
            if (Audio445112_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // The rotation is recorded once per creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors use the theme's colours until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Saves the state read back in onCreate. The dialog's scroll offset is read from its view only
     * while the dialog shows; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        // lastBadHtml may be null, which the Bundle stores as is.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the list position and player state in this activity's preferences each time the
     * screen leaves the foreground, and clears the retaining flag.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs during a configuration change, after onPause has cleared the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the background, an expandable playlist follows the manager's last status:
     * EXPANDED triggers a new expansion and SAVED a load with the 24-hour limit; any other status
     * leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus playlistStatus = Audio445112_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keeps the share entry only with showShareAction and the refresh entry only with
     * needRefreshAction. refreshMenuItem is kept only when refresh stays, and a progress request
     * that came before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles the toolbar and overflow entries. Shuffle entries set the mode but leave handled
     * false, so the superclass also sees them; repeat entries count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Prefers the player's now-playing title followed by the current item's URI when
                // it is remote, then a description of the playlist's current item, then the app
                // name in the listening_to text.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioUrlItem = audioService.getCurrentItem();
                    if (audioUrlItem != null && audioUrlItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += audioUrlItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        description = describeItem(playlist.getCurrentItem());
                    } else {
                        description = "";
                    }
                } else {
                    description = "";
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ActivityUtils.getAppName(this, this.themeId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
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
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the scroll position first, because refreshPlaylistAdapter restores it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem navMenuItem = subMenu.findItem(menuItemId);
                if (navMenuItem != null) {
                    navMenuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem navMenuItem = subMenu.findItem(menuItemId);
                if (navMenuItem != null) {
                    navMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a share text for a track: the title, then artist, album and year in parentheses
     * joined by commas, then the URI for remote tracks. A track without a title is described by
     * its URI alone. Example: title 'Song', artist 'A', album 'B', no year, local gives 'Song (A,
     * B)'. The result is always wrapped in the listening_to string, even when the description is
     * empty.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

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
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                description = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Both buttons share one listener, which tells them apart by its id argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); leaving the dialog by back or an outside touch goes to the cancel
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending action, explains why, and on OK opens the system screen for writing
     * settings with request code 50, whose answer onActivityResult handles. Cancel, any other
     * button or dismissal clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionId = position;
        showConfirmDialog(getString((R.string.write_settings_permission_request)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // The user canceled
                                pendingRequestCode = -1;
                                pendingPermissionId = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI aims the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.MELTEREL"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                // The user canceled
                                pendingRequestCode = -1;
                                pendingPermissionId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionId = -1;
                    }
                });
    }

    /**
     * Second step after the settings right: setting the sound needs WRITE_EXTERNAL_STORAGE. When
     * granted, the sound is set at once and the pending state cleared. Otherwise the permission is
     * requested, with an explanation first when the platform says one should be shown. The request
     * code is the action number 1 to 3, which onRequestPermissionsResult maps back to a ringtone
     * type.
     */
    private void setRingtoneWithPermission(int requestCode, final int position) {

        pendingRequestCode = requestCode;
        pendingPermissionId = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionId = -1;
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString((R.string.file_save_permission_request)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // The user canceled
                                    pendingRequestCode = -1;
                                    pendingPermissionId = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingRequestCode still holds the action number set on
                                    // entry, so the result arrives under the same code.
                                    ActivityCompat.requestPermissions(Audio445112.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }
                                default: {
                                    // The user canceled
                                    pendingRequestCode = -1;
                                    pendingPermissionId = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionId = -1;
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Codes 1, 2 and 3 are the storage requests from setRingtoneWithPermission, and the position
     * comes from pendingPermissionId stored then. A denial or an empty result array does nothing,
     * and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int ringtoneType;
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(pendingPermissionId, ringtoneType);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(pendingPermissionId, ringtoneType);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(pendingPermissionId, ringtoneType);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionId = -1;
    }

    /**
     * Before API level 23 the right is granted at install time, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the position gives an item, the
     * item is not a live stream, and the device has telephony when the type is TYPE_RINGTONE; the
     * first failing check shows a toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds work on any device; only TYPE_RINGTONE
                        // needs telephony.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Asks the playlist manager service to load Audio445112_playlist.json with the given maximum
     * age in milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.MELTEREL.Audio445112.PlaylistManager.action.LOAD", null, this, Audio445112_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445112_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True for any non-null string other than lastBadHtml; null never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the main thread closes the progress dialog, fills
     * the dialog fields and shows dialog 2. Stream info adds the current song under the title plus
     * an online status, listener and bitrate block. Null info, or StreamInfo.empty(), shows only
     * the title and description. Artist, album and year are always cleared, so those sections stay
     * hidden.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            // Posting lets task callbacks from other threads call this; the fields and dialogs are
            // touched only on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(3);
                    // The platform line separator joins the parts; two of them leave a blank line
                    // between title and song.
                    String separator = System.getProperty("line.separator");

                    // Title, SHOUTcast and description
                    String shoutcast = "";
                    // StreamInfo.empty() marks a stream whose page matched the last bad HTML; it is
                    // shown like having no metadata.
                    if (info != null && info != StreamInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 counts as offline, any other value as online.
                        shoutcast += (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator;
                        shoutcast += (getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)) + separator;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A newly filled dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Before a loaded playlist replaces the player's, carries over the player's current track and
     * state. A player on a different playlist is left alone by the early return. When the orders
     * differ, the player's index is reused if it still points at its current item; otherwise that
     * item is looked up in the new list by identity, then by URI. An index the new list does not
     * hold leaves its current index unchanged.
     */
    private void preserveServicePlaylistState(Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.hasSameOrder(Audio445112.this.playlist)) {
                    if (!servicePlaylist.isSameAs(targetPlaylist)) {
                        return;
                    }
                    // If the service is playing the loaded playlist, try to keep its current track
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the player's list has track X at index 2 but its current item is Y,
                    // which sits at 5 in the new list, so the new list's current index becomes 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look the service's current track up in the loaded playlist
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            currentIndex = targetPlaylist.indexOf(curItem);
                            if (currentIndex == -1) {
                                currentIndex = targetPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(currentIndex)) {
                        targetPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied whether or not the orders match.
                targetPlaylist.playerState = audioService.getState();
            }

            // Assign the target playlist to the service
            audioService.setPlaylist(targetPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * SHUFFLE tints the button with the accent colour and keeps its drawable; SEQUENTIAL and any
     * other mode restore the plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = iconTint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the accent colour,
     * OFF and any other value the inactive tint. The final setColorFilter replaces any filter set
     * inside the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color = iconTint;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and separately to the player's playlist, then updates the
     * button, saves PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The player's list is shuffled only when its order differs from ours, so a player
            // holding the same list object is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode reads the new
                // value.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same flow for repeat: player, playlist, indicator, REPEAT_MODE preference and optional
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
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
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Ignores null or empty text; otherwise shows it in the shared Toast.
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
     * Defaults to SEQUENTIAL when the key is missing; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * The saved preference wins; the playlist, then the player, then SEQUENTIAL are consulted only
     * when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * Defaults to OFF when the key is missing; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same order as getShuffleMode: preference, playlist, player, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * A named file open to any code using the same name, unlike getPreferences in the list
     * position methods, which is tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        Context context = this;
        return context.getSharedPreferences("com.MELTEREL.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none is stored.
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

    /**
     * Stores the first fully visible row. When none is fully visible, as with an empty list,
     * NO_POSITION is replaced by 0. The playlist's player state and current index are stored
     * alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {

            // Get the position
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    // Always store the position
                    editor.putInt("listIndex", firstIndex);

                    // Store the playlist's state, too
                    if (playlist != null) {
                        // playlist.playerState must not be null here, or name() throws.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Works out the two control colours. accentColor is the swatch text colour, or with -1 the
     * primary colour of the toolbar theme. iconTint is that theme's secondary colour, with
     * accentColor as fallback. Play, pause, prev, next, the title and both times get the accent,
     * and shuffle and repeat get the inactive tint until their indicators update.
     */
    private void applyThemeColors(int frameTextColor) {
        // Active items
        if (frameTextColor == -1) {
            // Use the theme color
            int rsrc = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar_theme attribute the previous accentColor stays.
            if (rsrc != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, rsrc));
            }
        } else {
            accentColor = frameTextColor;
        }

        // Inactive items
        iconTint = accentColor;
        // Without the attribute, iconTint equals accentColor, so inactive buttons look active.
        int rsrc = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (rsrc != 0) {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, rsrc), accentColor);
        }

        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView button2 = findViewById(R.id.pause);
        if (button2 != null) {
            button2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * False while the player is unbound or no playlist exists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The playlist travels through the manager's static loaded-playlist slot, set before the SAVE
     * request starts, since only the file name goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445112.PlaylistManager.action.SAVE", null, this, Audio445112_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445112_playlist.json");
        Audio445112_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expanding the refresh item's action view shows progress; before the menu exists the request
     * is parked in startProgressWhenReady.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any parked request, so a menu built later shows no progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with a playlist built without adding tracks but carrying the key, modes
     * and owner class, then asks it to build the tracks from the resource arrays and save the
     * result; PLAYLIST_EXPANDED or ERROR reports back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445112.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445112_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio445112/playlist_10";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio445112_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445112_track_files);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445112_track_titles);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445112_track_descriptions);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445112_track_types);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445112_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheSync() {
        // cancel(true) makes the old pass stop at its next check and skips its onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // Set before execute so doInBackground never reads a null activity.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it, then
     * restores the list position and starts a cache pass. With the player bound, a pending
     * AutoPlayTrack or, failing that, a pending refresh starts playback when the player is stopped
     * or paused on another playlist; both requests are cleared here.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445112));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();

        // Start playback if not paused and not stopped
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: player paused on another playlist and autoPlayTrack 3, so track 3
                // plays; paused on this playlist, nothing plays, but the request is still cleared.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    // If paused and playing something else, play the requested track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldRefreshPlaylist = false;
                return;
            }

            if (!shouldRefreshPlaylist) {
                return;
            }
            boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                // If paused and playing something else, play the first track
                playTrack(0);
            }
            shouldRefreshPlaylist = false;
        }
    }

    /**
     * Stops the blinker and leaves the current time visible; every state but Paused goes through
     * here.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks the seek bar up again and rebuilds the controls from the player. When the player is
     * unbound or on another playlist, everything resets to an idle state showing no_track.
     * Otherwise the bar's max is the track duration, position and times are copied, the ticker
     * starts while playing, and a new seek listener is installed.
     */
    private void refreshPlaybackUi() {

        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The player's title replaces the status only when no title view is cached or the
                // status is null or no_track, so a shown error message stays.
                if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int mediaPosition = audioService.getPosition();
                // -1 from the player means no position yet, shown as 0:00.
                if (mediaPosition != -1) {
                    seekBar.setProgress(mediaPosition);
                    setCurrentTime(TimeFormatter.format(mediaPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                mediaPosition = audioService.getDuration();
                if (mediaPosition != -1) {
                    setTotalTime(TimeFormatter.format(mediaPosition));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the once-per-second ticker; progressRunnable posts itself again while
                    // playing.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // setProgress calls from code also reach this listener, so only user drags seek.
                // The player seeks only on this playlist, but the time label follows the thumb
                // either way.
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Selects the row, then starts it through the player with auto-start cleared. The item is read
     * through the adapter, so with no adapter or no item at that position only the selection
     * changes. When not yet bound, it binds with the same play intent and the controls refresh on
     * connection.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
                startService(intent);
                // Show this when the user returns to the activity
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Activity bound to service, initialize UI
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the text in statusText even when the view is missing, so it still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up lazily and ignores the call when the layout has no such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; Blinker decides the
     * timing, and startBlinking or onStop stops it.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    private boolean timeVisible = false;

    /**
     * Creates the two managed dialogs. Dialog 2 shows the track info view, and dismissing it
     * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it stops
     * the task and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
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
     * Runs each time a managed dialog is shown, after rotation too. For dialog 2 it copies the
     * stored strings into the view and hides each section whose text is empty. For dialog 3 it
     * starts the fetch for gettingTrackInfoItem: a stream query for live streams, an asset probe
     * for assets, a URL probe otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    horizontalLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling at once would clamp to the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (horizontalLine != null) {
                            horizontalLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // With no item, as when the progress dialog comes back without a fetch, the dialog
                // is just removed.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    final String url = item.uri;
                    if (item.type.isLiveStream()) {
                        // A stream whose URL equals lastBadHtml is not queried; it is shown with
                        // StreamInfo.empty(), like a stream without metadata.
                        if (isNewHtml(url)) {

                            gettingTrackInfoItem = item;

                            // Streams report their SHOUTcast metadata
                            final RemoteInfoTask.ResultListener taskListener = new RemoteInfoTask.ResultListener() {

                                // An error closes the progress dialog and shows the message as a
                                // toast instead of the info dialog.
                                @Override
                                public final void onError(final String message, int code) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                showToast(message);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public final void onResult(final StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                            };

                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{url});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        // Asset and URL probes share one callback, which gets the activity and the
                        // item.
                        final Audio445112TrackInfoLoadedCallback taskListener = new Audio445112TrackInfoLoadedCallback(this, item);
                        // Assets open relative to the playlist folder when there is one: folder
                        // 'music' and uri 'a.mp3' open 'music/a.mp3'.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String parentFolder = playlist != null ? playlist.folder : null;
                                if (parentFolder != null && !"".equals(parentFolder)) {
                                    uri = parentFolder + "/" + uri;
                                }
                                // openFd throws IOException for a missing or compressed asset; the
                                // info dialog then still opens with only the item's title and
                                // description.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(taskListener);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * On connect it takes the player through the binder, refreshes the controls and lines up the
     * playlists. A player without a playlist adopts ours, and a player holding the same playlist
     * lends its copy to this activity and the adapter, so both work on one object. Then a pending
     * AutoPlayTrack or refresh starts playback, and the shuffle and repeat buttons update.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            // See if the service's playlist is the same as this one
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    // The service has no playlist -- start fresh on this one
                    audioService.setPlaylist(playlist);
                    // Start position 0 and auto-start off, so handing over the playlist does not
                    // begin playback.
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(oldPlaylist)) {
                    // Keep using the service's copy of this playlist
                    playlist = oldPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    // The adapter must show the same object the activity now uses.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(oldPlaylist);
                    }
                }
                // Play the requested track only when the player is stopped, or paused on another
                // playlist.
                if (autoPlayTrack >= 0) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldRefreshPlaylist = false;
                } else if (shouldRefreshPlaylist) {
                    // A pending refresh starts track 0 without checking the player's state.
                    playTrack(0);
                    shouldRefreshPlaylist = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag drops; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service: it switches to the shared audio_cache.dat, merges this screen's
     * Audio445112_cache.dat into it, and runs a cache pass now that entries can be checked.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio445112_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Binds both services once per start, registers the three local receivers, and refreshes the
     * controls, which show the idle state until the player connects. playerType is read again so a
     * changed preference applies.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        //
        // Start/bind to service
        //
        if (!serviceBound && !serviceBinding) {
            // Set before binding, so onStart or playTrack does not bind again before
            // onServiceConnected runs.
            serviceBinding = true;
            final Intent serviceIntent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // Manage player controls
        //
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null, keeping registration one to
            // one with onStop's removal.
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
            IntentFilter filter = new IntentFilter("com.MELTEREL.Audio445112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MELTEREL.Audio445112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MELTEREL.Audio445112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MELTEREL.Audio445112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MELTEREL.Audio445112.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        //
        // Update the controls 
        //
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache pass, unbinds both services, unregisters the receivers, stops blinking,
     * and drops cached views so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (playlistExpandable && !Audio445112_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound; serviceBinding is also cleared so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        //
        // Stop receiving broadcasts for player control updates
        //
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

        // The label is left visible when blinking stops.
        blinkHelper.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Mark these as needing refresh
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Ticker that copies the player's position into the seek bar and time label. It posts itself
     * again only while playing, so a pause or stop ends the loop. A position of -1 is passed to
     * the bar, which clamps it to 0, and shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int offset = audioService.getPosition();
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        setCurrentTime(TimeFormatter.format(offset));
                    } else {
                        seekBar.setProgress(offset);
                        setCurrentTime("0:00");
                    }
                    // The loop also ends when onStop nulls seekBar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Loads ads into the same layout as onCreate when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Cancels an unfinished info fetch so its onPostExecute is skipped, then drops the fetch item
     * and the player reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
}

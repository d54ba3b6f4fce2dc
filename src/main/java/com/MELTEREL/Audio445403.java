/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls and a seek bar, and drives playback by sending action intents to a bound
 * AudioService. onStart binds AudioService and AudioCacheService and registers local broadcast
 * receivers; onStop saves, cancels, unbinds and unregisters in turn. Playback broadcasts update
 * the controls, and playlist manager broadcasts swap in a playlist that
 * Audio445403_PlaylistManager loaded or expanded, handed over through that manager's static
 * current playlist. PlaylistCacheSyncTask brings cache entries into line with the playlist in the
 * background after each adapter refresh and cache connection. Row context menus set sounds through
 * a write-settings then storage permission chain, share tracks, manage downloads or fetch track
 * info for two managed dialogs.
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
import android.content.res.Resources;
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
 * PlaylistAdapter calls back into this activity for row taps (onItemClick) and for building a
 * row's long-press menu (onCreateItemContextMenu); the View.OnClickListener side serves the
 * transport buttons and the shuffle and repeat indicators wired up in onCreate.
 */
public class Audio445403 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to tell a real title from the placeholder, and it is
     * saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Background of the inflated music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady when that swatch is not -1.
     */
    private int controlsBackgroundColor;
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * At most one sync pass is meant to be live: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels it and sets this to null.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for dialog 2, then filled in onPrepareDialog; onSaveInstanceState
     * reads its scroll view to keep the scroll offset across recreation.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, restored in onCreate and applied by a posted
     * scrollTo once the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. showTrackInfo fills them, and they
     * round-trip through the saved instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to start the right task, saved as a parcelable, and cleared when the fetch ends, fails or is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URI equals this value is not fetched again; onPrepareDialog shows it
     * with an empty StreamInfo instead. Restored from the "LastBad7Html" key in onCreate.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable on the track type and file arrays. When true, the playlist
     * comes from the JSON file through the playlist manager, is saved in onStop and may be
     * reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific auto-play track is set, track 0 is played once both the playlist
     * and the service are available; onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands out a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose action view shows refresh progress. A start requested before the menu exists
     * is remembered in refreshAnimating and replayed by onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item stays in the menu; onCreateOptionsMenu removes it when this is
     * false.
     */
    private boolean refreshAvailable;

    /**
     * True while dialog 2 is meant to be visible. Either of its dismiss paths sets it false; it is
     * saved in the instance state, and when restored true onCreate loads the playlist with a zero
     * maximum age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdHelper streamHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate replaces it with ActivityUtils.getThemeColor, and the
     * share paths pass it to getAppName.
     */
    int themeColor = -1;
    private static boolean sFirstLaunch = true;
    /**
     * The two pending fields carry a sound request across the permission dialogs: the first holds
     * the context menu group (1 ringtone, 2 notification, 3 alarm) and the second the row index,
     * despite its name. -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most callers check it
     * for null, because playback commands go through its action names and playlist.
     */
    private AudioService audioService;
    private Toast toast = null;
    /**
     * accentColor tints the play, pause, previous and next buttons and the time and title texts;
     * secondaryColor tints the inactive shuffle and repeat indicators. Both are replaced by
     * applyToolbarColors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding stops onStart from binding a second time while a bind is already in flight;
     * serviceBound turns true only in onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which
     * onContextItemSelected acts on; shareMenuAllowed decides whether the toolbar share item stays
     * in the menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Flipped by each timeBlinker tick so the current time alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     * showTrackInfo and the asset and missing-info failures post through it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" intent extra, -1 when absent. The first refreshAdapter or
     * onServiceConnected that has both playlist and service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private static AndromoActivity.ParentChecker settingsHelper = new AndromoActivity.ParentChecker();

    /**
     * Background pass that brings each playlist row's cache entry into line with what is on disk
     * and with the current playback state. It returns true when any entry changed, and
     * onPostExecute then redraws all rows.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Assigned by startCacheSync before execute; doInBackground reads the activity's playlist
         * and services through it on the worker thread.
         */
        Audio445403 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            // Playlist and service are copied into locals once, so a later swap of the activity's
            // fields does not change the list being walked halfway through.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean updateNeeded = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                // isWifi holds NetworkState.isStorageAvailable() and decides whether cached flags
                // and downloaded states are kept; isOnline holds NetworkState.isDownloadAllowed()
                // and decides whether queued entries are queued again.
                boolean isWifi = NetworkState.isStorageAvailable();
                boolean isOnline = NetworkState.isDownloadAllowed();
                int trackCount;
                int i;

                // With a connected audio service the pass also resets stale playing or streaming
                // states and copies the live state onto the current track; without one it only
                // reconciles cached files.
                if (audioService != null)
                {
                    // When another playlist is playing, the current track is AudioItem.empty();
                    // the state updates below also require isPlaylistPlaying, so none of them then
                    // targets a row of this list.
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    trackCount = playlist.size();

                    for (i = 0; i < trackCount; ++i)
                    {
                        // Cancellation by startCacheSync or onStop ends the loop between rows;
                        // entries already changed stay changed, and a cancelled task does not
                        // reach onPostExecute.
                        if (isCancelled())
                            break;

                        AudioItem trackItem = playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A cached flag survives only while cached files are readable, with a
                                // non-empty file name whose file still exists. In any other case the
                                // flag is cleared, so while they are not, every cached flag is dropped.
                                if (cacheItem.cached)
                                {
                                    // The cached flag stays only if isWifi holds, the entry has a
                                    // non-empty file name and the file at the cache service's path
                                    // for that name exists.
                                    boolean isForeverCached = isWifi && activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!isForeverCached)
                                    {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = isWifi && activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (isCached)
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    updateNeeded = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED entry is queued again only while downloads are allowed,
                                // and only for remote tracks that are not live streams, since a
                                // live stream has no whole file to store.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                }
                                // a playing or streaming state is reset unless this is the current track
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // For example, if row 3 shows STREAMING but the service now
                                    // plays row 5 of this list, row 3 becomes STOPPED; a row of a
                                    // list that is not playing is reset the same way.
                                    if (!isPlaylistPlaying || !isCurrentTrack)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }

                            // The row the service is playing takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other service state the row is left as it is and the loop moves on.
                            if (isPlaylistPlaying && isCurrentTrack)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState state;

                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    service = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                    continue;

                                service.setStatus(uri, state);
                                updateNeeded = true;
                            }
                        }
                    }
                }
                else
                {
                    // No audio service is bound yet, so only the file checks run; playing and
                    // streaming states are left untouched.
                    trackCount = playlist.size();

                    for (i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem trackItem = playlist.getItem(i);

                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;

                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.cached)
                                {
                                    boolean isForeverCached = isWifi && activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    // A cached entry whose file still checks out needs no write,
                                    // so the loop skips to the next row without marking an update.
                                    if (isForeverCached)
                                        continue;

                                    activity.audioCacheService.setCachedFlag(uri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = isWifi && activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (isCached)
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;

                                updateNeeded = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {

            }

            return updateNeeded;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the UI thread. A cancelled pass or one with no changes leaves the list
            // alone; otherwise the whole adapter is redrawn, since the changed rows are not
            // tracked.
            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }



    /**
     * Keeps the seek bar and current time in step once a second while the service plays. It
     * re-posts itself only while isPlaying() holds and stops when the service or seek bar is gone.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            final int position = audioService.getPosition();

            // A position of -1 is shown as "0:00"; any other value is formatted by TimeFormatter
            // and also moves the bar.
            if (position != -1)
            {
                seekBar.setProgress(position);
                String time = TimeFormatter.format(position);
                setCurrentTime(time);
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(seekBarUpdater, 1000);
        }
    };

    /**
     * Connection to AudioService. On connect it refreshes the controls, then reconciles this
     * activity's playlist with the service's and starts any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through a reference; the checks below on audioService
            // allow for its get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A paused track of this list resumes blinking its time right after reconnecting,
            // matching the Paused broadcast handling.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this list without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Plays the requested row only if the service is stopped, or paused on a different
                // list. For example, paused on this same list, the paused track is kept and the
                // request is dropped; paused on another list, row autoPlayTrack starts.
                if (autoPlayTrack >= 0)
                {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !sameList)
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn after each connection, since the modes come from saved
            // preferences or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Once bound it calls switchCache with "audio_cache.dat",
     * then mergeCache with "Audio445403_cache.dat", and only after both starts a sync pass, so the
     * pass runs against the cache as it stands after those two calls.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio445403_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            streamHolder = null;
        }
    };

    /**
     * Null until the cache service connects; the download and delete menu actions fall back to
     * sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Receives playback broadcasts from the local broadcast manager and mirrors them in the
     * controls and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this activity's playlist, so
            // playback started elsewhere does not rewrite these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // Stopped resets the bar, the time and the buttons. A real title is blanked,
                    // but the no_track placeholder is left in place.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    // Playing refreshes everything from the service through updateNowPlayingUi,
                    // then shows pause and stops any blinking.
                    case Playing:
                    {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null)
                            timeBlinker.start();

                        break;
                    }

                    // Preparing shows the pause button before audio starts and resets the position
                    // to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTimeBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        break;
                    }

                    default:
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0, so a broadcast without it moves the bar to
                    // the start.
                    int position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            }
            else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the no_track placeholder. Non-empty text arriving
                // while the service is stopped and a real title is displayed blanks the title
                // instead, the same outcome as the Stopped case.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if (audioService != null)
                    {
                        boolean isStopped = audioService.getState() == AudioService.PlaybackState.Stopped;

                        if (isStopped)
                        {
                            boolean hasValidTitle = statusText != null && !statusText.equals(getString(R.string.no_track));

                            if (hasValidTitle)
                                text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.MELTEREL.broadcast.ERROR".equals(action))
            {
                // Service error messages replace the track title; a broadcast without a message
                // changes nothing.
                String error = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");

                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Handles results from Audio445403_PlaylistManager. A loaded or expanded playlist replaces the
     * local one, a not-loaded result starts an expansion, and expansion errors stop the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.MELTEREL.Audio445403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // wasPlaying is measured against the old local playlist before it is replaced. For
                // example, with the service holding an equal list it is true; with the service on
                // another activity's list it is false; with no service it stays false, so the
                // hand-over below is skipped.
                boolean wasPlaying = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist(); // NOT the same as local playlist

                    wasPlaying = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                // Modes are read before the swap so the new playlist inherits the saved or current
                // shuffle and repeat settings instead of those it was built with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio445403_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Aligns the service with the new list and copies the service's player state
                    // and current track onto it before the adapter shows it.
                    syncPlayerState(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back to the JSON file at once.
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            }
            else if ("com.MELTEREL.Audio445403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No playlist file was loaded, so the playlist is expanded from the resource
                // arrays, which ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.MELTEREL.Audio445403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist(); // NOT the same as local playlist

                    wasPlaying = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio445403_PlaylistManager.getCurrentPlaylist();

                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerState(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.MELTEREL.Audio445403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.MELTEREL.Audio445403.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; an unknown name makes valueOf
                // throw. Only ERROR_EXPANDING has an effect: the refresh animation stops.
                String statusString = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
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

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio445403_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Reachability of the parent screen is decided by the shared ParentChecker under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        Context context = this;

        return settingsHelper.isReachable(context, "material");
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The ad container is looked up again on each delayed load and handed to AdLoader.
        View contentAdView = findViewById(R.id.contentAdLayout);
        LinearLayout adContainer = (LinearLayout) contentAdView;

        AdLoader.load(this, adContainer);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Maps a RingtoneManager type to its label for error messages; any other value throws
     * IllegalArgumentException. Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are passed in
     * this class.
     */
    private String getSoundTypeLabel(int type)
    {
        int textId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(textId);
    }

    /**
     * Shows the current playlist: creates the adapter on first use or points the existing one at
     * the new playlist, restores the saved scroll row, starts a fresh cache sync and applies any
     * pending auto-play once the service is bound.
     */
    private void refreshAdapter()
    {
        if (null == this.recyclerView)
            return;

        if (null == this.recyclerView.getAdapter())
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio445403);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Same rule as in onServiceConnected: stopped, or paused on another list. Unlike
                // there, pending auto-play of row 0 checks it too.
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(0);
            }

            // autoPlayPending is cleared only when both playlist and service exist, so without a
            // service the request waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheSync()
    {
        // cancel(true) also interrupts the running pass; a cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so the old pass cannot trigger a redraw.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new PlaylistCacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Shuffle and repeat modes live in the "com.MELTEREL.AudioActivity" preferences file, while
     * the list position uses this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.MELTEREL.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is saved. A stored name that is not a ShuffleMode constant
     * makes valueOf throw; null comes back only when prefs is null.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Returns OFF when nothing is saved; the same rules as the shuffle loader apply to unknown
     * names and to null.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * The saved preference wins. The playlist's mode, then the service's, then SEQUENTIAL are used
     * only when loading gives null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = loadSavedShuffleMode();

        if (null == playlistMode)
        {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode playlistMode = loadSavedRepeatMode();

        if (null == playlistMode)
        {
            if (playlist != null)
                playlistMode = playlist.repeatMode;
            else if (audioService != null)
                playlistMode = audioService.getRepeatMode();
            else
                playlistMode = Playlist.RepeatMode.OFF;
        }

        return playlistMode;
    }

    /**
     * Without a menu item yet, the request is stored in refreshAnimating, and onCreateOptionsMenu
     * calls this again once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (null != refreshMenuItem)
        {
            refreshAnimating = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the stored flag even when there is no item, so a later menu creation does not restart
     * the animation.
     */
    private void stopRefreshAnimation()
    {
        if (null != refreshMenuItem)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshAnimating = false;
    }

    /**
     * Publishes an expander-built playlist, with key, modes and owner class, as the manager's
     * current playlist, then sends EXPAND with the ids of the file, title, description and type
     * arrays and asks the manager to save the result. The outcome returns to
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.MELTEREL.Audio445403.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio445403_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio445403/playlist_17";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio445403_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445403_track_files);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445403_track_titles);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445403_track_descriptions);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445403_track_types);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445403_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static current-playlist slot rather than the
     * intent, so it is set before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.MELTEREL.Audio445403.PlaylistManager.action.SAVE", null, this, Audio445403_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445403_playlist.json");
        Audio445403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when both sides exist and the service's playlist matches this one by isSameAs, not
     * by current index.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isThis = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

        return isThis;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index. When
     * no row is fully visible the layout manager returns NO_POSITION, which is stored as 0.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null)
                {
                    ed.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Brings the service and a new playlist together. With a service playlist present, a
     * differently ordered service list that is not the same playlist leaves the service untouched;
     * otherwise the current track and player state are carried over and the new list is handed to
     * the service.
     */
    private void syncPlayerState(Playlist currentPlaylist)
    {
        if (audioService != null && currentPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.hasSameOrder(playlist))
                {
                    if (!servicePlaylist.isSameAs(currentPlaylist))
                        return;

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service list's own index is trusted only if it points at the item the
                    // service is playing. Otherwise the item is searched in the new list, first by
                    // item and then by URI; for example, an item re-read from the file can still
                    // match by URI.
                    if (trackIndex == RecyclerView.NO_POSITION
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            trackIndex = currentPlaylist.indexOf(item);

                            if (trackIndex == RecyclerView.NO_POSITION)
                                trackIndex = currentPlaylist.indexOfUri(item.uri);
                        }
                        else
                            trackIndex = RecyclerView.NO_POSITION;
                    }

                    // An index that is still not found is not applied, so the new list keeps its
                    // own current index.
                    if (currentPlaylist.isValidIndex(trackIndex))
                        currentPlaylist.setCurrentIndex(trackIndex);
                }

                currentPlaylist.playerState = audioService.getState();
            }

            // A service without any playlist also reaches this hand-over, always with start
            // position 0.
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The title view is looked up lazily and the result cached. playTrack and onStop set it to
     * null to force a fresh lookup.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A remote track gets its URI appended after a space. Without a
     * title, the URI is used. The result is always formatted through the listening_to string.
     */
    private String buildTrackTitle(AudioItem trackItem)
    {
        String title = "";

        if (trackItem != null)
        {
            String trackTitle = trackItem.title;

            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Examples of the bracket: artist "A" and album "B" give "Song (A, B)"; album "B"
                // alone gives "Song (B)"; year "1999" alone gives "Song (1999)". With none of the
                // three the title stays bare.
                if (haveArtist || haveAlbum || haveYear)
                {
                    String descr = trackTitle + " (";

                    if (haveArtist)
                    {
                        descr += artist;

                        if (haveAlbum)
                            descr += ", " + album;

                        if (haveYear)
                            descr += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        descr += album;

                        if (haveYear)
                            descr += ", " + year;
                    }
                    else if (haveYear)
                    {
                        descr += year;
                    }

                    trackTitle = descr + ")";
                }

                // For a remote track the URI follows after one space, as in "Song (A) " then the
                // URI; a local track keeps the bare title.
                if (trackItem.isRemote())
                    title = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + trackItem.uri;
                else
                    title = trackTitle;
            }
            else
            {
                // Without a title the URI is used, and with neither the empty string goes into
                // listening_to.
                String uri = trackItem.uri;

                if (uri != null && uri.length() > 0)
                    title = trackItem.uri;
            }
        }

        title = getString(R.string.listening_to, title);

        return title;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Passing -1 derives the accent from the toolbar theme's colorPrimary through
     * getContrastColor. If the toolbar style attribute does not resolve, the previous accent is
     * kept. The secondary color starts equal to the accent and is refined from the toolbar theme
     * when possible.
     */
    private void applyToolbarColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarStyle != 0)
            {
                int toolbarColor = ThemeUtils.resolveColor(ThemeUtils.wrapTheme(this, toolbarStyle), R.attr.colorPrimary);
                accentColor = ThemeUtils.getContrastColor(toolbarColor);
                this.accentColor = accentColor;
            }
        }
        else
            this.accentColor = accentColor;

        secondaryColor = this.accentColor;

        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarStyle != 0)
        {
            Context toolbarTheme = ThemeUtils.wrapTheme(this, toolbarStyle);
            secondaryColor = ThemeUtils.getSecondaryColor(toolbarTheme, this.accentColor);
        }

        // Transport buttons and time texts take the accent; the shuffle and repeat indicators take
        // the secondary color, which the indicator updates use for their inactive state.
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.accentColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(this.accentColor);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * One Toast is reused, so a quick second message replaces the first instead of queuing. Null
     * or empty messages, as passed by the menu mode actions, show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Pause shows only when playing is requested and the service plays this list; otherwise play
     * shows. The two buttons always have opposite visibility.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the playlist's current row, hands the list to the service and sends its play action
     * with the row index. The row item comes from the adapter; with no adapter or no item nothing
     * is sent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look up the title view again.
            trackTitleView = null;

            // Binding uses the same play intent. The UI refresh is left to onServiceConnected,
            // which calls updateNowPlayingUi itself.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as NO_POSITION from a detached row, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row index and its group id selects the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both. The ringtone
     * entry also needs a telephony-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem trackItem = playlist.getItem(index);

            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id being the row index. Handled groups return
     * true; unknown groups and items with id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id != -1)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                case 6: // track info
                    if (null != playlist)
                    {
                        AudioItem trackItem = playlist.getItem(id);

                        if (trackItem != null)
                        {
                            this.pendingTrackInfoItem = trackItem;
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // fetch for pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 1: // ringtone
                    if (ringtoneAllowed)
                    {
                        // Without the write-settings grant the request is parked and the system
                        // settings screen is offered; with it, the storage permission step
                        // follows.
                        if (canWriteSettings())
                            setAsSoundWithPermission(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    break;

                case 3: // alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    break;

                case 2: // notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    break;

                case 4: // share
                    if (shareAllowed)
                    {
                        int message;
                        Intent shareIntent = null;

                        if (null != this.playlist)
                        {
                            AudioItem trackItem = this.playlist.getItem(id);

                            if (trackItem != null)
                            {
                                String title = buildTrackTitle(trackItem);

                                // If the built title is empty, the text names the app instead.
                                if (title.length() == 0)
                                {
                                    String appName = ActivityUtils.getAppName(this, themeColor);
                                    title = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else
                            {
                                message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            message = R.string.error_no_playlist;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Queues a background download for a remote, non-live track, directly when the
                // cache service is bound and otherwise through a DOWNLOAD intent with auto-play
                // off.
                case 12: // queue download
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(id);

                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.queueDownload(trackItem.uri);
                            else
                            {
                                Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;

                // Builds a PendingIntent that plays this row with the playlist id and a reload
                // intent for the playlist file, and hands it to the download so playback can start
                // when the file arrives.
                case 11: // download and play
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(id);

                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a new request code from IdGenerator.
                            // PendingIntents that differ only in extras count as the same, so a
                            // shared code would reuse an earlier one and its old extras.
                            int requestCode = IdGenerator.next();
                            Playlist queue = this.playlist;
                            String title = trackItem.title;
                            Intent intent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", id);
                            intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

                            if (queue != null)
                                intent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", queue.id);

                            intent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445403_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.MELTEREL.extra.TITLE", title);

                            Intent loadIntent = Audio445403_PlaylistManager.createLoadIntent(this, "Audio445403_playlist.json");
                            intent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent != null)
                            {
                                // The bound service takes the PendingIntent directly; otherwise it
                                // rides in the DOWNLOAD intent with auto-play on.
                                if (audioCacheService != null)
                                    audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                int message = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case 13: // cancel download

                    // Cancelling needs the bound cache service; without it the request does
                    // nothing.
                    if (this.playlist != null && audioCacheService != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(id);

                        if (trackItem != null)
                            audioCacheService.cancelDownload(trackItem.uri);
                    }

                    break;

                case 19: // delete cached file

                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(id);

                        if (trackItem != null)
                        {
                            // Deleting works with or without the binding: a DELETE intent when
                            // unbound, a direct call when bound.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.MELTEREL.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                            else
                                audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }

                    break;

                case 14:
                case 15: // play track

                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:

                    // Pause applies only to the row the service is currently playing in this list;
                    // any other row leaves playback as it is.
                    if (audioService != null && this.playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case 17:

                    // Stop has the same guard as pause: this list must be playing and the row must
                    // be its current one.
                    if (audioService != null && this.playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case 18: // rewind to start

                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;

                        // On the current row, playback seeks to 0 and the stored progress is
                        // reset. On any other row only the stored progress is reset, which needs
                        // the cache service. Either way the rows are redrawn.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUri(id), 0);

                            updated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                            updated = true;
                        }

                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the screen, restores saved state and the auto-play request, then chooses where the
     * playlist comes from: the JSON file through the manager, the resource arrays directly, or a
     * load already running in the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445403_activity_title);

        // The controls come from a ViewStub; with NO_ID as inflated id, the inflated root keeps
        // the id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            boolean success = stub.inflate() != null;

            if (!success)
                stub.setVisibility(View.GONE);
        }

        playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton previewShuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != previewShuffleIndicator)
            previewShuffleIndicator.setOnClickListener(this);

        ImageButton previewRepeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (null != previewRepeatIndicator)
            previewRepeatIndicator.setOnClickListener(this);

        // The layout must contain the recycler, since it is used without a null check here and
        // later.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (themeColor == -1)
            themeColor = ActivityUtils.getThemeColor(this);

        boolean needAsyncTask = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // "LastBad7Html" is the key this value is saved under in onSaveInstanceState, so the
            // two must match.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was in progress; it changes the
            // maximum playlist age below.
            needAsyncTask = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            // Restores whether a refresh animation is pending, whether refresh is offered and
            // whether the list is expandable, since the menu is rebuilt after recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        if (startIntent != null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expansion already running in the manager is not started again; its result will
        // arrive as a broadcast.
        if (!Audio445403_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445403_track_types,
                    R.array.Audio445403_track_files);

            if (playlistExpandable)
            {
                refreshAvailable = true;
                // While track info is showing or pending, the load passes 0 instead of one day, 24
                // × 60 × 60 × 1000 = 86,400,000 ms, as MAX_AGE_MILLISECS.
                long maxAge = showingTrackInfo || needAsyncTask ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that cannot be expanded is built directly from the four resource arrays
                // and shown at once, with no file involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio445403/playlist_17";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio445403_track_files,
                    R.array.Audio445403_track_titles, R.array.Audio445403_track_descriptions,
                    R.array.Audio445403_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                this.playlist = trackExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // With the manager busy, the flags are recomputed only on a fresh start; after
            // recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio445403_track_types,
                    R.array.Audio445403_track_files);
                refreshAvailable = playlistExpandable;
            }

            // An expansion in progress resumes its refresh animation, or stores the request until
            // the menu exists.
            if (Audio445403_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, content);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        if (d != null)
            displayRotation = d.getRotation();

        // Initial colors come from the toolbar theme; onToolbarSwatchReady may apply them again
        // later.
        applyToolbarColors(-1);
    }

    /**
     * Saves the track info dialog state, the refresh flags and the status text. The dialog's
     * scroll offset is read live only while it is showing; otherwise the last stored offset is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services with BIND_AUTO_CREATE and registers the three receivers. Each receiver
     * is registered only if it is null, and onStop nulls them, so a start–stop cycle never
     * registers twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Player type 0 is the value every play and start intent in this class sends.
            Intent intent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.MELTEREL.Audio445403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.MELTEREL.Audio445403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.MELTEREL.Audio445403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.MELTEREL.Audio445403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.MELTEREL.Audio445403.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the service connects, so the controls first show the no_track state;
        // onServiceConnected refreshes them.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, stops the sync, unbinds both services, unregisters the receivers and drops cached
     * views so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio445403_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding =false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // A stop while paused could leave the time invisible, so blinking stops and the time is
        // made visible.
        timeBlinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * On return, only an expandable playlist is refreshed: an EXPANDED status starts a new
     * expansion, and a SAVED status reloads the file if it is under one day old. Other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio445403_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onPause()
    {
        // The scroll row is saved on every pause, so restoreListPosition finds it after any stop
        // or recreation.
        super.onPause();
        saveListPosition();
        retainingConfiguration = false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        // A swatch of -1 means no color, so the controls keep their background; the accent is
        // applied either way.
        if (swatchColor != -1)
        {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }

        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * A running track info task is cancelled so its callback does not reach a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Null counts as not different, so a null URI is never fetched.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        boolean winner = html != null && !html.equals(lastBadHtml);

        return winner;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        // Play hands the local playlist to the service and starts at its current row, or at row 0
        // when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                i.putExtra("com.MELTEREL.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // While this list plays, the service moves to the previous track; otherwise only the
            // local current row moves back and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                int message = R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

        }
        else if (id == R.id.next)
        {
            // Next mirrors previous, and the local move is marked as a MANUAL advance.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                int message = R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String toastMessage;

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(shuffleMode, toastMessage);
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; any other mode leaves
            // everything unchanged.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            String toastMessage;

            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    break;

                default:
                    return;
            }

            setRepeatMode(repeatMode, toastMessage);
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again on each call, and when the service is missing or plays another list, everything resets
     * to the no_track state.
     */
    private void updateNowPlayingUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Rows are redrawn too, since they may still show a playing state from the other list.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            boolean trackLoaded = audioService.hasTrack();

            if (trackLoaded)
            {
                // The bar's maximum is the track duration, so progress and seekTo both work in the
                // same units as getPosition.
                int audioLength = audioService.getDuration();
                seekBar.setMax(audioLength);

                // The title is overwritten only while it is unset or still the placeholder, so an
                // error or stream title already shown stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                final int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int total = audioService.getDuration();

                if (total != -1)
                {
                    String time = TimeFormatter.format(total);
                    setTotalTime(time);
                }
                else
                    setTotalTime("0:00");

                // Starts the once-a-second updater only while audio is playing; a paused track
                // keeps a fixed position.
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekBarUpdater, 1000);
            }
            else
                seekBar.setProgress(0);

            // Dragging seeks the service only while this list plays, but the time text follows the
            // thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            int position = progress;
                            audioService.seekTo(position);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar s)
                {
                }

                public void onStopTrackingTouch(SeekBar s)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Blinking is stopped only after the time view has been looked up; until then there is nothing
     * to restore.
     */
    private void stopTimeBlinking()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current time and flips timeBlinkVisible; the tick rate is set
     * inside Blinker.
     */
    private Blinker timeBlinker = new Blinker(new Runnable()
        {
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        });

    /**
     * Applies the mode to the local list and to the service's list, saves it and shows the
     * message. Choosing SHUFFLE reshuffles the local list, and reshuffles the service list only
     * when it is not already in the same order as the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (null != playlist)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (null == playlist || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        showToast(toastMessage);
    }

    /**
     * Sets the mode on the service and the local list, redraws the indicator, saves the mode and
     * shows the message, which is skipped when null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (null != playlist)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        showToast(toastMessage);
    }

    /**
     * SHUFFLE tints the indicator with the accent, and any other mode shows the plain shuffle icon
     * in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int color;

            switch (playlistMode)
            {
                case SHUFFLE:
                {
                    color = accentColor;
                    break;
                }

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon with the accent, ALL_TRACKS the repeat icon with the
     * accent, and OFF the repeat icon in the secondary color. In the ALL_TRACKS case the
     * colorPrimary filter is replaced by the final accent filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode playlistMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int color;

            switch (playlistMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Parks the group and row, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles; cancel, back
     * or any other button clears the parked request.
     */
    private void requestWriteSettingsPermission(int groupId, final int index)
    {
        pendingPermissionRequest = groupId;
        pendingPermissionType = index;

        DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.MELTEREL"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onConfirm, onCancel);
    }

    /**
     * The same listener serves both buttons and tells them apart by the `which` value; back or
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirm,
                                    DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, onConfirm)
                .setOnCancelListener(onCancel)
                .create();

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // On return from the settings screen, a granted right continues to the storage
            // permission step with the parked group and row; a refusal clears them.
            case 50: // write settings permission

                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
                        setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes equal the menu group ids, because setAsSoundWithPermission uses the group as
     * request code. The row index comes from pendingPermissionType, and both pending fields are
     * cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // ringtone

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int type = pendingPermissionType;
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2: // notification sound

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int type = pendingPermissionType;
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3: // alarm sound

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int type = pendingPermissionType;
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * The write-settings grant exists only from API 23 on; older versions count as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Second step of a sound request. Without the storage permission it either shows a rationale
     * dialog first or asks the system directly, using the group as request code; with it, the
     * sound is set immediately and the pending fields are cleared.
     */
    private void setAsSoundWithPermission(int groupId, int index)
    {
        pendingPermissionRequest = groupId;
        pendingPermissionType = index;

        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // The parked group is read when OK is pressed and becomes the
                                // request code for onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio445403.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onConfirm, onCancel);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
        }
        else
        {
            switch (groupId)
            {
                case 1:
                {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    private boolean hasTelephony()
    {
        boolean winner;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without a phone.
        winner = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return winner;
    }

    /**
     * Final checks before setting a sound: mounted external storage, a playlist and a valid row.
     * Live streams are refused, and so are ringtones on devices without telephony.
     * SetRingtoneService then receives the item, the playlist folder and the type, and reports
     * through the RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (null != this.playlist)
            {
                AudioItem trackItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;

                if (trackItem == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }

                if (trackItem.type.isLiveStream())
                {
                    int message = R.string.unable_to_set_live_stream;
                    String type = getSoundTypeLabel(ringtoneType);
                    Toast.makeText(this, getString(message, type), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    int message = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
            {
                int message = R.string.error_no_playlist;
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            int message = R.string.unable_to_set_no_external_storage;
            String type = getSoundTypeLabel(ringtoneType);
            Toast.makeText(this, getString(message, type), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends LOAD with the playlist file name and maximum age; the manager answers with
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.MELTEREL.Audio445403.PlaylistManager.action.LOAD", null, this, Audio445403_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445403_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The share item is pinned to the toolbar with its icon when sharing is allowed, and removed
     * otherwise. The refresh item is kept only when refresh is available, and a refresh animation
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            // Shares what the service is playing: the listening_to text of its now-playing text,
            // plus the URI of a remote track. Without a loaded track, the local current row is
            // shared through buildTrackTitle, and if both give nothing the app name is used.
            case R.id.share:
            {
                String trackName = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        trackName = getString(R.string.listening_to, nowPlaying);

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.isRemote())
                    {
                        if (trackName.length() > 0)
                            trackName += " ";

                        trackName += trackItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
                {
                    AudioItem trackItem = this.playlist.getCurrentItem();
                    trackName = buildTrackTitle(trackItem);
                }

                if (trackName.length() == 0)
                {
                    String appName = ActivityUtils.getAppName(this, themeColor);
                    trackName = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);
                return true;
            }

            // Refresh saves the scroll row first, so the expanded list reopens at the same place.
            case R.id.refresh:

                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // The repeat choices act only with a playlist present; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    return true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    return true;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    return true;
                }

                break;

            // Unlike the repeat choices, the shuffle choices apply even without a playlist and
            // then pass to the superclass as well.
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:

                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return true;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; an unexpected repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem submenuParent = menu.findItem(R.id.shuffle_mode);

        if (submenuParent != null)
        {
            SubMenu subMenu = submenuParent.getSubMenu();

            if (subMenu != null)
            {
                MenuItem item = null;
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int itemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        submenuParent = menu.findItem(R.id.repeat_mode);

        if (submenuParent != null)
        {
            SubMenu subMenu = submenuParent.getSubMenu();

            if (subMenu != null)
            {
                MenuItem item = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;

                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                }

                item = subMenu.findItem(itemId);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 is an indeterminate progress
     * dialog shown while the info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2: // showing track info

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Both ways of closing dialog 2 clear showingTrackInfo, so
                                        // saved state no longer reports it as open.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;

            case 3: // getting track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog cancels the fetch and removes dialog
                            // 3, so the next showDialog(3) creates it again.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and starts the fetch when dialog 3 appears. Each
     * optional section shows its heading, divider and text only when its value is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // showing track info

                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A missing or empty title shows the track_has_no_title text, so the title
                        // line is never blank.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known and the saved offset can be reached.
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                scroll.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: // getting track info
            {
                AudioItem trackItem = this.pendingTrackInfoItem;

                if (trackItem != null)
                {
                    // Live streams are queried remotely unless their URI equals lastBadHtml; in
                    // that case the info dialog opens at once with an empty StreamInfo.
                    if (trackItem.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(trackItem.uri))
                        {
                            this.pendingTrackInfoItem = trackItem;
                            Audio445403RemoteTrackInfoCallback callback = new Audio445403RemoteTrackInfoCallback(this, trackItem);
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{trackItem.uri});
                        }
                        else
                            showTrackInfo(trackItem, StreamInfo.empty());
                    }
                    else
                    {
                        this.pendingTrackInfoItem = trackItem;
                        Audio445403LocalTrackInfoCallback callback = new Audio445403LocalTrackInfoCallback(this, trackItem);

                        if (trackItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try
                            {
                                // The asset path is the playlist folder, a slash and the URI, or
                                // the URI alone when the folder is null or empty. For example,
                                // folder "audio" and URI "a.mp3" give "audio/a.mp3".
                                final String suffix = trackItem.uri;
                                String audioFolder = this.playlist != null ? this.playlist.folder : null;
                                String filePath = audioFolder != null && !"".equals(audioFolder) ?
                                        audioFolder + "/" + suffix : suffix;
                                final AssetFileDescriptor afd = getAssets().openFd(filePath);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.pendingTrackInfoItem = null;

                                if (this.handler != null)
                                    this.handler.post(new Audio445403AssetFailedRunnable(this, trackItem));
                            }

                            return;
                        }

                        // Any other track is examined through its URI by UrlInfoTask.
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{trackItem.uri});
                    }
                }
                else
                {
                    // Dialog 3 was shown with no pending item, for example after the fetch state
                    // was cleared, so the missing-info runnable is posted.
                    if (this.handler != null)
                        this.handler.post(new Audio445403MissingTrackInfoRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Called when a fetch ends or is skipped. It clears the fetch state at once, then on the
     * handler's thread removes dialog 3, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                            String title;
                            String streamContent;

                            // Stream details are used only when the info is neither null nor the
                            // StreamInfo.empty() object. The stream song title goes under the
                            // track title after a blank line.
                            if (streamInfo != null && streamInfo != StreamInfo.empty())
                            {
                                String newline = System.getProperty("line.separator");
                                String shoutcastTitle = streamInfo.getSongTitle();

                                if (shoutcastTitle.length() > 0)
                                    title = trackItem.title + newline + newline + shoutcastTitle;
                                else
                                    title = trackItem.title;

                                // The stream text has five lines joined by the line separator:
                                // online or offline (status other than 0 means online), current
                                // and unique listeners, peak listeners, maximum listeners and
                                // bitrate.
                                streamContent = getString(streamInfo.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                                streamInfo.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners,
                                                streamInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners,
                                                streamInfo.maxListeners) + newline + getString(R.string.metadata_bitrate,
                                                streamInfo.bitrate);
                            }
                            else
                            {
                                title = trackItem.title;
                                streamContent = "";
                            }

                            trackInfoTitle = title;
                            trackInfoShoutcast = streamContent;
                            // Artist, album and year are reset to empty so values from an earlier
                            // track do not appear; their sections are then hidden by
                            // onPrepareDialog.
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoDescription = trackItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isDifferentFromLastBad(trackItem.uri);
                        }
                    }
            );
        }
    }
}

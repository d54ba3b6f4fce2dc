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
import android.content.res.AssetManager;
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
 * Acts as the click target of every transport button and, through the adapter built in
 * refreshAdapter, as the receiver of list-row taps and of the per-row context-menu setup; the
 * chosen context-menu entry comes back through onContextItemSelected.
 */
public class Audio445111 extends AndromoActivity implements View.OnClickListener,
                                                           PlaylistAdapter.ItemClickListener,
                                                           PlaylistAdapter.ContextMenuListener {
    /**
     * Found in onCreate; many methods call recyclerView.getAdapter() without a null check, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition and restoreListPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Holds a stream URI for which remote metadata is not fetched: isNewHtml returns false for it,
     * and the progress dialog then shows empty stream info at once. Kept across recreation through
     * the saved-instance bundle; volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * The activity's current list; replaced wholesale on PLAYLIST_LOADED or PLAYLIST_EXPANDED, and
     * swapped for the service's own instance in onServiceConnected when both describe the same
     * list, so that both sides then share one object.
     */
    private Playlist playlist;

    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; null means the menu is not
     * built yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that progress was requested before the menu existed; onCreateOptionsMenu replays
     * it through showRefreshButton, which clears the flag once the item exists.
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is set only for playlists
     * that can be expanded.
     */
    private boolean needRefreshAction;
    private boolean retainingConfig;
    private boolean autoPlayPending;
    private static boolean autoPlayFlag = true;

    /**
     * True while the track-info dialog is meant to be on screen; saved across recreation, and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The one running cache pass, if any; startCacheSync cancels the previous pass before starting
     * another, and onStop cancels it.
     */
    private Audio445111.CacheSyncTask cacheTask;

    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Keeps onStart from issuing a second bind while one is already requested; cleared together
     * with serviceBound in onStop after unbinding.
     */
    private boolean bindingRequested = false;

    /**
     * These views are looked up lazily; seekBar and trackTitleView are set to null in onStop, and
     * trackTitleView also in playTrackAt, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton btnPlay;
    private ImageButton btnPause;

    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager:
     * onStart registers a receiver only when its field is null, and onStop unregisters it and
     * clears the field.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Audio445111.SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queuing a second one.
     */
    private Toast toast = null;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Binds the playback service and, once connected, reconciles the activity's playlist with the
     * one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder wraps a reference to the service; audioService is null-checked below
            // before any use.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Refreshing the UI first lets the seek bar, title and buttons reflect whatever the
            // service was already doing before any playlist is handed over.
            updatePlaybackUi();
            // If paused, start blinking the elapsed time
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }
            // Sync the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // After this swap the adapter must show the service's instance too, or row
                    // highlights would follow the stale copy.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // autoPlayTrack comes from the launching intent. It plays only if the service is
                // stopped, or paused on a different list; a track already playing, or paused on
                // this same list, is not interrupted. Resetting it to -1 makes it a one-time
                // request; refreshAdapter holds the same logic because either the playlist or the
                // service may become ready second.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && samePlaylist == false))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the stored modes, so they show the saved choice even when the
            // service had a different list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AdHelper cachedLoader;
    /**
     * Binds the cache service; on connection it switches to the shared cache file, merges this
     * activity's own cache file into it, and only then runs the first cache pass, so that pass
     * sees entries from both files.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder =
                    (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio445111_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(
                    ComponentName name) {
            // The helper kept with this connection is dropped along with it.
            cacheBound = false;
            cachedLoader = null;
        }
    };

    /**
     * Toggles the elapsed-time label each time the Blinker runs it; timeVisible starts false, so
     * the first run hides the label, the next shows it, and so on. Started when playback pauses,
     * stopped by showCurrentTimeLabel and onStop.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private boolean timeVisible = false;

    /**
     * Static and shared by all instances of this screen; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * run on the UI thread; showTrackInfo and the progress-dialog error paths rely on this to
     * touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Ticks once a second while the service plays: copies the position into the seek bar and
     * elapsed label, then reposts itself only while isPlaying is true, so the loop ends by itself
     * on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int timeElapsed;
                if (seekBar != null) {
                    timeElapsed = audioService.getPosition();
                    if (timeElapsed != -1) {
                        seekBar.setProgress(timeElapsed);
                        setCurrentTimeText(TimeFormatter.format(timeElapsed));
                    }
                    else {
                        seekBar.setProgress(timeElapsed);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The write-settings check exists from API 23 (M); on older releases the permission is granted
     * at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Builds the share text for one item. Example: title "Song", album "LP", artist "Band" and no
     * year give "Song (LP, Band)"; a remote item then gains a space and its URI. With no title
     * only the URI is used and the metadata is ignored; a null item leaves the text empty. The
     * text is then passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String track = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                track = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    track = track + " (";
                    if (hasAlbum) {
                        track += trackAlbum;
                        if (hasArtist) {
                            track = track + ", " + trackArtist;
                        }
                        if (hasYear) {
                            track = track + ", " + trackYear;
                        }
                    }
                    else if (hasArtist) {
                        track += trackArtist;
                        if (hasYear) {
                            track = track + ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        track += trackYear;
                    }
                    track += ")";
                }
                if (item.isRemote()) {
                    if (track.length() > 0)
                        track += " ";
                    track += item.uri;
                }
            }
            else {
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0)
                    track = item.uri;
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Stores the request and track so the asynchronous permission result can finish the job. When
     * granted already, it acts at once and clears the pending pair. When a rationale is due, a
     * dialog asks first, and its OK button starts the system request with the stored code.
     * Otherwise it requests directly, and onRequestPermissionsResult completes the action.
     */
    private void
    requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener confirmListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio445111.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
            DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              confirmListener, cancelListener);
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given age limit
     * in milliseconds; the reply arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent startIntent = new Intent("com.MELTEREL.Audio445111.PlaylistManager.action.LOAD",
                                        null, this, Audio445111_PlaylistManager.class);
        startIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445111_playlist.json");
        startIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(startIntent);
    }

    /**
     * Text fields filled either by showTrackInfo or by the info-loaded callback and read in
     * onPrepareDialog; all are saved and restored so the dialog keeps its content across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    private boolean playlistExpandable;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown, read in
     * onPrepareDialog, and cleared when the result arrives, on cancel, on an asset open failure or
     * in onDestroy. It is also saved so a rotation restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running info task; the progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * Result handler for stream metadata, which may be called off the UI thread, so all work is
     * posted to handler. It closes the progress dialog, fills the track-info fields and opens the
     * info dialog.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_SHOWING_PROGRESS);
                    String title = item.title;
                    String status = "";
                    // StreamInfo.empty() is compared by reference, so only that shared empty
                    // instance, or null, counts as no metadata.
                    if (streamInfo == null ||
                        streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        String streamTitle = streamInfo.getSongTitle();
                        // With a song title, the dialog title reads the item title, a blank line,
                        // then the song, e.g. "Radio One", two line separators, "Artist - Song";
                        // an empty song title leaves the item title alone.
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = title;
                        }
                        // A status of 0 is shown as offline and any other value as online; the
                        // listener counts, peak, maximum and bitrate follow on separate lines.
                        status = (streamInfo.status != 0)
                                 ? getString(R.string.metadata_status_online)
                                 : getString(R.string.metadata_status_offline);
                        status += lineSeparator +
                                  getString(R.string.metadata_current_listeners,
                                            streamInfo.currentListeners,
                                            streamInfo.uniqueListeners) +
                                  lineSeparator +
                                  getString(R.string.metadata_peak_listeners,
                                            streamInfo.peakListeners) +
                                  lineSeparator +
                                  getString(R.string.metadata_max_listeners,
                                            streamInfo.maxListeners) +
                                  lineSeparator +
                                  getString(R.string.metadata_bitrate,
                                            streamInfo.bitrate);
                        trackInfoShoutcast = status;
                    }

                    // Streams carry no artist, album or year here, so these are emptied and their
                    // sections hide in onPrepareDialog; the scroll position resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * -1 in both means no permission flow is pending; every path that ends a flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stored from onToolbarSwatchReady and used as the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate then takes the theme colour, which is later passed to
     * getAppName when building fallback share text.
     */
    int accentColor = -1;
    /**
     * Starting values only; applyThemeColors replaces both from the toolbar theme or the swatch
     * colour, and the shuffle and repeat indicators read them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * In SHUFFLE only the tint changes and the current drawable is kept; every other mode resets
     * the drawable and uses the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator =
                 (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                                             PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list. When the service's list
     * already has the same order as ours, e.g. it is the same object and the first shuffle
     * reordered it, a second shuffle is skipped. The mode is stored with commit so getShuffleMode
     * reads it back at once; a null or empty toast shows nothing, as the menu path passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || audioPlaylist.hasSameOrder(playlist) == false)
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Picks drawable and tint per mode: ALL_TRACKS and OFF use the plain repeat icon, ONE_TRACK
     * the single-track icon; active modes use activeColor and OFF the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                  (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this filter, so activeColor is the
                    // tint that shows.
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the service's mode first, then the activity's list, then stores the name under
     * REPEAT_MODE so getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Both buttons get the same click listener, which switches on the button id; cancelling with
     * back or an outside touch goes to the cancel listener instead.
     */
    private void
    showConfirmDialog(String message,
                      DialogInterface.OnClickListener onConfirm,
                      DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, onConfirm)
                        .setNegativeButton(android.R.string.cancel, onConfirm)
                        .setOnCancelListener(onCancel)
                        .create().show();
    }

    /**
     * Exactly one of play and pause is visible; playback on another list counts as not playing, so
     * this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (btnPlay == null) {
            btnPlay = (ImageButton)findViewById(R.id.play);
        }
        if (btnPlay != null) {
            if (isPlaying)
                btnPlay.setVisibility(View.GONE);
            else
                btnPlay.setVisibility(View.VISIBLE);
        }
        if (btnPause == null) {
            btnPause = (ImageButton)findViewById(R.id.pause);
        }
        if (btnPause != null) {
            if (isPlaying)
                btnPause.setVisibility(View.VISIBLE);
            else
                btnPause.setVisibility(View.GONE);
        }
    }

    /**
     * True when the URI is set and is not the one stored in lastBadHtml; a null URI gives false.
     */
    private boolean isNewHtml(String uriString) {
        return uriString != null && uriString.equals(lastBadHtml) == false;
    }

    /**
     * Shown when the app may not change system settings: OK opens the system write-settings screen
     * via startActivityForResult, and onActivityResult re-checks the permission and continues to
     * the storage step with the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                           final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener confirmListener =
                        new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package URI is fixed to "package:com.MELTEREL"; the settings screen opens
                        // for that package name.
                        Uri packageURI = Uri.parse("package:com.MELTEREL");
                        Intent permissionIntent =
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(packageURI);
                        startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          confirmListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch colour, so the toolbar theme's primary colour becomes the active colour,
     * if that theme exists. The inactive colour is the theme's secondary colour, with the active
     * colour as fallback, or equals the active colour when no toolbar theme is set. Transport
     * icons and time labels take the active colour; shuffle and repeat start with the inactive
     * one.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarThemeAttrs =
                      ThemeUtils.wrapTheme(this, toolbarTheme);
                int action = ThemeUtils.getPrimaryColor(toolbarThemeAttrs);
                activeColor = action;
            }
        }
        else
            activeColor = toolbarTextColor;
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemeAttrs =
                  ThemeUtils.wrapTheme(this, toolbarTheme);
            int disabled = ThemeUtils.getSecondaryColor(toolbarThemeAttrs, activeColor);
            inactiveColor = disabled;
        }
        ImageView playIcon =
                  (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon =
                  (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView title =
                 (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeColor);
        TextView timeCurrent =
                 (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView mode =
                  (ImageView)findViewById(R.id.indicator_shuffle);
        if (mode != null)
            mode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator =
                  (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor,
                                           PorterDuff.Mode.SRC_IN);
        TextView timeTotal =
                 (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio; each failure shows a long toast and stops. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
     * replies by broadcast.
     */
    private void setAsSound(int trackIndex, int whichSound) {
        boolean hasStorage = isExternalStorageMounted();
        if (hasStorage) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    // getSoundTypeName accepts the three RingtoneManager types passed here and
                    // throws for any other.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && whichSound == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", whichSound);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(whichSound)), Toast.LENGTH_LONG).show();
    }

    /**
     * Lazily finds the total-time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView =
            (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Selects the track on the activity's list, reads the item through the adapter, and does
     * nothing if the item or the service is missing. The service gets our list without auto start,
     * then a play intent carrying the index. If not yet bound, a bind is requested and
     * onServiceConnected refreshes the UI; otherwise it refreshes now. Clearing trackTitleView
     * lets updatePlaybackUi replace the title with the new now-playing text.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrackIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", trackIndex);
            startService(playTrackIntent);
            trackTitleView = null;

            if (serviceBound == false) {
                bindingRequested = true;
                bindService(playTrackIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private TextView totalTimeView;

    /**
     * Routes each transport button by id. Play resumes at the list's current index, or 0 without a
     * list. Previous and next go to the service when it holds this list; otherwise they only move
     * the highlighted track locally. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Pressing play hands over the activity's list each time, replacing any other
                    // list the service held.
                    playTrackIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playTrackIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                    startService(playTrackIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseTrackIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopTrackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopTrackIntent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent previous = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previous);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                            recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                            recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Lazily finds the elapsed-time label.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView =
            (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445111_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means the swatch has no title colour, so the controls keep their background; the vibrant
     * colour goes to applyThemeColors, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int vibrantColor) {
        if (titleColor != -1) {
            this.toolbarColor = titleColor;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null)
                container.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(vibrantColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared navHelper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh item's action view; before the menu exists the request is remembered in
     * progressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Also clears any remembered request, so a menu built later shows no progress.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Creates the adapter on first use, otherwise gives it the new list; then restores the scroll
     * position and starts a cache pass. The autoplay block repeats the one in onServiceConnected,
     * since the list and the service connection can arrive in either order and only the second,
     * with both present, can start the track.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445111));
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            boolean samePlaylist = false;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && samePlaylist == false))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && samePlaylist == false))
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheSync() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        // The task reaches the playlist and both services through this field, so it must be set
        // before execute.
        cacheTask = new Audio445111.CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Named file shared by any code using the same name; shuffle and repeat live here, while the
     * list position goes to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.MELTEREL.AudioActivity",
                                    MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns a mode whenever preferences are available, defaulting to OFF, so the
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     * getShuffleMode follows the same pattern with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode loadedRepeat = loadRepeatMode();
        if (loadedRepeat == null) {
            if (playlist != null)
                loadedRepeat = playlist.repeatMode;
            else if (audioService != null)
                loadedRepeat = audioService.getRepeatMode();
            else
                loadedRepeat = Playlist.RepeatMode.OFF;
        }
        return loadedRepeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode loadedShuffle = loadShuffleMode();
        if (loadedShuffle == null) {
            if (playlist != null)
                loadedShuffle = playlist.shuffleMode;
            else if (audioService != null)
                loadedShuffle = audioService.getShuffleMode();
            else
                loadedShuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return loadedShuffle;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeName = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant; the same holds for ShuffleMode below.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeName = settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * list's player state and current index; nothing is stored before the layout manager exists.
     */
    private void saveListPosition() {
        int topListItem = 0;
        if (layoutManager != null) {
            topListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topListItem == RecyclerView.NO_POSITION)
                topListItem = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topListItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                         playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same list as this screen, whatever the playback state; a
     * paused or stopped service with our list also counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist))
                playing = true;
        }
        return playing;
    }

    /**
     * Assumes a phone radio unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager
     * also counts as having one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                  (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null &&
            telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only storage does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                                                .getExternalStorageState());
    }

    /**
     * Builds an empty playlist with the same key and current modes as the one in onCreate and
     * places it in the manager's static slot, then asks the manager to expand it from the resource
     * arrays and save it afterwards; PLAYLIST_EXPANDED or ERROR reports back, and progress shows
     * until one arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.MELTEREL.Audio445111.PlaylistManager.action.EXPAND",
                                         null, this.getApplicationContext(), Audio445111_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio445111/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio445111_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445111_track_files);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445111_track_titles);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio445111_track_descriptions);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445111_track_types);
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445111_playlist.json");
        expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver registered in onStart goes through this local manager, so only broadcasts
        // sent within the app reach them.
        broadcastManager =
        LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445111_activity_title);
        // The controls come from a ViewStub; NO_ID as inflated id lets the inflated layout keep
        // its own id, and a failed inflate hides the stub.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
                controls.setVisibility(View.GONE);
        }
        if (btnPlay == null)
            btnPlay = (ImageButton)findViewById(R.id.play);
        if (btnPlay != null) {
            btnPlay.setOnClickListener(this);
        }
        if (btnPause == null)
            btnPause = (ImageButton)findViewById(R.id.pause);
        if (btnPause != null) {
            btnPause.setOnClickListener(this);
        }
        ImageButton prevButton =
                    (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton =
                    (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton =
                    (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton =
                    (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The lookup result is used unchecked, so the audio_main layout must contain the recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = ActivityUtils.getThemeColor(this);

        // Local flag that also becomes true when a track-info lookup was running, so the playlist
        // is then loaded with a maximum age of 0.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo =
            savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            this.showingTrackInfo = showTrackInfo;
            lastBadHtml =
            savedInstanceState.getString(LAST_BAD_7HTML_VALUE);
            pendingItem =
            (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
            savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring statusText into the title view at once keeps the last text, e.g. an error
            // message, visible until the service reports again.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
            savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 means no track should start automatically.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle, an expandable list is loaded from its saved file, or expanded
        // if none is found; a fixed list is built here from resource arrays and shown at once.
        // While the manager is still busy, its broadcast will deliver the list once onStart has
        // registered the receiver; only a fresh launch recomputes expandability, and a running
        // expansion shows progress.
        if (Audio445111_PlaylistManager.isLoadingOrExpanding(this) == false) {
            this.playlistExpandable = Playlist.isExpandable(this,
                                                               R.array.Audio445111_track_types,
                                                               R.array.Audio445111_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // how old a saved playlist are we willing to put up with?
                final long maxAge = (showingTrackInfo || showTrackInfo)
                                    ? 0L : (24L * 60L * 60L * 1000L);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; 0 when the track-info dialog is
                // being restored.
                loadPlaylistIfStale(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio445111/playlist_9";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                                                                    R.array.Audio445111_track_files,
                                                                    R.array.Audio445111_track_titles,
                                                                    R.array.Audio445111_track_descriptions,
                                                                    R.array.Audio445111_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                // Built synchronously, so the list shows before any service connects;
                // refreshAdapter handles a service that is already bound.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                                                                   R.array.Audio445111_track_types,
                                                                   R.array.Audio445111_track_files);
            if (Audio445111_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
                                        (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager windowManager =
                      (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display =
                      windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this,
                                        (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id;
     * onContextItemSelected decodes the pair. Entries appear only for a valid index, and the
     * ringtone entry only on devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_GROUP_SHOW_TRACK_INFO, position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (showRingtoneOption && hasTelephony())
                menu.add(CM_GROUP_RINGTONE, position, 0,
                         R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(CM_GROUP_NOTIFICATION_SOUND, position, 0,
                         R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(CM_GROUP_ALARM_SOUND, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(CM_GROUP_SHARE, position, 0,
                         R.string.audio_context_menu_share);
        }
    }

    /**
     * Managed dialogs: a progress dialog while track info loads, whose cancel also cancels the
     * running task, and the info dialog, inflated once here and filled in onPrepareDialog each
     * time it is shown. OK and cancel both clear showingTrackInfo so recreation does not reopen
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOWING_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_SHOWING_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio445111.this.showingTrackInfo = false;
                            }
                        })
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio445111.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each section's heading, divider and text show only when its field is
     * non-empty; a missing title shows track_has_no_title. The description scroll is restored with
     * post so it runs after layout.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        final int dialogId = id;
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_SHOWING_TRACK_INFO:
                if (showingTrackInfo == false || trackInfoView == null)
                    break;
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null &&
                                      trackInfoTitle.length() > 0)
                                      ? trackInfoTitle
                                      : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView value =
                     (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                value =
                (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                value = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                value = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);
                        // trackInfoScrollY comes from onSaveInstanceState, so a rotated dialog
                        // reopens at the same place.
                        final ScrollView a =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (a != null) {
                            a.post(new Runnable() {
                                @Override
                                public final void run() {
                                    a.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (value != null)
                        value.setVisibility(View.GONE);
                }
                break;

            // Starts the lookup for pendingItem when the progress dialog is prepared: a live
            // stream asks RemoteInfoTask unless its URI is lastBadHtml, in which case empty info
            // shows at once; a local asset is read through an asset file descriptor; other items
            // go to UrlInfoTask. With no item the dialog removal is posted.
            case DIALOG_SHOWING_PROGRESS:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            RemoteInfoTask.ResultListener remoteCallback =
                            new RemoteInfoTask.ResultListener() {
                                @Override
                                public final void onResult(
                                            final StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }
                            };
                            RemoteInfoTask task
                            = new RemoteInfoTask(remoteCallback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio445111TrackInfoLoadedCallback trackCallback =
                        new Audio445111TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackCallback);
                            pendingTask = task;
                            String uri = item.uri;
                            AssetFileDescriptor fd = null;
                            try {
                                // Asset paths are relative to the playlist folder, e.g. folder
                                // "music" and URI "a.mp3" open "music/a.mp3"; a null or empty
                                // folder leaves the URI as is.
                                String folder =
                                          playlist != null ? playlist.folder : null;
                                if (folder != null && "".equals(folder) == false)
                                    uri = folder + "/" + uri;
                                final AssetManager assets = getAssets();
                                fd = assets.openFd(uri);
                                task.execute(fd);
                            }
                            catch (IOException ex) {
                                // A missing asset ends the lookup: pending state is cleared and
                                // the dialog removal is posted, so it runs after the current
                                // showDialog call has finished.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_SHOWING_PROGRESS);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlInfoTask task = new UrlInfoTask(trackCallback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_SHOWING_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Receives playback broadcasts from the service; all are ignored unless the service holds this
     * screen's list, which also covers a null audioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio445111.this.isPlayingThisPlaylist())
                return;
            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateValue =
                intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                final AudioService.PlaybackState state =
                                  AudioService.PlaybackState.valueOf(playbackStateValue);
                // Preparing resets progress and sets the new title; Playing refreshes everything
                // through updatePlaybackUi; Paused starts the blinking time; Stopped resets
                // progress and blanks the title unless it already shows no_track.
                switch (state) {
                case Preparing:
                    if (audioService != null)
                        Audio445111.this.setTrackTitle(audioService.getNowPlayingText());
                    Audio445111.this.updatePlayPauseButtons(true);
                    Audio445111.this.showCurrentTimeLabel();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    Audio445111.this.updatePlaybackUi();
                    Audio445111.this.updatePlayPauseButtons(true);
                    Audio445111.this.showCurrentTimeLabel();
                    break;
                case Paused:
                    Audio445111.this.updatePlayPauseButtons(false);
                    if (blinkHelper != null)
                        blinkHelper.start();
                    break;
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    Audio445111.this.updatePlayPauseButtons(false);
                    Audio445111.this.showCurrentTimeLabel();
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        Audio445111.this.setTrackTitle("");
                    break;
                default:
                    break;
                }
                // Row states change with playback state, so the list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in the same unit as the seek bar's maximum, which
                // updatePlaybackUi sets from the service's duration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, matching the Stopped
                // branch above.
                if (text == null || text.length() == 0)
                    text = Audio445111.this.getString(R.string.no_track);
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         statusText.equals(getString(R.string.no_track)) == false)
                    text = "";
                Audio445111.this.setTrackTitle(text);
            }
            else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                // The error text takes the title's place until the next now-playing text or track
                // replaces it.
                if (errorMessage != null) {
                    Audio445111.this.setTrackTitle(errorMessage);
                }

            }
        }
    }

    // Hands a freshly loaded or expanded playlist to the audio service,
    // keeping the service's current track and state when it plays the same list.
    private void syncServicePlaylist(Playlist backgroundPlaylist) {
        // Both callers assign the new list to playlist before calling, so playlist and
        // backgroundPlaylist are the same object here, and the order check compares the service's
        // list with the new one.
        if (audioService != null && backgroundPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Orders differ: if it is another list altogether, the service keeps it and
                // nothing is handed over. If it is the same list in a new order, the current track
                // is carried over: the service's index is kept when it still points at the
                // service's current item; otherwise the item is searched in the new list, first as
                // an item, then by URI. Example: index 3 holds another item than the one playing,
                // which is found at 7, so 7 becomes current.
                if (servicePlaylist.hasSameOrder(playlist) == false) {
                    if (servicePlaylist.isSameAs(backgroundPlaylist) == false)
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = backgroundPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = backgroundPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    if (backgroundPlaylist.isValidIndex(trackIndex))
                        backgroundPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list takes over the service's playback state before the service receives
                // it; a service with no list simply gets the new one.
                backgroundPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(backgroundPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles replies from the playlist manager. A loaded or expanded list replaces the activity's
     * list but keeps the stored shuffle and repeat modes, is synced to the service and shown; a
     * missing saved file triggers expansion; an expansion error ends the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingThisPlaylist = false;
            String action = intent.getAction();
            if ("com.MELTEREL.Audio445111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the swap: true when the service has no list or holds this
                // screen's old one.
                playingThisPlaylist = audioService != null &&
                                      (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist backgroundPlaylist =
                Audio445111_PlaylistManager.getCurrentPlaylist();
                if (backgroundPlaylist != null) {
                    playlist = backgroundPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again at once, carrying the stored modes.
                    savePlaylist();
                    // Hands the new list over whenever the service was on this list before the
                    // swap, even if syncServicePlaylist already did.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }
            else if ("com.MELTEREL.Audio445111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from its sources.
                expandPlaylist();
            }
            else if ("com.MELTEREL.Audio445111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playingThisPlaylist = audioService != null &&
                                      (audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode =
                getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode =
                getShuffleMode();
                Playlist backgroundPlaylist =
                Audio445111_PlaylistManager.getCurrentPlaylist();
                if (backgroundPlaylist != null) {
                    playlist = backgroundPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress ends after every expansion reply, even when the manager's slot is
                // empty.
                hideRefreshButton();
            }
            else if ("com.MELTEREL.Audio445111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.MELTEREL.Audio445111.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status =
                intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus playlistStatus =
                    PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Last text given to setTrackTitle, kept even when no view exists yet; several checks compare
     * it with no_track, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Records the text before the view lookup, so the value survives when the controls are not
     * inflated yet.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView =
            (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Places the current list in the manager's static slot, then asks the manager to write it to
     * the JSON file.
     */
    private void
    savePlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445111.PlaylistManager.action.SAVE", null, this, Audio445111_PlaylistManager.class);
        String playlistFileName = "Audio445111_playlist.json";
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", playlistFileName);
        Audio445111_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Needs both the blinker and a found label; before the label is first looked up it does
     * nothing.
     */
    private void showCurrentTimeLabel() {
        if (blinkHelper == null || currentTimeView == null)
            return;
        blinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Reconciles each list item's cache entry with the files on disk and with the service's
     * playback, off the UI thread, and returns true when anything changed so onPostExecute redraws
     * the list. The activity's fields are read once into locals at the start.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio445111 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean playing = false, forceRefresh = false, changesFound = false,
                    streamCaching = false, playCaching = false,
                    trackIsCurrent = false;
            CacheItem cachedItem = null;
            AudioItem currentItem = AudioItem.empty();
            String uriString;
            int trackCount = 0;

            if (playlist != null && activity.audioCacheService != null) {
                // When storage is unavailable no file check can succeed, so every entry flagged
                // cached loses its flag and every DOWNLOADED entry goes back to NONE.
                streamCaching = NetworkState.isStorageAvailable();
                playCaching = NetworkState.isDownloadAllowed();
                // keep the cache states in step with the audio service
                if (audioService != null) {
                    // Only the service's current item counts, and only when the service holds this
                    // list; otherwise currentItem stays the empty item and no track is current.
                    playing = playlist.isSameAs(audioService.getPlaylist());
                    if (playing)
                        currentItem = audioService.getCurrentItem();
                    trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked per item so a cancel from startCacheSync or onStop ends the pass
                        // between items.
                        if (isCancelled())
                            break;
                        final AudioItem item =
                                        playlist.getItem(i);
                        if (item == null)
                            continue;
                        uriString = item.uri;
                        trackIsCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasEntry(uriString)) {
                            cachedItem =
                            activity.audioCacheService.getCacheItem(uriString);
                            // Flagged cached but the file is missing: the flag is cleared.
                            // DOWNLOADED but not flagged: the flag is set when the file exists,
                            // otherwise the entry returns to NONE; either way the list is redrawn.
                            if (cachedItem.cached) {
                                boolean cacheFound = (streamCaching &&
                                                      activity.audioCacheService
                                                              != null &&
                                                      cachedItem.fileName != null &&
                                                      cachedItem.fileName.length() > 0 &&
                                                      new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists());
                                if (cacheFound)
                                    ;
                                else {
                                    activity.audioCacheService.setCachedFlag(uriString,
                                                                             false);
                                    forceRefresh = true;
                                }
                            }
                            else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFound = (streamCaching &&
                                                      activity.audioCacheService
                                                              != null &&
                                                      cachedItem.fileName != null &&
                                                      cachedItem.fileName.length() > 0 &&
                                                      new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists());
                                if (cacheFound) {
                                    activity.audioCacheService.setCachedFlag(uriString,
                                                                             true);
                                }
                                else
                                    activity.audioCacheService.setStatus(uriString,
                                                                         CacheItem.CacheState.NONE);
                                forceRefresh = true;
                            }
                            final CacheItem.CacheState state = cachedItem.state;
                            // Queued entries start downloading only when downloads are allowed and
                            // the item is remote and not a live stream. A PLAYING or STREAMING
                            // state left on a track that is not the current one becomes STOPPED.
                            if (playCaching &&
                                state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() &&
                                    item.type.isLiveStream() == false) {
                                    activity.audioCacheService
                                            .queueDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                     state == CacheItem.CacheState.STREAMING) {
                                if (playing == false ||
                                    trackIsCurrent == false) {
                                    activity.audioCacheService
                                .setStatus(uriString,
                                           CacheItem.CacheState.STOPPED);
                                    forceRefresh = true;
                                }
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves it
                        // unchanged.
                        if (playing && trackIsCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.audioCacheService
                                    .setStatus(uriString,
                                               CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService
                                    .setStatus(uriString,
                                               CacheItem.CacheState.PLAYING);
                                }
                                forceRefresh = true;
                            }
                            else if (audioService.isPaused()) {
                                activity.audioCacheService
                                .setStatus(uriString,
                                           CacheItem.CacheState.PAUSED);
                                forceRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        uriString = item.uri;
                        if (activity.audioCacheService.hasEntry(uriString)) {
                            cachedItem =
                            activity.audioCacheService.getCacheItem(uriString);
                            if (cachedItem.cached) {
                                boolean cacheFound = (streamCaching &&
                                                      activity.audioCacheService
                                                              != null &&
                                                      cachedItem.fileName != null &&
                                                      cachedItem.fileName.length() > 0 &&
                                                      new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists());
                                if (cacheFound)
                                    ;
                                else {
                                    activity.audioCacheService.setCachedFlag(uriString,
                                                                             false);
                                    forceRefresh = true;
                                }
                            }
                            else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFound = (streamCaching &&
                                                      activity.audioCacheService
                                                              != null &&
                                                      cachedItem.fileName != null &&
                                                      cachedItem.fileName.length() > 0 &&
                                                      new File(activity.audioCacheService.getFilePath(cachedItem.fileName)).exists());
                                if (cacheFound) {
                                    activity.audioCacheService.setCachedFlag(uriString,
                                                                             true);
                                }
                                else
                                    activity.audioCacheService.setStatus(uriString,
                                                                         CacheItem.CacheState.NONE);
                                forceRefresh = true;
                            }
                        }
                    }
                }
                changesFound = forceRefresh;
            }

            return Boolean.valueOf(changesFound);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changesFound = (Boolean)result;
            // A cancelled pass makes no UI change, since a newer pass or onStop has replaced it.
            if (isCancelled() == false && changesFound && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the service reference, so callbacks arriving later
        // find no service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the radio entry matching the stored shuffle and repeat modes; an unknown repeat mode
     * checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        android.view.MenuItem shuffleMode =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffle = shuffleMode.getSubMenu();
            if (shuffle != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                android.view.MenuItem shuffleItem =
                          shuffle.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        android.view.MenuItem repeatMode =
                menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            int whichId = R.id.repeat_mode_off;
            SubMenu repeat = repeatMode.getSubMenu();
            if (repeat != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        whichId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        whichId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        whichId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                android.view.MenuItem repeatItem =
                          repeat.findItem(whichId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Shuffle entries apply the mode but leave handled false, so the superclass also sees them;
     * repeat entries act only with a playlist. Refresh saves the scroll position before expanding
     * again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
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

            // This entry only reports that no current track is available.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopTrackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopTrackIntent);
                }
                handled = true;
                break;

            // Share text: the now-playing text, plus the URI of a remote track, when the service
            // has a track; otherwise the list's current item through describeTrack; if still
            // empty, the app name. The no_track text itself is not shared as a title.
            case R.id.share:
                String status = "";
                if (audioService != null &&
                    audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
                        status = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (status.length() > 0)
                            status += " ";
                        status += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = describeTrack(playlist.getCurrentItem());
                }
                if (status.length() == 0)
                    status = getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor));
                Intent shareIntent =
                new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }

        return(handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id carries the list position set in onCreateItemContextMenu; -1 goes to the
        // superclass.
        final int groupId = item.getGroupId(), AudioItemIndex = item.getItemId();
        if (AudioItemIndex == -1)
            return super.onContextItemSelected(item);
        switch (groupId) {
            case CM_GROUP_SHOW_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem itemToGet =
                                playlist.getItem(AudioItemIndex);
                    if (itemToGet != null) {
                        pendingItem = itemToGet;
                        showDialog(DIALOG_SHOWING_PROGRESS);
                    }
                }
                break;
            // Setting a sound needs two grants in turn: write-settings first where the platform
            // requires it, then storage; each path ends in setAsSound.
            case CM_GROUP_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, AudioItemIndex);
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE,
                                               AudioItemIndex);
                    }
                }
                break;

            case CM_GROUP_NOTIFICATION_SOUND:
                if (showNotificationOption) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION,
                                                 AudioItemIndex);
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION,
                                               AudioItemIndex);
                    }
                }
                break;

            case CM_GROUP_ALARM_SOUND:
                if (showAlarmOption) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_SET_ALARM, AudioItemIndex);
                    else {
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM,
                                               AudioItemIndex);
                    }
                }
                break;

            case CM_GROUP_SHARE:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem =
                                  playlist.getItem(AudioItemIndex);
                        if (shareItem != null) {
                            String status = describeTrack(shareItem);
                            if (status.length() == 0)
                                status = getString(R.string.listening_to, ActivityUtils.getAppName(this, accentColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Download with autoplay: a PendingIntent to AudioService plays this track of this
            // list, carrying the manager prefix, title and a nested PendingIntent that starts the
            // manager's load of the saved JSON file. Each PendingIntent gets a fresh IdGenerator
            // code, so it is not merged with an earlier one that has an equal intent.
            case CM_GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(AudioItemIndex);
                    if (trackItem != null && trackItem.isRemote() && trackItem.type.isLiveStream() == false) {
                        int requestCode = IdGenerator.next();
                        Playlist trackPlaylist = playlist;
                        final String title = trackItem.title;
                        Intent autoPlay = new Intent("com.MELTEREL.audio.action.PLAY", null,
                                                     this, AudioService.class);
                        autoPlay.putExtra("com.MELTEREL.extra.TRACK_INDEX",
                                          AudioItemIndex);
                        autoPlay.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                        if (trackPlaylist != null)
                            autoPlay.putExtra("com.MELTEREL.extra.PLAYLIST_ID",
                                              trackPlaylist.id);
                        autoPlay.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX",
                                          Audio445111_PlaylistManager.getActionPrefix());
                        if (title != null && title.isEmpty() == false)
                            autoPlay.putExtra("com.MELTEREL.extra.TITLE", title);
                        Intent loadPlaylist = Audio445111_PlaylistManager.newLoadIntent(this,
                                                 "Audio445111_playlist.json");
                        PendingIntent loadPlaylistIntent =
                                      PendingIntent.getService(this,
                                                               IdGenerator.next(), loadPlaylist, 0);

                        autoPlay.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        PendingIntent autoPlayIntent =
                                      PendingIntent.getService(this,
                                                               requestCode, autoPlay, 0);
                        // Uses the bound cache service when available, else sends the same request
                        // as a DOWNLOAD intent to AudioCacheService.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true,
                                                           autoPlayIntent);
                            }
                            else {
                                Intent downloadTrackIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
                                                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadTrackIntent.putExtra("com.MELTEREL.extra.FROM_URI", trackItem.uri);
                                downloadTrackIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                downloadTrackIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadTrackIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Queues the download without autoplay; live streams and local items are skipped.
            case CM_GROUP_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(AudioItemIndex);
                    if (trackItem != null && trackItem.isRemote() &&
                        trackItem.type.isLiveStream() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                        }
                        else {
                            Intent downloadTrackIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
                                                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadTrackIntent.putExtra("com.MELTEREL.extra.FROM_URI", trackItem.uri);
                            downloadTrackIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                            startService(downloadTrackIntent);
                        }
                    }
                }
                break;

            case CM_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem trackItem = playlist.getItem(AudioItemIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case CM_GROUP_STREAM:
            case CM_GROUP_STREAM_TO_CACHE:
                playTrackAt(AudioItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, stop and rewind act on the service only when it holds this list and this row
            // is its current track; rewind still resets the stored progress for other rows when
            // the cache service is bound.
            case CM_GROUP_PAUSE_THIS_TRACK:
                if (audioService != null && playlist != null) {
                    boolean playing =
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(AudioItemIndex);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseTrackIntent);
                    }
                }
                break;
            case CM_GROUP_STOP_THIS_TRACK:
                if (audioService != null && playlist != null) {
                    boolean playing =
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(AudioItemIndex);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopTrackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopTrackIntent);
                    }
                }
                break;
            case CM_GROUP_REWIND_THIS_TRACK:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean playing =
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(AudioItemIndex);
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(AudioItemIndex), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(AudioItemIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter =
                                            recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Uses the bound cache service when available, else sends a DELETE intent for the same
            // URI.
            case CM_GROUP_DELETE_CACHED_FILE:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(AudioItemIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                        else {
                            Intent deleteCachedTrackIntent = new Intent("com.MELTEREL.AudioCache.action.DELETE",
                                                                        null, this.getApplicationContext(), AudioCacheService.class);
                            deleteCachedTrackIntent.putExtra("com.MELTEREL.extra.FROM_URI", trackItem.uri);
                            startService(deleteCachedTrackIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return(true);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Binds both services once per start; the audio connection calls updatePlaybackUi again on
     * connect, so the call at the end shows the idle state meanwhile.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && bindingRequested == false) {
            bindingRequested = true;
            Intent startIntent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Registers for all playback broadcasts the receiver handles, plus TRACK_CHANGED.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.MELTEREL.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver,
                                                      audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
            new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                                                      ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.MELTEREL.Audio445111.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.MELTEREL.Audio445111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.MELTEREL.Audio445111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.MELTEREL.Audio445111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.MELTEREL.Audio445111.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver,
                                                      playlistFilter);
        }
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position whenever the screen leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    private int autoPlayTrack = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped screen re-checks an expandable list: EXPANDED status re-expands,
        // SAVED loads the file if older than one day (86,400,000 ms); other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status =
            Audio445111_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = (24L * 60L * 60L * 1000L);
                loadPlaylistIfStale(maxAgeMillis);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_MODE =
                                "PLAYLIST_MODE";
    private static final String REPEAT_MODE =
                                "REPEAT_MODE";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is kept and pinned to the toolbar only when showShareAction is true; the
        // refresh entry stays only for expandable lists, and a progress request made earlier is
        // replayed.
        if (showShareAction == false) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshButton();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_7HTML_VALUE = "LastBad7Html";
    /**
     * The info dialog's scroll offset is read from its live view, so it is stored only while the
     * dialog shows; all other fields are stored every time.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7HTML_VALUE, lastBadHtml);
        savedInstanceState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View view =
                 trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",
                                          trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                                     trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                      progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                                      needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache pass, unbinds both services, unregisters the receivers, stops blinking
     * with the label left visible, and clears cached views so they are found again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless a save or expansion is already running.
        if (playlistExpandable &&
            Audio445111_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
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
        blinkHelper.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * Looks up the seek bar anew each call, since onStop clears it. With the service on this list
     * it shows duration, position, totals and title and restarts the progress loop while playing;
     * -1 for position or duration shows "0:00". Otherwise the bar is disabled and everything shows
     * the idle state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view is not cached yet, or shows nothing or
                // no_track, so an error message set by the receiver stays until the next track.
                if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeElapsed = audioService.getPosition();
                String text = "";
                if (timeElapsed != -1) {
                    seekBar.setProgress(timeElapsed);
                    text = TimeFormatter.format(timeElapsed);
                }
                else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                int duration = audioService.getDuration();
                text = (duration != -1)
                        ? TimeFormatter.format(duration)
                            : "0:00";
                setTotalTimeText(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
                seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags seek, and only on this screen's list; the label follows the
                    // thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        Audio445111.this.setCurrentTimeText(
                                                TimeFormatter.format(progress));
                    }
                }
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
            showCurrentTimeLabel();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                 String permissions[], int[] grantResults) {
        // The track comes from pendingTrackIndex stored before the request; a denial does nothing,
        // and the pending pair is cleared in every case.
        int soundType = 0;
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;

            case REQUEST_PERMISSION_SET_ALARM:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                                                 grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode,
                                       int resultCode, Intent data) {
        // The settings screen's result code is not used; the permission is re-checked and, if
        // granted with a pending request, the flow continues to the storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    this.requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, e.g. "Invalid type:
     * 9".
     */
    private String getSoundTypeName(int soundType) {
        int name = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(
                                                   String.valueOf(soundType)));
        }

        return getString(name);
    }

    /**
     * These flags gate which context-menu and toolbar entries appear and whether their handlers
     * act.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Request codes for the storage permission; they share values with the ringtone context groups
     * but are separate codes.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids decoded in onContextItemSelected.
     */
    private static final int CM_GROUP_SHOW_TRACK_INFO = 6;
    private static final int CM_GROUP_DOWNLOAD = 11;
    private static final int CM_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int CM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CM_GROUP_STREAM = 14;
    private static final int CM_GROUP_STREAM_TO_CACHE = 15;
    private static final int CM_GROUP_PAUSE_THIS_TRACK = 16;
    private static final int CM_GROUP_STOP_THIS_TRACK = 17;
    private static final int CM_GROUP_REWIND_THIS_TRACK = 18;
    private static final int CM_GROUP_DELETE_CACHED_FILE = 19;
    private static final int CM_GROUP_SHARE = 4;
    private static final int CM_GROUP_RINGTONE = 1;
    private static final int CM_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CM_GROUP_ALARM_SOUND = 3;
    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOWING_PROGRESS = 3;
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
}

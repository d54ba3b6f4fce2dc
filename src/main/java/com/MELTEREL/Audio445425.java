/*
 * Runs a playlist screen. It builds or loads an audio playlist, lists it in a RecyclerView and
 * controls playback through a bound AudioService, while a bound AudioCacheService tracks
 * downloads. The playlist comes straight from resource arrays or from the
 * Audio445425_PlaylistManager service. That service's load, expand and save results come back as
 * local broadcasts, which swap in a new Playlist, hand it to the audio service and redraw the
 * list. onStart binds both services and registers three receivers. onStop saves an expandable
 * playlist, unbinds and unregisters. The playlist and audioService fields are shared by the
 * controls, context-menu actions and the PlaylistCacheTask pass, and the service's playlist counts
 * as this screen's only when isSameAs matches.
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

public class Audio445425 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
    /**
     * Last main colour from onToolbarSwatchReady, painted behind the music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Comparing it
     * with the no_track string decides whether a new title or a blank may replace it, and it is
     * saved with the instance state.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set back to null in onDestroy; between those
     * points it may still be set after a disconnect, so most uses check for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set while the cache service is bound; context actions fall back to sending intents to
     * AudioCacheService when this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * At most one reconciliation pass is kept here; startCacheTask cancels the previous one before
     * replacing it, and onStop cancels and clears it.
     */
    private Audio445425.PlaylistCacheTask cacheTask;
    /**
     * Inflated once by onCreateDialog for dialog 2 and filled again by onPrepareDialog each time
     * that dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description; read from the live view in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings below are the content of dialog 2; keeping them in fields lets them
     * survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; saved as a Parcelable so
     * a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * Fetch task started by onPrepareDialog for dialog 3; cancelled when that dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri by isHtmlChanged; carried across recreation under the
     * saved-state key below.
     */
    volatile String lastHtml;
    /**
     * True when the track resources need the PlaylistManager service to build the playlist; it
     * turns on the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection starts track 0 once and then clears it.
     */
    private boolean playFirstOnLoad;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item; null until the options menu is built, and null for good when
     * needRefresh is false and the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh-animation request made before refreshItem existed, so onCreateOptionsMenu
     * can replay it; also saved with the instance state.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible; both of its dismiss paths clear it, and it is
     * saved so the dialog state is restored.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate fills it from ActivityUtils.getThemeColor; it is then passed to
     * ActivityUtils.getAppName for the share text fallback.
     */
    int sourceId = -1;
    private Playlist playlist;
    /**
     * The request code (1 ringtone, 2 notification, 3 alarm) and track index stay here across the
     * permission prompts; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AdHelper loadTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so showToast replaces the text of the previous message instead of
     * creating a new toast each time.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyColorTheme, which runs at the end of onCreate and again
     * when the toolbar swatch arrives.
     */
    private int activeColor = 0xDfffffff;
    private int inactiveColor = 0xDfffffff;
    /**
     * serviceBound follows the audio connection; bindPending stops onStart or playTrack from
     * binding again while a bind is outstanding, and only onStop clears it, and only when bound.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags decide which context and options menu entries exist and which selections are
     * acted on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean optionsShareAllowed = true;
    /**
     * Visibility that the next blinker tick applies to the current-time text; it flips on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread the activity was built on; used to run
     * dialog changes after fetch callbacks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is used
     * once and reset by the service connection or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Cached views, looked up lazily; onStop clears titleView and seekBar so they are found again,
     * and playTrack clears titleView for the reason given there.
     */
    private TextView titleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;

    /**
     * On connect, this takes the service, syncs the controls, restarts blinking if this playlist
     * is paused, and reconciles the two playlists. If the service has none it gets ours; if it
     * holds an equal one, this screen adopts the service's instance so both share one object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so at this point the controls reflect
            // whatever playlist the service held on connect.
            refreshPlaybackUi();

            if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist centralPlaylist = audioService.getPlaylist();

                // The service has nothing to play, so it is given this playlist from position 0
                // without starting playback.
                if (centralPlaylist == null || centralPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(centralPlaylist)) {
                        // Adopting the service's instance means later index and mode changes made
                        // here are seen by the service as well, and the adapter is repointed at
                        // the same object.
                        playlist = centralPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(centralPlaylist);
                        }
                    }
                }

                // Starts the requested track only if the service is stopped, or paused on a
                // different playlist (&& binds tighter than ||). Example: paused on this same
                // playlist leaves playback alone, while paused on another playlist starts
                // autoPlayTrack here; either way the request is consumed.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // getShuffleMode and getRepeatMode may fall back to the service's modes, so the
            // indicators are redrawn once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // switchCache runs before mergeCache, and the reconciliation pass starts only after
            // both, because PlaylistCacheTask does nothing until audioCacheService is set.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio445425_cache.dat");
            startCacheTask();
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; started when playback
     * of this playlist is paused, and stopBlinking or onStop leave the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself on the seek bar every 1000 ms only while the service reports playing, so the
     * loop ends on its own once playback pauses or stops. A position of -1 shows "0:00", and
     * setProgress clamps the -1 to the bar's minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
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
        }
    };

    /**
     * Builds share text from the item's fields. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". A remote item adds " " and its uri, and an item without a
     * title uses its uri alone. The result is always passed through the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String name = item.title;

            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of artist, album and year is
                // non-empty, and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";

                    if (hasArtist) {
                        name += artist;

                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }

                    name += ")";
                }

                // name is never empty here because the title was non-empty, so the space branch is
                // the one taken.
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " " + item.uri;
                    } else {
                        name += item.uri;
                    }
                }

                nowPlayingText = name;
            } else {
                String fileName = item.uri;

                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Called from info-task callbacks. It clears the pending fetch at once, then posts the dialog
     * swap so it runs on the handler's thread: progress dialog 3 is removed and track-info dialog
     * 2 is shown with freshly filled fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    String shoutcast;

                    // StreamInfo.empty() is compared by identity, so only that exact object counts
                    // as having no stream data.
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");

                        // A current song title from the stream is placed under the item title,
                        // separated by two line breaks; otherwise the item title stands alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
                        // Station status reads online for any non-zero status, followed by
                        // listener counts, peak, maximum and bitrate, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for stream info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, persists it under
     * PLAYLIST_MODE and toasts when messageText is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist centralPlaylist = null;

        if (audioService != null) {
            centralPlaylist = audioService.getPlaylist();
        }

        if (centralPlaylist != null) {
            centralPlaylist.shuffleMode = shuffleMode;

            // The service's playlist is reshuffled only when its order now differs from the local
            // one. When both fields hold the same object, the local shuffle has already reordered
            // it, so it is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !centralPlaylist.hasSameOrder(playlist) : true)) {
                centralPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getAppPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved value that getShuffleMode prefers is
                // already updated when the indicator or menu next reads it.
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Shuffle on only recolours the button and keeps its current drawable; the other modes restore
     * the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one swaps in its own icon; off and all-tracks use the plain repeat icon and differ
     * only in colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local playlist field, redraws
     * the indicator, persists REPEAT_MODE synchronously and toasts when messageText is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getAppPreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share onClickListener, which tells them apart by the which argument;
        // onCancelListener covers dismissal by back or an outside touch.
        android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        confirmDialog.show();
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when isPlaying is true and the
     * service holds this screen's playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastHtml; a null argument gives false.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Stores the pending action first, because the answer comes back much later in
     * onActivityResult. OK opens the system write-settings screen for this package with request
     * code 50; Cancel, or dismissing the dialog, clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, int fileIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = fileIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.MELTEREL");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * newColor -1 means: take the primary colour of the toolbar theme, leaving activeColor
     * unchanged if that theme attribute is missing. inactiveColor is the theme's secondary colour
     * derived from activeColor, or activeColor itself without a theme. Playback controls and texts
     * get activeColor; shuffle and repeat get inactiveColor.
     */
    private void applyColorTheme(int newColor) {
        int theme;

        if (newColor == -1) {
            theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, theme));
                activeColor = newColor;
            }
        } else {
            activeColor = newColor;
        }

        inactiveColor = activeColor;
        theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, theme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm, and the same numbers are
     * used as permission request codes so onRequestPermissionsResult can map them back. With
     * storage permission granted, the sound is set and the pending state cleared; otherwise the
     * state is kept for the result.
     */
    private void startSaveWithPermission(int requestCode, int fileIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = fileIndex;
        int hasWritePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(fileIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(fileIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(fileIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // When the platform says a rationale is due, a confirmation dialog comes first; OK
            // requests the permission with the stored code, while Cancel or dismissal clears the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio445425.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, subject to
     * maxAgeMillisecs. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadSavedPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent("com.MELTEREL.Audio445425.PlaylistManager.action.LOAD", null, this, Audio445425_PlaylistManager.class);

        serviceIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445425_playlist.json");
        serviceIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live-stream
     * item and, for ringtones only, a phone radio. Each failure shows its own long toast. Example:
     * a tablet without telephony asking for a notification sound passes. The work itself is handed
     * to SetRingtoneService.
     */
    private void setAsSound(int fileIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.isValidIndex(fileIndex) ? playlist.getItem(fileIndex) : null;

                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                            setRingtoneIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Selects the track locally, then has the service play it with the index in the TRACK_INDEX
     * extra. It needs an adapter item at that index and a service reference; without either,
     * nothing beyond the index change happens.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                // The action and component both come from the service instance, so the intent
                // reaches whatever class is bound.
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                startIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);
                // Clearing titleView makes refreshPlaybackUi treat the title as missing and
                // rewrite it with the new track's text.
                titleView = null;

                // If not bound yet, the same intent is used to bind, and the connection callback
                // refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Returns "audio_event": the lower-cased literal plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(nameId);
    }

    /**
     * statusText is updated even when no title view is found, so later comparisons still see the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Publishes an empty playlist carrying the current shuffle and repeat modes as the manager's
     * current one, then has the service fill it from the four resource arrays and save it to the
     * playlist file. The spinner runs until a PLAYLIST_EXPANDED or expanding-error broadcast stops
     * it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.MELTEREL.Audio445425.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445425_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio445425/playlist_20";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio445425_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", com.MELTEREL.R.array.Audio445425_track_files);
        serviceIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", com.MELTEREL.R.array.Audio445425_track_titles);
        serviceIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.MELTEREL.R.array.Audio445425_track_descriptions);
        serviceIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.MELTEREL.R.array.Audio445425_track_types);
        serviceIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445425_playlist.json");
        serviceIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Binds the adapter to the current playlist (creating it the first time), restores the scroll
     * position and starts a cache pass. It then applies a pending autoplay request with the same
     * stopped-or-paused-elsewhere rule as the service connection; without a service or playlist
     * nothing is played.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445425));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheTask();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay or play-first request there is nothing to start, so
                // the flag reset below is skipped as well.
                if (!playFirstOnLoad) {
                    return;
                }

                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }

            playFirstOnLoad = false;
        }
    }

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheTask() {
        // cancel(true) may interrupt the old pass; its loops stop on isCancelled and its
        // onPostExecute skips the list refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }

        cacheTask = new Audio445425.PlaylistCacheTask();
        // The activity must be set before execute because doInBackground reads its fields
        // immediately.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * A fixed-name preferences file in private mode holds the modes, so any code that opens the
     * same name shares them; the list position uses the activity's own getPreferences file
     * instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.MELTEREL.AudioActivity", 0);
    }

    /**
     * The saved preference wins. Because getSavedRepeatMode returns OFF when nothing is stored,
     * the playlist, service and OFF fallbacks apply only when no preferences object is available.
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
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        // valueOf throws IllegalArgumentException if the stored string is not one of the enum's
        // names.
        return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(0);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's player state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(0);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * True whenever the service holds an equal playlist, whatever its playback state; callers use
     * it to decide whether service events and controls belong to this screen.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules it
        // out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in refreshInProgress and
     * onCreateOptionsMenu replays it; once the item is expanded, the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshInProgress = false;
    }

    /**
     * Looks up the seek bar again on each call. When the service holds this playlist, it enables
     * the bar, sets its range to the track duration, updates the times and title, starts the
     * progress loop while playing and installs a listener that seeks on user drags. Otherwise it
     * resets every control to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when the view was dropped,
                    // nothing was shown yet, or the no_track text is showing, so an error title
                    // set by a broadcast stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Seeks only for user drags, and only while the service still holds this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so rows lose any playing or paused marks.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent starts,
     * because the service reads it from there.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.MELTEREL.Audio445425.PlaylistManager.action.SAVE", null, this, Audio445425_PlaylistManager.class);

        serviceIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445425_playlist.json");
        Audio445425_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void stopBlinking() {
        // The time text is left visible, because the blinker may have stopped it while it was
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a reloaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist centralPlaylist = audioService.getPlaylist();

            if (centralPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist has the same order as this screen's current one, the
                // new playlist keeps its own current index. Otherwise the sync goes ahead only for
                // an equal playlist, and the index is carried over.
                if (!centralPlaylist.hasSameOrder(playlist)) {
                    if (!centralPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int trackIndex = centralPlaylist.getCurrentIndex();

                    // The service's own index is trusted only if its item is the one actually
                    // playing; otherwise the playing item is looked up in the new playlist, first
                    // as an item and then by uri, with -1 when nothing is playing.
                    if (trackIndex == -1 || !AudioItem.areSame(centralPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // A negative index, such as -1 for no adapter position, is ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int positionIndex) {
        if (playlist != null && playlist.isValidIndex(positionIndex)) {
            AudioItem item = playlist.getItem(positionIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, positionIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs a phone radio as well as the flag, matching the check in
            // setAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, positionIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, positionIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, positionIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, positionIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio445425_activity_title);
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
        return getResources().getStringArray(com.MELTEREL.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and a fixed style string.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If writing is now allowed, the pending action continues with the storage-permission
        // step; otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index (0
     * without a playlist); pause and stop only send service actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    startIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist;
                // otherwise they move the local selection and redraw the list without playing
                // anything.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles between the two shuffle modes, starting from the effective mode that
                // getShuffleMode reports.
                Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String msgText = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? getString(R.string.audio_shuffle_is_off) : getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, msgText);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode oldMode = getRepeatMode();
                Playlist.RepeatMode newMode;
                String msgText;

                // Cycles off, one track, all tracks, then back to off, with a toast naming the new
                // mode.
                switch (oldMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        msgText = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, msgText);
                        break;

                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        msgText = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, msgText);
                        break;

                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        msgText = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, msgText);
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group id the action; -1 and unknown groups go
     * to the superclass. Track info (6) stores the item and shows progress dialog 3, whose
     * onPrepareDialog starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            Intent sendIntent;

            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }

                    break;

                case 4:
                    if (shareAllowed) {
                        // Shares the item's now-playing text as plain text; the app-name fallback
                        // is used when that text is empty.
                        sendIntent = null;

                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(itemId);

                            if (selectedItem != null) {
                                String nowPlayingText = buildNowPlayingText(selectedItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ActivityUtils.getAppName(this, sourceId));
                                }

                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;

                case 3:
                    // Each sound type first needs the write-settings grant and then
                    // external-storage permission; both routes reach setAsSound with the same
                    // request code.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }

                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }

                    break;

                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }

                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);
                        String itemTitle;

                        // Download-then-play, only for remote items that are not live streams. A
                        // PendingIntent wraps a PLAY intent carrying the index, playlist id,
                        // manager prefix, title and a pending load intent, so the service can
                        // reload this playlist later. The cache service fires it when the download
                        // completes.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // Separate ids from IdGenerator give the two PendingIntents distinct
                            // request codes, so a later action's PendingIntent is not matched to
                            // an earlier one.
                            int requestId = IdGenerator.next();
                            Playlist actionPlaylist = playlist;
                            itemTitle = selectedItem.title;
                            Intent indexIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);

                            indexIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", itemId);
                            indexIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

                            if (actionPlaylist != null) {
                                indexIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", actionPlaylist.id);
                            }

                            indexIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445425_PlaylistManager.getActionPrefix());

                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                indexIntent.putExtra("com.MELTEREL.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio445425_PlaylistManager.createLoadIntent(this, "Audio445425_playlist.json");
                            indexIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestId, indexIntent, 0);

                            if (playIntent != null) {
                                // With the cache service bound, the download is started directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY set starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, playIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case 12:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);

                        // Queues a download without autoplay, again only for remote items that are
                        // not live streams; a bound service is called directly, otherwise an
                        // intent is sent.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selectedItem.uri);
                            } else {
                                sendIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
                                sendIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                                startService(sendIntent);
                            }
                        }
                    }

                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback here.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    break;

                case 19:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                sendIntent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
                                startService(sendIntent);
                            }
                        }
                    }

                    break;

                case 16:
                    // Pauses only when the chosen row is the current track of the service's copy
                    // of this playlist; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        if (needUpdate) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(sendIntent);
                        }
                    }

                    break;

                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 17:
                    // Stops only when the chosen row is the service's current track of this
                    // playlist.
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        if (needUpdate) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(sendIntent);
                        }
                    }

                    break;

                case 18:
                    // Resets saved progress to zero. For the current track, the service also seeks
                    // to 0. The list is redrawn only if something was actually reset, which for
                    // other rows needs the bound cache service.
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean progressReset = false;

                        if (needUpdate) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }

                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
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

    /**
     * Inflates the controls, wires the buttons and list, restores saved state and reads the
     * autoplay request, then gets a playlist. An expandable one is loaded asynchronously through
     * the manager service; otherwise it is built at once from the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio445425_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML rather than
            // taking one from the stub.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = ActivityUtils.getThemeColor(this);
        }

        boolean delayReset = false;

        // A pending info fetch counts as showing track info, and that combined flag becomes
        // delayReset, which changes the maximum age passed to the playlist load below.
        if (savedInstanceState != null) {
            boolean showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                showTrackInfo = true;
            }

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

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            delayReset = showTrackInfo;
        }

        Intent startIntent = getIntent();

        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // If the manager is already loading, no second load is started. A fresh start only
        // recomputes whether the playlist is expandable and resumes the spinner if an expand is
        // running; the pending broadcast delivers the playlist.
        if (!Audio445425_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.MELTEREL.R.array.Audio445425_track_types, com.MELTEREL.R.array.Audio445425_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is one day; while track info is showing or being restored, 0 is
                // passed instead.
                long maxAge = !showingTrackInfo && !delayReset ? 86400000L : 0L;
                loadSavedPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio445425/playlist_20";
                expander = expander.addTracks(this, com.MELTEREL.R.array.Audio445425_track_files, com.MELTEREL.R.array.Audio445425_track_titles, com.MELTEREL.R.array.Audio445425_track_descriptions, com.MELTEREL.R.array.Audio445425_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.MELTEREL.R.array.Audio445425_track_types, com.MELTEREL.R.array.Audio445425_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio445425_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 colours the controls from the toolbar theme until onToolbarSwatchReady supplies a
        // real colour.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs: 2 is track info, filled by onPrepareDialog on each show, and 3 is the
     * indeterminate progress shown while details load. removeDialog(3) in other paths discards
     * dialog 3 so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog with a fetch in flight cancels the task and
                    // clears the pending item, so no track-info dialog follows.
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced onto the toolbar as an icon when allowed and removed from the menu
        // otherwise.
        if (optionsShareAllowed) {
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

        // The refresh item is kept only for expandable playlists; a refresh requested before the
        // menu existed is replayed now that refreshItem is set.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the info fetch and drops the service reference before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled falls to false for unknown items, for repeat choices without a playlist and after
     * either shuffle choice, so the superclass also sees those.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;

        switch (itemId) {
            // This screen always reports that there is no current track to jump to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share:
                String nowPlayingText = "";

                // The service's now-playing text is used unless it is empty or the no_track text,
                // with a remote item's uri appended. Without a service track, the playlist's
                // current item is used; failing both, the app name fills the message.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ActivityUtils.getAppName(this, sourceId));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, station, description) is shown with its heading and
        // divider only when its text is non-empty; a missing title shows the track_has_no_title
        // text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after the new description
                            // text has been laid out.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. A live stream is queried only when its
            // uri differs from lastHtml, otherwise shown with empty stream info. An asset is read
            // through a file descriptor, and anything else by URL. All routes finish in
            // showTrackInfo or the track-info load callback.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isHtmlChanged(item.uri)) {
                        pendingItem = item;
                        RemoteInfoTask.ResultListener callback = new RemoteInfoTask.ResultListener() {
                            public final void onResult(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio445425TrackInfoLoadCallback callback = new Audio445425TrackInfoLoadCallback(this, item);

                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;

                        try {
                            String itemPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Assets are stored under the playlist folder when one is set, so the
                            // uri is prefixed with it before opening.
                            if (folder != null && !"".equals(folder)) {
                                itemPath = folder + "/" + itemPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(itemPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);

                                        if (item != null) {
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        pendingTask = task;
                        String itemPath = item.uri;
                        task.execute(new String[]{itemPath});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the submenu entries matching the current effective shuffle and repeat modes each time
     * the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;

                    default:
                        subId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = subMenu.findItem(subId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The codes are the ones passed by startSaveWithPermission; the track comes from
        // pendingTrackIndex, and a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, ads are reset and the manager's last status is read: an expanded
     * playlist is expanded again, while a saved one is reloaded if under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio445425_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(86400000L);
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
        // Records that the instance is kept across a configuration change; onPause clears the
        // flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending; onCreate treats its presence as showing
        // track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description scroll offset is read from the live dialog view only while it is
        // showing; otherwise the last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services once per start, registers the
     * three local receivers, then resets or syncs the controls. At this point audioService is
     * often still null, which gives the no-track state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending keeps a second onStart from binding again while the first bind is still
        // outstanding.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent startIntent = new Intent("com.MELTEREL.audio.action.START", null, Audio445425.this, AudioService.class);
            startIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, Audio445425.this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only when absent, and onStop clears the field after
        // unregistering, so registrations do not pile up.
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
            IntentFilter ringtoneFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.MELTEREL.Audio445425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.MELTEREL.Audio445425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.MELTEREL.Audio445425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.MELTEREL.Audio445425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.MELTEREL.Audio445425.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds both services, unregisters receivers and stops blinking. The cached title and seek
     * bar views are also dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio445425_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int bodyColor) {
        // -1 means the swatch has no main colour, so only bodyColor is applied.
        if (mainColor != -1) {
            toolbarColor = mainColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the controls from service broadcasts, ignoring all of them unless the service
     * currently holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                // The state extra is an enum name; valueOf throws on a missing or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // A full refresh picks up duration, position and the progress loop for the
                        // new track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                }

                // Every state change redraws the list so row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                }
            } else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string; while the service is stopped and some
                // other title is showing, a blank title replaces the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");

                // Service errors are shown in place of the track title.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Takes load and expand results from the manager service: the new playlist replaces this
     * screen's, keeps the current modes and is synced into the audio service. The list, indicators
     * and controls are then refreshed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needRestart = false;

            if ("com.MELTEREL.Audio445425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old local one; if they matched (or the service had none), the service is
                // switched to the new instance below.
                boolean needUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap so the loaded playlist takes the effective
                // modes rather than whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio445425_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved straight back, which refreshes the
                    // manager's stored copy.
                    savePlaylist();
                    needRestart = needUpdate;

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.MELTEREL.Audio445425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved playlist exists, it is rebuilt from the resources instead.
                expandPlaylist();
            } else if ("com.MELTEREL.Audio445425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save, since the expand request already asked
                // the manager to save afterwards; the spinner stops whether or not a playlist
                // arrived.
                boolean needUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio445425_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    needRestart = needUpdate;

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.MELTEREL.Audio445425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.MELTEREL.Audio445425.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING leads to any
                    // action here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and the service's playback state. It returns true when any record changed, and onPostExecute
     * then redraws the list unless the pass was cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio445425 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean downloadsChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                // When storage is unavailable, autoCache is false and every cached file counts as
                // missing, so cached flags are cleared.
                boolean autoCache = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For another playlist an empty item is used, so no row matches as current.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String filePath = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            CacheItem cacheItem;

                            if (activity.audioCacheService.hasEntry(filePath)) {
                                cacheItem = activity.audioCacheService.getCacheItem(filePath);

                                // A cached flag without its file on disk is cleared; a DOWNLOADED
                                // record gets the flag when its file exists and drops back to NONE
                                // when it does not.
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = autoCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setCachedFlag(filePath, false);
                                        downloadsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = autoCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (cacheFileExists) {
                                        activity.audioCacheService.setCachedFlag(filePath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }

                                    downloadsChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With downloads allowed, queued remote non-stream items are
                                // handed to the cache service again; PLAYING or STREAMING marks on
                                // anything but the service's current item become STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                        downloadsChanged = true;
                                    }
                                }
                            }

                            // The current item is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused; other states leave its record as it was.
                            if (isSamePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(filePath, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    downloadsChanged = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    downloadsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file-existence checks run, and no playback
                    // states are touched.
                    int playlistSize = playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String filePath = item.uri;
                            CacheItem cacheItem;

                            if (activity.audioCacheService.hasEntry(filePath)) {
                                cacheItem = activity.audioCacheService.getCacheItem(filePath);

                                if (cacheItem.cached) {
                                    boolean cacheFileExists = autoCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setCachedFlag(filePath, false);
                                        downloadsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = autoCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (cacheFileExists) {
                                        activity.audioCacheService.setCachedFlag(filePath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }

                                    downloadsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return downloadsChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean downloadsChanged = (Boolean) result;

            // A cancelled pass leaves the list untouched, even if it changed records before
            // stopping.
            if (!isCancelled()) {
                if (downloadsChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

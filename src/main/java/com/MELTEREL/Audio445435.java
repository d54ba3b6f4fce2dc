/*
 * Displays one audio playlist as a RecyclerView list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService and download caching through a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or requested
 * from the Audio445435_PlaylistManager service, whose local broadcasts PlaylistManagerReceiver
 * turns into a new playlist that is then reconciled with the one the audio service already holds.
 * AudioServiceReceiver keeps the seek bar, time labels, title and play/pause buttons in step with
 * service broadcasts, but only while the service plays this activity's playlist, and CacheSyncTask
 * reconciles cache entries with files on disk off the main thread. Shuffle and repeat modes are
 * saved in shared preferences and take precedence over the playlist's own. Services are bound and
 * receivers registered in onStart and released in onStop, and the service fields stay null until a
 * connection arrives.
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

public class Audio445435 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable
     * consults it with the "material" key.
     */
    private static AndromoActivity.ParentChecker androidMenuHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the content of the track info dialog (id 2) so onPrepareDialog can
     * rebuild it, and onSaveInstanceState and onCreate carry them across activity recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog (id 3) is fetching; non-null means a lookup is
     * pending, and it is saved under "GettingTrackInfo" so a recreated activity restarts the
     * lookup.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task; cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info request failed; isNewHtml compares against it so the
     * same URI is not fetched again. Volatile so a write made on another thread is seen by the
     * main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the list refreshes; both paths
     * clear it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation then. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK and cancel
     * listeners, saved across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AdHelper cacheConnectionState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks the colour as not yet resolved; onCreate fills it from the theme on first creation.
     */
    int defaultThemeColor = -1;
    /**
     * pendingType and pendingPosition carry a context-menu request (type 1, 2 or 3, list position)
     * across the write-settings and storage permission prompts; -1 in either means nothing is
     * pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerPreference = PlayerType.STREAM;
    private Toast statusToast = null;
    /**
     * Starting tints for playback controls and indicators until applyToolbarColor replaces them
     * with theme or toolbar colours.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * Connected is set by the service callback; binding is set while a bind request is in flight
     * so onStart does not bind a second time before the callback arrives. onStop clears both after
     * unbinding.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches that decide which context-menu and action-bar entries are offered and
     * whether their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Flipped on each blinker tick so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posted runnables run there; used to show
     * or remove dialogs from lookup callbacks.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * whichever comes first, the service connection or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect, takes the AudioService from the binder, refreshes the controls, then reconciles
     * playlists: if the service already holds an equivalent non-empty playlist, this activity
     * adopts that instance; if the service holds none, it is given this one without autostart.
     * Pending autoplay is served last, once both sides share a playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder exposes the service through serviceRef; get() may yield null, which is
            // why the later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            audioServiceConnected = true;
            // Runs before playlists are reconciled, so the controls first reflect whatever the
            // service is already doing.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkStatusRunnable != null) {
                    blinkStatusRunnable.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both lists are the same per isSameAs, the local field and the adapter
                    // switch to the service's instance, so index and state changes the service
                    // makes show up in the list directly.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it receives this one;
                    // autostart is off so nothing plays until the user or an autoplay request
                    // asks.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // Autoplay restarts only when the service is stopped, or paused on a different
                // playlist. Example: service paused on this same playlist, autoPlayTrack 2:
                // nothing is played and the paused track is kept, but the request is still
                // consumed.
                if (autoPlayTrack >= 0) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The effective modes prefer the saved preferences, so the indicators match what the
            // user last chose even if the service playlist differs.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            audioServiceConnected = false;
        }
    };

    /**
     * Binds the cache service, points it at the shared cache file, merges this activity's own
     * cache file in, and then starts a cache sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio445435_cache.dat");
            // The sync starts only here and in refreshList; CacheSyncTask reports no change while
            // audioCacheService is null, so a sync started before this connection has nothing to
            // reconcile.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Clearing the bound flag stops onStop from unbinding a connection that is already
            // gone.
            cacheConnectionState = null;
        }
    };

    // Toggles the current-time label while playback is paused
    private Blinker blinkStatusRunnable = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run shows or hides the label from blinkVisible and then flips it, so
                // consecutive runs alternate; the interval comes from Blinker.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays, moving the seek bar and current-time
     * label. It reposts itself through the seek bar, so the chain ends once playback stops or
     * onStop nulls seekBar.
     */
    private Runnable seekProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has no position to report; the label then
                    // reads "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: title with artist, album and year in brackets, then the
     * URI for remote items, wrapped in the listening_to string. Example: title "Song", artist "A",
     * no album, year "1999", remote at uri U gives "Song (A, 1999) U". A titleless item uses its
     * URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String search = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of artist, album and year is
                // non-empty, and only the present parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(itemTitle).append(" (");
                    if (hasArtist) {
                        stringBuilder.append(artist);
                        if (hasAlbum) {
                            stringBuilder.append(", ").append(album);
                        }
                        if (hasYear) {
                            stringBuilder.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        stringBuilder.append(album);
                        if (hasYear) {
                            stringBuilder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        stringBuilder.append(year);
                    }
                    stringBuilder.append(")");
                    itemTitle = stringBuilder.toString();
                }
                // Remote items get their URI appended after a space so the recipient can open the
                // stream; local items share only the text.
                if (item.isRemote()) {
                    search = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    search = itemTitle;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    search = item.uri;
                }
            }
        }
        // The result always passes through the listening_to format string, even when search stays
        // empty.
        return getString(com.MELTEREL.R.string.listening_to, search);
    }

    /**
     * Records the request, then asks for external storage write permission if it is missing. With
     * a rationale due, a confirm dialog comes first; its OK button (which == -1) issues the
     * request, and any other outcome clears the pending values. The request code is the type (1, 2
     * or 3), so onRequestPermissionsResult can finish the save.
     */
    private void requestStoragePermissionFor(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        // checkSelfPermission returns 0 when granted, so any other value sends the flow to a
        // permission request and the method returns early.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.MELTEREL.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -1:
                                        ActivityCompat.requestPermissions(Audio445435.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                        return;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // The result arrives later in onRequestPermissionsResult; pending values stay set
            // until then.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Permission is already held, so the save runs now. Types 1 and 2 keep their number, and
        // type 3 becomes sound type 4, the value saveAsSound and getSoundTypeLabel use for alarms.
        switch (type) {
            case 1:
                saveAsSound(position, 1);
                break;
            case 2:
                saveAsSound(position, 2);
                break;
            case 3:
                saveAsSound(position, 4);
                break;
            default:
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, accepting a copy no older
     * than ms milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the latter triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long ms) {
        Intent intent = new Intent("com.MELTEREL.Audio445435.PlaylistManager.action.LOAD",
                null, this, Audio445435_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445435_playlist.json");
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
        startService(intent);
    }

    /**
     * Receives a finished info lookup; clears the pending state and posts the UI work so it runs
     * on the main thread. There it closes the progress dialog (3), fills the trackInfo fields and
     * opens the info dialog (2), whose content onPrepareDialog builds from those fields.
     */
    private void showTrackInfo(AudioItem item, StreamInfo si) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio445435.this.removeDialog(3);
                    String newPost;
                    // A non-empty StreamInfo adds the live song title under the item title,
                    // separated by two line separators, plus a block of status and listener
                    // counts.
                    if (si != null && si != StreamInfo.empty()) {
                        String CrLf = System.getProperty("line.separator");
                        if (si.getSongTitle().length() > 0) {
                            Audio445435.this.trackInfoTitle = item.title + CrLf + CrLf + si.getSongTitle();
                        } else {
                            Audio445435.this.trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text, zero the offline text; the
                        // block then lists current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        newPost = Audio445435.this.getString(si.status != 0 ? com.MELTEREL.R.string.metadata_status_online
                                : com.MELTEREL.R.string.metadata_status_offline);
                        StringBuilder sb = new StringBuilder();
                        sb.append(newPost).append(CrLf).append(Audio445435.this.getString(com.MELTEREL.R.string.metadata_current_listeners,
                                Integer.valueOf(si.currentListeners), Integer.valueOf(si.uniqueListeners))).append(CrLf);
                        sb.append(Audio445435.this.getString(com.MELTEREL.R.string.metadata_peak_listeners, Integer.valueOf(si.peakListeners))).append(CrLf);
                        sb.append(Audio445435.this.getString(com.MELTEREL.R.string.metadata_max_listeners, Integer.valueOf(si.maxListeners))).append(CrLf);
                        sb.append(Audio445435.this.getString(com.MELTEREL.R.string.metadata_bitrate, Integer.valueOf(si.bitrate)));
                        newPost = sb.toString();
                    } else {
                        Audio445435.this.trackInfoTitle = item.title;
                        newPost = "";
                    }

                    // Artist, album and year are cleared so values from an earlier file lookup do
                    // not show with this item, and the scroll position starts at the top.
                    Audio445435.this.trackInfoShoutcast = newPost;
                    Audio445435.this.trackInfoArtist = "";
                    Audio445435.this.trackInfoAlbum = "";
                    Audio445435.this.trackInfoYear = "";
                    Audio445435.this.trackInfoDescription = item.description;
                    Audio445435.this.trackInfoScrollY = 0;
                    Audio445435.this.showingTrackInfo = true;
                    Audio445435.this.showDialog(2);
                    Audio445435.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows SHUFFLE tinted with controlColor and SEQUENTIAL with indicatorColor and the shuffle
     * icon; the SHUFFLE case leaves the current drawable in place.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int light;
        ImageButton shuffleButton = (ImageButton) findViewById(com.MELTEREL.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.MELTEREL.R.drawable.ic_shuffle_black_24dp));
                    light = indicatorColor;
                    break;
                case SHUFFLE:
                    light = controlColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.MELTEREL.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(light, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
     * turning shuffle on, then updates the indicator and stores the mode name under
     * "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only if its order differs from the freshly
                // shuffled local list, or when there is no local list, so a service playlist
                // already in the same order is not shuffled a second time.
                boolean refresh = false;
                if (playlist != null) {
                    refresh = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    refresh = true;
                }
                if (refresh) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // commit writes synchronously, so getEffectiveShuffleMode called right after already sees
        // the new mode; the toast is skipped for null or empty text, as the options-menu callers
        // pass null.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Chooses the repeat icon and tint per mode: OFF uses the plain icon with indicatorColor,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both ending tinted with
     * controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int light;
        ImageView repeatButton = (ImageView) findViewById(com.MELTEREL.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.MELTEREL.R.drawable.ic_repeat_black_24dp));
                    light = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.MELTEREL.R.drawable.ic_repeat_one_black_24dp));
                    light = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.MELTEREL.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, com.MELTEREL.R.attr.colorPrimary));
                    light = controlColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.MELTEREL.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(light, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, then the local playlist, then the indicator, and stores its
     * name under "REPEAT_MODE" for readSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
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
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The same click listener handles both buttons, so callers tell them apart by which: -1 for
     * OK, any other value for cancel. Back or outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cl) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cl).create().show();
    }

    /**
     * Shows exactly one of play and pause; views are looked up lazily and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and the service is on this playlist. Example: the service
        // plays another activity's playlist, so isPlaying is true but play stays visible here.
        boolean playVisible = !isPlaying || !isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.MELTEREL.R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.MELTEREL.R.id.pause);
        }
        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    // Returns true if the file at the given cache path exists
    private boolean isCachedFileAvailable(String fileName) {
        // Null or empty names return false without touching the disk; the path comes from the
        // cache service, so nothing is found while it is unbound.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Only one failing URI is remembered, so after a failure on another stream the first one may
     * be tried again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains the need, and on OK opens the system screen that lets this package modify settings,
     * with request code 50. onActivityResult then continues with the storage permission step if
     * the grant was given.
     */
    private void requestWriteSettingsFor(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(com.MELTEREL.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1: {
                                // The data URI names this package so the settings screen opens on
                                // its own entry.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.MELTEREL"));
                                Audio445435.this.startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // Applies the service's playlist state to a freshly loaded playlist before handing it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has a playlist whose order differs from the current local one, the new
        // list is handed over only if it matches the service's list per isSameAs, and then with
        // the service's current track mapped into it. A service with no playlist receives the new
        // one directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.hasSameOrder(playlist)) {
                    // Returning here leaves the service on its own, unrelated playlist and never
                    // hands it the new one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item the service
                    // is playing; otherwise the item is located in the new list by identity, then
                    // by URI. Example: service current item at index 4 with index -1 stored, found
                    // at 3 in the new list, so index 3 is used.
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An unresolved position (-1) leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Copies the player state so rows and the saved state show the service's real
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition 0 makes the next playback begin at the start of the track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses a single Toast, changing its text, so quick successive messages do not queue up
     * behind each other; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Resolves the control colour and a derived indicator colour, then tints play, pause,
     * previous, next, title and time labels with the first and the shuffle and repeat indicators
     * with the second. A value of -1 takes the colour from the theme named by the toolbar_theme
     * attribute; any other value is used as it is.
     */
    private void applyToolbarColor(int toolbarSwatch) {
        int paletteTheme;
        // If the theme attribute is missing, controlColor keeps its current value and the -1
        // argument is not applied.
        if (toolbarSwatch == -1) {
            paletteTheme = ThemeUtils.resolveResourceId(this, com.MELTEREL.R.attr.toolbar_theme);
            if (paletteTheme != 0) {
                toolbarSwatch = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, paletteTheme));
                controlColor = toolbarSwatch;
            }
        } else {
            controlColor = toolbarSwatch;
        }

        // Starts as controlColor so it falls back to that when the theme lookup below finds no
        // toolbar theme.
        indicatorColor = controlColor;
        paletteTheme = ThemeUtils.resolveResourceId(this, com.MELTEREL.R.attr.toolbar_theme);
        if (paletteTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, paletteTheme), controlColor);
        }

        ImageView playButton = (ImageView) findViewById(com.MELTEREL.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(com.MELTEREL.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(com.MELTEREL.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        TextView currentTimeText = (TextView) findViewById(com.MELTEREL.R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(controlColor);
        }

        ImageView previousButton = (ImageView) findViewById(com.MELTEREL.R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(com.MELTEREL.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(com.MELTEREL.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(com.MELTEREL.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalLabel = (TextView) findViewById(com.MELTEREL.R.id.time_total);
        if (totalLabel != null) {
            totalLabel.setTextColor(controlColor);
        }
    }

    /**
     * Validates storage, playlist, index and item, then asks SetRingtoneService to store the item
     * as the given sound type (1 ringtone, 2 notification, 4 alarm). Each failure ends with a long
     * toast instead; the service's outcome comes back through SetRingtoneReceiver.
     */
    private void saveAsSound(int position, int ringtoneType) {
        AudioItem item = null;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams have no fixed file to store, so they are refused for every
                    // sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.MELTEREL.R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, com.MELTEREL.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Reached when the position is out of range or the playlist holds null there.
                Toast.makeText(this, com.MELTEREL.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.MELTEREL.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else {
            Toast.makeText(this, getString(com.MELTEREL.R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.MELTEREL.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the playlist to position and, when the adapter has an item there and the service is
     * available, hands the playlist to the service and sends a play intent for that index. With a
     * null adapter or service only the index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must already exist, as it does after onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Passing the playlist first keeps the TRACK_INDEX extra pointing into this list,
            // whatever the service held before.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // The action and class come from the live service instance, so the intent reaches the
            // running service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle find it again.
            trackTitleView = null;
            // If the connection is not up yet, the same play intent is used to bind, and the UI
            // refreshes when onServiceConnected runs; otherwise it refreshes now.
            if (!audioServiceConnected) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.MELTEREL.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to label strings; any other value throws, and the callers only
     * pass those three.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        int stringID;
        switch (ringtoneType) {
            case 1:
                stringID = com.MELTEREL.R.string.ringtone;
                break;
            case 2:
                stringID = com.MELTEREL.R.string.notification_sound;
                break;
            case 4:
                stringID = com.MELTEREL.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringID);
    }

    /**
     * statusText is kept even when the view is missing, so it is still saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.MELTEREL.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service, which saves it
     * afterwards. The expander is registered as the manager's current playlist before the EXPAND
     * intent goes out, so the service works on a list carrying this activity's key, owner class
     * and current modes. Completion arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent localIntent = new Intent("com.MELTEREL.Audio445435.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio445435_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio445435/playlist_22";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio445435_PlaylistManager.setCurrentPlaylist(expander.build());
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", com.MELTEREL.R.array.Audio445435_track_files);
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", com.MELTEREL.R.array.Audio445435_track_titles);
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.MELTEREL.R.array.Audio445435_track_descriptions);
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.MELTEREL.R.array.Audio445435_track_types);
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445435_playlist.json");
        localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        // Starts the refresh spinner now, or flags it for when the menu exists; PLAYLIST_EXPANDED
        // or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use (this activity serving as all three listeners) or gives the
     * existing one the new playlist, restores the scroll position, restarts the cache sync and
     * serves any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.MELTEREL.R.layout.audio_list_row_audio445435));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            startCacheSync();
            if (playlist != null && audioService != null) {
                boolean same;
                // Autoplay runs only if the service is stopped, or paused on a different playlist.
                // Example: autoPlayTrack 5, service paused on this playlist: nothing plays, but
                // autoPlayTrack is reset and autoPlayPending cleared.
                if (autoPlayTrack >= 0) {
                    same = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    same = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrackAt(0);
                    }
                } else {
                    // Neither autoplay request is pending, so the flag reset below is skipped.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Starts a pass that reconciles the cache states with the playlist, in place of one still
     * running.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the running task; a cancelled task's onPostExecute also skips
        // the adapter update, so only the newest pass refreshes the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads playlist and services through this reference from its background thread,
        // so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Mode 0 is private mode; this named file holds the shuffle and repeat choices, while list
     * position uses the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.MELTEREL.AudioActivity", 0);
    }

    /**
     * readSavedRepeatMode supplies OFF when nothing is stored, so the playlist and service
     * fallbacks are reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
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
     * Same precedence as the repeat mode: saved preference, else the local playlist, else the
     * service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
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
     * The stored value is an enum name written by setRepeatMode; valueOf throws
     * IllegalArgumentException for a string that is not a RepeatMode name.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Reads back the name setShuffleMode stored under "PLAYLIST_MODE"; a string that names no
     * ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int myPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(myPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for instance an empty list, and is stored as 0 so
            // restoreListPosition scrolls to the top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service exists and holds a playlist equal to this one per isSameAs; it
     * gates most of the playback UI updates.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 settings permission is granted at install time, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Phone type 0 means no radio, so ringtones are refused; a missing TelephonyManager is treated
     * as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == 0) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * "mounted" is the state Environment reports when external storage can be read and written.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item is not there yet, the request is kept in refreshAnimating for
     * onCreateOptionsMenu; otherwise the item's action view is expanded now and the flag cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Rebuilds the playback controls from the service. With no service or another playlist
     * playing, everything is reset to the no-track state; otherwise the seek bar range, position,
     * times and title come from the service, polling starts if it is playing, and a seek listener
     * is attached.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(com.MELTEREL.R.id.seekbar);
        if (seekBar != null) {
            // The adapter is refreshed too, so rows stop showing a playing marker for this list.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.MELTEREL.R.string.no_track));
                startStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            int position;
            // Without a loaded track only the progress is reset; the duration and labels keep
            // their last values.
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service text replaces the title only when none is shown or it is the
                // no_track placeholder, so text set by NOW_PLAYING_TEXT_CHANGED broadcasts is
                // kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(com.MELTEREL.R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from getPosition or getDuration means no value, and the matching label shows
                // "0:00".
                position = audioService.getPosition();
                String currentTime;
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                position = audioService.getDuration();
                String totalTime;
                if (position != -1) {
                    totalTime = TimeFormatter.format(position);
                } else {
                    totalTime = "0:00";
                }
                setTotalTime(totalTime);

                // Starts the once-a-second polling loop of seekProgressRunnable.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekProgressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags act; the seek reaches the service only when it plays this
                    // playlist, otherwise just the label moves.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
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
        }
    }

    /**
     * Publishes the playlist to the manager before starting SAVE, so the service has the list to
     * write into the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445435.PlaylistManager.action.SAVE",
                null, this, Audio445435_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445435_playlist.json");
        Audio445435_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and leaves the time label visible; used whenever playback is not paused.
     */
    private void startStatusBlink() {
        if (blinkStatusRunnable != null && currentTimeView != null) {
            blinkStatusRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the tapped row; negative positions, such as a row no longer in the adapter, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id names the action and the item id carries
     * the row position, which onContextItemSelected reads back; track info is offered only when
     * the row holds an item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.MELTEREL.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.MELTEREL.R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, com.MELTEREL.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, com.MELTEREL.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, com.MELTEREL.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, com.MELTEREL.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.MELTEREL.R.string.Audio445435_activity_title);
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

    /**
     * Decided by the shared static checker for the "material" layout key.
     */
    @Override
    protected boolean isParentReachable() {
        return androidMenuHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsFor. With the grant, the pending request
     * continues to the storage permission step; without it, the pending values are dropped. super
     * runs in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestStoragePermissionFor(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the playback buttons. Play hands the playlist to the service and plays its current
     * index; previous and next go to the service only when it plays this playlist, otherwise they
     * move the local index and redraw. Shuffle toggles and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.MELTEREL.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is requested.
                    int playlistPosition = 0;
                    if (playlist != null) {
                        playlistPosition = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlistPosition);
                    intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.MELTEREL.R.id.pause) {
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
            } else if (id == com.MELTEREL.R.id.stop) {
                if (audioService != null) {
                    Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent3);
                }
            } else if (id == com.MELTEREL.R.id.prev) {
                // When another playlist is playing, previous and next only move this list's
                // selection and do not touch the service.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent4 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent4);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.MELTEREL.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.MELTEREL.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent5 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent5);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.MELTEREL.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.MELTEREL.R.id.indicator_shuffle) {
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.MELTEREL.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.MELTEREL.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.MELTEREL.R.id.indicator_repeat) {
                // Each press advances one step in the cycle and shows a toast naming the new mode.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.MELTEREL.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.MELTEREL.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.MELTEREL.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the long-press choice: the group id picks the action and the item id is the row
     * position. Groups 1 to 3 set a sound after the write-settings and storage permission steps, 4
     * shares, 6 fetches track info, and 11 to 19 handle cache download, playback and reset
     * actions. Handled items return true even when the feature flag stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getGroupId();
        int id = item.getItemId();
        Intent i;
        // Item id -1 carries no row position, so the framework handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (menuId) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is needed first; once granted, onActivityResult
                    // continues to the storage permission step.
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, id);
                    } else {
                        requestWriteSettingsFor(1, id);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, id);
                    } else {
                        requestWriteSettingsFor(2, id);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, id);
                    } else {
                        requestWriteSettingsFor(3, id);
                    }
                }
                break;
            // Shares the item's now-playing text through a plain text SEND intent; if the text is
            // empty, the app name is used in its place.
            case 4:
                if (shareEnabled) {
                    i = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        String storyText;
                        if (item2 != null) {
                            storyText = buildNowPlayingText(item2);
                            if (storyText.length() == 0) {
                                storyText = getString(com.MELTEREL.R.string.listening_to, ActivityUtils.getAppName(this, defaultThemeColor));
                            }

                            i = new Intent("android.intent.action.SEND");
                            i.setType("text/plain");
                            i.putExtra("android.intent.extra.TEXT", storyText);
                        } else {
                            Toast.makeText(this, com.MELTEREL.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.MELTEREL.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            default:
                // The remaining groups are checked in a second switch; unknown groups fall through
                // to the framework.
                switch (menuId) {
                    // Opening dialog 3 makes onPrepareDialog start the lookup for pendingInfoItem.
                    case 6:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                pendingInfoItem = item2;
                                showDialog(3);
                            }
                        }
                        break;
                    // Downloads a remote, non-live item and plays it when the download ends: a
                    // play intent for this row, playlist and title is wrapped in a PendingIntent
                    // handed to the cache service, along with a second PendingIntent that reloads
                    // the saved playlist.
                    case 11:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so the play and reload intents are not matched to each other or
                                // to earlier ones.
                                int requestCode = IdGenerator.next();
                                Playlist q = playlist;
                                String itemTitle = item2.title;
                                Intent playIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                                if (q != null) {
                                    playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", q.id);
                                }

                                playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445435_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.MELTEREL.extra.TITLE", itemTitle);
                                }

                                Intent loadIntent = Audio445435_PlaylistManager.createLoadIntent(this, "Audio445435_playlist.json");
                                playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent callback = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (callback != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent starts it with the autoplay callback
                                    // attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item2.uri, false, true, callback);
                                    } else {
                                        Intent intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.MELTEREL.extra.FROM_URI", item2.uri);
                                        intent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
                                        intent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", callback);
                                        startService(intent);
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, com.MELTEREL.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        cacheLevelupMenu(id);
                        break;
                    case 13:
                        cacheForgetMenu(id);
                        break;
                    // Both groups start playback of the chosen row.
                    case 14:
                    case 15:
                        playTrackAt(id);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        if (audioService != null && playlist != null) {
                            // Pause (16) and stop (17) act only when the row is the current track
                            // of the playlist the service is playing; for any other row nothing
                            // happens.
                            boolean forceStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                            if (forceStop) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);

                                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean forceStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                            if (forceStop) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);

                                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                        break;
                    // Rewinds the row: for the service's current track it seeks to 0 and clears
                    // the stored progress, for any other row only the stored progress is cleared,
                    // which needs the cache service.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(id), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                                changed = true;
                            }

                            // The list is redrawn only if some state was reset, so rows show the
                            // cleared progress.
                            if (changed) {
                                RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                                if (adapter2 != null) {
                                    adapter2.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                // Without a bound cache service, the deletion is sent as a DELETE
                                // intent that starts the service.
                                if (audioCacheService == null) {
                                    i = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.MELTEREL.extra.FROM_URI", item2.uri);
                                    startService(i);
                                } else {
                                    audioCacheService.deleteCachedFile(item2.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }

        return true;
    }

    /**
     * Queues a download for a remote, non-live item, directly on a bound cache service or through
     * a DOWNLOAD intent with autoplay off.
     */
    private void cacheLevelupMenu(int position) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                if (audioCacheService == null) {
                    Intent intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
                    intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    audioCacheService.queueDownload(item.uri);
                }
            }
        }
    }

    /**
     * Cancels the item's download; needs a bound cache service, as no intent is sent otherwise.
     */
    private void cacheForgetMenu(int position) {
        if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                audioCacheService.cancelDownload(item.uri);
            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores saved state, then obtains the
     * playlist. An expandable playlist is requested from the manager service; otherwise it is
     * built from resource arrays and shown at once. If the manager is still busy from an earlier
     * instance, no new request is made and its broadcast delivers the result.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.MELTEREL.R.string.Audio445435_activity_title);
        ViewStub stub = (ViewStub) findViewById(com.MELTEREL.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.MELTEREL.R.layout.music_controls);
            // -1 keeps the root id from the music_controls layout, which onToolbarSwatchReady
            // looks up again.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.MELTEREL.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.MELTEREL.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.MELTEREL.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.MELTEREL.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.MELTEREL.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.MELTEREL.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView = (RecyclerView) findViewById(com.MELTEREL.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultThemeColor == -1) {
            defaultThemeColor = ActivityUtils.getThemeColor(this);
        }
        boolean trackInfoPending;
        // Keys here mirror those written in onSaveInstanceState; the two must stay in sync.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup running at save time counts as pending, which forces a fresh load below.
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Kept for onServiceConnected or refreshList, whichever arrives first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The manager is idle, so a load is requested for an expandable playlist; otherwise the
        // list is built right here from the resource arrays.
        if (!Audio445435_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.MELTEREL.R.array.Audio445435_track_types, com.MELTEREL.R.array.Audio445435_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; when the track info dialog is showing or pending the
                // limit is 0.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio445435/playlist_22";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, com.MELTEREL.R.array.Audio445435_track_files,
                        com.MELTEREL.R.array.Audio445435_track_titles, com.MELTEREL.R.array.Audio445435_track_descriptions,
                        com.MELTEREL.R.array.Audio445435_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start expandability is computed here; after recreation the bundle values
            // are kept.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.MELTEREL.R.array.Audio445435_track_types,
                        com.MELTEREL.R.array.Audio445435_track_files);
            }
            // A running expansion from before recreation restarts the spinner.
            if (Audio445435_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Stream 3 is the music stream, so volume keys adjust playback volume while this activity
        // is shown.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(com.MELTEREL.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the colours from the theme until onToolbarSwatchReady supplies toolbar colours.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info view, filled later in onPrepareDialog; dismissing it clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup
     * and removes the dialog, so the next showDialog(3) builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.MELTEREL.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(com.MELTEREL.R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(com.MELTEREL.R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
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
     * Shows share as an action button when shareInActionBar is set (2 is show always) and removes
     * it otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.MELTEREL.R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem item = menu.findItem(com.MELTEREL.R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(com.MELTEREL.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.MELTEREL.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.MELTEREL.R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.MELTEREL.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(com.MELTEREL.R.id.contentAdLayout));
    }

    /**
     * Stops a running info lookup and drops the service reference; unbinding happens earlier in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Repeat items need a playlist; shuffle items leave result false, so
     * the framework also sees them. Refresh saves the scroll position and re-expands. Share uses
     * the service's now-playing text and the remote URI when a track is loaded, else the
     * playlist's current item, else the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = false;
        switch (id) {
            case com.MELTEREL.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case com.MELTEREL.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case com.MELTEREL.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case com.MELTEREL.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.MELTEREL.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.MELTEREL.R.id.goto_current_track:
                result = true;
                Toast.makeText(this, com.MELTEREL.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.MELTEREL.R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventKey();
                result = true;
                getActivityTitleForAnalytics();
                break;
            case com.MELTEREL.R.id.share:
                result = true;
                String storyText = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        storyText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    // Example: now-playing text "Song" for a remote item at uri U gives the
                    // listening_to text for "Song", a space and U; the no_track placeholder is not
                    // shared.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.MELTEREL.R.string.no_track))) {
                        storyText = getString(com.MELTEREL.R.string.listening_to, trackTitle);
                    }
                    AudioItem item3 = audioService.getCurrentItem();
                    if (item3 != null && item3.isRemote()) {
                        if (storyText.length() > 0) {
                            storyText = storyText + " ";
                        }
                        storyText = storyText + item3.uri;
                    }
                }

                if (storyText.length() == 0) {
                    storyText = getString(com.MELTEREL.R.string.listening_to, ActivityUtils.getAppName(this, defaultThemeColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", storyText);
                startActivity(shareIntent);
                break;
            case com.MELTEREL.R.id.stop:
                result = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Dialog 3 starts the lookup for pendingInfoItem: live streams through RemoteInfoTask unless
     * the URI last failed, asset files through AssetInfoTask, other files through UrlInfoTask.
     * Dialog 2 fills the info view from the trackInfo fields, hiding the heading, line and text of
     * each empty field.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                // With no pending item, such as after a cancelled lookup, the progress dialog is
                // removed instead.
                AudioItem infoItem = this.pendingInfoItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        // A stream whose last request failed skips the network and shows the
                        // item's own title and description at once.
                        if (isNewHtml(infoItem.uri)) {
                            this.pendingInfoItem = infoItem;
                            RemoteInfoTask.ResultListener streamCallback = new RemoteInfoTask.ResultListener() {
                                @Override
                                public final void onResult(StreamInfo info) {
                                    showTrackInfo(infoItem, info);
                                }

                                @Override
                                public final void onError(String html, int code) {
                                    // The failing URI is remembered so that the next request for
                                    // the same URI skips the network.
                                    lastBadHtml = infoItem.uri;
                                }
                            };
                            // Kept in infoTask so the progress dialog's cancel and onDestroy can
                            // stop it.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(streamCallback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{infoItem.uri});
                            return;
                        }
                        showTrackInfo(infoItem, StreamInfo.empty());
                        return;
                    } else {
                        this.pendingInfoItem = infoItem;
                        TrackInfoCallback fileCallback = new Audio445435TrackInfoLoadedCallback(this, infoItem);
                        // Non-asset items are looked up from their URI; assets need a file
                        // descriptor opened from the APK first.
                        if (!infoItem.isAsset()) {
                            UrlInfoTask urlTask = new UrlInfoTask(fileCallback);
                            this.infoTask = urlTask;
                            urlTask.execute(new String[]{infoItem.uri});
                            return;
                        } else {
                            AssetInfoTask task = new AssetInfoTask(fileCallback);
                            this.infoTask = task;
                            try {
                                String path = infoItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                String folderPath = path;
                                // A null or empty folder uses the URI as the asset path itself.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (!(folder == null || "".equals(folder))) {
                                    folderPath = folder + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(folderPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                                return;
                            } catch (IOException e) {
                                // An asset that cannot be opened still ends in the info dialog,
                                // showing only the title and description.
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingInfoItem = null;
                                if (this.uiHandler != null) {
                                    this.uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(infoItem, StreamInfo.empty());
                                        }
                                    });
                                }
                                return;
                            }
                        }
                    }
                } else if (this.uiHandler != null) {
                    // Posted, so the dialog is removed after the framework finishes showing it.
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            return;
        }

        // Skipped when the dialog is being prepared without info to show or before its view
        // exists.
        if (this.showingTrackInfo && trackInfoView != null) {
            String titleText;
            TextView titleText2 = (TextView) trackInfoView.findViewById(com.MELTEREL.R.id.title_text);
            if (titleText2 != null) {
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    titleText = getString(com.MELTEREL.R.string.track_has_no_title);
                } else {
                    titleText = trackInfoTitle;
                }

                titleText2.setText(titleText);
            }

            View artistHeading2 = trackInfoView.findViewById(com.MELTEREL.R.id.artist_heading);
            View artistLine2 = trackInfoView.findViewById(com.MELTEREL.R.id.artist_line);
            TextView artistText2 = (TextView) trackInfoView.findViewById(com.MELTEREL.R.id.artist_text);
            // Each field hides its heading, divider and text together when empty; the artist,
            // album, year and description blocks below follow the same pattern.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading2 != null) {
                    artistHeading2.setVisibility(View.GONE);
                }
                if (artistLine2 != null) {
                    artistLine2.setVisibility(View.GONE);
                }
                if (artistText2 != null) {
                    artistText2.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading2 != null) {
                    artistHeading2.setVisibility(View.VISIBLE);
                }
                if (artistLine2 != null) {
                    artistLine2.setVisibility(View.VISIBLE);
                }

                if (artistText2 != null) {
                    artistText2.setText(trackInfoArtist);
                    artistText2.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading2 = trackInfoView.findViewById(com.MELTEREL.R.id.album_heading);
            View albumLine2 = trackInfoView.findViewById(com.MELTEREL.R.id.album_line);
            TextView albumText2 = (TextView) trackInfoView.findViewById(com.MELTEREL.R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading2 != null) {
                    albumHeading2.setVisibility(View.GONE);
                }
                if (albumLine2 != null) {
                    albumLine2.setVisibility(View.GONE);
                }
                if (albumText2 != null) {
                    albumText2.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading2 != null) {
                    albumHeading2.setVisibility(View.VISIBLE);
                }
                if (albumLine2 != null) {
                    albumLine2.setVisibility(View.VISIBLE);
                }

                if (albumText2 != null) {
                    albumText2.setText(trackInfoAlbum);
                    albumText2.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading2 = trackInfoView.findViewById(com.MELTEREL.R.id.year_heading);
            View yearLine2 = trackInfoView.findViewById(com.MELTEREL.R.id.year_line);
            TextView yearText2 = (TextView) trackInfoView.findViewById(com.MELTEREL.R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading2 != null) {
                    yearHeading2.setVisibility(View.GONE);
                }
                if (yearLine2 != null) {
                    yearLine2.setVisibility(View.GONE);
                }
                if (yearText2 != null) {
                    yearText2.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading2 != null) {
                    yearHeading2.setVisibility(View.VISIBLE);
                }
                if (yearLine2 != null) {
                    yearLine2.setVisibility(View.VISIBLE);
                }

                if (yearText2 != null) {
                    yearText2.setText(trackInfoYear);
                    yearText2.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading2 = trackInfoView.findViewById(com.MELTEREL.R.id.shoutcast_heading);
            View shoutcastLine2 = trackInfoView.findViewById(com.MELTEREL.R.id.shoutcast_line);

            TextView shoutcastText2 = (TextView) trackInfoView.findViewById(com.MELTEREL.R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading2 != null) {
                    shoutcastHeading2.setVisibility(View.GONE);
                }
                if (shoutcastLine2 != null) {
                    shoutcastLine2.setVisibility(View.GONE);
                }
                if (shoutcastText2 != null) {
                    shoutcastText2.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading2 != null) {
                    shoutcastHeading2.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine2 != null) {
                    shoutcastLine2.setVisibility(View.VISIBLE);
                }

                if (shoutcastText2 != null) {
                    shoutcastText2.setText(trackInfoShoutcast);
                    shoutcastText2.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(com.MELTEREL.R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(com.MELTEREL.R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(com.MELTEREL.R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.MELTEREL.R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after layout; before it the scroll view has
                        // no content height and scrollTo would not move it.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.MELTEREL.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu toolbarShuffleMenu = shuffleItem.getSubMenu();
            if (toolbarShuffleMenu != null) {
                int shuffleMenuId = com.MELTEREL.R.id.shuffle_mode_on;
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMenuId = com.MELTEREL.R.id.shuffle_mode_off;
                }
                MenuItem checkedItem = toolbarShuffleMenu.findItem(shuffleMenuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.MELTEREL.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu toolbarRepeatMenu = repeatItem.getSubMenu();
            if (toolbarRepeatMenu != null) {
                int repeatMenuId = com.MELTEREL.R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMenuId = com.MELTEREL.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatMenuId = com.MELTEREL.R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = toolbarRepeatMenu.findItem(repeatMenuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending types from requestStoragePermissionFor; on a grant
     * (result 0) the matching sound type 1, 2 or 4 is saved for the pending row. An empty result
     * array, as from an interrupted request, saves nothing, and the pending values are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int permType = -1;

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    permType = 1;
                    saveAsSound(pendingPosition, permType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    permType = 2;
                    saveAsSound(pendingPosition, permType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    permType = 4;
                    saveAsSound(pendingPosition, permType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * For an expandable playlist, resets ad loading and follows the manager's saved status:
     * EXPANDED re-expands, SAVED reloads with a 24 hour age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio445435_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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

    /**
     * The flag stays set until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value onCreate reads back; the track info scroll offset is read from the
     * dialog's scroll view while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(com.MELTEREL.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services (flag 1 is BIND_AUTO_CREATE) unless a binding exists or
     * is in flight, registers the three local receivers once each, then refreshes the controls.
     * Until onServiceConnected runs, that refresh shows the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerPreference = PodcastPreferences.getPlayerType(this);
        if (!audioServiceConnected && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.MELTEREL.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, 1);
            bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, 1);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
            filter.addAction("com.MELTEREL.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.MELTEREL.Audio445435.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.MELTEREL.Audio445435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.MELTEREL.Audio445435.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.MELTEREL.Audio445435.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.MELTEREL.Audio445435.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves the playlist when the manager is idle, cancels the cache sync, unbinds both services,
     * unregisters the receivers, stops blinking and the spinner, and drops cached views so onStart
     * finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so a second save does not overlap the
        // running one.
        if (playlistExpandable && !Audio445435_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        blinkStatusRunnable.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbar colour of -1 leaves the control bar background as it is; the title colour is
     * passed on, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarHintColor, int toolbarTitleColor) {
        if (toolbarHintColor != -1) {
            toolbarColor = toolbarHintColor;
            LinearLayout musicControls = (LinearLayout) findViewById(com.MELTEREL.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.MELTEREL.R.layout.audio_main);
    }

    /**
     * Registered in onStart for ringtone-set and error broadcasts from SetRingtoneService; it
     * changes no state for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.MELTEREL.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. On load or expansion it takes the new list, gives it the
     * effective modes, reconciles it with the service, refreshes the list and indicators, and
     * reassigns it to the service if the service had no playlist or the previous one. A failed
     * load starts an expansion; an expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlist;
            if ("com.MELTEREL.Audio445435.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the local playlist is replaced, so it compares the service's
                // list with the previous one.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio445435.this.playlist));
                Playlist.RepeatMode repeatMode = Audio445435.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio445435.this.getEffectiveShuffleMode();
                playlist = Audio445435_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio445435.this.playlist = playlist;
                    // Saved preferences win over the modes stored in the loaded file.
                    Audio445435.this.playlist.repeatMode = repeatMode;
                    Audio445435.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio445435.this.playlist);

                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // The loaded list is saved again, since syncServicePlaylist may have changed
                    // its index and state.
                    Audio445435.this.savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(Audio445435.this.playlist);
                        audioService.startPosition = 0;
                    }

                    Audio445435.this.refreshPlaybackUi();
                    if (Audio445435.this.audioService != null && Audio445435.this.isPlayingCurrentPlaylist()
                            && Audio445435.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio445435.this.blinkStatusRunnable != null) {
                            Audio445435.this.blinkStatusRunnable.start();
                        }
                    }
                }
            } else if ("com.MELTEREL.Audio445435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays.
                Audio445435.this.expandPlaylist();
            } else {
                if ("com.MELTEREL.Audio445435.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio445435.this.playlist));
                    Playlist.RepeatMode repeatMode = Audio445435.this.getEffectiveRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Audio445435.this.getEffectiveShuffleMode();
                    playlist = Audio445435_PlaylistManager.getCurrentPlaylist();
                    if (playlist != null) {
                        Audio445435.this.playlist = playlist;
                        Audio445435.this.playlist.repeatMode = repeatMode;
                        Audio445435.this.playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(Audio445435.this.playlist);

                        refreshList();
                        updateShuffleIndicator(getEffectiveShuffleMode());
                        updateRepeatIndicator(getEffectiveRepeatMode());

                        if (playing) {
                            audioService.setPlaylist(Audio445435.this.playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    // Stopped even if the manager returned no playlist.
                    Audio445435.this.stopRefreshAnimation();
                } else if (!"com.MELTEREL.Audio445435.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.MELTEREL.Audio445435.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String status = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
                        if (status != null) {
                            // valueOf throws for a status string that names no PlaylistStatus.
                            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                            switch (playlistStatus) {
                                case ERROR_EXPANDING:
                                    Audio445435.this.stopRefreshAnimation();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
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
     * Applies playback broadcasts to the controls, ignoring all of them while the service plays
     * another playlist. State changes set buttons, blinking and title, then redraw the rows;
     * position, now-playing text and error broadcasts update the seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String stringState;
            if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
                stringState = intent.getStringExtra("com.MELTEREL.extra.STATE");
                intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stringState);
                switch (playbackState) {
                    // A real title is replaced by an empty one, while the no_track placeholder is
                    // left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.MELTEREL.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startStatusBlink();

                        if (statusText != null && !statusText.equals(getString(com.MELTEREL.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startStatusBlink();
                        break;
                    // Blinking the time label marks the paused state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkStatusRunnable != null) {
                            blinkStatusRunnable.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redrawn after every state change so each row's playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTime(TimeFormatter.format(newPos));
                }
            } else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder; while stopped, new text does not
                // replace a real title and an empty one is shown instead.
                String trackTitle = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(com.MELTEREL.R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(com.MELTEREL.R.string.no_track);
                }

                setTrackTitle(trackTitle);
            } else if (!"com.MELTEREL.broadcast.TRACK_CHANGED".equals(action) && "com.MELTEREL.broadcast.ERROR".equals(action)) {
                stringState = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
                if (stringState != null) {
                    setTrackTitle(stringState);
                }
            }
        }
    }

    // Reconciles cache entries with the files on disk and the current playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground reads its fields from the worker
         * thread.
         */
        Audio445435 activity;

        /**
         * Returns whether any cache entry changed. With a service it also marks the current item
         * PLAYING, STREAMING or PAUSED, downgrades other PLAYING or STREAMING entries to STOPPED,
         * and re-queues QUEUED downloads when allowed. Without a service it only reconciles the
         * cached flags with the files on disk.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingCurrentPlaylist = list.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, playingCurrentPlaylist is false, so
                    // no item takes the current-item branch and any PLAYING or STREAMING entry is
                    // set to STOPPED.
                    AudioItem currentItem = playingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = list.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A cached flag without a readable file is cleared; a DOWNLOADED
                                // entry without the flag gains it if the file exists, or drops to
                                // NONE if it does not.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCachedFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are handed to the downloader again only when
                                // downloads are allowed, and only for remote, non-live items.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !itemIsCurrent)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the service: streaming, playing
                            // from a file, or paused.
                            if (playingCurrentPlaylist && itemIsCurrent) {
                                AudioCacheService cache;
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // state, and no change is counted for it.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cache = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setStatus(fromUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int itemCount = list.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A cached entry with its file present is left alone; the cases
                                // that reach the end of this block count as a change.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (list != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; redraws the list only for a pass that was not cancelled and
         * changed something.
         */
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

/*
 * Shows a list of audio tracks with playback controls and drives two bound services: AudioService
 * plays tracks and AudioCacheService tracks downloads. onCreate either builds the playlist from
 * resource arrays or asks Audio445095_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver then installs the result, hands it to the player and refreshes the list.
 * onStart binds both services and registers local broadcast receivers, and onStop undoes each
 * step. Controls and context menu choices become intents for the services, whose state broadcasts
 * update the seek bar, title and buttons. Setting a system sound chains write-settings and storage
 * permission steps through the pendingPermission fields.
 */
package com.MELTEREL;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.annotation.Nullable;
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

import com.MELTEREL.AudioService.PlaybackState;
import com.MELTEREL.CacheItem.CacheState;
import com.MELTEREL.Playlist.AdvanceReason;
import com.MELTEREL.Playlist.ExpandMode;
import com.MELTEREL.Playlist.PlaylistExpander;
import com.MELTEREL.Playlist.RepeatMode;
import com.MELTEREL.Playlist.ShuffleMode;
import com.MELTEREL.PlaylistAdapter.ContextMenuListener;
import com.MELTEREL.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Audio activity.
 * 
 * The layout for this activity contains a list view that displays 
 * the tracks of the playlist.
 */
public class Audio445095
		extends AndromoActivity
		implements View.OnClickListener, ItemClickListener, ContextMenuListener {
	/**
	 * -1 marks the color as not yet known, so onCreate replaces it with the theme color. It is
	 * also passed to ActivityUtils.getAppName when building the fallback share text.
	 */
	int themeColor = -1;

	/**
	 * Codes 1 to 3 do two jobs: they are the runtime permission request codes, and
	 * handleStoragePermission and onRequestPermissionsResult switch on them to pick the ringtone,
	 * notification or alarm sound type.
	 */
	private static final int REQUEST_CHANGE_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_CHANGE_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_CHANGE_ALARM_PERMISSION = 3;
	/**
	 * Result code for the system write-settings screen, checked in onActivityResult. It must
	 * differ from codes 1 to 3 because those arrive through a separate callback.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Pending permission request code.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Pending permission type
     */
    private int pendingPermissionType = -1;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group and reads the item id as
	 * the playlist index, so every group value must be distinct. onCreateItemContextMenu adds only
	 * the info, ringtone, notification, alarm and share groups.
	 */
	private static final int CONTEXT_INFO_GROUP = 6;
	private static final int CONTEXT_RINGTONE_GROUP = 1;
	private static final int CONTEXT_NOTIFICATION_GROUP = 2;
	private static final int CONTEXT_ALARM_GROUP = 3;
	private static final int CONTEXT_SHARE_GROUP = 4;

	private static final int CONTEXT_DOWNLOAD_GROUP = 11;
	private static final int CONTEXT_QUEUE_GROUP = 12;
	private static final int CONTEXT_DELETE_GROUP = 13;
	private static final int CONTEXT_PLAY_GROUP = 14;
	private static final int CONTEXT_PLAY_FROM_HERE_GROUP = 15;
	private static final int CONTEXT_PAUSE_GROUP = 16;
	private static final int CONTEXT_STOP_GROUP = 17;
	private static final int CONTEXT_CLEAR_CACHED_PROGRESS = 18;
	private static final int CONTEXT_DELETE = 19;

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once and onPrepareDialog refills
     * it on every show. These ids are separate from the menu group ids, even where the numbers
     * match.
     */
    private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	/**
	 * Read again in each onStart from PodcastPreferences.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Mirrors the title view's text, and setTrackTitle keeps it even while that view is missing.
	 * It is saved across recreation and compared with the no_track string to decide whether a new
	 * now-playing title may replace it.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One toast is created and then reused, so quick repeated mode changes replace its text
	 * instead of queueing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Null until onCreateOptionsMenu runs, and also null when the menu has no Refresh item.
	 * showRefresh and hideRefresh fall back to the startProgressWhenReady flag in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Background color of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Service
	 */
	private AudioService audioService;
	/**
	 * Each receiver is non-null only between the onStart that registers it and the onStop that
	 * unregisters it. The null checks in both methods keep registration to one per receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cache service
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set by the cache connection and cleared by onStop or a disconnect. It decides whether onStop
	 * must call unbindService.
	 */
	private boolean cacheBound;
	/**
	 * Only ever cleared, when the cache service disconnects.
	 */
	private AdHelper pendingTask;
	/**
	 * At most one check runs at a time: startCacheTask cancels the previous task before starting a
	 * new one, and onStop cancels whichever is running.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * The current playlist being played (or to be played)
	 */
	private Playlist playlist;
    /**
     * View holding the track info dialog.
     */
    private View trackInfoView;
    /**
     * Scroll position to restore in track info dialog.
     */
    int trackInfoScrollY;

    /**
     * Track info - title.
     */
	String trackInfoTitle;

    /**
     * Track info - album.
     */
	String trackInfoAlbum;

    /**
     * Track info - artist.
     */
    String trackInfoArtist;

    /**
     * Track info - year.
     */
    String trackInfoYear;

    /**
     * Shoutcast info - multi-line status description.
     */
	String trackInfoShoutcast;

    /**
     * Description from playlist.
     */
    String trackInfoDescription;
    /**
     * The library item whose info is being queried.
     */
	AudioItem pendingItem;
	/**
     * Async task to fetch track info.
     */
    TrackInfoTask infoTask;
	/**
     * Last stream address compared by {@link #hasChanged(String)}.
     */
    volatile String lastBadHtml;
	/**
	 * True if the playlist can be expanded.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the first track should be played once the playlist is shown.
	 */
	private boolean refreshOnResume;
	/**
	 * Retaining in progress activity state during orientation change.
	 */
	private boolean retainingInstance;
	/**
	 *  Whether the progress indicator on the Refresh action item must be started
	 *  once the action item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Recycler
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used by saveListPosition and restoreListPosition to read and restore the first fully visible
	 * row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 *  Whether the options menu shows the Refresh action item.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track info dialog is shown.
	 */
	boolean showingTrackInfo;
	/**
	 * Track index to play automatically, taken from the starting intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Handler
	 */
	private final Handler handler = new Handler();

    /**
     * Read from the default display in onCreate. It stays -1 if no display is returned.
     */
    private int displayRotation = -1;

	/**
	 * Flags that control which context menu items and actions are offered.
	 */
    private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
    /**
     * Toggled on each blinker tick. It holds the visibility to apply on the next tick, not the
     * current one.
     */
    private boolean currentTimeVisible = false;
	/**
	 * Each tick applies currentTimeVisible and then inverts it, so successive ticks alternate the
	 * time label between visible and invisible while playback is paused. blinkerStop and onStop
	 * force the label visible again after stopping it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (currentTimeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeVisible = !currentTimeVisible;
			}
		}
	});
	/**
	 * Reschedules itself every 1000 ms, but only while the service reports playing. The chain ends
	 * on its own once playback stops or once onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int msec = audioService.getPosition();
					// A position of -1 means the service has none. The bar then receives -1 while
					// the label shows 0:00.
					if (msec != -1) {
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormatter.format(msec));
					} else {
						seekBar.setProgress(msec);
						setCurrentTime("0:00");
					}
					// Schedule the next update while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					return;
				}
			}
		}
	};
	/**
	 * The current accent color.
	 */
	private int accentColor = -536870913;
	/**
	 * The current tint color.
	 */
	private int tintColor = -536870913;
	/**
	 * Service binding
	 */
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop. It stops onStart from binding a second time while
	 * a connection is still on its way.
	 */
	private boolean serviceBindPending = false;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the content area when the superclass triggers a delayed ad load.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The order of steps matters here. The music-controls stub must be inflated before the buttons
	 * are looked up, because the buttons live in that inflated layout. The recycler and layout
	 * manager must exist before refreshList can attach an adapter. Saved state is read before the
	 * playlist decision, because it chooses the playlist's maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio445095_activity_title);

		/*
		 * If we have a music controls view stub, hook it to an actual
		 * layout resource, and then inflate the view stub.
		 */
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub exists only in layouts that include it. Without it, the button lookups below
		// return null and the null checks skip their listeners.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout's root already has, instead of giving it the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View rootView = stub.inflate();
			if (rootView == null) {
                stub.setVisibility(View.GONE);
			}
		}
		// Both buttons are also looked up lazily by updatePlayPauseButtons, so the null checks
		// here let either path set the field first.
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
		ImageButton view = (ImageButton) findViewById(R.id.prev);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.next);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = (ImageButton) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setOnClickListener(this);
		}

		/*
		 * Create the Recycler to display playlist.
		 */
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
		// notifyDataSetChanged is called often here.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Fall back on default value.
        if (themeColor == -1) {
            themeColor = ActivityUtils.getThemeColor(this);
        }

		boolean isLoadingPlaylist = false;
		// On recreation, the track info dialog or a pending info fetch marks the activity as
		// restoring an info session. That later forces a playlist load with maximum age 0.
		if (savedInstanceState != null) {
			/*
			 * In this case, if we have a saved bundle, then we are recreating an
			 * existing activity using data from the bundle. We may need to resume
			 * track info dialog.
			 */
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// isLoadingPlaylist starts from showingTrackInfo and becomes true when an info fetch
			// was pending. Either case makes the load request below use 0 instead of one day.
			isLoadingPlaylist = showingTrackInfo;
            // Keys read here must match the keys written in onSaveInstanceState exactly, or the
            // values come back null or default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isLoadingPlaylist = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only when the info dialog
            // was showing and its scroll view was found.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text before the service connects, so the title does not blank out
			// during recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		/*
		 * We might get an Intent that gives us the track index we want to
		 * auto-play.
		 */
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play was requested. refreshList and onServiceConnected each consume
			// a value of 0 or more once and then reset it to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}

		refreshOnResume = false;
		// When the manager is already busy, its finished work arrives through
		// PlaylistManagerReceiver, so nothing is built or requested here.
		if (!Audio445095_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable playlists come from the manager's saved file and can be refreshed. Other
            // playlists are built locally and never show the Refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio445095_track_types, R.array.Audio445095_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Worked example: a fresh start requests a playlist at most 86400000 ms (one day)
                // old. When an info dialog or fetch is being restored, maxAge is 0.
                loadPlaylist(!showingTrackInfo && !isLoadingPlaylist ? 86400000L : 0L);
            } else {

                /*
                 * Build the playlist from the track resources.
                 */
                PlaylistExpander builder = new PlaylistExpander(this);
                // The same key is set in expandPlaylist. The two must match so that both paths
                // describe the same playlist.
                builder.key = "Audio445095/playlist_7";
                builder = builder.addTracks(
						this,
                        R.array.Audio445095_track_files,
                        R.array.Audio445095_track_titles,
                        R.array.Audio445095_track_descriptions,
                        R.array.Audio445095_track_types);
                // Shuffle and repeat come from the saved preferences through getShuffleMode and
                // getRepeatMode, because playlist is still null at this point.
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
				playlist = builder.build();

                /*
                 * Show the playlist.
                 */
                refreshList();
            }
		} else {
			/*
			 * The playlist manager is loading or expanding the playlist.
			 */
			if (savedInstanceState == null) {
				// A fresh create computes expandability here. A recreated activity keeps the value
				// restored from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio445095_track_types, R.array.Audio445095_track_files);
			}
			// The options menu does not exist yet, so showRefresh only sets
			// startProgressWhenReady. onCreateOptionsMenu then starts the indicator.
			if (Audio445095_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}

		/*
		 * Playing audio requires setting the stream properly.
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/*
		 * Let's try to get a banner ad for the content area.
		 */
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads a banner into the content ad area, if the layout has one.
		AdLoader.load(this, layout);

        // Keeps the display rotation in displayRotation; it stays -1 if no display is returned.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent from the toolbar theme.
        // onToolbarSwatchReady later calls it again with a real color.
        applyThemeColors(-1);
    }

	/**
	 * Generate a prefix for use by analytics.
	 *
	 * @return Prefix we can use when logging analytics
	 */
	private static String getEventKey() {
		// Gives "audio_event"; the lowercasing is done at run time on a constant.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is off, the item is removed from the inflated menu, so
        // onOptionsItemSelected never sees R.id.share.
        if (shareActionEnabled) {
            // Configure the Share item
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

		// Keeps the Refresh item reference only when the playlist is expandable. A start request
		// that arrived before the menu existed is carried out here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Shows the saved shuffle mode as checked: SEQUENTIAL checks shuffle_mode_off, and
				// any other mode checks shuffle_mode_on.
				int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = (MenuItem) menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Starts on the off item, so OFF needs no case of its own. Worked example:
				// ALL_TRACKS checks repeat_mode_all.
				int id = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Cases that leave handled false fall through to the superclass. That includes both
		// shuffle cases and the repeat cases when there is no playlist.
		boolean handled = false;
		switch (id) {
		case R.id.refresh:
			/*
			 * Save the list position and ask the playlist manager to
			 * expand the playlist.
			 */
			saveListPosition();
			// The list position is saved first because the expanded playlist replaces the adapter
			// contents, and refreshList then restores the saved row.
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			// Always shows the no-current-track message, whatever the playback state.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			break;
		// The shuffle mode is saved even without a playlist, so it applies to the next playlist
		// that is built.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat changes from the menu need a playlist. The repeat indicator button in onClick
			// does not check for one.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			// Stopping goes through startService with the service's own stop action, not a direct
			// call. The request is marked handled even when no service is bound.
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null,
						Audio445095.this,
						audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.share:
		    {
				// The share text is chosen in order: the service's now-playing text, plus a space
				// and the URI for a remote item; otherwise the current playlist item formatted by
				// formatNowPlaying; otherwise the app name. A now-playing text equal to the
				// no_track string is treated as empty.
				String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    // For a remote item, the URI is appended even when there is no title text,
                    // giving just the URI.
                    if (item2 != null && item2.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.uri;
                    }
                } else {
                    // An index of -1 means no current track, which leaves the title empty for the
                    // app-name fallback.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                }

                // A plain-text ACTION_SEND lets the user pick any sharing app.
                Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(i);
			}
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

    /**
     * Returns a "listening to" text for the item, formatted as follows:
     *
     *     title (artist, album, year)
     *
     * @param item Item whose metadata should appear in the result
     * @return Text to share
     */
    private String formatNowPlaying(AudioItem item) {
		// Worked example: title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)".
		// With only an artist it gives "Song (artist)". Missing fields are skipped, so no stray
		// commas appear.
		String playing = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesized part is added only when at least one of artist, album or year
                // is non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Remote items get their URI after a space, so the shared text points at the
                // stream or file.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                playing = title;
            } else {
                // Without a title, the URI alone is used. With neither, an empty string is passed
                // to the listening_to format.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    playing = item.uri;
                }
            }
        }
		// The result is always wrapped in the listening_to string resource, including when playing
		// is empty.
		return getString(R.string.listening_to, playing);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// The item is written only when non-null, so onCreate's getParcelable returns null when no
		// fetch was pending.
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
        state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing. Otherwise
		// the key is left out and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart. onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    // ===================================================================================
    // Permission
    // ===================================================================================

	/**
	 * Determine whether the app can change system settings. On Marshmallow and beyond, this
	 * ability is now limited.
	 *
	 * @return Capability
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		// Before API 23 (M), apps did not need a separate grant to write system settings, so true
		// is returned without asking.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Determine whether this device supports a telephony interface.
	 *
	 * @return Capability
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony, so only a reported PHONE_TYPE_NONE
		// disables the ringtone option.
		boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * Show a dialog asking permission to change system settings.
	 * If the user approves the dialog, open the system settings screen. 
	 *
	 * @param requestCode Request code to receive again during callback
	 * @param sourceType Index of the playlist item
	 */
	private void requestWriteSettingsPermission(int requestCode, int sourceType) {
		// The request is remembered before the dialog opens, because the system settings screen
		// returns through onActivityResult. That callback then continues with
		// handleStoragePermission using these two fields.
		pendingPermissionRequest = requestCode;
		pendingPermissionType = sourceType;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					/* Cancel */
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// The positive button opens the system screen for this package's
					// write-settings grant. The pending fields stay set for onActivityResult to
					// use.
					Intent intentRequest = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intentRequest.setData(Uri.parse("package:com.MELTEREL"));
					startActivityForResult(intentRequest, Audio445095.REQUEST_WRITE_SETTINGS_PERMISSION);
					break;
				default:
					/* Cancel */
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Checks for storage permission and get it, if needed.
	 *
	 * @param requestCode Request code to receive again during callback
	 * @param soundType Index of the playlist item
	 */
	@SuppressLint("NewApi")
	private void handleStoragePermission(int requestCode, int soundType) {
		// The request is recorded in every branch. Only the already-granted branch, the negative
		// button and a cancel clear it here. Otherwise onRequestPermissionsResult clears it after
		// reading pendingPermissionType.
		pendingPermissionRequest = requestCode;
		pendingPermissionType = soundType;

		// Three paths follow: explain first and then request, request directly, or act at once
		// when storage write is already granted.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; if accepted, request the permission.

				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							/* Cancel */
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the field at click time rather than the parameter. Both hold
							// the same value unless another request replaced it while the dialog
							// was open.
							ActivityCompat.requestPermissions(Audio445095.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						default:
							/* Cancel */
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			} else {

				// No explanation needed; ask for permission immediately.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				// The callback method gets the result of the request.
			}
		} else {
			/*
			 * OK to set the ringtone as requested.
			 */
			switch (requestCode) {
			// Permission is already held, so the sound is set directly. No callback will arrive,
			// so the pending fields are cleared here.
			case REQUEST_CHANGE_RINGTONE_PERMISSION:
				setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CHANGE_NOTIFICATION_PERMISSION:
				setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CHANGE_ALARM_PERMISSION:
				setAsSound(soundType, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Show a confirmation dialog.
	 *
	 * @param message Message to show
	 * @param listener Button listener
	 * @param cancelListener Cancel listener
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument. A back
		// press or outside touch goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Handle a selection from the context menu of a playlist item.
	 *
	 * @param item Selected menu item; its id is the playlist index
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Items with id -1 are not ours. Every other item id is a playlist index set by
		// onCreateItemContextMenu.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int index = item.getItemId();
		int groupId = item.getGroupId();

		Intent intent = null;
		switch (groupId) {
		case CONTEXT_RINGTONE_GROUP:
			if (ringtoneMenuEnabled) {
				// Setting a sound needs both capabilities, checked in order: write-settings first
				// and storage second. Without write-settings, the storage check is postponed until
				// the settings screen returns.
				if (canWriteSettings()) {
					handleStoragePermission(REQUEST_CHANGE_RINGTONE_PERMISSION, index);
				} else {
					requestWriteSettingsPermission(REQUEST_CHANGE_RINGTONE_PERMISSION, index);
				}
			}
			break;
		case CONTEXT_NOTIFICATION_GROUP:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(REQUEST_CHANGE_NOTIFICATION_PERMISSION, index);
				} else {
					requestWriteSettingsPermission(REQUEST_CHANGE_NOTIFICATION_PERMISSION, index);
				}
			}
			break;
		case CONTEXT_ALARM_GROUP:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					handleStoragePermission(REQUEST_CHANGE_ALARM_PERMISSION, index);
				} else {
					requestWriteSettingsPermission(REQUEST_CHANGE_ALARM_PERMISSION, index);
				}
			}
			break;
		case CONTEXT_SHARE_GROUP:
			if (shareMenuEnabled) {
				// Share text for a single list item. Errors are reported by toast, and nothing is
				// sent when no item was found.
				if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
					    String title = formatNowPlaying(item2);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
					    intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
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
		case CONTEXT_INFO_GROUP:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
                    // Storing the item before showDialog matters, because onPrepareDialog reads
                    // pendingItem to start the info task.
                    pendingItem = item2;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case CONTEXT_DOWNLOAD_GROUP:
			if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
				// Downloads apply only to remote, non-live items. Other items fall through
				// silently.
				if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
				{
					// A fresh request code keeps this PendingIntent apart from others with the
					// same action and component. PendingIntent matching ignores extras, so intents
					// with only different track extras would otherwise be merged.
					final int requestCode = IdGenerator.next();
					Playlist pl = playlist;
					// The title is carried in the TITLE extra, and only when non-empty.
					String path = item2.title;
					intent = new Intent("com.MELTEREL.audio.action.PLAY",
							null,
							Audio445095.this,
							AudioService.class);
					
					/*
					 * When download completes, play this track index.
					 */
					intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
					// The same player-type value, 0, is sent with every play and start intent in
					// this activity.
					intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
					if (pl != null) {
						intent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", pl.id);
					}
					intent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445095_PlaylistManager.getActionPrefix());
					if (path != null && !path.isEmpty()) {
						intent.putExtra("com.MELTEREL.extra.TITLE", path);
					}
					
					/*
					 * Intent that reloads the playlist.
					 */
					Intent loadIntent = Audio445095_PlaylistManager.newLoadIntent(this, "Audio445095_playlist.json");
					// Along with the play request goes a second PendingIntent that asks the
					// playlist manager to reload the saved playlist file.
					intent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					/*
					 * Wrap the play intent in a pending intent that will be
					 * executed when the download completes.
					 */
					PendingIntent autoplayIntent =
							PendingIntent.getService(this, requestCode, intent, 0);
					// Nothing is queued if the PendingIntent could not be created, and the user
					// gets an error toast instead.
					if (autoplayIntent != null) {
						/*
						 * Use the bound cache service directly, or start it with a
						 * download intent.
						 */
						if (audioCacheService != null) {
							// The bound service takes the download directly. Otherwise the same
							// request, with its autoplay PendingIntent, travels as a DOWNLOAD
							// intent that starts the service.
							audioCacheService.download(item2.uri, false, true, autoplayIntent);
						} else {
							intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.MELTEREL.extra.FROM_URI", item2.uri);
							intent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
							intent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(Audio445095.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case CONTEXT_QUEUE_GROUP:
			if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isRemote() && !item2.type.isLiveStream())
				{
					// Queues without autoplay, either through a DOWNLOAD intent when the service
					// is not bound or by a direct call when it is.
					if (audioCacheService == null) {
						/*
						 * Start the cache service with the item to download.
						 */
						intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.MELTEREL.extra.FROM_URI", item2.uri);
						intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						/*
						 * Queue download immediately as already bound
						 */
						audioCacheService.queueDownload(item2.uri);
					}
				}
			}
			break;
			
		case CONTEXT_DELETE_GROUP:
			// Cancelling needs a bound cache service, so this does nothing while unbound.
			if (playlist != null && audioCacheService != null) {
                AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					audioCacheService.cancelDownload(item2.uri);
				}
			}
			break;

		case CONTEXT_PLAY_GROUP:
		// Both play groups start playback at the chosen index with the same call.
		case CONTEXT_PLAY_FROM_HERE_GROUP:
			playTrack(index);
			getEventKey();
			getActivityTitleForAnalytics();
			break;

		case CONTEXT_PAUSE_GROUP:
			// Pause and stop act only when the service is playing this playlist and the chosen row
			// is its current track.
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				// Zeroing startPosition and turning off auto-start before each command follows the
				// same pattern as playTrack.
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getPauseAction(),
						null,
						Audio445095.this,
						audioService.getClass());
				startService(intent);
			}
			break;

		case CONTEXT_STOP_GROUP:
			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getStopAction(),
						null,
						Audio445095.this,
						audioService.getClass());
				startService(intent);
			}
			break;

		case CONTEXT_CLEAR_CACHED_PROGRESS:
			// Clearing progress needs both the service and the playlist, even for rows that are
			// not playing.
			if (audioService != null && playlist != null) {
				boolean progressCleared = false;
				// For the track now playing, playback also seeks to 0. Other tracks only have
				// their stored progress reset, and that needs the cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
					}
					progressCleared = true;
				} else if (audioCacheService != null) {
					// getUri reads the URI through the playlist rather than through the item.
					String uri = playlist.getUri(index);
					audioCacheService.setProgress2(uri, 0);
					progressCleared = true;
				}	
				// Rows are redrawn only when progress was actually cleared.
				if (progressCleared) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case CONTEXT_DELETE:
			if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					// Deletes through the bound service, or through a DELETE intent that starts
					// it.
					if (audioCacheService == null) {
						/*
						 * Start the cache service with the item to delete.
						 */
						intent = new Intent("com.MELTEREL.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.MELTEREL.extra.FROM_URI", item2.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCachedFile(item2.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
        	}

		// Every matched group reports the selection as handled, even when its preconditions
		// failed.
		return true;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Out-of-range indexes produce an empty menu, so the selection handler only receives
		// indexes the playlist accepted.
		if (playlist != null && 
		        playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item is hidden on devices without telephony. Notification and alarm
			// items depend only on their flags.
			if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
			if (alarmMenuEnabled) {
			    menu.add(CONTEXT_ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

    // ===================================================================================
    // Track info
    // ===================================================================================

	/*
	 * Items that connect track info async tasks to the UI.
	 */

	/**
	 * Clear pending info, allow user to request fresh info for this track.
	 */
	static final class ClearPendingInfoRunnable implements Runnable {
		/**
		 * A static nested class with an explicit activity reference, posted to the handler when no
		 * info item is pending.
		 */
		final Audio445095 audio;

		ClearPendingInfoRunnable(Audio445095 audio) {
			this.audio = audio;
		}

		@Override
		public void run() {
			// Clearing the item lets a later info request start a new fetch.
			audio.pendingItem = null;
		}
	}

	/**
     * Dismiss the progress dialog and show an advisory note.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        /**
         * Posted from error paths. It closes the progress dialog and names the track in a long
         * toast.
         */
        final Audio445095 audio;
        private final AudioItem item;

        TrackInfoErrorRunnable(Audio445095 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
            // removeDialog, unlike dismiss, also discards the cached dialog, so the next
            // showDialog builds a new one.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            String message = audio.getString(R.string.track_error_updating_info, item.title);
            Toast.makeText(audio, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes the result of a stream info task to the activity.
     */
    static final class RemoteTrackInfoCallback implements RemoteInfoTask.ResultListener {
        /**
         * Used for live streams. Errors go through the handler so the dialog and toast work runs
         * on the handler's thread.
         */
        private final Audio445095 audio;
        private final AudioItem item;

        RemoteTrackInfoCallback(Audio445095 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onResult(StreamInfo result) {
            audio.showTrackInfo(item, result);
        }

        @Override
        public void onError(String html, int code) {
		    // A successful result goes to showTrackInfo, which does its own posting, while an
		    // error is posted here.
		    if (audio.handler != null) {
				audio.handler.post(new TrackInfoErrorRunnable(audio, item));
			}
        }
    }

    /**
     * Passes the result of a local or asset track info task to the activity.
     */
    static final class LocalTrackInfoCallback implements RemoteInfoTask.ResultListener {
        /**
         * Behaves the same as RemoteTrackInfoCallback, listening to the same result interface.
         */
        private final Audio445095 audio;
        private final AudioItem item;

        LocalTrackInfoCallback(Audio445095 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onResult(StreamInfo result) {
            audio.showTrackInfo(item, result);
        }

        @Override
        public void onError(String html, int code) {
            if (audio.handler != null) {
				audio.handler.post(new TrackInfoErrorRunnable(audio, item));
			}
        }
    }

    @Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are created once per id and kept by the activity until removeDialog, so the
		// fields are filled in onPrepareDialog rather than here.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its text and scroll views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Closing the dialog by OK or by cancel clears the flag, so a later recreation
					// does not reopen it.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);	
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and clears pendingItem. If no
					// task exists, the dialog is simply left cancelled.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog, including the automatic re-show after recreation. Each section
		// below is shown with its text or hidden entirely when its field is empty.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					// An empty title falls back to the track_has_no_title string, so the title row
					// is never blank.
					view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The heading, divider line and text of each section are switched together, so a
                // hidden section leaves no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout. Before layout the content
                        // has no height, and scrollTo would have nothing to move.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A pending item starts exactly one fetch, and the kind of fetch depends on the item.
			// A missing item clears the pending state by posting.
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					// Live streams are fetched only when their URI differs from lastBadHtml. When
					// it matches, the empty info is shown at once.
					if (hasChanged(pendingItem.uri)) {
						AudioItem item = pendingItem;
						pendingItem = item;
						RemoteTrackInfoCallback callback = new RemoteTrackInfoCallback(this, item);
						RemoteInfoTask task = new RemoteInfoTask(callback);
						// The task is kept in infoTask so that cancelling the progress dialog or
						// destroying the activity can cancel it.
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						/*
						 * Simple track info, no stream status.
						 */
						showTrackInfo(pendingItem, StreamInfo.empty());
					}
				} else {
					AudioItem item = pendingItem;
					pendingItem = item;
					Audio445095TrackInfoCallback callback = new Audio445095TrackInfoCallback(this, item);
					// Asset items are opened as file descriptors from the APK. Other local or
					// remote items are read from their URI.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String path = item.uri;
							// Worked example: folder "music" and uri "a.mp3" open "music/a.mp3". A
							// null or empty folder leaves the uri unchanged.
							String dir = playlist != null ? playlist.folder : null;
							if (dir != null && !"".equals(dir)) {
								path = dir + '/' + path;
							}
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                        	e.printStackTrace();
							// On a failed open, no task runs, so the state is cleared here and the
							// error runnable removes the progress dialog.
							infoTask = null;
							pendingItem = null;
                            if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
                        }
					} else {
						UrlInfoTask task = new UrlInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Posting rather than clearing directly defers the reset until after the dialog
				// callback returns.
				if (handler != null) {
					handler.post(new ClearPendingInfoRunnable(this));
				}
				return;
			}
		}
	}

	/**
	 * Decide whether the given stream address differs from the last one noted.
	 *
	 * @param htmlString Stream address to compare
	 * @return true if it is non-null and differs
	 */
	private boolean hasChanged(String htmlString) {
		// A null address counts as unchanged, which shows the simple info with no stream fetch.
		return htmlString != null && !htmlString.equals(lastBadHtml);
	}

	/**
	 * Show the track info we've just discovered for this item.
	 *
	 * @param item Track from the playlist
	 * @param result Stream info found for that item
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo result) {
		// Clearing the task and the pending item at once stops a cancel of the progress dialog
		// from cancelling a task that has already finished.
		infoTask = null;
        pendingItem = null;
		if (handler != null) {
        	// All dialog and field updates are posted, so they run on the handler's thread
        	// whichever thread delivers the result.
        	handler.post(new Runnable() {
        		@Override
        		public void run() {
        			removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Separator used between the title and the song, and between the status lines.
                    String br = System.getProperty("line.separator");
                    String shoutcast;
					// Null, or the very instance StreamInfo.empty() returns, means there is no
					// stream status. The dialog then shows only the item title and description.
					if (result == null || result == StreamInfo.empty()) {
						trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // Worked example: item title "Station" and song "Tune" give "Station", a
                        // blank line, then "Tune". An empty song title leaves just "Station".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + br + br + result.getSongTitle() : item.title;
                        // Five status lines: online or offline from a non-zero status, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        shoutcast = getString(result.status != 0 ?
                                        R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

					/*
					 * Track info dialog shows the stream status and the
					 * description from the playlist.
					 */
					trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections for every info result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
        			showDialog(DIALOG_TRACK_INFO);
        			hasChanged(item.uri);
        		}
        	});
        }
	}

	/**
	 * Set the shuffle mode on the audio service and the service playlist.
	 *
	 * @param mode Shuffle mode: Playlist.SHUFFLE or Playlist.SEQUENTIAL
	 * @param toastString Text to be show by a toast, if non-null and has length
	 */
	private void setShuffleMode(ShuffleMode mode, @Nullable String toastString) {
		// The activity playlist is reshuffled whenever SHUFFLE is chosen, even if it was already
		// shuffled.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			// The service playlist is shuffled only when its order differs from ours. When both
			// are the same object, it is then not shuffled a second time.
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !currentPlaylist.hasSameOrder(playlist))) {
				currentPlaylist.shuffle();
			}
		}

		/*
		 * Update the shuffle icon in the bottom indicator line area.
		 */
		updateShuffleIcon(mode);

		/*
		 * Save the shuffle state. It applies to the next playlist that gets
		 * loaded.
		 */
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the next getShuffleMode reads the new value at
				// once. That matters because the saved preference takes priority over the playlist
				// field.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Menu choices pass null and stay silent. The indicator button passes a message.
		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Update the main shuffle icon to reflect the new mode.
	 *
	 * @param mode Shuffle mode
	 */
	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// SEQUENTIAL draws the icon in the tint color and SHUFFLE keeps the accent color, so
			// the color alone shows the mode.
			int colorId = accentColor;
			switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = tintColor;
                    break;
                case SHUFFLE:
                    break;
                // Any other mode gets the tint color and returns early, skipping the shared color
                // filter below.
                default:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
			}
			shuffle.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the repeat mode on the audio service and the service playlist.
	 *
	 * @param mode Repeat mode: Playlist.REPEAT_XXX
	 * @param toastString Text to be show by a toast, if non-null and has length
	 */
	private void setRepeatMode(RepeatMode mode, @Nullable String toastString) {
		// The service is updated directly. The activity playlist only has its field set.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		/*
		 * Update the repeat icon in the bottom indicator line area.
		 */
		updateRepeatIcon(mode);

		/*
		 * Save the repeat state. It applies to the next playlist that gets
		 * loaded.
		 */
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Update the main repeat icon to reflect the new mode.
	 *
	 * @param mode Repeat mode
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			// OFF uses the tint color, and the two repeating modes end with the accent color.
			// ONE_TRACK also switches to the repeat-one drawable.
			int colorId = accentColor;
			switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = tintColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
			}
			repeat.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Show a quick message in a reused toast.
	 *
	 * @param message Text to show
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created lazily with empty text and then reused. setText replaces the message on the
			// toast already showing.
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
	 * Make the given track current and ask the audio service to play it,
	 * binding to the service if not yet bound.
	 *
	 * @param index Index of track to play
	 */
	private void playTrack(int index) {
		/*
		 * Set the playlist index
		 */
		if (playlist != null) {
			// The index is set before the adapter lookup, so the list's current-row marking moves
			// even when nothing plays.
			playlist.setCurrentIndex(index);
		}

		// An adapter that is missing or has no item at this index ends the call before anything is
		// sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
		if (selectedItem == null) {
			return;
		}

		// Without a bound service, nothing is sent and the index change is the only effect.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			// startPosition is reset and auto-start is switched off before every play request.
			// The TRACK_INDEX extra then selects the track.
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			// The index travels as an extra. The service reads the track from it rather than from
			// the playlist's current index.
			final Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulling the view makes updatePlaybackUi treat the title as unset, so the new track's
			// title replaces the old one.
			trackTitleView = null;
			// Binding with the play intent connects once. onServiceConnected then refreshes the
			// UI, so updatePlaybackUi runs only when already bound.
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

    @Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands over our playlist and starts at its current index, or at 0 with no
				// playlist. Auto-start is left as it is.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			/*
			 * Let the service go to the previous track, or select the
			 * previous item in the list.
			 */
			if (isPlayingCurrent()) {
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise they only move the list's current index.
				Intent intent = new Intent(audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Only the selection moves, and redrawing the rows shows the new current track.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			/*
			 * Let the service go to the next track, or select the
			 * next item in the list.
			 */
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			/*
			 * Toggle shuffle mode. 
			 */
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				// The toast text reports the new mode after the toggle.
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			/*
			 * Cycle off/single/all state for repeat mode.
			 */
			RepeatMode repeatMode = getRepeatMode();
			// Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
			}
		}
	}

	/** 
	 * Sync the seek bar, times, title and buttons with the audio service.
	 */
	private void updatePlaybackUi() {
		// Looked up again each time, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// With no service, or with the service on another playlist, every control is reset to idle
		// and the rows are redrawn.
		if (audioService == null || !isPlayingCurrent()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			blinkerStop();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			// The bar's maximum is the track duration, so progress values are positions within the
			// track.
			seekBar.setMax(audioService.getDuration());
			
			/*
			 * Only update if we have a blank or empty status title.
			 */
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				// A title already set for the current track is kept, so status text from the
				// service is not overwritten.
				setTrackTitle(audioService.getNowPlayingText());
			}

			// -1 means no position is known yet, shown as 0:00.
			int msec = audioService.getPosition();
			String time;
			if (msec != -1) {
				seekBar.setProgress(msec);
				time = TimeFormatter.format(msec);
			} else {
				seekBar.setProgress(0);
				time = "0:00";
			}
			setCurrentTime(time);
			
			msec = audioService.getDuration();
			if (msec != -1) {
				time = TimeFormatter.format(msec);
			} else {
				time = "0:00";
			}
			setTotalTime(time);

			// Keep the progress updated while playing.

			if (audioService.isPlaying()) {
				// Starts the once-a-second progress chain. progressUpdater keeps it going while
				// playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// A new listener is set on each refresh and replaces the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress set by code, such as position broadcasts or the updater, is ignored
				// here, so seeking happens only on user drags.
				if (!fromUser) {
					return;
				}
				if (audioService != null) {
					// A drag updates the time label even when the service is on another playlist.
					// It seeks only when this playlist is the one playing.
					if (isPlayingCurrent()) {
						audioService.seekTo(progress);
					}
					String time = TimeFormatter.format(progress);
					setCurrentTime(time);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				/* Do nothing */
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				/* Do nothing */
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void blinkerStop() {
		// Stopping the blinker can leave the label invisible, so it is forced back to visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set text of current time view.
	 *
	 * @param time Formatted time string.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			// Looked up lazily, so calls made before the controls exist do nothing rather than
			// fail.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Set text of total time view.
	 *
	 * @param time Formatted time string.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Set text of track title view and remember it as the status text.
	 *
	 * @param time Title text.
	 */
	private void setTrackTitle(String time) {
		// The text is stored even when the view is missing. It then survives in saved state and is
		// shown again after recreation.
		statusText = time;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(time);
		}
	}

	/**
	 * Update the state of play/pause buttons.
	 *
	 * @param isPlaying true if currently playing
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Worked example: the service is playing but on another playlist, so playable is false and
		// the play button stays visible. Exactly one of the two buttons is visible after each call
		// where both exist.
		boolean playable = isPlaying && isPlayingCurrent();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			// The buttons swap by GONE rather than INVISIBLE, so they share one spot in the
			// controls.
			if (playable) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playable) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStart() {
		// The service is bound here with a START action. The cache service is bound in the same
		// branch, so it binds only when a player bind is also started.
		super.onStart();

		/*
		 * Get the selected playback mode.
		 */
		playbackMode = PodcastPreferences.getPlayerType(this);

		/*
		 * Start and/or bind to the player service now
		 */
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.MELTEREL.audio.action.START",
					null,
					this,
					AudioService.class);
			// The same player-type value, 0, goes with every play and start intent in this
			// activity.
			intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers use LocalBroadcastManager, so they get only broadcasts sent inside this app
		// process.
		if (audioServiceReceiver == null) {
			// The five audio service actions that AudioServiceReceiver handles. The category must
			// match the one the sender sets.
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
			IntentFilter filter = new IntentFilter("com.MELTEREL.Audio445095.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MELTEREL.Audio445095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MELTEREL.Audio445095.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MELTEREL.Audio445095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MELTEREL.Audio445095.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the service connects this shows the idle state. onServiceConnected then refreshes
		// it again.
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved on every pause, so the position is kept even when the activity is later destroyed
		// without onStop.
		saveListPosition();

		// Clears the flag set in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when no save or expand is already under way, so this save
		// does not collide with the manager's own.
		if (playlistExpandable &&
				!Audio445095_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling stops the cache loop at its next isCancelled check and suppresses
		// onPostExecute.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both pending and bound flags reset, so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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

		// Stopped without the null check blinkerStop uses, then the label is made visible again.
		blinker.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Views are dropped so the setters look them up again after restart.
		trackTitleView = null;
		
		seekBar = null;

		// The menu item may not come back, so the deferred-start flag is also cleared.
		hideRefresh();
	}

	@Override
	public void onDestroy() {
		// A running info task is cancelled, and the service reference dropped, before the
		// superclass tears the activity down.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

    /**
     * Intentionally does nothing.
     */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int accentColor) {
		// -1 means no toolbar color was found, so the controls keep their background and only the
		// colors are reapplied.
		if (rgb != -1) {
			toolbarColor = rgb;

			/*
			 * Music controls take the toolbar color.
			 */
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			// The music controls are found by the stub's layout id and given the toolbar color.
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// Applies the swatch's accent color, or derives one from the theme when it is -1.
		applyThemeColors(accentColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * This method sets all colors associated with the player controls. It is
	 * called in onCreate() with -1, which derives the colors from the toolbar theme.
	 *
	 * @param color New accent color, or -1
	 */
	private void applyThemeColors(int color) {
		// -1 derives the accent from the toolbar theme's primary color. With no toolbar theme,
		// accentColor keeps its previous value.
		if (color == -1) {
			// Derive the accent color from the toolbar theme.
			int swatch = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (swatch != 0) {
				Context themed = ThemeUtils.wrapTheme(this, swatch);
				color = ThemeUtils.getPrimaryColor(themed);
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		/*
		 * Most icons use this tint color.
		 */
		tintColor = accentColor;

		// Tint starts as the accent and becomes the theme's secondary color when a toolbar theme
		// exists, with the accent passed in as fallback.
		int swatch = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (swatch != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, (swatch)), accentColor);
		}

		/*
		 * Make sure bottom library controls are colored to match.
		 */
		ImageView imageView = (ImageView) findViewById(R.id.play);
		// Transport buttons and both time labels use the accent. The shuffle and repeat indicators
		// use the tint.
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		/*
		 * Title and current time use the accent color.
		 */
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		/*
		 * Prev/Next icons.
		 */
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		/*
		 * Shuffle and repeat mode indicators use the tint color.
		 */
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		/*
		 * Total time uses the accent color.
		 */
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Retrieve the selected repeat mode from the saved settings.
	 *
	 * @return Repeat mode,
	 */
	private RepeatMode loadSavedRepeat() {
		SharedPreferences prefs = getPrefs();
		// With no stored value, OFF's name is the default. A stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		return prefs != null ?
				RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) :
					null;
	}

	/**
	 * Retrieve the selected shuffle mode from the saved settings.
	 *
	 * @return Shuffle mode
	 */
	private ShuffleMode loadSavedShuffle() {
		SharedPreferences prefs = getPrefs();
		// Uses the same rules as loadSavedRepeat, with SEQUENTIAL as the default.
		return prefs != null ?
				ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) :
					null;
	}

	/**
	 * Determine what the repeat mode should be.
	 *
	 * @return Repeat mode,
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadSavedRepeat();
		// The fallbacks apply only when the preferences are unavailable. Otherwise the saved or
		// default value wins over the playlist and service.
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

	/**
	 * Determine what the shuffle mode should be.
	 *
	 * @return Shuffle mode
	 */
	private ShuffleMode getShuffleMode() {
		// Follows the same order as getRepeatMode: saved value first, then the playlist, the
		// service, and finally SEQUENTIAL.
		ShuffleMode shuffleMode = loadSavedShuffle();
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

	/**
	 * Get the preferences shared by the audio activities.
	 *
	 * @return Audio preferences
	 */
	private SharedPreferences getPrefs() {
		// A single private preferences file holds the shuffle and repeat modes. The list position
		// goes in the activity's own getPreferences file.
		SharedPreferences prefs = getSharedPreferences("com.MELTEREL.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Show the playlist in the list and start a pending auto play, if any.
	 */
	private void refreshList() {
		// Attaches or updates the adapter, restores the scroll row, restarts the cache check, and
		// may then auto-play.
		if (recyclerView == null) {
			return;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter is created once. Later calls only swap its playlist, so the listeners passed
		// to it stay the same.
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445095));
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved position is restored before the cache check starts, so the list jumps to it at
		// once.
		restoreListPosition();
		startCacheTask();

		// Auto-play needs both a playlist and a bound service. Otherwise the request waits for
		// onServiceConnected.
		if (playlist == null || audioService == null) {
			return;
		}

		// An explicit track index takes priority over refreshOnResume, and consuming it also
		// clears refreshOnResume.
		if (autoPlayTrack >= 0) {
			/*
			 * Play the requested track if the player is stopped, or paused on
			 * another playlist.
			 */
			boolean isDifferentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
			// && binds tighter than ||. Playback starts when the player is stopped, or when it is
			// paused on a different playlist, but not when it is paused on this one.
			if (audioService.isStopped() ||
					audioService.isPaused() && isDifferentPlaylist) {
				playTrack(autoPlayTrack);
			}
			// Reset whether or not a track played, so a later refresh does not interrupt playback.
			autoPlayTrack = -1;
			refreshOnResume = false;
		} else if (refreshOnResume) {
			/*
			 * Play the first track under the same conditions.
			 */
			boolean isDifferentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
			// Same condition as above, starting from the first track.
			if (audioService.isStopped() ||
					audioService.isPaused() && isDifferentPlaylist) {
				playTrack(0);
			}
			refreshOnResume = false;
		}
	}

	/**
	 * Start a check of the playlist's cache states, in place of one still running.
	 */
	private void startCacheTask() {
		// The old task is cancelled so that two checks never update cache states at once.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new PlaylistCacheTask();
		// The task reads the playlist and services through this reference when it runs, not when
		// it is created.
		cacheTask.audio = this;
		cacheTask.execute();
	}

	/**
	 * Ask the playlist manager to expand the playlist from the track resources.
	 */
	private void expandPlaylist() {
		// Builds a playlist stub with the same key and modes as onCreate and hands it to the
		// manager before starting it. PlaylistManagerReceiver handles the EXPANDED and ERROR
		// broadcasts that end the refresh indicator.
		Intent intent = new Intent("com.MELTEREL.Audio445095.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio445095_PlaylistManager.class);
		PlaylistExpander builder = new PlaylistExpander(this);
		builder.key = "Audio445095/playlist_7";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// Must be set before startService, so the manager has the playlist when it handles the
		// intent.
		Audio445095_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445095_track_files);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445095_track_titles);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445095_track_descriptions);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445095_track_types);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445095_playlist.json");
		// Asks the manager to save after expanding. onRestart reads the SAVED status to decide on
		// a reload.
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		/*
		 * Show the progress indicator while the playlist manager works.
		 */
		showRefresh();
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 *
	 * @param maxAge Maximum age of the saved playlist in milliseconds
	 */
	private void loadPlaylist(long maxAge) {
		// The load outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second triggers
		// expandPlaylist.
		Intent intent = new Intent("com.MELTEREL.Audio445095.PlaylistManager.action.LOAD",
				null,
				this,
				Audio445095_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445095_playlist.json");
		// Limits how old the saved file may be, in milliseconds, or 0 from onCreate when restoring
		// an info session.
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Ask the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.MELTEREL.Audio445095.PlaylistManager.action.SAVE",
                null,
                this,
                Audio445095_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445095_playlist.json");
        // Hands the activity's playlist to the manager before the save intent starts.
        Audio445095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Show the playlist progress indicator that expanding is in process.
     */
	private void showRefresh() {
		// With the menu item present, the indicator starts now. Otherwise the flag makes
		// onCreateOptionsMenu start it later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hide the playlist progress indicator when expanding ends.
	 */
	private void hideRefresh() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a later menu creation does not start the indicator.
		startProgressWhenReady = false;
	}

	/**
	 * Get and save the current scroll position in the current playlist
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 is returned when no row is fully visible, for example with an empty list, and it
			// is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			// Per-activity preferences, separate from the shared mode file in getPrefs.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// The player state name and current track are saved along with the scroll
						// row.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scroll the list to the previously saved position
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// Defaults to the top row when nothing was saved.
			int position = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Determine if the audio we are playing matches the current playlist.
	 *
	 * @return true if they match
	 */
	private boolean isPlayingCurrent() {
		// Every playback command checks this. The service must hold a playlist that isSameAs ours,
		// not just any playlist.
		return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Determine whether external storage is mounted.
	 *
	 * @return true if mounted
	 */
	private static boolean isStorageMounted() {
		// Only a fully mounted state counts. Read-only media counts as unmounted.
		boolean exists = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return exists;
	}

	/**
	 * Get the display name of a sound type.
	 *
	 * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
	 * @return Name of sound type
	 */
	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to its display string for the error toasts.
		int messageId = -1;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			messageId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			messageId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			messageId = R.string.alarm_sound;
			break;
		default:
			// Other types are rejected. Callers pass only the three RingtoneManager constants.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String soundTypeName = getString(messageId);
		return soundTypeName;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, then
	 * telephony for ringtones. Each failure shows its own toast, and success hands the item and
	 * folder to SetRingtoneService.
	 */
	private void setAsSound(int index, int ringtoneType) {
		/*
		 * If it's not a stream and external storage is available, ask the
		 * SetRingtoneService to set the item as the requested sound.
		 */
		if (isStorageMounted()) {
			// An invalid index leaves item null and shows the could-not-get-item toast.
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds can be set without telephony. A ringtone
						// needs it.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
						} else {
							Toast.makeText(Audio445095.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// Live streams cannot be set as a sound, and the message names the
						// requested sound type.
						String soundTypeName = getSoundTypeName(ringtoneType);
						String messageText = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast.makeText(Audio445095.this, messageText, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio445095.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio445095.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(ringtoneType);
			String messageText = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(Audio445095.this, messageText, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		// Taps play directly, and the analytics lookups after this have no other effect.
		playTrack(position);
		String eventKey = getEventKey();
		String name = getActivityTitleForAnalytics();
	}

	/**
	 * Hand a new playlist to the audio service, keeping the current track of
	 * the service playlist when it is the same playlist.
	 *
	 * @param newPlaylist Playlist to hand over
	 */
	private void mergeSvcPlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service and copies the service's state onto it. The current
		// track is repaired when the service's playlist is ordered differently.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// Playlist.prepare is called before the order and identity comparisons.
				Playlist.prepare();
				// Both callers pass the playlist field as newPlaylist, so this asks whether the
				// service's list already has the new list's order. When it does, no index repair
				// is needed.
				if (!current.hasSameOrder(playlist)) {
					// A different playlist in the service is left in place, and nothing is handed
					// over.
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's current index is trusted only while its item is the
					// service's current item.
					int index = current.getCurrentIndex();
					// Otherwise the track is found in the new list, by item first and then by URI.
					// Worked example: a reloaded list where the track moved from row 3 to row 5
					// gets index 5.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								// The lookup by URI catches the same track with changed metadata.
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// -1 or any out-of-range result leaves the new list's index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carrying the service state over lets the list show the right playing or paused
				// marking.
				newPlaylist.playerState = audioService.getState();
			}
			// The new playlist is handed over whenever the service holds none, or a list that
			// isSameAs it.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// ===================================================================================
	// Audio service connection
	// ===================================================================================
	
	/**
	 * Receives state broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			// Handles the four service broadcasts. Each one is ignored unless the service is
			// playing this playlist.
			String action = intent.getAction();

			/*
			 * Only respond when the service plays this playlist.
			 */
			if (!isPlayingCurrent()) {
				// Broadcasts about another playlist's playback are dropped, so they never change
				// these controls.
				return;
			}

			if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
				int playerType = intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException when the STATE extra is missing or names
				// no constant.
				PlaybackState state = PlaybackState.valueOf(stateName);

				switch (state) {
				// Preparing already shows the pause button and zero progress, before the track is
				// ready.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					blinkerStop();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					// Playing refreshes everything from the service, which also restarts the
					// progress updater.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					blinkerStop();
					break;

				// Paused starts the blinking time label, which Playing, Preparing and Stopped stop
				// again.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				// Stopped resets progress and clears a track title, but keeps the no_track text if
				// that is what shows.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					blinkerStop();

					// Clear the status title if it shows a track
					String oldText = statusText;
					// A title other than no_track is cleared to an empty string.
					if (oldText != null && !oldText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}

				// Each state change redraws the rows, so the playing marker follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
				/*
				 * Update the seek bar and the current time.
				 */
				if (seekBar != null) {
					// Position broadcasts update the bar and label only while the seek bar exists,
					// that is between updatePlaybackUi and onStop.
					int position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormatter.format(position);
					setCurrentTime(time);
				} 
			} else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				/*
				 * Service reports that we have a new title to display.
				 */
				String statusText = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
				// The local statusText hides the field of the same name, so the field is reached
				// through Audio445095.this. An empty text shows no_track.
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else {
					// Keep the title cleared while stopped
					if (audioService != null) {
						// While stopped, a new title does not replace a cleared one. It is shown
						// as empty unless the current text is no_track.
						if (audioService.getState() == PlaybackState.Stopped) {
							String oldText = Audio445095.this.statusText;
							if (oldText != null && !oldText.equals(getString(R.string.no_track))) {
								statusText = "";
							}
						}
					}
				}
				setTrackTitle(statusText);
			} else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
				// An error message replaces the title. A missing message leaves the title as it
				// is.
				String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service. Its object becomes audioService for
			// all later direct calls.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Refreshes controls from the now-bound service before the playlist is shared, so they
			// may show idle until this playlist becomes current.
			updatePlaybackUi();

			/*
			 * Start blinker mechanism for the time indicator, if we're bound
			 * and currently paused.
			 */
			if (audioService != null && isPlayingCurrent()) {
                // Reconnecting while paused restarts the blinking that onStop ended.
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
			}

			/*
			 * Share our playlist with the service, or take over the service's
			 * copy if it is the same playlist.
			 */
			if (playlist != null && audioService != null) {
				// Our playlist is shared with the service, or the service's copy is adopted when
				// it is the same playlist.
				Playlist svc = audioService.getPlaylist();
				// An empty or missing service playlist is simply replaced with ours.
				if (svc == null || svc.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else {
					/*
					 * Compare the service playlist to our playlist.
					 */
					if (playlist.isSameAs(svc)) {
						// Adopting the service's object keeps both sides sharing one current index
						// and order.
						playlist = svc;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svc);
						}
					}
				}
				// Same auto-play rule as refreshList: play when stopped, or when paused on another
				// playlist.
				if (autoPlayTrack >= 0) {
					boolean isDifferentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							audioService.isPaused() && isDifferentPlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshOnResume = false;
				} else if (refreshOnResume) {
					// refreshOnResume plays the first track without the stopped or paused check
					// that refreshList applies.
					playTrack(0);
					refreshOnResume = false;
				}
			}

			// Icons are updated after the playlist exchange, because getShuffleMode and
			// getRepeatMode may fall back on it.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once connected, the cache is pointed at the shared file, this activity's entries are
			// merged in, and the cache states are checked against the list.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The order matters: switchCache selects the shared cache file, then mergeCache adds
			// this activity's entries into it.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio445095_cache.dat");
			// A check is run here because a check started before the bind found no cache service
			// and updated nothing.
			startCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag so onStop skips unbindService.
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Listen to any results coming out of the Playlist Manager. They might allow us
	 * to push an updated playlist onto the running audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.MELTEREL.Audio445095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist changes: the service needs the new list if it has
				// none, or if it is playing the list being replaced.
				boolean needJsonSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The saved modes are read before the swap and reapplied, so a loaded file does
				// not override the user's shuffle and repeat settings.
				RepeatMode oldRepeat = getRepeatMode();
				ShuffleMode oldShuffle = getShuffleMode();
				// The manager keeps the loaded playlist, and the broadcast only signals that it is
				// ready.
				Playlist svcPlaylist = Audio445095_PlaylistManager.getCurrentPlaylist();
				if (svcPlaylist != null) {
					playlist = svcPlaylist;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;
					// Merging before refreshList lets the service's current track carry over to
					// the new list before the rows are drawn.
					mergeSvcPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved straight back, which writes the reapplied modes
					// into the file.
					savePlaylist();
					// When needed, the service gets the playlist again. This covers the case where
					// mergeSvcPlaylist returned early.
					if (needJsonSync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrent()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.MELTEREL.Audio445095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/*
				 * No saved playlist; expand it instead.
				 */
				expandPlaylist();
			} else if ("com.MELTEREL.Audio445095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that the expanded playlist is not saved
				// here and the refresh indicator is hidden afterwards.
				boolean needJsonSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode oldRepeat = getRepeatMode();
				ShuffleMode oldShuffle = getShuffleMode();
				Playlist svcPlaylist = Audio445095_PlaylistManager.getCurrentPlaylist();
				if (svcPlaylist != null) {
					playlist = svcPlaylist;
					playlist.repeatMode = oldRepeat;
					playlist.shuffleMode = oldShuffle;
					mergeSvcPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (needJsonSync) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Hidden whether or not a playlist arrived, so the indicator never stays spinning
				// after an expand.
				hideRefresh();
			} else if ("com.MELTEREL.Audio445095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.MELTEREL.Audio445095.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException on an unknown status name. Only
					// ERROR_EXPANDING needs handling, to stop the refresh indicator.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					// Other error statuses are ignored.
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefresh();
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the results of the SetRingtoneService; they need no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			// Both outcomes are received and deliberately left without action.
			String action = intent.getAction();
			if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// ===================================================================================
	// Audio cache service receiver
	// ===================================================================================

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Has no body, so any broadcast it gets has no effect.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
		}
	}

	// ===================================================================================
	// Asynchronous playlist cache check
	// ===================================================================================
	
    final class PlaylistCacheTask extends AsyncTask<String, Integer, Object> {
        /**
         * Runs the cache check off the UI thread. It reads the activity's fields through audio,
         * which startCacheTask sets before execute.
         */
        Audio445095 audio;

        @Override
        protected Object doInBackground(String... params) {
            // Snapshots of the playlist and service, so field changes during the loop do not
            // switch lists mid-way.
            Playlist playlist = audio.playlist;
            AudioService audioService = audio.audioService;
            /*
             * Bring the cache states in line with the files on disk and with
             * the state of the audio service.
             */
        	boolean updated = false;
    		// Runs off the UI thread and reads the playlist and the service once. The loop checks
    		// isCancelled between items so that onStop can end it early.
    		if (playlist != null && audio.audioCacheService != null) {
    			// Computed once per run. keepCached gates every file-exists check, so with no
    			// storage every cached entry is treated as missing.
    			boolean keepCached = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
    			if (audioService != null) {
    				// With a bound player, each item is also matched against the track being
    				// played.
    				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    // For a different list, the current item is the empty item, so isCurrentItem
                    // is computed against a placeholder.
                    AudioItem currentItem = isSameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked before each item, so onStop or a newer check ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Only items that already have a cache entry are reconciled. The status
                        // sync at the end of the loop runs for every item.
                        if (audio.audioCacheService.hasEntry(uri)) {

                            /*
                            * Reset the cached flag or the downloaded state when
                            * the cache file is missing.
                            */
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                            // Truth table: cached with no file clears the flag; downloaded but not
                            // flagged with a file sets the flag, and without a file resets to
                            // NONE. Each change except the last flag-only set counts as an update.
                            if (cacheItem.cached) {
                                if (!checkCached(cacheItem, keepCached)) {
                                    audio.audioCacheService.setCachedFlag(uri, false);
                                    updated = true;
                                }
                            } else {
                                // DOWNLOADED items always count as updated, whichever way they are
                                // reconciled.
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (checkCached(cacheItem, keepCached)) {
                                        audio.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }

                            /*
                             * Queue downloads that wait, and stop items that are no
                             * longer played.
                             */
                            CacheState state = cacheItem.state;
                            // Queued items are re-queued only while downloads are allowed, and
                            // only remote, non-live ones.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audio.audioCacheService.queueDownload(item.uri);
                                }
                            } else {
                                // A PLAYING or STREAMING mark is replaced by STOPPED unless the
                                // item is the one the service is playing.
                                if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!isSameList || !isCurrentItem) {
                                        audio.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                        }

                        /*
                         * Use cache state here to update the shared cache state to
                         * match what is happening in the audio service.
                         */
                        if (isSameList && isCurrentItem) {
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves it
                            // unchanged.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    audio.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (audioService.isPaused()) {
                                // Marked PAUSED so the row shows a paused track.
                                audio.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    /*
                    * Reset the cached flag or the downloaded state when
                    * the cache file is missing.
                    */
                    int size = playlist.size();
                    // Without a player, only the cached-flag reconciliation runs, and playing
                    // states are left as they are.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // Items without a cache entry are skipped.
                        if ((!audio.audioCacheService.hasEntry(uri))) {
                            continue;
                        }
                        CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                            if (!checkCached(cacheItem, keepCached)) {
                                audio.audioCacheService.setCachedFlag(uri, false);
                                updated = true;
                            }
                        } else {
                            if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (checkCached(cacheItem, keepCached)) {
                                    audio.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    audio.audioCacheService.setStatus(uri, CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else {
    			// Without a playlist or a cache service, nothing is checked and false is returned.
    			if (playlist == null) {
                } else {
                    if (audio.audioCacheService == null) {
                    }
                }
            }
    		// Tells onPostExecute whether any status changed, which decides whether the rows are
    		// redrawn.
    		return Boolean.valueOf(updated);
	    }

	    // Is the file cached already?
	    boolean checkCached(CacheItem item, boolean keepCached) {
	    	// With no storage available, the file check is skipped and the item counts as not
	    	// cached.
	    	return keepCached && keepCached(item);
	    }

    	boolean keepCached(CacheItem item) {
			// An item counts as cached only when it has a file name and that file exists at the
			// cache service's path.
			return audio.audioCacheService != null && item.fileName != null && item.fileName.length() > 0
					&& new File(audio.audioCacheService.getFilePath(item.fileName)).exists();
		}

	    @Override
	    protected void onPostExecute(Object result) {
	    	// A cancelled task skips the redraw, so a replaced check cannot update the list.
	    	if (isCancelled()) {
	    		return;
	    	}
	    	// onPostExecute runs on the UI thread, so the adapter is notified directly.
	    	if (((Boolean) result).booleanValue()) {
	    		if (audio.recyclerView != null) {
	    			RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
	    			if (adapter != null) {
	    	        	adapter.notifyDataSetChanged();
	    			}
	    		}
	        }
	    }

	    @Override
	    protected void onCancelled() {
	    }
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Type name reported for analytics.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio445095_activity_title);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen resumes the pending sound request only if writing is
        // now allowed. Otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            /*
             * If we still cannot write to system settings, drop the pending
             * request. Otherwise, continue with it.
             */
            if (canWriteSettings()) {
                // handleStoragePermission then handles the storage step and clears the fields when
                // it acts at once.
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    handleStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                // The user came back without the grant, so no sound is set.
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The sound type comes from the request code, and the playlist index comes from
        // pendingPermissionType, stored when the request started.
        switch (requestCode) {
            case REQUEST_CHANGE_RINGTONE_PERMISSION:
                /*
                 * If request is cancelled, the result arrays are empty.
                 */
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // An empty result array means the request was cancelled, and nothing is set.
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CHANGE_NOTIFICATION_PERMISSION:
                /*
                 * If request is cancelled, the result arrays are empty.
                 */
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /*
                     * Permission granted. Action is to change notification sound.
                     */
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CHANGE_ALARM_PERMISSION:
                /*
                 * If request is cancelled, the result arrays are empty.
                 */
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /*
                     * Permission granted. Action is to change alarm sound.
                     */
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Unknown codes go to the superclass, and the pending fields are still cleared
                // afterwards.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, granted or not, so a stale index cannot be reused by a later
        // callback.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded on restart. Fixed ones are still in memory.
		if (playlistExpandable) {
			// Resets AdLoader on each restart of an expandable playlist.
			AdLoader.reset();

			/*
			 * Continue with whatever the playlist manager finished last.
			 */
			PlaylistStatus status = Audio445095_PlaylistManager.readStatus(this);
			// A finished expand is run again. A saved playlist is reloaded when it is at most one
			// day old.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				/*
				 * Reload the saved playlist if it is more than one day old.
				 */
				long maxAgeMillis = 86400000L;	// one day
				// Worked example: 86400000 ms is 24 × 60 × 60 × 1000, one day.
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override protected boolean isParentReachable() {
		// Delegates to the shared parentChecker with the "material" value.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A single checker shared by all instances of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
}

/*
 * Shows a list of audio tracks with a music control bar, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or, when those arrays need expanding, loaded, expanded and saved
 * by a playlist manager service that reports back through local broadcasts. Both service
 * connections and the broadcast receivers feed the same UI refresh helpers, so the seek bar,
 * title, buttons and list rows follow whatever the service is playing. Long-pressing a row opens a
 * context menu for track info, share, downloads and setting a ringtone, notification or alarm
 * sound. The sound actions may first need the write-settings and storage permissions. Binding,
 * receiver registration and playlist saving are tied to onStart and onStop, so every service call
 * checks that the reference is still set.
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
 * The activity is also the adapter's click and context-menu listener, so list taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu, while the control bar buttons arrive in
 * onClick.
 */
public class Audio445104 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * File name given to the playlist manager service by loadPlaylist, savePlaylist and
	 * expandPlaylist, and used when building the download-then-play load intent, so all of them
	 * read and write one saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio445104_playlist.json";
	/**
	 * Cache file merged into the shared cache as soon as the cache service connects.
	 */
	private static final String CACHE_FILENAME = "Audio445104_cache.dat";
	/**
	 * Dialog ids handled by onCreateDialog and onPrepareDialog. Removing a dialog with
	 * removeDialog makes the next showDialog build it again and rerun the preparation.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	private static boolean firstStart = true;
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	int defaultColor = -1;
	/**
	 * pendingRequestCode holds 1, 2 or 3 (ringtone, notification, alarm) and pendingSoundType
	 * holds the playlist index while a permission dialog or system screen is open. -1 means
	 * nothing is pending, and both are reset to -1 after success, refusal or cancel.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Runs when the audio service binds. It adopts or supplies a playlist, consumes any pending
	 * autoplay request, and refreshes the controls.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder only carries a reference to the service, and get() can return null, which
			// is why each later step checks audioService again.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateProgressUi();
			// If the service is already paused on this playlist, the time display starts blinking
			// so the paused state shows right after the activity reattaches.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkRunnable != null)
					blinkRunnable.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service has no tracks, it receives this playlist with auto start off and
				// start position 0, so binding alone never starts playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else {
					// If the service already holds an equivalent playlist, the activity switches
					// to the service's instance so its current index and state match what is
					// playing, and the adapter is pointed at it too.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// autoPlayTrack comes from the launching intent. It plays only when the service is
				// stopped, or is paused on a different playlist; && binds tighter than ||. For
				// example, with the service paused on this same playlist, nothing restarts, and
				// the request is still consumed by resetting it to -1.
				if (autoPlayTrack >= 0) {
					boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons are redrawn after the connection because the mode getters can fall back to
			// the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cache service binding. It switches to the shared cache file, merges this activity's own
	 * cache file into it, and then runs a sync pass so the rows show the merged download states.
	 * The sync must run after the merge so it sees the merged entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCache(CACHE_FILENAME);
			startCacheSync();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The cache service is no longer bound, so the holder tied to it is dropped.
			cacheStatusHolder = null;
		}
	};
	private AudioServiceReceiver audioReceiver;

	// Toggles the current time display on and off while playback is paused
	private Blinker blinkRunnable = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the flag after applying it. Starting from false, the first tick
			// hides the time and the second shows it again, giving a blink while playback is
			// paused.
			if (currentTimeView != null) {
				if (blinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Visibility to apply on the next blink tick. true means visible.
	 */
	private boolean blinkState = false;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState saves it, and onPrepareDialog
	 * reapplies it so the reading position survives recreation. New info resets it to 0.
	 */
	int trackInfoScrollY;
	private boolean retainedInstance;
	/**
	 * Text shown in the track info dialog. The metadata callbacks or showTrackInfo fill it before
	 * showDialog, and it is saved and restored with the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the progress dialog's lookup is
	 * running, and it is saved so a recreated activity knows a lookup was under way.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewErrorHtml against a live stream's uri, and kept across recreation under the
	 * key "LastBad7Html".
	 */
	volatile String lastErrorHtml;
	boolean showingTrackInfo;
	/**
	 * True when the track resource arrays must be expanded by the playlist manager. In that case
	 * the playlist arrives through manager broadcasts, is saved on stop, and gets a refresh menu
	 * action.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the first track should start once both a playlist and the service are available.
	 * refreshPlaylistView and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Feature switches that decide which context-menu entries exist and whether share appears as a
	 * toolbar action.
	 */
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareInMenu = true;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * One Toast is reused so that quick repeated mode toggles replace its text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	private AdHelper cacheStatusHolder;
	private CacheSyncTask cacheTask;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Initial tint values. applyThemeColors replaces them from the toolbar theme or the toolbar
	 * swatch.
	 */
	private int accentColor = -536870913;
	private int toolbarIconColor = -536870913;
	private int toolbarColor;
	/**
	 * Handler created on the thread that constructs the activity. The track info callbacks post
	 * through it so that dialog and field changes run there.
	 */
	private final Handler handler = new Handler();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio445104_activity_title);
	}
    /**
     * Builds the share text for an item. With title "Song", album "Live", artist "Band" and year
     * "2001" the body is "Song (Live, Band, 2001)". With only a year it is "Song (2001)". For URL
     * items the uri is appended after a space. An item with no title yields just its uri, and a
     * null item yields an empty body. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            // An empty title skips the album, artist and year details entirely; only the uri, if
            // any, is shown.
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0)
                    nowPlayingText = item.uri;
            } else {
                nowPlayingText = title;
                boolean includeAlbum = item.album != null && item.album.length() > 0;
                boolean includeTrack = item.artist != null && item.artist.length() > 0;
                boolean includeYear = item.year != null && item.year.length() > 0;
                // The bracket is added only when album, artist or year is non-empty, and its parts
                // are joined with ", " in that fixed order. With only album and year, for example,
                // the text is "Song (Live, 2001)".
                if (includeAlbum || includeTrack || includeYear) {
                    nowPlayingText += " (";
                    if (includeAlbum) {
                        nowPlayingText += item.album;
                        if (includeTrack)
                            nowPlayingText += ", " + item.artist;
                        if (includeYear)
                            nowPlayingText += ", " + item.year;
                    } else {
                        if (includeTrack) {
                            nowPlayingText += item.artist;
                            if (includeYear)
                                nowPlayingText += ", " + item.year;
                        } else {
                            if (includeYear)
                                nowPlayingText += item.year;
                        }
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlayingText);
    }
    @Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			// A null item still gets the sound and share entries under a generic header. Their
			// handlers then report that the item could not be read.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry needs telephony, so it is left out on devices that report no
			// phone radio.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}
    /**
     * From API 23 on, writing system sound settings needs a per-app grant from the settings
     * screen. Older versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    private static String getEventName() {
        String activityTypeForAnalytics = "Audio";
        return activityTypeForAnalytics.toLowerCase() + "_event";
    }
    private boolean hasTelephony() {
        // "phone" is the telephony service name. A missing manager counts as having telephony, and
        // phone type 0 (none) is what marks a device without a radio.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array, so navigation parents are set in
		// resources.
		String[] parentNames = this.getResources().getStringArray(R.array.activity_000_classes);
		return parentNames;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" theme name.
		return themeHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the "mounted" state allows setting sounds. Removed, shared or read-only storage is
        // rejected by setSound with a toast.
        return "mounted".equals(state);
    }
	private boolean isNewErrorHtml(String html) {
		// True only for a non-null value that differs from lastErrorHtml. onPrepareDialog uses it
		// to decide whether a live stream's info is fetched over the network or shown empty.
		boolean show = html != null && !html.equals(lastErrorHtml);
		return show;
	}
	private boolean cachedFileExists(String fileName) {
		// A cached copy counts only if the cache service is bound, the name is non-empty and the
		// file it maps to exists on disk.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}
	/**
	 * On return from the write-settings screen, a pending request resumes if permission is now
	 * granted, which then goes on to the storage permission check. If permission is still refused,
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS: {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundType != -1)
					setSoundWithPermission(pendingRequestCode, pendingSoundType);
			} else {
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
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
	 * The music controls stub is inflated before any button lookup because play, pause and the
	 * other controls live inside the inflated layout. It then restores saved state and either
	 * builds the playlist in place or asks the playlist manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio445104_activity_title);
		boolean showingTrackInfo;
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
			// stub's id.
			musicControls.setInflatedId(-1);
			View inflated = musicControls.inflate();
			if (inflated == null)
				musicControls.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip remeasuring itself when rows change. The row count does
        // not affect the list's bounds.
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks the theme colour as not yet resolved. It is later passed to getAppName for the
		// fallback share text.
		if (defaultColor == -1)
			defaultColor = ActivityUtils.getThemeColor(this);
		// The local flag is true if the dialog was showing or if a lookup was in flight when state
		// was saved. The field keeps only the saved flag. Both flags are read below to pick the
		// load age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitle(statusText);
			// Restoring refreshSpinning lets onCreateOptionsMenu restart the refresh animation
			// once the menu item exists again.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			showingTrackInfo = false;
		Intent originalIntent = getIntent();
		if (originalIntent != null) {
			// -1 means no autoplay was requested.
			autoPlayTrack = originalIntent.getIntExtra("AutoPlayTrack", -1);
			originalIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the playlist manager is already loading or expanding, no second request is sent. The
		// activity waits for its broadcast and only restores the spinner when an expansion is
		// running.
		if (!Audio445104_PlaylistManager.isLoadingOrExpanding(Audio445104.this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445104_track_types, R.array.Audio445104_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. When the track info dialog was showing or being
				// fetched, 0 is passed instead.
				long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				// With nothing to expand, the playlist is built here from the resource arrays with
				// the saved modes and shown straight away, with no service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This key must match the one in expandPlaylist, because isSameAs comparisons
				// against the service's playlist rely on it.
				expander.key = "Audio445104/playlist_8";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio445104_track_files, R.array.Audio445104_track_titles, R.array.Audio445104_track_descriptions, R.array.Audio445104_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
                refreshPlaylistView();
			}
		} else {
			// On a fresh start, the flags are worked out again. After recreation, the restored
			// values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio445104_track_types, R.array.Audio445104_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio445104_PlaylistManager.isExpanding(Audio445104.this))
				startRefreshAnimation();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			pendingRotation = display.getRotation();
		// -1 makes applyThemeColors take the accent from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	}
	/**
	 * Builds each dialog once. The track info dialog wraps a view kept in trackInfoView, which
	 * onPrepareDialog fills on every show. The progress dialog is indeterminate, and cancelling it
	 * stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;
		LayoutInflater inflater;
			switch (dialogId) {
			case DIALOG_TRACK_INFO:
					inflater = LayoutInflater.from(this);
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
					builder = new android.support.v7.app.AlertDialog.Builder(this);
					builder.setTitle(R.string.track_info_dialog_title);
					builder.setView(trackInfoView);
					// OK and cancel both clear showingTrackInfo so saved state and onPrepareDialog
					// stop treating the dialog as shown.
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int p2) {
							showingTrackInfo = false;
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface p1) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling aborts the task with interrupt and removes the dialog, so the next
				// showDialog builds it again and onPrepareDialog starts a fresh lookup.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
					break;
			}
		return dialog;
	}
	/**
	 * Share is pinned as an action or removed. The refresh item exists only when needRefreshAction
	 * is set, and its reference is kept for the spinner. A spin requested before the menu existed
	 * is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Ads are loaded again into the same container when the delayed load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels any track info lookup and drops the service reference. Unbinding itself already
	 * happened in onStop.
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
	/**
	 * Share prefers the service's now-playing text, treats the "no track" placeholder as empty,
	 * and appends the uri for remote items. Without a service track it builds the text from the
	 * playlist's current item. An empty result falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
			int id = item.getItemId();
			switch (id) {
			case R.id.share: {
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(this.getString(R.string.no_track)))
						nowPlaying = "";
					else
						nowPlaying = this.getString(R.string.listening_to, nowPlaying);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1)
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareBody = nowPlaying;
				if (shareBody.length() == 0) {
					shareBody = this.getString(R.string.listening_to, ActivityUtils.getAppName(this, defaultColor));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(share);
				}
				break;
			case R.id.refresh:
				// The scroll position is saved first so that refreshPlaylistView can restore it
				// after the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				// handled stays false so the base class also sees the shuffle selection.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.goto_current_track:
				// This entry only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
			case R.id.stop:
				// Stop is sent as a command intent to the service class, the same path the control
				// buttons use.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
                break;
			case R.id.repeat_mode_off:
				// The repeat entries need a playlist; without one they go to the base class.
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			default:
				handled = false;
				break;
			}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
    /**
     * Saves the scroll position and current track each time the activity leaves the foreground,
     * and clears the retained-instance mark.
     */
    @Override
	public void onPause() {
            super.onPause();
		saveListPosition();
		retainedInstance = false;
	}
	/**
	 * For track info, each section (artist, album, year, stream status, description) shows its
	 * heading, divider and text only when the value is non-empty, and is hidden with GONE
	 * otherwise. The title falls back to a "no title" string. For progress, it starts the lookup
	 * that later opens the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			// trackInfoView exists only after onCreateDialog has run, and the fields are filled
			// only while showingTrackInfo is set.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : this.getString(R.string.track_has_no_title));
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text has been
						// laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (dialogId == DIALOG_PROGRESS) {
			// The item is copied to a final local so the callbacks below keep it after the field
			// is cleared.
			final AudioItem currentTrackInfoItem = gettingTrackInfoItem;
			if (currentTrackInfoItem != null) {
				// Live streams fetch stream info only when the uri differs from lastErrorHtml.
				// Otherwise the dialog opens with empty stream info and no network call.
				if (currentTrackInfoItem.type.isLiveStream()) {
					if (isNewErrorHtml(currentTrackInfoItem.uri)) {
						gettingTrackInfoItem = currentTrackInfoItem;
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new RemoteInfoTask.ResultListener() {
								@Override
								public void onResult(StreamInfo streamInfo) {
									showTrackInfo(currentTrackInfoItem, streamInfo);
								}
							});
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{currentTrackInfoItem.uri});
					} else
						showTrackInfo(currentTrackInfoItem, StreamInfo.empty());
				} else {
					gettingTrackInfoItem = currentTrackInfoItem;
					// The callback clears the lookup state at once and posts the dialog swap to
					// the handler, so the UI work runs on the handler's thread whichever thread
					// delivers the result.
					TrackInfoCallback audioInfoClient = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Nothing found leaves the tags empty
							final String title = info != null ? info.title : null;
							final String artist = info != null ? info.artist : null;
							final String album = info != null ? info.album : null;
							final String year = info != null ? info.year : null;
							gettingTrackInfoItem = null;
							trackInfoTask = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										// Tag values win; the playlist title fills in for an empty
										// tag title. The description always comes from the
										// playlist item, and stream status is blank for files.
										trackInfoTitle = title != null && title.length() > 0 ? title : currentTrackInfoItem.title;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = currentTrackInfoItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (currentTrackInfoItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(audioInfoClient);
						trackInfoTask = assetInfoTask;
						try {
							String trackFileName = currentTrackInfoItem.uri;
							// Asset paths are prefixed with the playlist folder. For example,
							// folder "audio" and uri "song.mp3" open "audio/song.mp3". A null or
							// empty folder uses the uri as is.
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
								trackFileName = audioFolder + "/" + trackFileName;
							// openFd throws IOException for a missing asset or one that cannot be
							// opened as a file descriptor. The catch clears the lookup state and
							// closes the progress dialog.
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFileName)});
						}
						catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
									}
								});
						}
					} else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(audioInfoClient);
						trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[]{currentTrackInfoItem.uri});
					}
				}
			} else {
				// With no item to look up, the progress dialog is simply removed.
				if (handler != null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
			}
		}
	}
	/**
	 * Checks the radio entry that matches the current modes each time the menu opens. Any shuffle
	 * mode other than SEQUENTIAL maps to "on", and any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS maps to "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode selectedMode = getShuffleMode();
				int menuItemId = selectedMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(menuItemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode selectedMode = getRepeatMode();
				int menuItemId;
				switch (selectedMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
		    		default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = repeatMenu.findItem(menuItemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Request codes 1 to 3 match the ones setSoundWithPermission passes, so a granted storage
	 * permission finishes the same sound type. pendingSoundType holds the playlist index stored
	 * earlier.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            break;
        }
        // The pending request is cleared on every outcome, including denial and codes handled by
        // the base class.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }
	/**
	 * For expandable playlists, the manager's stored status decides the reload. EXPANDED runs a
	 * fresh expansion, SAVED reloads the file with a 24 hour maximum age, and any other status
	 * changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio445104_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
	 * Marks that the activity is being kept across a configuration change. onPause resets the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * The keys must match the ones onCreate reads. The scroll offset is taken live from the dialog
	 * only while it shows; otherwise the key is omitted and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastErrorHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds both services only when neither bound nor binding, so repeated starts do not bind
	 * twice. Receivers are registered with the local broadcast manager only when their fields are
	 * null, and onStop unregisters them and sets the fields back to null.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(Audio445104.this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.MELTEREL.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, statusIntentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.MELTEREL.Audio445104.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.MELTEREL.Audio445104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.MELTEREL.Audio445104.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.MELTEREL.Audio445104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.MELTEREL.Audio445104.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		// Draws the controls in their unbound state until the service connection arrives.
		updateProgressUi();
	}
	/**
	 * Asks the playlist manager to read the saved playlist no older than maxAgeMillis. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.MELTEREL.Audio445104.PlaylistManager.action.LOAD", null, this, Audio445104_PlaylistManager.class);
		loadIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	/**
	 * The manager takes the playlist from its static current-playlist slot rather than from the
	 * intent, so the slot must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.MELTEREL.Audio445104.PlaylistManager.action.SAVE", null, this, Audio445104_PlaylistManager.class);
		saveIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio445104_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Hands the manager a playlist built here with the same key and modes but no tracks, plus the
	 * resource array ids to fill it from. The manager expands, saves and broadcasts
	 * PLAYLIST_EXPANDED. The spinner runs until that broadcast or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.MELTEREL.Audio445104.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445104_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio445104/playlist_8";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio445104_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445104_track_files);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445104_track_titles);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445104_track_descriptions);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445104_track_types);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}
	/**
	 * Saves the playlist unless the manager is already saving or expanding. It then cancels the
	 * cache sync, unbinds both services, unregisters every receiver, and leaves the time visible
	 * so a later start does not begin hidden. The title view and seek bar are looked up again
	 * after restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio445104_PlaylistManager.isSavingOrExpanding(Audio445104.this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		blinkRunnable.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	/**
	 * A swatch of -1 means none was found and only the text colour is applied. A text colour of -1
	 * makes applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * The accent tints play, pause, prev, next, the title and both time labels. The shuffle and
	 * repeat indicators use the toolbar's secondary colour, or the accent when the toolbar has no
	 * theme. With color -1 and no toolbar theme, the previous accentColor stays.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				accentColor = color;
			}
		} else
			accentColor = color;
		toolbarIconColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(accentColor);
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(accentColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(accentColor);
	}
    /**
     * Updates the service, the local playlist and the icon, then stores the mode name under
     * "REPEAT_MODE". getRepeatMode reads that stored name before the other sources. Buttons pass
     * toast text; menu entries pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if (playlist != null)
            playlist.repeatMode = newRepeatMode;
        updateRepeatIcon(newRepeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }
    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm, and position is the playlist
     * index. Without the storage permission it returns early, keeping the pending pair until the
     * permission result arrives. That request reuses the same code so onRequestPermissionsResult
     * can map it back.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirmation comes first. Only OK goes on to
            // the permission request; cancel or back drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio445104.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default: {
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                }
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The permission is already held and the sound has been handed off, so nothing stays
        // pending.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }
    /**
     * Checks run in this order: storage mounted, playlist present, valid item, not a live stream,
     * telephony for ringtones. Each failure shows its own toast. Only when all pass does
     * SetRingtoneService receive the item, folder and sound type.
     */
    private void setSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
    /**
     * Keeps the pending pair, asks for confirmation, and on OK opens the system write-settings
     * page for this package. onActivityResult picks up from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingSoundType = position;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.MELTEREL"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                        break;
                    default: {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }
    /**
     * Creates the shared toast once, then only changes its text and shows it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        builder.show();
    }
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
    /**
     * Only the notification, alarm and ringtone types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                    id = R.string.notification_sound;
				}
                break;
            case RingtoneManager.TYPE_ALARM: {
                    id = R.string.alarm_sound;
				}
                break;
            case RingtoneManager.TYPE_RINGTONE: {
                    id = R.string.ringtone;
				}
                break;
            default: {
                    throw new IllegalArgumentException("Invalid type: " + soundType);
                }
        }
        return this.getString(id);
    }
	/**
	 * statusText is stored even when the view is missing, so it is still saved and restored with
	 * the instance state.
	 */
	private void setTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	/**
	 * Play hands the service this playlist and starts at the playlist's current index, or 0
	 * without a playlist. Prev and next command the service only when it plays this playlist;
	 * otherwise they move the local cursor and redraw the list. The repeat indicator cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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
	}
	/**
	 * The item id carries the playlist index and the group id selects the action. An id of -1
	 * carries no index and goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			boolean handled = true;
			Intent intent;
			switch (item.getGroupId()) {
				// Showing the progress dialog is what starts the lookup, through onPrepareDialog.
				case 6: { // track info
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								gettingTrackInfoItem = selectedItem;
								showDialog(DIALOG_PROGRESS);
							}
						}
					}
					break;
				case 1: 
					if (ringtoneEnabled) {
						// The write-settings check comes before the storage permission check,
						// because changing sounds needs both grants.
						if (canWriteSettings()) {
							setSoundWithPermission(1, index);
						} else
							requestWriteSettingsPermission(1, index);
						}
					break;
				case 2: 
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, index);
						} else
							requestWriteSettingsPermission(2, index);
						}
					break;
				case 3: 
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, index);
						} else
							requestWriteSettingsPermission(3, index);
						}
					break;
				case 4: // share
					if (shareEnabled) {
						// errorId and intent are resolved first so that exactly one outcome
						// follows: a toast or the share sheet.
						int errorId = -1;
						intent = null;
						AudioItem selectedItem;
						if (this.playlist != null) {
							selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String nowPlaying = buildNowPlayingText(selectedItem);
								String shareBody = nowPlaying;
								if (shareBody.length() == 0) {
									shareBody = this.getString(R.string.listening_to, ActivityUtils.getAppName(this, defaultColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareBody);
							} else
								errorId = R.string.error_could_not_get_selected_item;
						} else
							errorId = R.string.error_no_playlist;
						if (errorId != -1) {
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				case 11: { // download the track, then play it
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
								// Separate request codes keep the play and load pending intents
								// from replacing each other, since pending intents with equal
								// intents and equal codes are reused.
								int requestCode = IdGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String title = selectedItem.title;
								Intent playIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445104_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.MELTEREL.extra.TITLE", title);
								}
								Intent loadIntent = Audio445104_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
								playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									// When bound, the cache service downloads directly with the
									// play pending intent. Otherwise a DOWNLOAD command with
									// autoplay extras starts it.
									if (cacheService != null) {
										cacheService.download(selectedItem.uri, false, true, playPendingIntent);
									} else {
										Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
										downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: { // download the track
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
								// Download only: the bound service queues it; otherwise a DOWNLOAD
								// command with autoplay off is sent.
								if (cacheService == null) {
									intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
									startService(intent);
								} else
									cacheService.queueDownload(selectedItem.uri);
							}
						}
					}
					break;
				case 13: { // cancel the download
						// Cancelling needs the bound cache service; there is no command fallback.
						if (playlist != null && cacheService != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
								cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14:
				case 15: {
						playTrack(index);
						getEventName();
						getActivityTitleForAnalytics();
					} 
					break;
				case 16: {
						// Pause and stop (groups 16 and 17) act only when the index is the current
						// track of the playlist the service is playing.
						if (audioService != null && playlist != null) {
								if (playlist.isSameAs(audioService.getPlaylist())) {
									if (playlist.isCurrentIndex(index)) {
											audioService.startPosition = 0;
											audioService.setAutoStart(false);
											intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
											startService(intent);
									}
								}
							}
					}
					break;
				case 17: {
						if (audioService != null && playlist != null) {
								if (playlist.isSameAs(audioService.getPlaylist())) {
									if (playlist.isCurrentIndex(index)) {
											audioService.startPosition = 0;
											audioService.setAutoStart(false);
											intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
											startService(intent);
									}
								}
							}
					}
					break;
				case 18: { // restart the track from the beginning
						if (audioService != null && playlist != null) {
							boolean changed = false;
							// On the current track, restart seeks the player to 0 and clears the
							// stored progress. On other tracks only the stored progress is reset.
							// The list redraws only when something changed.
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								audioService.startPosition = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (cacheService != null)
									cacheService.setProgress2(playlist.getUri(index), 0);
								changed = true;
							} else if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(index), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: { // delete the cached copy
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								// Deletes through the bound service, or with a DELETE command when
								// it is not bound.
								if (cacheService == null) {
									intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
									startService(intent);
								} else
									cacheService.deleteCachedFile(selectedItem.uri);
							}
						}
					}
					break;
				default:											
					handled = super.onContextItemSelected(item);
					break;
			}
			return handled; 
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * The getters read the names stored by setRepeatMode and setShuffleMode, defaulting to OFF and
	 * SEQUENTIAL. A stored name that is not a constant makes valueOf throw, and null is returned
	 * only when the preferences cannot be opened.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}
	/**
	 * The stored mode wins. The playlist, then the service, then OFF are used only when the
	 * preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
    /**
     * Sets the mode on both the local playlist and the service's playlist, reshuffling each when
     * switching to SHUFFLE, then saves it under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
		Playlist audioPlaylist;
		if (audioService != null)		
			audioPlaylist = audioService.getPlaylist();
		else
			audioPlaylist = null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when its order differs from the local
				// one. If both share an order, for example when they are the same instance just
				// shuffled above, it is not shuffled a second time.
				boolean audioPlaylistIsCurrent = true;
				if (playlist != null)
					audioPlaylistIsCurrent = !audioPlaylist.hasSameOrder(playlist);
				if (audioPlaylistIsCurrent)
					audioPlaylist.shuffle();
			}
		}
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }
	/**
	 * Exactly one of play and pause is visible. "Playing" counts only when the service plays this
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * Modes live in a named preferences file, while the list position uses getPreferences.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.MELTEREL.AudioActivity", MODE_PRIVATE);
		return prefs;
	}
	/**
	 * Moves the local current index first so the adapter highlights the row, then tells the
	 * service to play that index. The title view is looked up again, and the service is bound with
	 * the play intent if it is not yet bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else
				updateProgressUi();			
		}
	}
	/**
	 * Polls the position once a second while playing, rescheduling itself through the seek bar. It
	 * stops when playback stops or onStop sets seekBar to null. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {						
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);							
					}
				}
			}
	};
	/**
	 * Background pass that brings cache entries into line with the files on disk and with the
	 * current playback. Its Boolean result says whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio445104 activity;
		/**
		 * Per item, a cached flag is cleared when storage is unavailable or the file is missing. A
		 * DOWNLOADED entry becomes cached if its file exists and NONE otherwise. QUEUED remote
		 * files are queued again when downloading is allowed. PLAYING or STREAMING entries that
		 * are not current become STOPPED. isCancelled is checked on every item so a newer pass
		 * stops this one early.
		 */
		@Override
		protected final Object doInBackground(Object[] arg) {
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean updateAdapter = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = NetworkState.isStorageAvailable();
				boolean downloadEnabled = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean playlistIsCurrent = currentPlaylist.isSameAs(audioService.getPlaylist());
					// itemIsCurrent only counts together with playlistIsCurrent, so the
					// placeholder item never marks a row as current.
					AudioItem currentAudioItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null)
							continue;
						String key = item.uri;
						boolean itemIsCurrent = item.isSameAs(currentAudioItem);
						if (activity.cacheService.hasEntry(key)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(key);
							if (cacheItem.cached) {
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setCachedFlag(key, false);
									updateAdapter = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setCachedFlag(key, true);
								} else
									activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
								updateAdapter = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							if (downloadEnabled && status == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream())
									activity.cacheService.queueDownload(item.uri);
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !itemIsCurrent)) {
								activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
								updateAdapter = true;
							}
						}
						// The current item's state is copied from the service: STREAMING or
						// PLAYING while playing, PAUSED while paused.
						if (playlistIsCurrent && itemIsCurrent) {
							if (audioService.isPlaying()) {
								activity.cacheService.setStatus(key, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								updateAdapter = true;
							} else if (audioService.isPaused()) {
								activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								updateAdapter = true;
							}
						}
					}
				} else {
					// Without the service, only the file checks run; playback states are left as
					// they are.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null)
							continue;
						String key = item.uri;
						if (activity.cacheService.hasEntry(key)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(key);
							if (cacheItem.cached) {
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									continue;
								activity.cacheService.setCachedFlag(key, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setCachedFlag(key, true);
								} else
									activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
							}
							updateAdapter = true;
						}
					}
				}
			}
			return updateAdapter;
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled pass does not redraw, leaving the list to the pass that replaced it.
			Boolean updateAdapter = (Boolean)result;
			if (!this.isCancelled() && updateAdapter && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Creates the adapter the first time and swaps the playlist afterwards. It then restores the
	 * scroll, starts a cache sync and applies any pending autoplay using the same
	 * stopped-or-paused-elsewhere rule as onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445104));
		} else {	
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		startCacheSync();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist)
					playTrack(0);
			} else
				return;
			autoPlayPending = false;
		}
	}
	/**
	 * Track index from the launching intent, or -1. Whichever of onServiceConnected or
	 * refreshPlaylistView sees both a playlist and the service first consumes it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Starts a pass that reconciles the cache states with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync() {
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	// Hands the loaded playlist to the service, keeping the service's current track where possible
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers have already set the playlist field to newPlaylist. If the service's
				// order differs and the service holds a different playlist, the method returns
				// without replacing it.
				if (!servicePlaylist.hasSameOrder(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					// If the service's index no longer points at its playing item, the item is
					// searched in the new playlist by identity, then by uri. For example, a track
					// at index 4 in the service's order and at index 2 in the new list makes 2
					// current.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
						} else
							currentIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The player state is copied so the new playlist shows whether its track is
				// playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Scrolls back to the row stored by saveListPosition, defaulting to the top.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	/**
	 * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, plus the player state
	 * and current track index when a playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION)
				firstIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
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
	 * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS take the accent to show they
	 * are active, while OFF and any other mode use the toolbar icon colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// SHUFFLE keeps the drawable already shown and only recolours it with the
					// accent.
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Gate used throughout. When false, service broadcasts are ignored and the controls show the
	 * unbound state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Looks the seek bar up again on each call. When the service plays this playlist, the seek
	 * bar's maximum is set to the duration and it is filled in, and polling starts if playing.
	 * Otherwise everything resets to the "no track" state and the list is redrawn.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);															
					// The service's text replaces the title only when no title view is cached, no
					// status is set, or the status is the "no track" placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track)))
						setTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					String currentTime;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					String totalTime = "0:00";
					int totalPosition = audioService.getDuration();
					if (totalPosition != -1) {																				
						totalTime = TimeFormatter.format(totalPosition);
					}
					setTotalTime(totalTime);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);													
					}
				else
					seekBar.setProgress(0);
				// Seeks only for user drags and only while this playlist is playing. The time
				// label still follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, 
						int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())															
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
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
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitle(this.getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Stops the blink and leaves the time visible; does nothing before the time view is known.
	 */
	private void stopBlinking() {
		if (blinkRunnable != null && currentTimeView != null) {
			blinkRunnable.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * refreshSpinning is true while a spin is requested but the menu item does not exist yet.
	 * needRefreshAction decides whether the refresh entry is kept in the menu.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private void startRefreshAnimation() {
		// When the menu item does not exist yet, remember to start once it is created
		boolean pendingAnimation = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pendingAnimation = false;
		}
		// Expanding the refresh item's action view shows the spin, and collapsing it stops it.
		refreshSpinning = pendingAnimation;
	}
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * LOADED and EXPANDED take the manager's current playlist, apply the stored modes, attach it
	 * to the service and redraw. LOADED also saves it back. NOT_LOADED falls back to expanding
	 * from resources, and EXPANDED or an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.MELTEREL.Audio445104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because it compares the
				// service's playlist with the old one.
				boolean playingSavedPlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio445104_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Attaching keeps the service's current track where possible. The explicit
					// setPlaylist below then applies only when the service was already on the
					// saved playlist or had none.
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (playingSavedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateProgressUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkRunnable != null)
							blinkRunnable.start();
					}
				}
			} else if ("com.MELTEREL.Audio445104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.MELTEREL.Audio445104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingSavedPlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio445104_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingSavedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.MELTEREL.Audio445104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.MELTEREL.Audio445104.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must be the name of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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
	 * Every broadcast is ignored unless the service plays this playlist, so playback of another
	 * playlist never drives these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status = null;
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
				status = intent.getStringExtra("com.MELTEREL.extra.STATE");
				intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant. Paused starts the
				// blink, and the other states stop it.
				switch (AudioService.PlaybackState.valueOf(status)) {
					case Preparing: {
							if (audioService != null)
								setTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
						break;
					case Playing: {
							updateProgressUi();
							updatePlayPauseButtons(true);
							stopBlinking();
						}
						break;
					case Stopped: {
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							// On stop, a real title is blanked while the "no track" placeholder is
							// kept.
							if (statusText != null && !statusText.equals(Audio445104.this.getString(R.string.no_track)))
								setTitle("");
						}
						break;
					case Paused: {
							updatePlayPauseButtons(false);
							if (blinkRunnable != null)
								blinkRunnable.start();
						}
						break;
					default:
						break;
				}
				// The list is redrawn after each state change so the row for the current track
				// shows its new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
				// Empty text shows the "no track" placeholder. While stopped with a real title
				// showing, the new text is blanked instead.
				if (title == null || title.length() == 0)
					title = Audio445104.this.getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
					&& !statusText.equals(Audio445104.this.getString(R.string.no_track)))
					title = "";
				setTitle(title);
			} else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTitle(errorMessage);
			}
		}
	}

	/**
	 * Clears the lookup state at once, then posts the dialog swap. Artist, album and year are
	 * blank, and the description comes from the playlist item.
	 */
	private void showTrackInfo(final AudioItem info, final StreamInfo description) {
			trackInfoTask = null;
			gettingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
				String shoutcast;
				if (description != null && description != StreamInfo.empty()) {
						String line = System.getProperty("line.separator");
						// A non-empty song title goes below the item title after two line
						// separators. For example, "Station" and "Tune" become "Station", a blank
						// line, then "Tune".
						trackInfoTitle = description.getSongTitle().length() > 0 ? info.title + line + line + description.getSongTitle() : info.title;
						// A status value other than 0 reads as online. The listener counts and
						// bitrate follow, one per line.
						shoutcast = Audio445104.this.getString(description.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
							Audio445104.this.getString(R.string.metadata_current_listeners, description.currentListeners, description.uniqueListeners) + line +
							Audio445104.this.getString(R.string.metadata_peak_listeners, description.peakListeners) + line +
							Audio445104.this.getString(R.string.metadata_max_listeners, description.maxListeners) + line +
							Audio445104.this.getString(R.string.metadata_bitrate, description.bitrate);
				} else {
					trackInfoTitle = info.title;
					shoutcast = "";
				}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = info.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(info.uri);
			}
		});
	}
	private int pendingRotation = -1;
}

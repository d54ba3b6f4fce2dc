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
 * Implements the adapter's click and context-menu callbacks, so taps on playlist rows arrive in
 * onItemClick and menu creation arrives in onCreateItemContextMenu.
 */
public class Audio445092 extends AndromoActivity
		implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * One file name serves load, save and expand requests to the playlist manager, and the reload
	 * intent built for download-then-play, so all of them read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio445092_playlist.json";
	/**
	 * When the cache service connects, it is switched to this shared cache file first, and the
	 * activity-specific file below is merged into it afterwards.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String ACTIVITY_CACHE_FILENAME = "Audio445092_cache.dat";
	/**
	 * Ids for the legacy managed dialogs: showDialog creates them in onCreateDialog, and
	 * onPrepareDialog fills them before each show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, recorded even when no title view exists. Comparing it
	 * with the no_track string decides whether a new title may replace it, and it survives
	 * recreation through the saved instance state.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds at most one sync pass: startCacheSync cancels the old one before starting another, and
	 * onStop cancels it.
	 */
	private Audio445092.CacheSyncTask cacheSyncTask;
	/**
	 * Inflated when the track-info dialog is created, then read by onPrepareDialog to fill its
	 * fields and by onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;

	// Metadata to display
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what the track-info dialog shows. showTrackInfo or the metadata
	 * callback fills them, and they are saved and restored so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Metadata task
	AudioItem pendingTrackInfoItem;
	/**
	 * The metadata lookup in flight. It is cleared when a result arrives and cancelled when the
	 * progress dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * hasChangedHtml compares a live-stream URI with this value, and a stream whose URI equals it
	 * skips the remote lookup and shows empty stream info. It is persisted under the
	 * "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays need expansion by the playlist manager. In that case the
	 * playlist is loaded, expanded and saved through that service instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the playlist and the service are available,
	 * and the flag is then cleared. onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh menu item survives onCreateOptionsMenu. It is set for expandable
	 * playlists and restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the track-info dialog is shown until its OK button or cancel clears it.
	 * A restored true value also makes onCreate load the cached playlist with a zero age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. It may be a different object from the service's; when isSameAs
	 * reports them equal, this activity counts as the one playing.
	 */
	private Playlist playlist;
	private AdHelper pendingCacheRequest;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Starts at -1 and is filled once in onCreate from ActivityUtils.getThemeColor. It is later
	 * passed to ActivityUtils.getAppName for the fallback share text.
	 */
	int appLabelId = -1;
	/**
	 * The permission request in progress: -1 means none, and 1, 2 and 3 select ringtone,
	 * notification and alarm. Both values survive the permission dialog and the system settings
	 * screen, and each path that ends the request resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so each new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Placeholder colours that applyThemeColors replaces from the toolbar theme during onCreate,
	 * and again when the toolbar swatch is ready.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set by the connection callback, but bindRequested is set as soon as binding
	 * starts, so a second onStart before the callback does not bind twice. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches read by the context menu and options menu; an item whose switch is false is
	 * neither offered nor acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Toggle state for the blink runnable. Each run applies the current value to the time view and
	 * then inverts it.
	 */
	private boolean textVisible = false;
	/**
	 * Created when the activity is constructed, so it posts to the main thread. Background
	 * metadata callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * It is consumed once, either on service connection or in refreshAdapter, and reset to -1
	 * afterwards.
	 */
	private int autoPlayTrack = -1;
	private Blinker blinkHelper;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheServiceConnection;
	private Runnable progressRunnable;

	/**
	 * Builds the service connections and runnables here so each anonymous class captures this
	 * instance before any lifecycle method runs.
	 */
	public Audio445092() {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder;

				// The binder only carries a reference to the service object, so it works only
				// while the service runs in the same process.
				binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceRef.get();
				serviceBound = true;

				// Refreshes the controls first, so the seek bar, times and title reflect the
				// service before any playlist hand-over below.
				updatePlayerUi();

				// If the service is paused on this activity's playlist, the current time starts
				// blinking to show the paused state.
				if (audioService != null
						&& isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink();
				}

				if (playlist != null && audioService != null) {
					Playlist servicePlaylist;

					servicePlaylist = audioService.getPlaylist();
					// If the service already has a non-empty playlist that matches the local one,
					// the activity adopts the service's instance so both share a current index and
					// player state. startPosition and autoStart are reset so adopting does not
					// start playback.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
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
					else {
						// If the service has no playlist or an empty one, it receives the local
						// playlist without starting playback.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
					}

					// A pending auto-play wins only when playback would not be interrupted.
					// Example: with autoPlayTrack 2 and the service paused on another playlist,
					// canAutoPlay is true and track 2 plays; paused on this same playlist, it is
					// false and the paused track is kept. Either way the request is consumed.
					if (autoPlayTrack >= 0) {
						boolean samePlaylist;
						samePlaylist = playlist.isSameAs(audioService.getPlaylist());

						boolean canAutoPlay;
						canAutoPlay = audioService.isStopped() ||
								(audioService.isPaused() && (!samePlaylist));

						if (canAutoPlay) {
							playTrack(autoPlayTrack);
						}

						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}

				// The shuffle and repeat indicators are refreshed here because getShuffleMode and
				// getRepeatMode can fall back to the newly bound service's values.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				// Only the flag is cleared; audioService keeps its last reference, so the null
				// checks elsewhere still pass until onDestroy clears it.
				serviceBound = false;
			}
		};

		cacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder;

				binder = (ServiceBinder)service;
				audioCacheService = (AudioCacheService)binder.serviceRef.get();
				cacheServiceBound = true;

				// Order matters: the service switches to the shared cache file before the
				// activity's own cache file is merged into it, and only then does the sync pass
				// reconcile the playlist against the result.
				audioCacheService.switchCache(CACHE_FILENAME);
				audioCacheService.mergeCache(ACTIVITY_CACHE_FILENAME);
				startCacheSync();
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				cacheServiceBound = false;
				pendingCacheRequest = null;
			}
		};

		// Each run flips the current time text between visible and invisible; Blinker decides how
		// often it runs.
		blinkHelper = new Blinker(new Runnable() {
			@Override
			public void run() {
				int visibility;

				if (currentTimeView != null) {
					if (textVisible) {
						visibility = View.VISIBLE;
					} else {
						visibility = View.INVISIBLE;
					}
					currentTimeView.setVisibility(visibility);
					textVisible = !textVisible;
				}
			}
		});

		// Refreshes the seek bar and current time, then reposts itself every 1000 ms while the
		// service reports playing. The chain ends by itself on the first run after playback stops.
		progressRunnable = new Runnable() {
			@Override
			public void run() {
				int currentPosition;

				if (audioService != null) {
					if (seekBar != null) {
						currentPosition = audioService.getPosition();

						// A position of -1 means the service has no position yet, so the text
						// shows 0:00.
						if (currentPosition != -1) {
							seekBar.setProgress(currentPosition);
							setCurrentTimeText(TimeFormatter.format(currentPosition));
						}
						else {
							seekBar.setProgress(currentPosition);
							setCurrentTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							// Update progress again in a second
							seekBar.postDelayed(progressRunnable, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * Before Android 6.0 the system-settings write permission is granted at install time, so only
	 * newer versions need the runtime check.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; a remote item then gets a space and its URI appended. An item
	 * without a title falls back to its URI alone, and a null item yields an empty inner text.
	 */
	private String formatNowPlaying(AudioItem item) {
		StringBuilder text;

		text = new StringBuilder();
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist;
				String album;
				String year;
				boolean haveArtist;
				boolean haveAlbum;
				boolean haveYear;

				artist = item.artist;
				album = item.album;
				year = item.year;

				haveArtist = (artist != null && artist.length() > 0);
				haveAlbum = (album != null && album.length() > 0);
				haveYear = (year != null && year.length() > 0);

				text.append(item.title);
				// The parenthesised part appears only if at least one of artist, album or year is
				// non-empty, joined by ", " in that fixed order.
				if (haveArtist || haveAlbum || haveYear) {
					text.append(" (");
					if (haveArtist) {
						text.append(artist);

						if (haveAlbum) {
							text.append(", ");
							text.append(album);
						}

						if (haveYear) {
							text.append(", ");
							text.append(year);
						}
					}
					else if (haveAlbum) {
						text.append(album);
						if (haveYear) {
							text.append(", ");
							text.append(year);
						}
					}
					else if (haveYear) {
						text.append(year);
					}

					text.append(")");
				}

				if (item.isRemote()) {
					if (text.length() > 0) {
						text.append(" ");
					}
					text.append(item.uri);
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				text.append(item.uri);
			}
		}

		// The result is always wrapped in the listening_to resource string, even when the inner
		// text is empty.
		return getString(R.string.listening_to, text.toString());
	}

	/**
	 * Stores the request, then either asks for storage permission (through a rationale dialog when
	 * Android says one is warranted) or, if already granted, applies the sound at once. When the
	 * system dialog is used, onRequestPermissionsResult receives the same request code and applies
	 * the stored track.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
												!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel and any other button discard the pending request; OK forwards
							// it to the system using the stored code.
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio445092.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else {
				// The request code is the action code 1 to 3, so onRequestPermissionsResult can
				// tell which sound type to apply.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			// Codes map to sound types: 1 ringtone, 2 notification, 3 alarm. Any other code is
			// ignored, but the pending values are still cleared below.
			switch (requestCode) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains the need, then opens the system screen for changing system settings for this
	 * package. The screen returns with request code 50, and onActivityResult resumes the stored
	 * request by calling requestStoragePermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent intent;

							intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.MELTEREL"));
							// Request code 50 is matched in onActivityResult.
							startActivityForResult(intent, 50);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; a back
	 * press or outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Registered in onStart for the ringtone service's set and error actions, and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the playback service's state, position, now-playing text, track
	 * and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's playlist, so another
			// playlist's playback never changes these controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName;
				AudioService.PlaybackState playerState;

				playerStateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
				intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

				// The state travels as an enum name; a missing or unknown name makes valueOf
				// throw.
				playerState = AudioService.PlaybackState.valueOf(playerStateName);
				switch (playerState) {
					// Preparing shows the pause button and a zeroed position before audio starts,
					// and stops any pause blink.
					case Preparing:
						if (audioService != null) {
							String title;

							title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}

						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// The seek bar is looked up again here because onStop drops the cached
					// reference.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// On stop, a real title is blanked, but the no_track placeholder is kept
						// as it is.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
				}

				// The adapter is refreshed so rows can show the new play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition;

					seekPosition = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text;

				text = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Non-empty text is blanked when the
				// service is stopped and a real title is currently shown, matching what the
				// Stopped state does.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						AudioService.PlaybackState playerState;

						playerState = audioService.getState();

						if (playerState == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
				String errorMessage;

				// A non-null error message takes the place of the track title.
				errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results; it is registered in onStart and unregistered in
	 * onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			if ("com.MELTEREL.Audio445092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean shouldReplaceService;
				Playlist loadedPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				// Decides beforehand whether the service should get the new playlist. Example:
				// with no service bound, or with the service holding a different playlist, the
				// result is false; with a service holding a matching playlist or none at all, it
				// is true.
				shouldReplaceService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
							&& !audioService.getPlaylist().isSameAs(playlist))) {
					shouldReplaceService = false;
				}

				// Get the playlist as loaded
				repeatMode = getRepeatMode();
				// The current modes are read before the loaded playlist replaces the field, and
				// are then copied onto it so the stored preferences win over whatever the file
				// held.
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio445092_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist may already hand the playlist over; the
					// shouldReplaceService step below repeats that only for the case computed
					// before the swap.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back through the manager right away; expanded
					// playlists skip this because their expand request already asks the manager to
					// save afterwards.
					savePlaylist();
					if (shouldReplaceService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();

					if (audioService != null
							&& isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.MELTEREL.Audio445092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist.
				expandPlaylist();
			}
			else if ("com.MELTEREL.Audio445092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handles an expansion result exactly like a load, except that it does not save
				// and always hides the refresh progress at the end.
				boolean shouldReplaceService;
				Playlist expandedPlaylist;
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;

				shouldReplaceService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
							&& !audioService.getPlaylist().isSameAs(playlist))) {
					shouldReplaceService = false;
				}

				// Get the playlist as expanded
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				expandedPlaylist = Audio445092_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldReplaceService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs even when no expanded playlist could be read, so the progress indicator
				// does not stay expanded.
				hideRefreshAction();
			}
			else if ("com.MELTEREL.Audio445092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.MELTEREL.Audio445092.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playerStatusName;

				playerStatusName = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
				if (playerStatusName != null) {
					PlaylistStatus playerStatus;

					// valueOf throws on an unknown status name. Only ERROR_EXPANDING needs
					// handling: it hides the refresh progress started by expandPlaylist.
					playerStatus = PlaylistStatus.valueOf(playerStatusName);

					switch (playerStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a new playlist to the service while keeping the service's current track selected.
	 * Nothing happens without a service or a playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist;

			servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's queue order differs and it is not the same playlist, the method
				// returns early and the service keeps its own playlist.
				if (!servicePlaylist.hasSameOrder(playlist)) {
					int selectionIndex;
					AudioItem currentItem;

					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Queue has changed, find the current item in the new queue.
					selectionIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the
					// service's current item; otherwise the current item is searched for in the
					// new playlist, first as an item and then by URI. Example: if the current item
					// is missing from the new list, the index ends at -1 and the selection is left
					// unchanged.
					if (selectionIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(selectionIndex), audioService.getCurrentItem())) {
						currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							selectionIndex = newPlaylist.indexOf(currentItem);
							if (selectionIndex == -1) {
								selectionIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							selectionIndex = -1;
						}
					}

					// Only an index that passes isValidIndex is applied, so -1 never reaches
					// setCurrentIndex.
					if (newPlaylist.isValidIndex(selectionIndex)) {
						newPlaylist.setCurrentIndex(selectionIndex);
					}
				}

				// Synchronize player states
				newPlaylist.playerState = audioService.getState();
			}

			// Replacing the playlist resets the start position; the player state was copied first
			// so the new playlist reports what the service is doing.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * True for any non-null value that differs from lastBadHtml; null always gives false.
	 */
	private boolean hasChangedHtml(String html) {
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the
	 * service resolves the path and the disk is checked.
	 */
	private boolean cacheFileExists(String filename) {
		return audioCacheService != null
				&& filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * Called from the stream lookup's result listener. The task fields are cleared at once, and
	 * the dialog work is posted to the handler so it runs on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastText;

					// StreamInfo.empty() is compared by reference, so only that exact empty object
					// counts as having no stream data.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						StringBuilder dataText;
						String separator;
						separator = System.getProperty("line.separator");

						// Metadata is from the shoutcast message text.
						dataText = new StringBuilder();

						// Example: item title "Radio" and song title "News" give "Radio", a blank
						// line, then "News"; without a song title only "Radio" is shown.
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator
								+ separator + streamInfo.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// A non-zero status selects the online text and zero the offline text; the
						// listener counts and bitrate follow, one per line.
						if (streamInfo.status != 0) {
							dataText.append(getString(R.string.metadata_status_online));
						}
						else {
							dataText.append(getString(R.string.metadata_status_offline));
						}

						dataText.append(separator);
						dataText.append(getString(R.string.metadata_current_listeners,
								streamInfo.currentListeners, streamInfo.uniqueListeners));
						dataText.append(separator);
						dataText.append(getString(R.string.metadata_peak_listeners,
								streamInfo.peakListeners));
						dataText.append(separator);
						dataText.append(getString(R.string.metadata_max_listeners,
								streamInfo.maxListeners));
						dataText.append(separator);
						dataText.append(getString(R.string.metadata_bitrate,
								streamInfo.bitrate));

						shoutcastText = dataText.toString();
					}
					else {
						// Metadata is unavailable from shoutcast message text.
						trackInfoTitle = item.title;
						shoutcastText = "";
					}

					// Stream results have no artist, album or year, so those sections are blanked
					// and hidden by onPrepareDialog; the scroll position restarts at the top.
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasChangedHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Returns OFF when nothing is stored and null only if no preferences object is available; a
	 * stored name that is not a RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences settings;
		Playlist.RepeatMode repeatMode;

		settings = getPrefs();
		if (settings != null) {
			String repeatModeName;

			// The key is shared with setRepeatMode, which writes it.
			repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		else {
			repeatMode = null;
		}

		return repeatMode;
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK shows the repeat-one icon
	 * in the accent colour, and ALL_TRACKS shows the plain icon in the accent colour. Nothing
	 * happens if the layout has no indicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator;

		indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Resolves the mode in priority order: stored preference, local playlist, service, and finally
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode;

		repeatMode = loadSavedRepeatMode();

		// The fallbacks apply only when loadSavedRepeatMode returns null.
		if (repeatMode == null) {
			if (playlist != null) {
				// Fetch from playlist
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				// Fetch from service
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Applies a repeat mode everywhere it is held: service, local playlist, indicator and
	 * preferences. The toast appears only for a non-empty message, so the menu paths pass null to
	 * stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings;

		settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor;

			editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a following getRepeatMode reads the new value.
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Keeps exactly one of play and pause visible. Playing counts only when the service holds this
	 * activity's playlist, so another playlist's playback still shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				// Playing
				playButton.setVisibility(View.GONE);
			}
			else {
				// Not playing
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				// Playing
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				// Not playing
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles the music-control buttons; each playback command is sent to the service as a start
	 * intent carrying the service's own action string.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId;

		viewId = v.getId();

		if (viewId == R.id.play) {
			// "Play" button pressed
			if (audioService != null) {
				Intent startIntent;

				// Play always hands the local playlist to the service first and then starts it at
				// the playlist's current index, or at 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				startIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				startIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				startService(startIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			// "Pause" button pressed
			if (audioService != null) {
				Intent startIntent;

				startIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(startIntent);
			}
		}
		else if (viewId == R.id.stop) {
			// "Stop" button pressed
			if (audioService != null) {
				Intent startIntent;

				startIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(startIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// While the service plays this playlist, Previous is forwarded to it; otherwise only
			// the local selection moves and the list is redrawn, without starting playback.
			if (isCurrentPlaylistPlaying()) {
				Intent startIntent;

				startIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(startIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent startIntent;

				startIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(startIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for
			// the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode;

			repeatMode = getRepeatMode();
			// Each press advances the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
			// ALL_TRACKS, ALL_TRACKS back to OFF.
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

				default:
					break;
			}
		}
	}

	/**
	 * Builds the per-row menu. The group id encodes the action and the item id carries the row
	 * position, which onContextItemSelected decodes; nothing is added for an invalid position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;

		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track-info dialog; it is offered only when the row has an
				// item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs both the feature switch and a phone radio, as reported by
			// hasTelephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Each failed check shows its own toast: no mounted external storage, no playlist, no item at
	 * the position, a live stream, or a ringtone request on a device without telephony. Otherwise
	 * the item, playlist folder and type are sent to SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;

				item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (! item.type.isLiveStream()) {
						// Only the ringtone type requires telephony; notification and alarm sounds
						// pass on any device.
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent serviceIntent;

							serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; every caller in this class passes one of the three
	 * supported types.
	 */
	private String getRingtoneTypeLabel(int type) {
		int labelId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;

			default:
				// Any other type throws IllegalArgumentException rather than showing a wrong
				// label.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}

		return getString(labelId);
	}

	/**
	 * Decodes the item built by onCreateItemContextMenu: the item id is the track index and the
	 * group id is the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// 0xFFFFFFFF is -1 as an int, so an item id of -1 bypasses all actions and goes straight
		// to super.
		final int INVALID_POSITION = 0xFFFFFFFF;
		int trackIndex;
		int group;

		trackIndex = item.getItemId();
		if (trackIndex != INVALID_POSITION) {
			group = item.getGroupId();

			switch (group) {
				// Only the pending item is stored here; onPrepareDialog then starts the lookup
				// that fits the item's type.
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;

							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 1: {
					// Ringtone
					if (! ringtoneEnabled) {
						break;
					}

					// The system-settings write permission is secured first, because setting a
					// default sound needs it; the storage permission step then applies the sound.
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

				case 2: {
					// Notification sound
					if (! notificationEnabled) {
						break;
					}

					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

				case 3: {
					// Alarm sound
					if (! alarmEnabled) {
						break;
					}

					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;

				case 4: {
					// Share
					if (! shareEnabled) {
						break;
					}

					Intent intent;

					intent = null;
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							boolean haveTrackInfo;
							String shareText;

							// The share text is built from the item's metadata; the fallback to
							// the app name applies only when that text comes out empty.
							shareText = formatNowPlaying(audioItem);

							haveTrackInfo = shareText.length() > 0;
							if (!haveTrackInfo) {
								shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

				// Download-then-play applies only to remote, non-live items. The cache service
				// receives a PendingIntent that, when fired, starts AudioService with this track
				// index, the playlist id and title, and a nested PendingIntent that reloads the
				// playlist file.
				case 11: {
					// Download and play when done
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
							int actionId;
							Playlist currentPlaylist;
							String title;
							Intent playIntent;
							Intent loadIntent;
							PendingIntent autoPlayIntent;

							// Fresh ids from IdGenerator become the PendingIntent request codes,
							// which keeps these pending intents distinct from one another, since
							// Android ignores extras when matching them.
							actionId = IdGenerator.next();
							currentPlaylist = playlist;
							title = audioItem.title;

							playIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX",
									Audio445092_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.MELTEREL.extra.TITLE", title);
							}

							loadIntent = Audio445092_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							// The flags value 0 means an existing PendingIntent with the same
							// request code and intent would be reused as it is.
							autoPlayIntent = PendingIntent.getService(this, actionId, playIntent, 0);
							if (autoPlayIntent != null) {
								// A bound cache service is called directly; otherwise the download
								// is requested by starting the service with the same data as
								// extras.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
								}
								else {
									Intent startIntent;

									startIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									startIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
									startIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
									startIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", autoPlayIntent);

									startService(startIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

				case 12:
					// Download later
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioItem.isRemote() && (!audioItem.type.isLiveStream())) {
								// Download later only queues the item; live streams and local
								// items are skipped without a message.
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
								}
								else {
									Intent startIntent;

									startIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									startIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
									startIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);

									startService(startIntent);
								}
							}
						}
					}
					break;

				case 13:
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Cancelling needs a bound cache service; with none, the request is
							// dropped without a message.
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					// Groups 14 and 15 both play the chosen track.
					playTrack(trackIndex);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						boolean isCurrent;

						// Pause applies only when the service holds this playlist and the row is
						// its current track; a different row is ignored.
						isCurrent = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrent) {
							isCurrent = playlist.isCurrentIndex(trackIndex);
						}

						if (isCurrent) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent startIntent;

							startIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(startIntent);
						}
					}
					break;

				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						boolean isCurrent;

						isCurrent = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrent) {
							isCurrent = playlist.isCurrentIndex(trackIndex);
						}

						if (isCurrent) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent startIntent;

							startIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(startIntent);
						}
					}
					break;

				case 18:
					// Rewind to the start
					if (audioService != null && playlist != null) {
						boolean isCurrent;
						boolean refresh;

						refresh = false;
						isCurrent = playlist.isSameAs(audioService.getPlaylist());
						if (isCurrent) {
							isCurrent = playlist.isCurrentIndex(trackIndex);
						}

						if (isCurrent) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							// Rewinding the current track seeks the player to 0 and also resets
							// its stored progress in the cache. For any other row, only the stored
							// progress is reset, which needs a bound cache service.
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
							}
							refresh = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
							refresh = true;
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: {
					// Delete downloaded file
					if (playlist != null) {
						AudioItem audioItem;

						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent startIntent;

								startIntent = new Intent("com.MELTEREL.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
								startService(startIntent);
							}
						}
					}
				}
				break;

				default:
					// Unknown groups go to the superclass, while every group handled above returns
					// true.
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Applies a shuffle mode to the local and service playlists, then stores it under
	 * "PLAYLIST_MODE" and updates the indicator. Switching to SEQUENTIAL does not reorder either
	 * list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		Playlist servicePlaylist;

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			// The local playlist is reshuffled each time SHUFFLE is chosen, even if it is already
			// shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// When the service's queue already has the local order, for example because it is the
			// same instance adopted on connection, it is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service's queue if it's not the same as the local one.
				if (playlist == null || (! servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings;

		settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor;

			editor = settings.edit();
			if (editor != null) {
				// commit is synchronous, so getShuffleMode reads the new mode straight away.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Creates the shared toast on first use and only changes its text afterwards; empty or null
	 * text shows nothing.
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
	 * SHUFFLE only recolours the button with the accent colour. SEQUENTIAL also resets the icon
	 * drawable and uses the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator;

		indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
			else {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * True whenever the service holds a playlist matching this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Inflates the controls, wires the buttons, restores dialog and status state, and then either
	 * builds the playlist in place or asks the playlist manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio445092_activity_title);

		ViewStub musicControlsView;

		// The music-control layout is inflated into a stub; if inflation returns nothing, the stub
		// is hidden so it takes no space.
		musicControlsView = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.music_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			if (musicControlsView.inflate() == null) {
				musicControlsView.setVisibility(View.GONE);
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

		ImageButton imageButton;

		imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Assigned only while still -1, so it is computed once per instance.
		if (appLabelId == -1) {
			appLabelId = ActivityUtils.getThemeColor(this);
		}

		boolean trackInfoRestored;

		trackInfoRestored = false;
		// Restores dialog state: a pending metadata item also counts as restored track info, which
		// makes the playlist load below use the cached copy.
		if (savedInstanceState != null) {
			trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRestored;

			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoRestored = true;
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent;

		intent = getIntent();
		if (intent != null) {
			// Read from the launching intent once per creation; -1 means no auto-play request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, this activity starts the work itself; when it is busy, the
		// result will arrive later as a broadcast.
		if (!Audio445092_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445092_track_types, R.array.Audio445092_track_files);
			boolean useCachedPlaylist;

			if (playlistExpandable) {
				needRefreshAction = true;

				// The age limit of 24 * 60 * 60 * 1000 ms is one day (86,400,000 ms). While track
				// info is being shown or restored, a limit of 0 is passed instead.
				useCachedPlaylist = showingTrackInfo || trackInfoRestored;
				if (!useCachedPlaylist) {
					loadPlaylist(24 * 60 * 60 * 1000);
				}
				else {
					// Reloading activity, use a cached playlist.
					loadPlaylist(0);
				}
			}
			else {
				Playlist.PlaylistExpander expander;

				// A non-expandable playlist is built at once from the four resource arrays, with
				// the current shuffle and repeat modes, and shown without the manager.
				expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio445092/playlist_6";
				expander = expander.addTracks(this, R.array.Audio445092_track_files,
					R.array.Audio445092_track_titles,
					R.array.Audio445092_track_descriptions,
					R.array.Audio445092_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			// With the manager busy, the expandable flag is computed only on a fresh start,
			// because after recreation it comes from saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio445092_track_types, R.array.Audio445092_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the refresh progress; if the menu is not created yet,
			// showRefreshAction records the request for later.
			if (Audio445092_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Allow user to set volume using OS hardware controls.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ad banner.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display;

		// The rotation is recorded once at creation.
		display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two managed dialogs; their content is filled later in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			// The progress dialog shows an indeterminate spinner; cancelling it also cancels the
			// lookup, but only if a task exists.
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog;

				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Clearing the task and the pending item keeps a later recreation from
						// restarting the lookup.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * For track info, fills each section from the stored fields. For the progress dialog, starts
	 * the metadata lookup that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View headingView;
				View lineView;

				// A missing or empty title shows the track_has_no_title string; every other
				// section is hidden completely, heading and divider included, when its text is
				// empty.
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						final ScrollView scrollView;

						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position once laid out
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout; scrolling before the text
						// is measured would have no range to scroll.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item is captured in a final local so the callbacks below still refer to it after
			// the field is cleared.
			final AudioItem item = this.pendingTrackInfoItem;

			if (item != null) {
				// Live streams query the stream's status page unless the URI equals lastBadHtml,
				// in which case the dialog opens with empty stream info.
				if (item.type.isLiveStream()) {
					if (hasChangedHtml(item.uri)) {
						RemoteInfoTask streamInfoTask;

						this.pendingTrackInfoItem = item;
						streamInfoTask = new RemoteInfoTask(new RemoteInfoTask.ResultListener() {
							@Override
							public void onResult(StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}
						});
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				this.pendingTrackInfoItem = item;

				TrackInfoCallback metadataListener;

				// The callback may arrive off the main thread, so it clears the task fields and
				// posts the dialog changes. A null result keeps the item's own title and blanks
				// artist, album and year.
				metadataListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo metadata) {
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);

								trackInfoTitle = metadata != null ? metadata.getTitle() : item.title;
								trackInfoArtist = metadata != null ? metadata.getArtist() : "";
								trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
								trackInfoYear = metadata != null ? metadata.getYear() : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;

								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				};

				// Assets are read through a file descriptor from the APK's assets, prefixed with
				// the playlist folder when one is set.
				if (item.isAsset()) {
					AssetInfoTask assetTask;

					assetTask = new AssetInfoTask(metadataListener);
					trackInfoTask = assetTask;
					try {
						String fileName;
						String folder;
						String assetPath;

						fileName = item.uri;
						folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves just "a.mp3".
						assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e) {
						// If the asset cannot be opened, the pending state is cleared and the
						// progress dialog removed, so no track-info dialog follows.
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				// Any item that is neither a live stream nor an asset is treated as a URL and read
				// by UrlInfoTask.
				UrlInfoTask fileTask;

				fileTask = new UrlInfoTask(metadataListener);
				trackInfoTask = fileTask;
				fileTask.execute(new String[] { item.uri });
				return;
			}

			// With no pending item, for example after a restore without one, the progress dialog
			// is removed right away.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Set up the ad banner.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Produces "audio_event" from the lowercased type name.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The list scroll position and the playlist's player state and index are saved on every pause,
	 * not only when the activity is finishing.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Android calls this during a configuration change, so the flag marks that the instance is
	 * being recreated; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * After returning to the activity, the manager's saved status decides the refresh: EXPANDED
	 * expands again, SAVED reloads with the one-day age limit, and anything else does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus playlistStatus;

			playlistStatus = Audio445092_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used when opening the write-settings screen. If permission is now
		// granted, the stored request continues into the storage permission step; otherwise it is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1
						&& pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Applies the stored track for codes 1 to 3 only when the first result is granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared whatever the outcome, so a denial does not leave stale
		// values behind.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the dialog and status state that onCreate restores under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A lookup in progress is saved as its item, so onCreate can treat the track info as
		// restored.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is up; otherwise the previous value
		// is not saved.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view;

				view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Devices without a TelephonyManager count as having telephony; otherwise a phone type other
	 * than NONE is required.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return true;
	}

	/**
	 * Binds the playback and cache services and registers the three local receivers. Each step is
	 * guarded, so a repeated onStart without onStop does not duplicate them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates each service if it is not already running; the cache service is
		// bound only along with the playback service.
		if ((!serviceBound) && (!bindRequested)) {
			Intent startIntent;

			bindRequested = true;

			startIntent = new Intent("com.MELTEREL.audio.action.START",
				null, this, AudioService.class);
			startIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only while the field is null; onStop unregisters
		// them and nulls the fields, so the next onStart registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
			filter.addAction("com.MELTEREL.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.MELTEREL.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.MELTEREL.Audio445092.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MELTEREL.Audio445092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MELTEREL.Audio445092.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MELTEREL.Audio445092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MELTEREL.Audio445092.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Tears down what onStart set up, plus saving and the cached view references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding, so
		// the two requests do not overlap.
		if (playlistExpandable && (!Audio445092_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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

		blinkHelper.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// The cached title and seek bar references are dropped, so the next use looks the views up
		// again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * The metadata task is cancelled and the service reference dropped before the superclass
	 * finishes destruction.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Inflates the options menu and adjusts the share and refresh items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem;

			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed; if progress was requested before the menu
		// existed, it is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static boolean isExternalStorageMounted() {
		String state;

		state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
	 * shows the live state each time it opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem;

		shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu;

			submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				int menuItemId;

				menuItemId = R.id.shuffle_mode_on;
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				}

				shuffleMenuItem = submenu.findItem(menuItemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		shuffleMenuItem = menu.findItem(R.id.repeat_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu;

			submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				int menuItemId;
				Playlist.RepeatMode repeatMode;

				menuItemId = R.id.repeat_mode_off;
				repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					case OFF:
						// Keep default
					default:
						break;
				}

				shuffleMenuItem = submenu.findItem(menuItemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh item's action view serves as the busy indicator. Without the item, the request
	 * is remembered in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		progressWhenReady = (refreshMenuItem == null);

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Collapses the indicator and clears the remembered request, so a later menu creation does not
	 * show it again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint () {}

	/**
	 * A primaryColor of -1 means the colour is taken from the toolbar theme; any other value
	 * becomes the accent directly.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarThemeId;

			// Theme colors haven't been applied yet.
			toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
				accentColor = primaryColor;
			}
		}
		else {
			accentColor = primaryColor;
		}

		// The secondary colour defaults to the accent, and the toolbar theme may derive a
		// different one from it.
		secondaryColor = accentColor;

		int toolbarThemeId;

		toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId), accentColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Finds the view on first use and caches it; stopBlink and the blink runnable depend on this
	 * cache.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so later comparisons and saved
	 * state still see the latest text.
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
	 * Selects the track locally, then starts it in the service with this playlist. Nothing is sent
	 * when the adapter has no item at that index or no service is bound.
	 */
	private void playTrack(int itemID) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemID);
		}

		PlaylistAdapter adapter;
		AudioItem audioItem;

		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		audioItem = null;
		if (adapter != null) {
			// The item is read from the adapter rather than the playlist, so the adapter must have
			// been given the playlist first by refreshAdapter.
			audioItem = (AudioItem)adapter.getItem(itemID);
		}

		if (audioItem != null) {
			if (audioService != null) {
				Intent startIntent;

				// The service gets the local playlist, with start position 0 and no auto-start,
				// before the explicit play intent arrives.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);

				startIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				startIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", itemID);
				startService(startIntent);

				// Dropping the cached title view makes the next setTrackTitle look it up again.
				titleView = null;

				// If the service is not bound yet, the same intent also binds it, and
				// updatePlayerUi then runs from onServiceConnected instead.
				if (! serviceBound) {
					bindRequested = true;
					bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the stored playlist file; its answer comes back as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxLiveTrackAgeMillisecs) {
		Intent startIntent;

		startIntent = new Intent("com.MELTEREL.Audio445092.PlaylistManager.action.LOAD",
			null, this, Audio445092_PlaylistManager.class);
		startIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Live tracks older than this age limit are meant to be refreshed; 0 is passed when the
		// cached copy must be reused.
		startIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLiveTrackAgeMillisecs);
		startService(startIntent);
	}

	/**
	 * Publishes the playlist to the manager through its static holder before starting the save, so
	 * the service saves this exact object.
	 */
	private void savePlaylist() {
		Intent startIntent;

		startIntent = new Intent("com.MELTEREL.Audio445092.PlaylistManager.action.SAVE",
			null, this, Audio445092_PlaylistManager.class);
		startIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio445092_PlaylistManager.setCurrentPlaylist(playlist);

		startService(startIntent);
	}

	/**
	 * Starts a pass that reconciles the cache states with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync() {
		// A pass still running is cancelled, so only the newest pass can refresh the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new Audio445092.CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the service's
	 * playback, on a background thread. It returns whether anything changed, and onPostExecute
	 * then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio445092 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object ... params) {
			Playlist playlist;
			AudioService audioService;
			boolean updatePlaylist;

			// The activity's fields are read once at the start; the loops then work on these
			// references.
			playlist = activity.playlist;
			audioService = activity.audioService;
			updatePlaylist = false;

			// Without a playlist or a bound cache service, the pass changes nothing and returns
			// false.
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheUsable;
				boolean downloadingAllowed;

				cacheUsable = NetworkState.isStorageAvailable();
				downloadingAllowed = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean isMatchingPlaylist;
					AudioItem currentItem;

					isMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isMatchingPlaylist) {
						currentItem = audioService.getCurrentItem();
					}
					else {
						// An empty placeholder item stands in for the current item, so no row of a
						// different playlist matches it as the playing item.
						currentItem = AudioItem.empty();
					}

					int itemCount;

					itemCount = playlist.size();
					// The loop checks isCancelled before each item, so a cancelled pass stops
					// early.
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem listItem;

						listItem = playlist.getItem(i);
						if (listItem != null) {
							String itemKey;
							boolean isPlayingAudioItem;

							itemKey = listItem.uri;
							isPlayingAudioItem = listItem.isSameAs(currentItem);

							if (activity.audioCacheService.hasEntry(itemKey)) {
								CacheItem.CacheState cacheState;
								CacheItem cacheItem;

								cacheItem = activity.audioCacheService.getCacheItem(itemKey);
								// An entry marked cached loses the flag when storage is unusable
								// or its file is gone. An entry that is DOWNLOADED but not flagged
								// gains the flag if the file exists, and falls back to NONE
								// otherwise.
								if (cacheItem.cached) {
									if (!(cacheUsable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setCachedFlag(itemKey, false);
										updatePlaylist = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCachedFlag(itemKey, true);
									} else {
										activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
									}

									updatePlaylist = true;
								}

								cacheState = cacheItem.state;
								if (downloadingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (listItem.isRemote() && (!listItem.type.isLiveStream())) {
										activity.audioCacheService.queueDownload(listItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										((!isMatchingPlaylist) || (!isPlayingAudioItem))) {
									// A row left in PLAYING or STREAMING that is not the service's
									// current item is set to STOPPED; QUEUED remote, non-live
									// items are queued again while downloading is allowed.
									activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
									updatePlaylist = true;
								}
							}

							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves the
							// state as it is.
							if (isMatchingPlaylist && isPlayingAudioItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemKey,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(itemKey,
												CacheItem.CacheState.PLAYING);
									}

									updatePlaylist = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemKey,
											CacheItem.CacheState.PAUSED);

									updatePlaylist = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the cached flags and DOWNLOADED states are
					// reconciled with the disk.
					int itemCount;

					itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem listItem;

						listItem = playlist.getItem(i);
						if (listItem != null) {
							String itemKey;

							itemKey = listItem.uri;

							if (activity.audioCacheService.hasEntry(itemKey)) {
								CacheItem cacheItem;

								cacheItem = activity.audioCacheService.getCacheItem(itemKey);
								// Entries whose cached flag already matches an existing file, and
								// entries that are neither cached nor DOWNLOADED, are skipped
								// without counting as a change.
								if (cacheItem.cached) {
									if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setCachedFlag(itemKey, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCachedFlag(itemKey, true);
									} else {
										activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
									}
								}

								updatePlaylist = true;
							}
						}
					}
				}
			}

			return updatePlaylist;
		}

		/**
		 * The list is redrawn only if the pass was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updatePlaylistBoxed;

			updatePlaylistBoxed = (Boolean)result;
			if (! isCancelled() && updatePlaylistBoxed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter;

				adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or hands it the current playlist, restores the scroll
	 * position, restarts the cache sync, and then handles pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445092));
		}
		else {
			PlaylistAdapter adapter;

			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position is restored before the sync and auto-play, both of which can redraw
		// the list.
		restoreListPosition();
		startCacheSync();

		if (playlist != null && audioService != null) {
			boolean canAutoPlay;

			// Auto-play follows the same rule as on service connection: it starts only when the
			// service is stopped, or paused on another playlist.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist;
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && (!samePlaylist));

				if (canAutoPlay) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean samePlaylist;
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && (!samePlaylist));

				if (canAutoPlay) {
					playTrack(0);
				}
			}
			else {
				// Returns early when nothing is pending, so autoPlayPending is cleared only after
				// an auto-play check.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named, private preferences file, separate from the
	 * per-activity preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.MELTEREL.AudioActivity", 0);
	}

	/**
	 * Returns SEQUENTIAL when nothing is stored and null only without a preferences object; a
	 * stored name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences settings;
		Playlist.ShuffleMode shuffleMode;

		settings = getPrefs();
		if (settings != null) {
			String shuffleModeName;

			shuffleModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		else {
			shuffleMode = null;
		}

		return shuffleMode;
	}

	/**
	 * Resolves the mode in priority order: stored preference, local playlist, service, and finally
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode;

		shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				// Fetch from playlist
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				// Fetch from service
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences settings;

		settings = getPreferences(0);
		if (settings != null) {
			int savedPosition;

			savedPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedPosition);
			}
		}
	}

	/**
	 * Saves the first fully visible row, falling back to 0 when getting -1 because no row is fully
	 * visible, together with the playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index;

			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences settings;

			settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor;

				editor = settings.edit();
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

	/**
	 * Seeds the manager with an empty playlist that carries the key, expand mode, modes and owner
	 * class, then asks it to expand from the four resource arrays.
	 */
	private void expandPlaylist() {
		Intent startIntent;

		startIntent = new Intent("com.MELTEREL.Audio445092.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio445092_PlaylistManager.class);

		Playlist.PlaylistExpander expander;
		expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio445092/playlist_6";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The seed playlist must be in place before the service starts, because the manager works
		// from its current playlist.
		Audio445092_PlaylistManager.setCurrentPlaylist(expander.build());

		startIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445092_track_files);
		startIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445092_track_titles);
		startIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445092_track_descriptions);
		startIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445092_track_types);
		startIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the playlist after expanding, so PLAYLIST_EXPANDED does not trigger
		// another save.
		startIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);

		// Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		showRefreshAction();
	}

	private void startBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Besides stopping the blink, the time is made visible again, so it never stays hidden
	 * mid-blink.
	 */
	private void stopBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Syncs the seek bar, time texts, title and play/pause buttons with the service. It does
	 * nothing when the layout has no seek bar.
	 */
	private void updatePlayerUi() {
		boolean isMatchingPlaylist;

		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		isMatchingPlaylist = false;

		if (audioService != null) {
			isMatchingPlaylist = isCurrentPlaylistPlaying();
		}

		// Only the service's playback of this playlist drives the controls; in every other case
		// they are disabled and reset below.
		if (isMatchingPlaylist) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				int position;
				int totalTime;

				seekBar.setMax(audioService.getDuration());

				// The title is taken from the service only when none is shown yet or the
				// placeholder is shown, so an error message set by a broadcast stays visible.
				if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {

					String text;

					text = audioService.getNowPlayingText();
					setTrackTitle(text);
				}

				position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// A duration of -1 means it is not known yet, so the total time shows 0:00.
				totalTime = audioService.getDuration();
				setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

				if (audioService.isPlaying()) {
					// Update progress again in a second
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// fromUI is true only for user drags, so progress set by code never seeks. A drag
			// seeks only while this playlist is the service's, but the time text follows the thumb
			// either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUI) {
					if (fromUI && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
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
			// When the service plays another playlist or none, the bar is disabled, the times read
			// 0:00 and the title shows the no_track placeholder.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio445092_activity_title);
	}

	/**
	 * Items this screen handles return true; the rest go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId;
		boolean handled;

		handled = false;
		itemId = item.getItemId();

		switch (itemId) {
			// This item only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position before refreshing, so restoreListPosition can return to it
			// when the expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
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

			// Share text priority: the service's now-playing text plus the URI of a remote current
			// item; otherwise the local current item's details; otherwise the app name.
			case R.id.share: {
				String shareText;

				shareText = "";

				// The placeholder title is not shared, so a service without real metadata shares
				// only the URI, or falls through to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle;

					trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem;

					currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}

						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem listItem;

					// Used only when the service has no track and the local playlist has a current
					// index.
					listItem = playlist.getCurrentItem();
					shareText = formatNowPlaying(listItem);
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityUtils.getAppName(this, appLabelId));
				}

				Intent intent;

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
			}
			break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.stop:
				// User pressed "Stop" button.
				if (audioService != null) {
					Intent startIntent;

					startIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(startIntent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		// User pressed a playlist item.
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A colorInt of -1 leaves the music-control background unchanged; the content colour always
	 * goes through applyThemeColors and becomes the accent colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorInt, int contentColor) {
		if (colorInt != -1) {
			// Toolbar color
			toolbarColor = colorInt;

			LinearLayout musicControlsView;

			musicControlsView = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(contentColor);
	}

	/**
	 * The base activity calls this to set the layout that holds the music-control stub, the
	 * recycler and the ad layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}

/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus a control bar with play and pause,
 * previous and next, a seek bar, time labels and shuffle and repeat toggles. Playback runs in a
 * bound AudioService and downloads in a bound AudioCacheService, both bound in onStart and unbound
 * in onStop. Progress reaches the screen through local broadcasts from the playback service, the
 * ringtone service and the playlist manager. The playlist is either built straight from resource
 * arrays or, when expandable, loaded, expanded and saved as a JSON file by the playlist manager
 * service, whose broadcast hands the result back so the activity can adopt it and pass it to
 * AudioService. Shuffle and repeat modes persist in shared preferences, ringtone requests pass
 * through write-settings and storage permission steps, and track details load in background tasks
 * behind managed dialogs.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar and as both the row-click and context-menu
 * listener of the PlaylistAdapter that refreshPlaylistView creates.
 */
public class Audio445087 extends AndromoActivity
	implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
	/**
	 * Serves both as the analytics activity type and, lower-cased with "_event" appended, as the
	 * broadcast event name "audio_event".
	 */
	private static final String BROADCAST_DEFAULT_NAME = "Audio";
	/**
	 * Managed dialog ids for showDialog: id 2 displays the collected track details, and id 3 is
	 * the progress dialog whose preparation in onPrepareDialog starts the loading task.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code passed to startActivityForResult when the system write-settings screen is
	 * opened; onActivityResult matches it to resume a pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_RESULT_CODE = 50;

	private static boolean sEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * Background colour of the music controls, stored when onToolbarSwatchReady receives a colour
	 * other than -1.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, even when no title view exists yet; it is saved and
	 * restored with the instance state, and comparing it with the no_track string decides whether
	 * a real title is showing.
	 */
	private String statusText;
	/**
	 * Set when the playback binding connects and cleared in onDestroy; nearly every control path
	 * checks it for null before sending a command.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set in the cache connection's callbacks; onStop unbinds the cache connection only while this
	 * is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop, which is how those methods avoid registering twice or unregistering a receiver that
	 * was never registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the one cache sync pass in flight; startCacheSync cancels it before starting a new
	 * one, and onStop cancels it outright.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated when the info dialog is first created; onPrepareDialog fills its text views and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Track-info dialog contents: written either by fillTrackInfo for streams or by the
	 * TrackInfoCallback for files, then read by onPrepareDialog and saved with the instance state
	 * so the dialog can be shown again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched; it is set before the progress dialog appears, read
	 * when that dialog is prepared, cleared when a result arrives or the task is cancelled, and
	 * saved as a parcelable so onCreate knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask loadTask;

	/**
	 * Uri of the last stream whose info request came back empty; it is written from the stream
	 * task's result listener and read by isNewHtml, and the volatile modifier makes a write
	 * visible across threads. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the resource arrays describe a playlist that the playlist manager must expand; it
	 * selects the loading path in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean refreshPending;
	private boolean retaining;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, kept only while needRefresh is true; progressRunning records that refresh
	 * progress should be shown once this item exists.
	 */
	private MenuItem refreshItem;
	private boolean progressRunning;
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is open; onPrepareDialog fills the dialog only when it is
	 * set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist; when the service already holds an equal playlist, this field is
	 * replaced by the service's instance so both share one current index and state.
	 */
	private Playlist playlist;
	private AdHelper adHelper;

	/**
	 * Views looked up lazily with findViewById; onStop nulls seekBar and trackTitleView so they
	 * are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not resolved yet; onCreate fills it from ActivityUtils, and the share actions pass
	 * it when building the app-name fallback text.
	 */
	int themeColor = -1;
	/**
	 * The context menu group (1 ringtone, 2 notification, 3 alarm) and the playlist position it
	 * applies to, kept across the permission dialogs and screens; -1 in both means no request is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, so each new message replaces the text
	 * of the same toast.
	 */
	private Toast toast = null;
	/**
	 * accentColor tints the transport buttons, the track title and the time labels, while
	 * iconColor tints the shuffle and repeat icons in their off state; applyColorTheme recomputes
	 * both.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * Whether a binding to the playback service has been established.
	 */
	private boolean serviceBound = false;
	/**
	 * Whether a binding to the playback service has been requested; prevents
	 * multiple pending bind calls.
	 */
	private boolean bindRequested = false;

	/**
	 * These flags gate both which context-menu entries are added and whether a selected entry
	 * acts; showShareAction decides whether the share action stays in the options menu.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	// True while the blinking current time view is hidden.
	private boolean currentTimeHidden = false;
	/**
	 * Created with the activity, so runnables posted to it from task callbacks run on the thread
	 * that created the activity, where dialogs are shown.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Playlist position from the "AutoPlayTrack" intent extra; it is played once the service and
	 * playlist are both ready and then reset to -1, so it takes effect at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the playback <code>Service</code>.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// When AudioService connects, the controls are refreshed and the two playlists are
		// reconciled: the activity adopts the service's playlist when they match and hands its own
		// over when the service has none, then any pending auto-play runs. If the service holds a
		// different non-empty playlist, that playlist is left in place.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder whose serviceRef yields the service instance; later
			// code checks audioService for null before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			isDebugLogging();
			// A paused playback of this playlist makes the time label blink right after binding,
			// as the Paused branch of the state receiver does when the state changes.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance makes the list rows and the service refer to
					// one playlist object, so the current index and state shown match what is
					// playing.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(isCachingEnabled());
				}
				isCachingEnabled();
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist; for example, with autoPlayTrack 3 while the service is already playing
				// this playlist, nothing restarts, yet the request is still consumed.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The icons are set from the stored modes, which may differ from the ones the service
			// reported.
			updateIconsFromModes();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the <code>AudioCacheService</code>.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Once the cache service connects, it switches to the shared cache file, merges this
		// screen's own cache file into it, and starts a sync pass, since that pass does nothing
		// until cacheService is non-null.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCache("Audio445087_cache.dat");
			startCacheSync();
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			adHelper = null;
			isCachingEnabled();
		}
	};

	// Toggles the visibility of the current time view while paused.
	private Blinker blinker = new Blinker(new Runnable() {
		// Each tick flips the current time label between visible and invisible and records the new
		// state in currentTimeHidden; showCurrentTimeView and onStop reset it to visible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (currentTimeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms on the seek bar while the service is playing, so the position
	 * and label advance about once a second; the chain ends when playback stops or the seek bar is
	 * gone. A position of -1 is passed to the bar unchanged but shown as "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				isDebugLogging();
			}
		}
	};

	/**
	 * Builds the share text "title (artist, album, year)", leaving out empty parts and dropping
	 * the parentheses when all three are empty, and appends the uri for remote items; an untitled
	 * item is described by its uri alone. For example, title "Song", no artist, album "LP", year
	 * "1999" gives "Song (LP, 1999)". The result is passed through the listening_to format string.
	 */
	private String describeTrack(AudioItem item) {
		String info = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear) {
					info = title + " (";
					if (haveArtist) {
						info += artist;
						if (haveAlbum) {
							info += ", " + album;
						}
						if (haveYear) {
							info += ", " + year;
						}
					} else if (haveAlbum) {
						info += album;
						if (haveYear) {
							info += ", " + year;
						}
					} else {
						if (haveYear) {
							info += year;
						}
					}
					info += ")";
				} else {
					info = title;
				}
				// Remote items also carry their address, so the recipient of the share can open
				// the stream.
				if (item.isRemote()) {
					String streamInfo = item.uri;
					if (info.length() > 0) info += " ";
					info += streamInfo;
				}
			} else {
				String streamTitle = item.uri;
				if (streamTitle != null && streamTitle.length() > 0) {
					info = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, info);
	}

	/**
	 * Records the pending request, then ensures write access to external storage before queueing
	 * the ringtone change. If the permission is missing, the user either sees a rationale dialog
	 * whose OK triggers the system request, or gets the system request directly; the answer
	 * arrives in onRequestPermissionsResult. If it is already granted, request codes 1, 2 and 3
	 * map to ringtone, notification and alarm right away and the pending values are cleared.
	 */
	private void requestStoragePermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog binds this one listener to both buttons, so the button
						// id in which tells OK from Cancel; any answer other than OK drops the
						// pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio445087.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), positive, cancel);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					queueRingtoneSet(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					queueRingtoneSet(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					queueRingtoneSet(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing an age limit in
	 * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAgeMillisecs) {
		Intent intent = new Intent("com.MELTEREL.Audio445087.PlaylistManager.action.LOAD", null, this,
			Audio445087_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445087_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a stream. When real stream info is present (checked by identity
	 * against the StreamInfo.empty() value), the current song is appended below the item title
	 * after a blank line, and the stream text lists status, listeners, peak, maximum and bitrate
	 * one per line. Artist, album and year are cleared so those sections are hidden.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
					Integer.valueOf(info.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(separator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(separator).append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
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
	 * Clears the loading state at once, then posts the dialog swap to the handler, so the progress
	 * dialog is removed and the info dialog shown on the handler's thread, whichever thread
	 * delivered the result.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent colour; any other mode
	 * resets the drawable and uses the plain icon colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it when switching to SHUFFLE. The
	 * service's list is shuffled only when its order differs from the local list, so a shared or
	 * identically ordered list is not shuffled twice. The mode is then stored under PLAYLIST_MODE
	 * with a synchronous commit, and an optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the
	 * accent colour, while OFF and unknown values get the plain drawable in the icon colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sends the mode to the service and the local playlist, updates the icon, stores the mode
	 * under REPEAT_MODE in the shared preferences and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share the click listener, which receives the button id; dismissing by back or
	 * outside touch calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positive,
			DialogInterface.OnCancelListener cancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positive).setNegativeButton(android.R.string.cancel, positive).setOnCancelListener(cancel).create().show();
	}

	/**
	 * Exactly one of play and pause is made visible: pause only when playing is true and the
	 * service's playlist is this one, play otherwise. Both buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		if (playing && isPlayingThisPlaylist()) {
			showPause = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Always enabled; the result is not used by callers.
	private static boolean isControlRefreshEnabled() {
		return true;
	}

	/**
	 * Maps the string to a local path through the cache service and checks that the file exists;
	 * the result is false without a cache service or with a null or empty string.
	 */
	private boolean isFileCached(String uriString) {
		return cacheService != null && uriString != null && uriString.length() > 0 &&
				new File(cacheService.getFilePath(uriString)).exists();
	}

	// A stream whose info page failed last time is not requested again.
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * On Android M and later, changing ringtones requires the user to allow system-settings writes
	 * on a settings screen. OK opens ACTION_MANAGE_WRITE_SETTINGS for the package, and
	 * onActivityResult continues with the storage permission if the user allowed it; Cancel or
	 * dismissal drops the pending request.
	 */
	private void requestWriteSettings(int requestCode, int extra) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = extra;
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.MELTEREL"));
						startActivityForResult(intent, WRITE_SETTINGS_RESULT_CODE);
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), positive, cancel);
	}

	/**
	 * Hands the given playlist to the playback service, keeping the service's
	 * current track when the playlists match.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns without handing over when the service's list differs in order from the
		// activity's list and is not the same playlist as the new one, so a service playing some
		// other playlist keeps it. Otherwise the new list's current index is aligned with the
		// track the service is on, it inherits the service's player state, and it becomes the
		// service's list with start position 0.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.hasSameOrder(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's own index is reused when it points at the service's
					// current item; otherwise the item is looked up in the new list, first by
					// equality and then by uri. For example, if the service is on a track now at
					// position 2 of the new list, the new list's index becomes 2; an index of -1
					// leaves it unchanged.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; the single toast is created on first use and then only
	 * has its text replaced.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Always disabled; the result is not used by callers.
	private static boolean isDebugLogging() {
		return false;
	}

	/**
	 * With -1, the accent colour is taken as the primary colour of the toolbar theme, and stays as
	 * it was if no toolbar theme is set. The icon colour is the theme's secondary colour against
	 * that accent, falling back to the accent itself. Both colours are then applied to the
	 * transport buttons, labels and mode icons.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		iconColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
		}

		ImageView ivColor = (ImageView) findViewById(R.id.play);
		if (ivColor != null) ivColor.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ivColor = (ImageView) findViewById(R.id.pause);
		if (ivColor != null) ivColor.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView tvColor = (TextView) findViewById(R.id.track_title);
		if (tvColor != null) tvColor.setTextColor(accentColor);
		tvColor = (TextView) findViewById(R.id.time_current);
		if (tvColor != null) tvColor.setTextColor(accentColor);

		ivColor = (ImageView) findViewById(R.id.prev);
		if (ivColor != null) ivColor.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ivColor = (ImageView) findViewById(R.id.next);
		if (ivColor != null) ivColor.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ivColor = (ImageView) findViewById(R.id.indicator_shuffle);
		if (ivColor != null) ivColor.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ivColor = (ImageView) findViewById(R.id.indicator_repeat);
		if (ivColor != null) ivColor.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		tvColor = (TextView) findViewById(R.id.time_total);
		if (tvColor != null) tvColor.setTextColor(accentColor);
	}

	/**
	 * actionId is the playlist position, not a ringtone type. The request is refused with a toast
	 * when external storage is not mounted, the item is missing, the item is a live stream, or a
	 * ringtone is wanted on a device without a phone. Otherwise SetRingtoneService receives the
	 * item, its folder and the type, and reports back with RINGTONE_SET or ERROR broadcasts.
	 */
	private void queueRingtoneSet(int actionId, int ringtoneType) {
		if (!isStorageMounted()) {
			// ringtoneTypeName throws for types other than alarm, ringtone and notification; every
			// caller here passes one of those three.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(actionId) ? playlist.getItem(actionId) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String message) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(message);
	}

	// Always enabled; the result is not used by callers.
	private static boolean isNowPlayingEnabled() {
		return true;
	}

	/**
	 * Moves the playlist cursor, then fetches the item from the adapter, so the adapter must exist
	 * and the position must be valid for it, or nothing is sent. The service receives the playlist
	 * with auto-start off and a play command carrying the index. trackTitleView is cleared so the
	 * next updateControls rewrites the title. If the service is not bound yet, the same intent
	 * also binds it, and onServiceConnected refreshes the controls.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void setCurrentTime(String message) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(message);
	}

	// Always disabled.
	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * Return the name of the broadcast event used when playing an item.
	 * @return A String.
	 */
	private static String broadcastEventName() {
		return BROADCAST_DEFAULT_NAME.toLowerCase() + "_event";
	}

	private String ringtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so state saving and the
	 * no_track comparisons still see the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Publishes an empty playlist shell carrying the key, the current modes and the owner class
	 * through the manager's static slot before starting it. The intent passes the resource ids of
	 * the file, title, description and type arrays and asks for a save after expanding. Refresh
	 * progress stays visible until PLAYLIST_EXPANDED arrives or an ERROR with ERROR_EXPANDING
	 * status does.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.MELTEREL.Audio445087.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio445087_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio445087/playlist_5";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio445087_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445087_track_files);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445087_track_titles);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio445087_track_descriptions);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445087_track_types);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445087_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
	 * scroll position and starts a cache sync. A pending auto-play track takes precedence over
	 * refreshPending; either one plays only when the service is stopped, or paused on another
	 * playlist, and both flags are then cleared. Without a playlist or a service, the flags are
	 * left for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445087));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		startCacheSync();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!refreshPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * The named file is shared by every activity that opens the same name, so the shuffle and
	 * repeat modes stored here apply to them all, unlike the per-activity getPreferences file used
	 * for the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.MELTEREL.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadRepeatMode supplies OFF when nothing is stored, so the playlist, service and OFF
	 * fallbacks apply only when it returns null; the shuffle getter below follows the same order.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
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

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a constant
			// name, so only mode.name() values are written under this key.
			String repeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(repeatMode);
		}
		return null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String playlistMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(playlistMode);
		}
		return null;
	}

	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int firstPos = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstPos);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, together
	 * with the playlist's player state name and current index, using a synchronous commit.
	 */
	private void saveListScroll() {
		if (layoutManager != null) {
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == -1) {
				firstPos = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True only when both the service and the playlist exist and the service's playlist is the
	 * same as this one; controls, broadcasts and seeks are ignored when it is false.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Settings.System.canWrite exists only from API 23 (M); earlier versions have no runtime
	 * check, so the answer is true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE marks a device with no
	 * voice radio, where the ringtone entry is hidden and refused.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Shows the refresh progress now, or once the menu item exists.
	private void showRefreshItem() {
		boolean update;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			update = false;
		} else {
			update = true;
		}
		// progressRunning is true only when showing was deferred; onCreateOptionsMenu acts on it,
		// and it is saved under "StartProgressWhenActionReady".
		progressRunning = update;
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	/**
	 * When the service is playing this playlist, the seek bar is enabled, its maximum set to the
	 * duration, the position and total labels filled, a touch listener installed and the progress
	 * loop started if playing. Otherwise every control resets to the idle "0:00" and no_track
	 * state and the list is redrawn.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title view is cached yet or
					// the current text is missing or the no_track placeholder, so a title set by a
					// broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String currentPosition;
					if (position != -1) {
						seekBar.setProgress(position);
						currentPosition = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentPosition = "0:00";
					}
					setCurrentTime(currentPosition);

					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
						// Only touch-driven changes seek, and only when the service is playing
						// this playlist; the time label still follows the drag in the other case.
						if (fromTouch && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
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
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			showCurrentTimeView();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The current playlist is placed in the manager's static slot before the SAVE intent is sent,
	 * the same hand-over expandPlaylist uses.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.MELTEREL.Audio445087.PlaylistManager.action.SAVE", null,
			this, Audio445087_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445087_playlist.json");
		Audio445087_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateIconsFromModes() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Stops blinking and leaves the current time visible.
	private void showCurrentTimeView() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION value -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		broadcastEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
	 * ringtone entry is offered only on devices with a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio445087_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return BROADCAST_DEFAULT_NAME;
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

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Coming back from the write-settings screen, a pending ringtone request moves on to the
	 * storage permission step if writing is now allowed, and is dropped if it is not.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_RESULT_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts the current track (position 0 when there
	 * is no playlist). Previous and next go to the service when it is playing this playlist;
	 * otherwise they only move the local cursor and redraw the list. Shuffle toggles, and repeat
	 * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
					intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
					startService(intent);
					broadcastEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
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
				break;
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the playlist position; an item id of
	 * -1 and unknown groups go to the superclass. The three ringtone groups check write-settings
	 * access first and storage permission second, keeping the group as request code and the
	 * position as the pending value.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track info.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					// Showing the progress dialog is what starts the fetch, because
					// onPrepareDialog for that id reads pendingItem and launches the matching
					// task.
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1:
				if (allowRingtone) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettings(1, itemId);
					}
				}
				break;
			case 2:
				if (allowNotification) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettings(2, itemId);
					}
				}
				break;
			case 3:
				if (allowAlarm) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}
				}
				break;
			case 4:
				if (allowShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem menuItem = playlist.getItem(itemId);
						if (menuItem != null) {
							String info = describeTrack(menuItem);
							String text = info.length() == 0
								? getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor)) : info;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// Download the track and play it once cached.
				if (playlist != null) {
					AudioItem cachableItem = playlist.getItem(itemId);
					if (cachableItem != null && cachableItem.isRemote() && !cachableItem.type.isLiveStream()) {
						// The play PendingIntent is fired by the cache service once the download
						// finishes. It carries the track index, the playlist id, the manager
						// prefix, an optional title and a second PendingIntent that reloads the
						// playlist JSON, so playback can resume without this activity. Separate
						// IdGenerator request codes keep the two PendingIntents from being merged
						// by the system.
						int requestId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = cachableItem.title;
						Intent playIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX",
							Audio445087_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.MELTEREL.extra.TITLE", title);
						}
						Intent loadIntent = Audio445087_PlaylistManager.createLoadIntent(this,
							"Audio445087_playlist.json");
						playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
						if (pendingIntent != null) {
							// With a bound cache service the download is requested directly;
							// otherwise a DOWNLOAD command starts the service with the same
							// autoplay PendingIntent.
							if (cacheService != null) {
								cacheService.download(cachableItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", cachableItem.uri);
								downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							broadcastEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
						}
					}
				}
				break;
			case 12:
				// Download the track.
				if (playlist != null) {
					AudioItem cachableItem = playlist.getItem(itemId);
					if (cachableItem != null && cachableItem.isRemote() && !cachableItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.MELTEREL.extra.FROM_URI", cachableItem.uri);
							intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.queueDownload(cachableItem.uri);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem cachable = playlist.getItem(itemId);
					if (cachable != null) {
						cacheService.cancelDownload(cachable.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				broadcastEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Reset the track's saved progress.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the track currently playing, the service also seeks back to 0; in both
					// branches the cache service's stored progress for the uri is reset, and the
					// list is redrawn only if something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached file.
				if (playlist != null) {
					AudioItem cachable = playlist.getItem(itemId);
					if (cachable != null) {
						// Without a bound cache service, deletion is sent as a DELETE command that
						// starts the service.
						if (cacheService == null) {
							Intent intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.MELTEREL.extra.FROM_URI", cachable.uri);
							startService(intent);
						} else {
							cacheService.deleteCachedFile(cachable.uri);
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
	 * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
	 * the saved dialog and refresh state, reads the auto-play request, then chooses how the
	 * playlist is obtained and finally applies the theme colours to the inflated views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio445087_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady later looks up as music_controls.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton skipNextButton = (ImageButton)findViewById(R.id.next);
		if (skipNextButton != null) {
			skipNextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager  = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ActivityUtils.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// If the manager is not already loading, an expandable playlist is loaded from its file
		// and a fixed one is built straight from the resource arrays and shown. If it is loading,
		// the broadcast will deliver the playlist, and refresh progress is shown while it is
		// expanding.
		if (!Audio445087_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445087_track_types, R.array.Audio445087_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, a one-day age limit; it drops to 0 when a
				// track-info dialog was open or loading before recreation.
				long maxAgeMillisecs = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || gettingTrackInfo) maxAgeMillisecs = 0;
				loadPlaylistFile(maxAgeMillisecs);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio445087/playlist_5";
				Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio445087_track_files,
					R.array.Audio445087_track_titles, R.array.Audio445087_track_descriptions,
					R.array.Audio445087_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio445087_track_types, R.array.Audio445087_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio445087_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// This is how you tell the system to playback music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyColorTheme(-1);
	}

	/**
	 * Managed dialogs are created once per id and then prepared before each showing; removeDialog
	 * discards the instance so the next showDialog creates it again. Cancelling the progress
	 * dialog cancels the loading task and forgets the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface di, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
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
	 * Keeps the refresh item only when the playlist can be refreshed, and shows progress that was
	 * requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) showRefreshItem();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info task so its callback finds no pending state, and drops the service
	 * reference.
	 */
	@Override
	public void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * goto_current_track only shows a toast. Refresh saves the scroll position before expanding so
	 * the list returns to the same row. The shuffle items return false, so they also reach the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumedMenuAction;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumedMenuAction = true;
				break;
			case R.id.refresh:
				saveListScroll();
				expandPlaylist();
				broadcastEventName();
				getActivityTitleForAnalytics();
				consumedMenuAction = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumedMenuAction = true;
					break;
				}
				consumedMenuAction = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumedMenuAction = true;
					break;
				}
				consumedMenuAction = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumedMenuAction = true;
					break;
				}
				consumedMenuAction = false;
				break;
			case R.id.share: {
				// The share text comes from the service's now-playing text, plus the uri for
				// remote items, when it has a track; otherwise it comes from describeTrack of the
				// playlist's current item, and finally from the app name.
				String info = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						info = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (info.length() > 0) {
							info += " ";
						}
						info += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					info = describeTrack(playlist.getCurrentItem());
				}
				String text = info.length() == 0
					? getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor)) : info;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				consumedMenuAction = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumedMenuAction = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumedMenuAction = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumedMenuAction = true;
				break;
			default:
				consumedMenuAction = false;
				break;
		}

		return consumedMenuAction || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving the scroll here keeps the row position for refreshPlaylistView to restore when the
	 * list is next shown.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListScroll();
		retaining = false;
	}

	/**
	 * For the info dialog, each of title, artist, album, year, stream stats and description has
	 * its heading, rule and text shown only when the text is non-empty; an empty title is replaced
	 * by track_has_no_title. For the progress dialog, preparing it launches the info task for
	 * pendingItem, or posts its removal when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The saved scroll offset is applied in a posted runnable, so it runs
							// after the view has taken the new text.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams use RemoteInfoTask unless the previous request for the same uri
				// came back empty, in which case the dialog opens at once with empty stream info.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						RemoteInfoTask.ResultListener streamListener = new RemoteInfoTask.ResultListener() {
							@Override
							public void onResult(StreamInfo info) {
								// An empty result records the uri so the next request for it is
								// skipped.
								if (info == StreamInfo.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						};
						RemoteInfoTask streamTask = new RemoteInfoTask(streamListener);
						loadTask = streamTask;
						streamTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				pendingItem = item;
				// Every field falls back to the item's own value when the task delivers null info;
				// the dialog swap is posted to the handler as in showTrackInfo.
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						loadTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = info != null ? info.title : item.title;
									trackInfoArtist = info != null ? info.artist : item.artist;
									trackInfoAlbum = info != null ? info.album : item.album;
									trackInfoYear = info != null ? info.year : item.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_SHOW_TRACK_INFO);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					loadTask = assetInfoTask;
					try {
						String source = item.uri;
						String dir = playlist != null ? playlist.folder : null;
						// Asset uris are relative to the playlist's folder when one is set, for
						// example folder "a" and uri "b.mp3" give "a/b.mp3".
						String path = dir != null && !"".equals(dir) ? dir + "/" + source : source;
						assetInfoTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						loadTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showToast(getString(R.string.error_could_not_get_selected_item));
								}
							});
						}
						return;
					}
				}
				// Anything that is neither a live stream nor an asset is read from its uri by
				// UrlInfoTask.
				UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
				loadTask = urlInfoTask;
				urlInfoTask.execute(item.uri);
				return;
			}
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

	/**
	 * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
	 * opens; unknown repeat values check OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeat) {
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

	/**
	 * Request codes 1, 2 and 3 are the context-menu groups, and pendingRingtoneType holds the
	 * playlist position, which queueRingtoneSet expects as its first argument. The pending values
	 * are cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					queueRingtoneSet(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					queueRingtoneSet(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					queueRingtoneSet(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * For an expandable playlist, the manager's stored status decides the next step: EXPANDED runs
	 * the expansion again, and SAVED reloads the file with a one-day age limit of 86,400,000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio445087_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match those read in onCreate. The description scroll offset is read live from
	 * the dialog only while it is showing, otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingItem != null) state.putParcelable("GettingTrackInfo", pendingItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		state.putBoolean("StartProgressWhenActionReady", progressRunning);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback and cache services together, once. bindRequested stops repeated bind
	 * calls before the connection callback arrives, and onStop resets it. The three receivers are
	 * registered with LocalBroadcastManager, so they only receive broadcasts sent inside this
	 * process.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.MELTEREL.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, stateFilter);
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

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MELTEREL.Audio445087.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MELTEREL.Audio445087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MELTEREL.Audio445087.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MELTEREL.Audio445087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MELTEREL.Audio445087.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or loading it, then
	 * cancels the sync pass, unbinds both services, unregisters the receivers, stops the blinking
	 * and forgets cached views so onStart and updateControls look them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio445087_PlaylistManager.isSaving(this)
				&& !Audio445087_PlaylistManager.isLoading(this)) {
			savePlaylistFile();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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

		blinker.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * A colour of -1 leaves the control bar background unchanged; the swatch colour is still
	 * passed to applyColorTheme, where -1 means take the colour from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int swatchColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyColorTheme(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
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
	 * LOADED and EXPANDED adopt the manager's playlist, apply the stored modes, sync it into the
	 * service and redraw; LOADED also saves it back, and EXPANDED also hides the refresh progress.
	 * NOT_LOADED falls back to expanding from the resources, and an ERROR whose status is
	 * ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.MELTEREL.Audio445087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field changes: the service gets the new list here
				// only if it exists and has no playlist or already had this one, so a service
				// playing another playlist keeps it.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// The stored modes overwrite whatever the loaded list carries, so the user's last
				// choice wins.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist loaded = Audio445087_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateIconsFromModes();
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isControlRefreshEnabled();
					updateControls();
					isDebugLogging();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
				return;
			}
			if ("com.MELTEREL.Audio445087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.MELTEREL.Audio445087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist expanded = Audio445087_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateIconsFromModes();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCachingEnabled();
				}
				hideRefreshItem();
				return;
			}
			if (!"com.MELTEREL.Audio445087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.MELTEREL.Audio445087.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. State changes update
	 * the buttons, title and time label, with Paused making the time blink, and then redraw the
	 * list. Position changes move the seek bar, now-playing text becomes the title, and errors
	 * show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
				intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// A stopped player clears the title unless it already shows the no_track
						// placeholder.
						resetProgress();
						updatePlayPauseButtons(false);
						showCurrentTimeView();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isControlRefreshEnabled();
						updateControls();
						updatePlayPauseButtons(true);
						showCurrentTimeView();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
					return;
				}
				isDebugLogging();
				return;
			}
			if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String status = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track; while the service is stopped and a
				// real title is showing, the title is blanked instead of updated.
				if (status != null && status.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
				} else {
					status = getString(R.string.no_track);
				}
				setTrackTitle(status);
				return;
			}
			if (!"com.MELTEREL.broadcast.TRACK_CHANGED".equals(action) && "com.MELTEREL.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (status != null) {
					setTrackTitle(status);
				}
			}
		}
	}

	/**
	 * Starts a pass that reconciles the cache states with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		// The task reads the activity's fields from its background thread through this reference,
		// so it must be set before execute.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Brings the cache state of the playlist's items in line with the files
	 * on disk and with what the playback service is doing.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio445087 activity;

		/**
		 * For each item with a cache entry: the cached flag is cleared when netAvailable is false
		 * or the file is gone; a DOWNLOADED entry becomes cached if its file exists and returns to
		 * NONE otherwise; QUEUED remote non-live items are queued again when downloads are
		 * allowed; and PLAYING or STREAMING entries that are not the service's current item become
		 * STOPPED. The current item then takes STREAMING, PLAYING or PAUSED from the service. The
		 * loop checks isCancelled on each item.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean modified = false;
			if (playlist != null && activity.cacheService != null) {
				boolean netAvailable = NetworkState.isStorageAvailable();
				boolean cacheAvailable = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// For another playlist the comparison target is AudioItem.empty(), and
					// isThisPlaylist is false anyway, so no item is treated as current.
					AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String id = audioItem.uri;
							boolean isCurrentAudioItem = audioItem.isSameAs(currentItem);
							if (activity.cacheService.hasEntry(id)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(id);
								if (cacheItem.cached) {
									if (!(netAvailable && activity.isFileCached(cacheItem.fileName))) {
										activity.cacheService.setCachedFlag(id, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (netAvailable && activity.isFileCached(cacheItem.fileName)) {
										activity.cacheService.setCachedFlag(id, true);
									} else {
										activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (cacheAvailable && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!isThisPlaylist || !isCurrentAudioItem)) {
									activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							if (isThisPlaylist && isCurrentAudioItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
									}
									modified = true;
								} else if (audioService.isPaused()) {
									activity.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String id = audioItem.uri;
							if (activity.cacheService.hasEntry(id)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(id);
								if (cacheItem.cached) {
									if (netAvailable && activity.isFileCached(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setCachedFlag(id, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (netAvailable && activity.isFileCached(cacheItem.fileName)) {
										activity.cacheService.setCachedFlag(id, true);
									} else {
										activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
								}
								modified = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only for a pass that finished uncancelled and changed at least one
		 * entry.
		 */
		@Override
		protected final void onPostExecute(Boolean modified) {
			if (!isCancelled() && modified && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

/*
 * An Android screen that lists one audio playlist, offers play, pause, seek, shuffle and repeat
 * controls, and lets the user share a track or set it as a ringtone, notification or alarm sound.
 * The playback itself belongs to a bound AudioService, and the playlist is loaded, expanded and
 * saved by a separate playlist manager service that reports back through local broadcasts. When a
 * track list arrives, the activity reconciles it with whatever playlist the service already holds,
 * so that the list, the seek bar and the title show the service's real state. A bound cache
 * service tracks downloaded copies of remote tracks, and a background task reconciles that cache
 * state with files on disk. Shuffle and repeat modes persist in a named preferences file, and
 * scroll position persists in the activity's own preferences.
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

public class Audio445446 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Starts at -1 as an unset marker and is filled from the theme colour in onCreate; the share
	 * actions pass it to ActivityUtils.getAppName when building the fallback text.
	 */
	int brandId = -1;
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it
	 * whether the parent screen can be navigated to.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the text last passed to setTitleText, even when no title view exists yet. Several
	 * paths compare it with the no_track string to decide whether the title may be overwritten. It
	 * is also saved and restored across recreation.
	 */
	private String statusText;
	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the matching branches
	 * in onContextItemSelected, so turning one off removes the entry and ignores the selection.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean showHideProgress = false;
	private int toolbarColor;
	/**
	 * Placeholder colours until applyToolbarColors derives real ones from the theme or from the
	 * toolbar swatch; accent tints active controls, inactive tints the shuffle and repeat
	 * indicators when they are off.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * These fields back the track info dialog (id 2). They are filled by showTrackInfo or by the
	 * tag reader callback, read by onPrepareDialog, and round-tripped through the saved instance
	 * state so that the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is set before the progress dialog (id 3) is shown
	 * and read in onPrepareDialog, and it is parcelled into saved state so that a recreated
	 * activity restarts the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Both hold -1 when no sound-setting request is in flight. They carry the request code and the
	 * track position across the storage-permission prompt and the system write-settings screen, so
	 * that the result callbacks can finish the job.
	 */
	private int pendingPermissionCode = -1;
	private int pendingSoundType = -1;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	private AdHelper pendingTask;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Together with bindPending, this keeps onStart from binding again while a bind is still
	 * outstanding or already established; onStop clears both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean bindPending = false;
	private final Handler handler = new Handler();
	boolean showingTrackInfo;
	/**
	 * Volatile because it is written from the stream-info result callback. It holds the URI of the
	 * last live stream whose info fetch came back empty, so that opening the same stream's info
	 * again skips the network request.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list must be built by the playlist manager, not straight from resources.
	 * This decides whether onStart/onStop save the playlist, whether onRestart reloads it, and
	 * whether the refresh action is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are available. It is
	 * consumed by onServiceConnected or refreshPlaylistView, whichever runs with both ready.
	 */
	private boolean pendingPlayFirst;
	private boolean retaining;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
	 * consumed once, by whichever of onServiceConnected and refreshPlaylistView first sees both a
	 * playlist and a bound service.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu checks it and expands the refresh action then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item at all. It is set for expandable playlists
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Runs on bind. It first refreshes the controls, then aligns playlists: if the service already
	 * holds a non-empty playlist that is the same as this screen's, the screen adopts the
	 * service's instance. If the service holds none, it is given this screen's playlist without
	 * starting playback. Pending autoplay requests are then consumed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through a reference whose get() may return null,
			// which is why the code below checks audioService for null before each use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's own instance means the current index and player
						// state shown in the list are the ones the service is actually using, not
						// a stale copy.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no usable playlist yet, so it takes this one. Resetting
					// startPosition and disabling auto-start keep the hand-over from beginning
					// playback on its own.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Parsed as stopped OR (paused AND a different playlist). For example, a
					// paused track from this same playlist is left paused rather than restarted at
					// the autoplay index.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrackAt(autoPlayTrack);
					}
					// Both requests are cleared even when the service was busy, so an autoplay
					// request fires at most once per launch.
					autoPlayTrack = -1;
					pendingPlayFirst = false;
				} else if (pendingPlayFirst) {
					playTrackAt(0);
					pendingPlayFirst = false;
				}
			}
			// Indicators are refreshed here because getShuffleMode and getRepeatMode may fall back
			// to the service's values, which only became available with this connection.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays set until onDestroy, so
			// later null checks still pass after a disconnect.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache file is selected before this screen's own cache file is merged into
			// it, and the sync pass starts only after both steps, so it works on the merged
			// entries.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio445446_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingTask = null;
		}
	};

	// Toggles the current time label on and off while playback is paused.
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (showHideProgress) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick makes successive runs alternate between visible and
				// hidden, producing the blink while paused.
				showHideProgress = !showHideProgress;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the elapsed-time label, then re-posts itself every second only
	 * while the service reports playing. Pausing therefore ends the loop on its own, and
	 * updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// The service reports -1 when it has no position; the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio445446.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a track inside the listening_to string. For example, title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)", and a remote item then gets " " plus its
	 * URI appended. With no title, the URI alone is used; with no item or neither field, the inner
	 * text is empty.
	 */
	private String describeTrack(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String formatted = title + " (";
					if (hasArtist) {
						formatted = formatted + artist;
						if (hasAlbum) {
							formatted = formatted + ", " + album;
						}
						if (hasYear) {
							formatted = formatted + ", " + year;
						}
					} else if (hasAlbum) {
						formatted = formatted + album;
						if (hasYear) {
							formatted = formatted + ", " + year;
						}
					} else if (hasYear) {
						formatted = formatted + year;
					}
					title = formatted + ")";
				}
				// Remote items carry their URI so the recipient of the share can open the stream
				// or file.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
				trackInfo = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Second step of setting a sound; the first step checked the write-settings permission.
	 * Despite its name, type receives the track position taken from the context menu item id.
	 * Without storage permission, this either explains the need in a dialog or asks directly, and
	 * onRequestPermissionsResult then finishes with the same request code. With the permission
	 * already held, it proceeds at once.
	 */
	private void setSoundWithPermission(int requestCode, int type) {
		pendingPermissionCode = requestCode;
		pendingSoundType = type;
		// A non-zero result means not PERMISSION_GRANTED, which is 0.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// -2 and -1 are the negative and positive button constants. Only
								// the positive path keeps the pending values, because the
								// permission result callback still needs them.
								switch (which) {
									case -2:
										pendingPermissionCode = -1;
										pendingSoundType = -1;
										return;
									case -1:
										ActivityCompat.requestPermissions(Audio445446.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionCode);
										return;
									default:
										pendingPermissionCode = -1;
										pendingSoundType = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingSoundType = -1;
					}
				});
				return;
			} else {
				ActivityCompat
						.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
				return;
			}
		}
		// Maps the request code to the platform ringtone type: 1 to ringtone (1), 2 to
		// notification (2) and 3 to alarm (4). The same mapping appears in
		// onRequestPermissionsResult and must stay in step with it.
		switch (requestCode) {
			case 1:
				startSoundSetting(type, 1);
				break;
			case 2:
				startSoundSetting(type, 2);
				break;
			case 3:
				startSoundSetting(type, 4);
				break;
			default:
				break;
		}

		pendingPermissionCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit
	 * along. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.MELTEREL.Audio445446.PlaylistManager.action.LOAD", null, this,
				Audio445446_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445446_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Completion path for a live-stream info fetch. The work is posted to the handler created with
	 * the activity, so the dialog calls run on that looper whatever thread delivered the result.
	 * It swaps the progress dialog (3) for the info dialog (2) after filling the track info
	 * fields.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String separator = System.getProperty("line.separator");
					// StreamInfo.empty() is compared by reference, so only that exact instance
					// counts as no information.
					if (info != null && info != StreamInfo.empty()) {
						// With a current song, the title reads as the item title, two line
						// separators, then the song. For example: "Radio X", a blank line, "Artist
						// - Tune".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator
								+ info.getSongTitle() : item.title;
						StringBuilder sb = new StringBuilder();
						sb
								.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(separator);
						sb.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners),
								Integer.valueOf(info.uniqueListeners)})).append(separator);
						sb.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}))
								.append(separator);
						sb.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}))
								.append(separator);
						sb.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream info carries no artist, album or year, so those sections are cleared
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the icon with the accent colour and SEQUENTIAL with the inactive colour. Any
	 * other value resets the icon and tint and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int fillColor;
			switch (mode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					fillColor = inactiveColor;
					break;
				case SHUFFLE:
					fillColor = accentColor;
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleView.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, then updates the
	 * indicator and persists the mode as PLAYLIST_MODE. Persisting keeps later getShuffleMode
	 * calls consistent, because they read the preference first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when its order differs from the local
				// one, such as when it is the same instance already shuffled above. Otherwise the
				// two would end up in different orders.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the preference is already updated when the toast
				// appears and when the menu is next prepared.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and ONE_TRACK end with the accent
	 * tint, OFF with the inactive tint, and other values reset to the plain icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int fillColor;
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					fillColor = inactiveColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					fillColor = accentColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					fillColor = accentColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatView.setColorFilter(fillColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first so playback follows the new mode immediately; the local
	 * playlist and the REPEAT_MODE preference follow so the choice survives restarts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same click listener serves both buttons, and callers tell them apart by the which
	 * argument. Dismissing with back goes to the separate cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Callers pass whether the service is playing. The pause button shows only when that is true
	 * and the service holds this screen's playlist; otherwise the play button shows. Buttons are
	 * looked up lazily because the control bar is inflated from a stub.
	 */
	private void updatePlayPauseButtons(boolean fromServiceCallback) {
		boolean audio445446Playing = fromServiceCallback && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (audio445446Playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (audio445446Playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the URI is present and differs from the last stream whose info came back empty;
	 * onPrepareDialog uses it to skip a fetch already known to fail.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml) ? true : false;
	}

	/**
	 * On API 23 and later, changing system sounds needs the write-settings permission, which is
	 * granted only through a system screen. The positive button opens that screen for this package
	 * with request code 50, and onActivityResult retries setSoundWithPermission when the user
	 * returns.
	 */
	private void requestSettingsWritePermission(int requestCode, int type) {
		pendingPermissionCode = requestCode;
		pendingSoundType = type;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -2:
								pendingPermissionCode = -1;
								pendingSoundType = -1;
								return;
							case -1:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.MELTEREL"));
								startActivityForResult(intent, 50);
								return;
							default:
								pendingPermissionCode = -1;
								pendingSoundType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingSoundType = -1;
			}
		});
	}

	// Brings the service's playlist in line with a freshly loaded or expanded one.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.hasSameOrder(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int matchIndex = servicePlaylist.getCurrentIndex();
					if (matchIndex == -1 || !AudioItem
							.areSame(servicePlaylist.getItem(matchIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();

						if (currentTrack != null) {
							matchIndex = newPlaylist.indexOf(currentTrack);
							if (matchIndex == -1) {
								matchIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							matchIndex = -1;
						}
					}

					// A -1 or out-of-range match leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(matchIndex)) {
						newPlaylist.setCurrentIndex(matchIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is kept and its text replaced, so rapid mode toggles update a single message
	 * instead of queueing several.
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

	/**
	 * An argument of -1 means derive the accent from the toolbar theme's primary colour; if that
	 * theme attribute is absent, the previous accent stays. The inactive colour is the theme's
	 * secondary colour against the accent, or the accent itself when there is no theme. The accent
	 * goes on the transport controls and time and title labels, the inactive colour on the shuffle
	 * and repeat indicators.
	 */
	private void applyToolbarColors(int defaultColor) {
		if (defaultColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, themeId));
				accentColor = defaultColor;
			}
		} else {
			accentColor = defaultColor;
		}

		inactiveColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
		}

		ImageView iconView = (ImageView) findViewById(R.id.play);

		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.pause);

		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		iconView = (ImageView) findViewById(R.id.prev);

		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.next);

		if (iconView != null) {
			iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.indicator_repeat);

		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Final step of setting a sound. It needs mounted external storage, a playlist and a valid
	 * position; it rejects live streams, and it rejects the ringtone type on devices without
	 * telephony. The work is handed to SetRingtoneService, which reports back through the
	 * broadcasts SetRingtoneReceiver listens for. A duration argument of 1 is Toast.LENGTH_LONG.
	 */
	private void startSoundSetting(int position, int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						// getSoundTypeName throws for types other than 1, 2 and 4, so callers must
						// pass one of those.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 1).show();
					} else if (!hasPhone() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), 1).show();
		}
	}

	/**
	 * Both time setters cache the view on first use, since the controls come from an inflated
	 * stub; onStop clears other cached views but not these.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The position is an adapter position: the item is read through the adapter, and nothing
	 * happens without an adapter item or a bound service. The playlist is handed to the service
	 * with auto-start off, and the explicit play intent with TRACK_INDEX then starts the chosen
	 * track.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);

			startService(serviceIntent);
			// Clearing the cached title view makes updatePlaybackUi see no title view, so it
			// rewrites the title from the service's now-playing text for the new track.
			titleView = null;

			if (!audioServiceBound) {
				bindPending = true;
				// Flag 1 is BIND_AUTO_CREATE. The controls are refreshed later in
				// onServiceConnected, not here.
				bindService(serviceIntent, audioServiceConnection, 1);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private String getSoundTypeName(int ringtoneType) {
		String types = null;

		switch (ringtoneType) {
			case 1:
				types = getString(R.string.ringtone);
				break;
			case 2:
				types = getString(R.string.notification_sound);
				break;
			case 4:
				types = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}

		return types;
	}

	/**
	 * Always yields "audio_event"; the lower-casing is applied to a fixed literal.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * statusText is recorded even when the view cannot be found, so comparisons against the
	 * no_track string stay correct before the controls exist.
	 */
	private void setTitleText(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist carrying the key, modes and owner, and parks it in the manager's
	 * static slot before starting the EXPAND service. The manager then fills it from the resource
	 * arrays and saves it. The refresh spinner stays expanded until the PLAYLIST_EXPANDED
	 * broadcast or an ERROR_EXPANDING status collapses it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.MELTEREL.Audio445446.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio445446_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio445446/playlist_24";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist built = expander.build();
		Audio445446_PlaylistManager.setCurrentPlaylist(built);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445446_track_files);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445446_track_titles);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445446_track_descriptions);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445446_track_types);
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445446_playlist.json");
		expandIntent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Starts a pass that reconciles the cache states with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Creates the adapter on first use, with this activity as click and context-menu listener, or
	 * swaps the playlist into the existing one. It then restores scroll, restarts the cache sync
	 * and consumes pending autoplay requests. Without a bound service the requests stay pending
	 * for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio445446);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();
		startCacheSync();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no autoplay request pending, the method stops here, and pendingPlayFirst is
				// left as it is.
				if (!pendingPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			pendingPlayFirst = false;
		}
	}

	/**
	 * A fixed file name rather than the activity's own preferences; mode 0 is MODE_PRIVATE. The
	 * shuffle and repeat modes live here, while scroll position uses getPreferences(0).
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("com.MELTEREL.AudioActivity", 0);
	}

	/**
	 * The stored value wins. loadRepeatModePref returns null only when no preferences object is
	 * available, since a missing key falls back to OFF, so the playlist and service fallbacks
	 * apply only in that case. An unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = loadRepeatModePref();
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * Same precedence as getRepeatMode. SEQUENTIAL is both the preference default and the final
	 * fallback, so the playlist and service values are used only when the preferences object is
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = loadShuffleModePref();
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			repeat = Playlist.RepeatMode
					.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeat;
	}

	private Playlist.ShuffleMode loadShuffleModePref() {
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			shuffle = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffle;
	}

	private void restoreScrollPosition() {
		// This uses the activity's own preferences file (mode 0, private), not the shared
		// com.MELTEREL.AudioActivity file used for modes.
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The first completely visible row is stored, with -1 (nothing fully visible) saved as 0 so
	 * restoreScrollPosition always gets a valid index. When a playlist exists, its player state
	 * name and current index are stored alongside.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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
	 * True only with a bound service whose playlist matches this screen's. Most UI updates and all
	 * service broadcasts are gated on it, so another screen's playback does not drive these
	 * controls.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings permission is granted at install, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Assumes a phone when no TelephonyManager is available; otherwise a phone type of 0, which is
	 * PHONE_TYPE_NONE, marks a device without telephony, and the ringtone option is then hidden
	 * and refused.
	 */
	private boolean hasPhone() {
		boolean deviceHasPhone = true;
		TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (phone != null) {
			deviceHasPhone = phone.getPhoneType() != 0;
		}
		return deviceHasPhone;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The refresh item's action view serves as the busy indicator. If the menu is not built yet,
	 * startProgressWhenReady records the request, and onCreateOptionsMenu expands the item later.
	 */
	private void showRefreshAction() {
		boolean ready = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			ready = true;
		}
		startProgressWhenReady = !ready;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on every call because onStop clears it. When the service plays
	 * this playlist, the bar is enabled and sized to the duration, the position and times are
	 * shown, and the once-a-second updater starts if playing. Otherwise everything resets to 0:00
	 * and no_track, blinking stops and the rows redraw.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					String title;
					// The service title replaces the label only when nothing meaningful is shown
					// yet; a title or error set by a broadcast is kept.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						title = audioService.getNowPlayingText();
						setTitleText(title);
					}

					int currentPosition = audioService.getPosition();
					String formattedTime;
					// A position of -1 from the service means none, so the bar and label fall back
					// to zero.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						formattedTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						formattedTime = "0:00";
					}
					setCurrentTimeText(formattedTime);
					formattedTime = "0:00";
					duration = audioService.getDuration();
					if (duration != -1) {
						formattedTime = TimeFormatter.format(duration);
					}
					setTotalTimeText(formattedTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; programmatic setProgress calls from the updater
						// also reach this listener but carry fromUser false. The label still
						// follows a drag even when another playlist is playing.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is parked in the manager's static slot before the SAVE intent is started,
	 * because the service takes the playlist from that slot and the intent carries only the file
	 * name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.MELTEREL.Audio445446.PlaylistManager.action.SAVE", null, this,
				Audio445446_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445446_playlist.json");
		Audio445446_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The view is forced visible because the blinker may have stopped while the label was hidden.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indices, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
		// ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The menu item id carries the track index, and the group id selects the action: 6 track info,
	 * 1 ringtone (only on devices with telephony), 2 notification, 3 alarm, 4 share.
	 * onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio445446_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the return from the write-settings screen. If the permission is now held
		// and a request is pending, the storage-permission step runs; otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingSoundType != -1) {
					setSoundWithPermission(pendingPermissionCode, pendingSoundType);
				}
			} else {
				pendingPermissionCode = -1;
				pendingSoundType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist's current index (0 with no playlist) to the service with player type
	 * 0. While the service is not playing this playlist, previous and next only move the local
	 * cursor and redraw the rows, without starting playback. Shuffle toggles between its two
	 * modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int resourceId = view.getId();
		String action = null;
		Class<?> servicecls = null;

		if (resourceId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				action = audioService.getPlayAction();
				servicecls = audioService.getClass();
				Intent intent = new Intent(action, null, this, servicecls);
				intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (resourceId == R.id.pause) {
			if (audioService != null) {
				action = audioService.getPauseAction();
				servicecls = audioService.getClass();
				startService(new Intent(action, null, this, servicecls));
			}
		} else if (resourceId == R.id.stop) {
			if (audioService != null) {
				action = audioService.getStopAction();
				servicecls = audioService.getClass();
				startService(new Intent(action, null, this, servicecls));
			}
		} else if (resourceId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				action = audioService.getPreviousAction();
				servicecls = audioService.getClass();
				startService(new Intent(action, null, this, servicecls));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if (resourceId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				action = audioService.getNextAction();
				servicecls = audioService.getClass();
				startService(new Intent(action, null, this, servicecls));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else if (resourceId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffle = getShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (resourceId == R.id.indicator_repeat) {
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
		}
	}

	/**
	 * The menu item id is the track index and the group id the action. Id -1 and unknown groups go
	 * to the base class; every other group returns true even when its preconditions fail and
	 * nothing happens. Groups 1 to 3 check the write-settings permission first, then the storage
	 * permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}

		AudioItem item;
		Intent intent;

		int group = menuItem.getGroupId();

		switch (group) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, id);
					} else {
						requestSettingsWritePermission(1, id);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, id);
					} else {
						requestSettingsWritePermission(2, id);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, id);
					} else {
						requestSettingsWritePermission(3, id);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					intent = null;

					if (playlist != null) {
						item = playlist.getItem(id);

						if (item != null) {
							String title = describeTrack(item);
							String text = title;

							// describeTrack always wraps its text in the listening_to string, so
							// this app-name fallback applies only if that wrapper yields an empty
							// string.
							if (title.length() == 0) {
								text = getString(R.string.listening_to, ActivityUtils.getAppName(this, brandId));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null) {
						pendingTrackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			// Downloads a remote, non-live track and then plays it. The play intent is wrapped in
			// a PendingIntent that also carries the playlist id, the manager's action prefix, the
			// title and a second PendingIntent that reloads the playlist. Each PendingIntent gets
			// its own IdGenerator request code, so the two are not matched to one another or to
			// earlier ones.
			case 11:
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist playlist1 = this.playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

						if (playlist1 != null) {
							playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", playlist1.id);
						}

						playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX",
								Audio445446_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.MELTEREL.extra.TITLE", title);
						}

						Intent loadIntent = Audio445446_PlaylistManager.createLoadIntent(this,
								"Audio445446_playlist.json");
						playIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent completePendingIntent = PendingIntent
								.getService(this, requestCode, playIntent, 0);

						if (completePendingIntent != null) {
							// With the cache service bound, the call goes straight to it;
							// otherwise an explicit DOWNLOAD intent with the same URI and autoplay
							// intent starts the service.
							if (audioCacheService != null) {
								audioCacheService
										.download(item.uri, false, true, completePendingIntent);
							} else {
								intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
								intent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
								intent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", completePendingIntent);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
						}
					}
				}
				break;
			// Queues a plain download without autoplay, through the bound cache service or a
			// DOWNLOAD intent; local files and live streams are skipped.
			case 12:
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(item.uri);
						} else {
							intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
							intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					item = playlist.getItem(id);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop (group 17) act only when the chosen row is the current track of the
			// playlist the service is playing, and auto-start is disabled first so the service
			// does not resume on its own.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Restarts a track from zero. The current track of the playing playlist is also seeked
			// to 0 in the service. Any other track only has its stored progress reset, which needs
			// the cache service to be bound; without it nothing changes and the rows are not
			// redrawn.
			case 18:
				if (audioService != null && playlist != null) {
					boolean editAllowed = false;

					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(id), 0);
						}
						editAllowed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(id), 0);
						editAllowed = true;
					}

					if (editAllowed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, through the bound cache service or an explicit DELETE
			// intent when it is not bound.
			case 19:
				if (playlist != null) {
					item = playlist.getItem(id);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						} else {
							intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Inflates the control bar, wires the buttons, sets up the list and restores saved dialog and
	 * refresh state. The playlist is then obtained in one of three ways: if the manager is busy,
	 * its broadcast will deliver the playlist; an expandable list is loaded from the manager; a
	 * plain list is built synchronously from resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio445446_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) lets the inflated layout keep the id it declares
			// itself.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size is allowed because adapter changes never resize the recycler itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (brandId == -1) {
			brandId = ActivityUtils.getThemeColor(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key must match the one written in onSaveInstanceState exactly, or the known-bad
			// stream is forgotten after recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				// An unfinished info fetch also counts as restoring track info, which changes the
				// load age passed below.
				restoringTrackInfo = true;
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
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingPlayFirst = false;
		if (!Audio445446_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445446_track_types,
					R.array.Audio445446_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day; when a track info dialog is being shown or restored, the
				// age limit passed is 0 instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio445446/playlist_24";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio445446_track_files,
						R.array.Audio445446_track_titles, R.array.Audio445446_track_descriptions,
						R.array.Audio445446_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation the flags come from the saved state; only a fresh start recomputes
			// them while the manager is still loading.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio445446_track_types, R.array.Audio445446_track_files);
			}
			if (Audio445446_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
		// on this screen.
		setVolumeControlStream(3);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs. Id 3 is an indeterminate progress dialog whose cancel aborts the running
	 * info task and removes the dialog. Id 2 is the info dialog, whose inflated view is kept in
	 * trackInfoView for onPrepareDialog to fill; OK or cancel clears showingTrackInfo so the
	 * dialog is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				return progress;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				Dialog trackInfoDialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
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
				return trackInfoDialog;
			default:
				return super.onCreateDialog(dialogId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show-as-action value 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(2);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(2);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started here, once the item reference is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The info task is cancelled so its result is not delivered to a destroyed screen. The service
	 * reference is dropped here because unbinding already happened in onStop.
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
	 * Shuffle choices are applied but still fall through to the base class, since matchedResource
	 * stays false. Repeat choices apply only with a playlist loaded. Share text prefers the
	 * service's now-playing text, with the URI appended for remote items, then the description of
	 * the local current track, and finally the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffle = null;
		Playlist.RepeatMode repeat = null;
		Intent intent = null;

		boolean matchedResource = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 1).show();
				matchedResource = true;
				break;
			case R.id.refresh:
				// Scroll is saved first because the expanded playlist replaces the adapter
				// contents, and refreshPlaylistView restores the position from preferences.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				matchedResource = true;
				break;
			case R.id.shuffle_mode_off:
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				matchedResource = false;
				setShuffleMode(shuffle, null);
				break;
			case R.id.shuffle_mode_on:
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				matchedResource = false;
				setShuffleMode(shuffle, null);
				break;
			case R.id.repeat_mode_off:
				repeat = Playlist.RepeatMode.OFF;
				matchedResource = false;
				if (playlist != null) {
					setRepeatMode(repeat, null);
					matchedResource = true;
				}
				break;
			case R.id.repeat_mode_single:
				repeat = Playlist.RepeatMode.ONE_TRACK;
				matchedResource = false;
				if (playlist != null) {
					setRepeatMode(repeat, null);
					matchedResource = true;
				}
				break;
			case R.id.repeat_mode_all:
				repeat = Playlist.RepeatMode.ALL_TRACKS;
				matchedResource = false;
				if (playlist != null) {
					setRepeatMode(repeat, null);
					matchedResource = true;
				}
				break;
			case R.id.share:
				String title = "";

				if (audioService != null && audioService.hasTrack()) {
					String currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0 &&
							!currentTrack.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, currentTrack);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (title.length() > 0) {
							title = title + " ";
						}

						title = title + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = describeTrack(playlist.getCurrentItem());
				}

				if (title.length() == 0) {
					title = getString(R.string.listening_to, ActivityUtils.getAppName(this, brandId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", title);
				matchedResource = true;
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				matchedResource = true;
				break;
		}

		if (matchedResource) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the stored scroll index current for restoreScrollPosition
		// after a reload or restart.
		saveScrollPosition();
		retaining = false;
	}

	/**
	 * For dialog 2, each section's heading, rule and text are shown only when its value is
	 * non-empty, and the description's scroll offset is applied in a posted runnable, after
	 * layout. For dialog 3, the fetch starts: live streams use RemoteInfoTask unless known bad,
	 * assets and URLs use the tag readers.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String infoTitle;

						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							infoTitle = trackInfoTitle;
						} else {
							infoTitle = getString(R.string.track_has_no_title);
						}

						textView.setText(infoTitle);
					}

					View titleRuleView = trackInfoView.findViewById(R.id.artist_heading);
					View ruleView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (titleRuleView != null) {
							titleRuleView.setVisibility(View.VISIBLE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleRuleView != null) {
							titleRuleView.setVisibility(View.GONE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					titleRuleView = trackInfoView.findViewById(R.id.album_heading);
					ruleView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (titleRuleView != null) {
							titleRuleView.setVisibility(View.VISIBLE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleRuleView != null) {
							titleRuleView.setVisibility(View.GONE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					titleRuleView = trackInfoView.findViewById(R.id.year_heading);
					ruleView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (titleRuleView != null) {
							titleRuleView.setVisibility(View.VISIBLE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleRuleView != null) {
							titleRuleView.setVisibility(View.GONE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					titleRuleView = trackInfoView.findViewById(R.id.shoutcast_heading);
					ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (titleRuleView != null) {
							titleRuleView.setVisibility(View.VISIBLE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (titleRuleView != null) {
							titleRuleView.setVisibility(View.GONE);
						}

						if (ruleView != null) {
							ruleView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descRuleView = trackInfoView.findViewById(R.id.description_heading);
					View descView = trackInfoView.findViewById(R.id.description_line);
					TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descRuleView != null) {
							descRuleView.setVisibility(View.VISIBLE);
						}

						if (descView != null) {
							descView.setVisibility(View.VISIBLE);
						}

						if (descTextView != null) {
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
								return;
							}
							return;
						}
					} else {
						if (descRuleView != null) {
							descRuleView.setVisibility(View.GONE);
						}

						if (descView != null) {
							descView.setVisibility(View.GONE);
						}

						if (descTextView != null) {
							descTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (dialogId == 3) {
			final AudioItem item = pendingTrackInfoItem;

			if (item != null) {
				RemoteInfoTask.ResultListener listener;

				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						listener = new RemoteInfoTask.ResultListener() {
							@Override
							public final void onResult(StreamInfo info) {
								// An empty result marks the stream as bad, so isNewHtml makes the
								// next request skip the network and show the empty info directly.
								if (info == null || info == StreamInfo.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, info);
							}
						};
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback tagListener = new Audio445446TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(tagListener);
						trackInfoTask = assetTask;
						try {
							// Asset tracks live under the playlist folder when one is set. For
							// example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String trackFile = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								trackFile = folder + "/" + trackFile;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
						} catch (IOException ioEx) {
							ioEx.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								// The progress dialog is removed through a posted runnable, not
								// directly inside its own prepare callback.
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(tagListener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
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
		}
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens, so choices
	 * made through the indicator buttons are reflected too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(menuId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int menuId = R.id.repeat_mode_off;

				switch (repeat) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem menuItem = submenu.findItem(menuId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 map to ringtone types 1, 2 and 4, as in setSoundWithPermission, and
	 * pendingSoundType supplies the track position. The pending values are cleared for every
	 * request code, including ones handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSoundSetting(pendingSoundType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSoundSetting(pendingSoundType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSoundSetting(pendingSoundType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionCode = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After returning from the background, the manager's last status decides the refresh:
		// EXPANDED re-expands, and SAVED reloads with the one-day age limit.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio445446_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror those read in onCreate. The info dialog's scroll offset is read live from
	 * its scroll view here, because nothing else tracks it while the dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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

	/**
	 * Binds the audio service and the cache service together, guarded by the bind flags, with
	 * START intents and BIND_AUTO_CREATE. Three local receivers are registered only if absent,
	 * matching the unregistering in onStop. updatePlaybackUi shows the no-track state until
	 * onServiceConnected refreshes it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, 1);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, 1);
		}

		if (audioServiceReceiver == null) {
			IntentFilter statefilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
			statefilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statefilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
			statefilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
			statefilter.addAction("com.MELTEREL.broadcast.ERROR");
			statefilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, statefilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter statefilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
			statefilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
			statefilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, statefilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter statefilter = new IntentFilter("com.MELTEREL.Audio445446.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statefilter.addAction("com.MELTEREL.Audio445446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statefilter.addAction("com.MELTEREL.Audio445446.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statefilter.addAction("com.MELTEREL.Audio445446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statefilter.addAction("com.MELTEREL.Audio445446.PlaylistManager.broadcast.ERROR");
			statefilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, statefilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Expandable playlists are saved on stop unless the manager is already saving, so its
		// state survives until onRestart or the next launch.
		if (playlistExpandable && !Audio445446_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets bindPending too, so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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

		blinkHelper.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Cached views are dropped so they are looked up again after restart; the refresh spinner
		// is collapsed and any deferred start forgotten.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch colour of -1 means none and leaves the control bar background untouched. The text
	 * colour goes to applyToolbarColors, where -1 again means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int toolbarTextColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(toolbarTextColor);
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
	 * Every service broadcast is ignored unless the service is playing this screen's playlist.
	 * State changes update the buttons, blinking and times, and then redraw the rows so per-track
	 * states refresh. Position changes move the bar, now-playing text updates the title, and
	 * errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
					String text1 = intent.getStringExtra("com.MELTEREL.extra.STATE");
					intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException if the broadcast carries a state
					// name the enum does not define.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(text1);
					String title;

					switch (playbackState) {
						case Preparing:
							if (audioService != null) {
								title = audioService.getNowPlayingText();
								setTitleText(title);
							}

							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						case Playing:
							// A full refresh resizes the bar for the new track and restarts the
							// once-a-second progress loop, which had stopped when playback paused
							// or ended.
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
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
							// A real title is blanked on stop, but no_track is kept so the idle
							// text stays.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else {
					String title;
					if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						title = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
						if (title == null || title.length() == 0) {
							title = getString(R.string.no_track);
						} else {
							// While stopped, a now-playing text that would replace a shown title
							// is blanked instead, matching the Stopped branch above.
							if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
									&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
						setTitleText(title);
					} else if (!"com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)
							&& "com.MELTEREL.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTitleText(errorMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's
	 * playlist with the saved modes, sync it with the service and redraw the list; LOADED also
	 * saves it and refreshes playback. NOT_LOADED starts an expansion, and an ERROR_EXPANDING
	 * status collapses the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String intentAction = intent.getAction();
			Playlist loadedPlaylist = null;
			boolean onTheAir = false;

			Playlist.ShuffleMode shuffle;
			Playlist.RepeatMode repeat;

			if ("com.MELTEREL.Audio445446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// On air is decided before the playlist is replaced, against the old one: the
				// service has no playlist or is playing this screen's. After the swap, such a
				// service receives the new instance.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						onTheAir = true;
					}
				}

				repeat = getRepeatMode();
				shuffle = getShuffleMode();
				loadedPlaylist = Audio445446_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (onTheAir) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.MELTEREL.Audio445446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				expandPlaylist();
			} else {
				if ("com.MELTEREL.Audio445446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
					if (audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();

						if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
							onTheAir = true;
						}
					}

					repeat = getRepeatMode();
					shuffle = getShuffleMode();
					loadedPlaylist = Audio445446_PlaylistManager.getCurrentPlaylist();

					if (loadedPlaylist != null) {
						playlist = loadedPlaylist;
						playlist.repeatMode = repeat;
						playlist.shuffleMode = shuffle;

						syncServicePlaylist(playlist);

						refreshPlaylistView();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());

						if (onTheAir) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}

					hideRefreshAction();
				} else if (!"com.MELTEREL.Audio445446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
						&& "com.MELTEREL.Audio445446.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
					String stat = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");

					if (stat != null) {
						// valueOf throws IllegalArgumentException if the status extra names no
						// PlaylistStatus constant.
						PlaylistStatus status = PlaylistStatus.valueOf(stat);

						switch (status) {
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
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

			} else {
				if ("com.MELTEREL.SetRingtoneService.ERROR".equals(intentAction)) {

				}
			}
		}
	}

	// Reconciles the cache service's per-track state with the files on disk and the current playback.
	final class CacheSyncTask extends AsyncTask {
		Audio445446 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final java.lang.Object doInBackground(java.lang.Object[] params) {
			// Reads the activity's fields from the worker thread, taking one snapshot of the
			// playlist and the service at the start of the pass.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean playlistChanged = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean cachingEnabled = NetworkState.isStorageAvailable();
				boolean autodownloadEnabled = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

					AudioItem currentItem;

					if (playingThisPlaylist) {
						currentItem = audioService.getCurrentItem();
					} else {
						// When the service plays another playlist, an empty item is compared, and
						// every current-item branch is also gated on playingThisPlaylist.
						currentItem = AudioItem.empty();
					}

					int count = playlist.size();
					// The loop checks for cancellation on each item, so startCacheSync and onStop
					// can end a pass early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String itemKey = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.hasEntry(itemKey)) {
								CacheItem entry = activity.audioCacheService.getCacheItem(itemKey);

								// A cached flag survives only if caching is available and the
								// named file exists; otherwise it is cleared. A DOWNLOADED entry
								// that is not yet flagged becomes cached when its file exists, and
								// falls back to NONE when it does not.
								if (entry.cached) {
									boolean entryFileExists = false;
									if (cachingEnabled && activity.audioCacheService != null &&
											entry.fileName != null && entry.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(entry.fileName)).exists()) {

										entryFileExists = true;
									}

									if (!entryFileExists) {
										activity.audioCacheService.setCachedFlag(itemKey, false);
										playlistChanged = true;
									}
								} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									boolean entryFileExists = false;
									if (cachingEnabled && activity.audioCacheService != null &&
											entry.fileName != null && entry.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(entry.fileName)).exists()) {

										entryFileExists = true;
									}

									if (entryFileExists) {
										activity.audioCacheService.setCachedFlag(itemKey, true);
									} else {
										activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
									}

									playlistChanged = true;
								}

								CacheItem.CacheState state = entry.state;

								// With auto-download allowed, queued remote non-live tracks are
								// queued again; PLAYING or STREAMING is downgraded to STOPPED on
								// any row that is not the current track of the playing playlist.
								if (autodownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!playingThisPlaylist || !isCurrentItem) {
										activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}

							// The current row mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. In any other service state, continue
							// skips the update and leaves the entry as it is.
							if (playingThisPlaylist && isCurrentItem) {
								CacheItem.CacheState statusValue;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										statusValue = CacheItem.CacheState.STREAMING;
									} else {
										statusValue = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									statusValue = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								activity.audioCacheService.setStatus(itemKey, statusValue);
								playlistChanged = true;
							}
						}
					}
				} else {
					// Without a bound service, only the file checks run; queue and playback states
					// stay untouched.
					int count = playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String itemKey = audioItem.uri;

							if (activity.audioCacheService.hasEntry(itemKey)) {
								CacheItem entry = activity.audioCacheService.getCacheItem(itemKey);

								if (entry.cached) {
									boolean entryFileExists = false;
									if (cachingEnabled && activity.audioCacheService != null &&
											entry.fileName != null && entry.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(entry.fileName)).exists()) {

										entryFileExists = true;
									}

									if (!entryFileExists) {
										activity.audioCacheService.setCachedFlag(itemKey, false);
										playlistChanged = true;
									}
								} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									boolean entryFileExists = false;
									if (cachingEnabled && activity.audioCacheService != null &&
											entry.fileName != null && entry.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(entry.fileName)).exists()) {

										entryFileExists = true;
									}

									if (entryFileExists) {
										activity.audioCacheService.setCachedFlag(itemKey, true);
									} else {
										activity.audioCacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
									}

									playlistChanged = true;
								}
							}

						}
					}
				}
			}

			// The result feeds onPostExecute, which redraws the list only when some entry changed
			// and the task was not cancelled.
			return playlistChanged;
		}

		@Override
		protected final void onPostExecute(java.lang.Object result) {

			Boolean playlistChanged = (Boolean) result;
			if (!isCancelled()) {
				if (playlistChanged) {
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
}

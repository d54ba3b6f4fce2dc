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
import android.graphics.Color;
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
 * Implements the button click listener and the adapter's row click and context menu listeners, so
 * the controls and every list row report straight back to this one activity.
 */
public class Audio445761 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Holds -1 until onCreate resolves the theme color, which is later passed to the app name
	 * lookup used in share text.
	 */
	int themeColor = -1;
	private static boolean ready = true;

	/**
	 * One static helper shared by all instances; isParentReachable asks it whether the "material"
	 * parent can be reached from this activity.
	 */
	private static ParentChecker themeHelper = new ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio445761_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds "audio_event" by lower-casing "Audio" and adding the suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Keys for the saved instance state bundle: onSaveInstanceState writes them and onCreate reads
	 * them back after the activity is recreated.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_REFRESH_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";
	/**
	 * These three keys go into the activity's private preferences through saveListPosition and
	 * restoreListPosition, not into the bundle.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";
	/**
	 * Repeat and shuffle modes are stored under these keys in the PREFS_NAME preferences, which
	 * setRepeatMode and setShuffleMode write and loadSavedRepeatMode and loadSavedShuffleMode
	 * read.
	 */
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String PREFS_NAME = "com.MELTEREL.AudioActivity";
	/**
	 * Dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * These codes serve both as the storage permission request code and as the selector that
	 * saveRingtoneWithPermission and onRequestPermissionsResult map to a RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;
	/**
	 * Kept apart from 1 to 3 so onActivityResult can tell the return from the system
	 * write-settings screen from the permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids; each menu entry's item id carries the playlist position, so
	 * onContextItemSelected switches on the group and uses the item id as the row index.
	 */
	private static final int CONTEXT_TYPE_RINGTONE = 1;
	private static final int CONTEXT_TYPE_NOTIFICATION = 2;
	private static final int CONTEXT_TYPE_ALARM = 3;
	private static final int CONTEXT_TYPE_SHARE = 4;
	private static final int CONTEXT_TYPE_TRACK_INFO = 6;
	private static final int CONTEXT_TYPE_START_BACKGROUND_DOWNLOAD = 11;
	private static final int CONTEXT_TYPE_RESTART_BACKGROUND_DOWNLOAD = 12;
	private static final int CONTEXT_TYPE_STOP_BACKGROUND_DOWNLOAD = 13;
	private static final int CONTEXT_TYPE_PLAY_NOW = 14;
	private static final int CONTEXT_TYPE_PLAY_CACHED = 15;
	private static final int CONTEXT_TYPE_PAUSE = 16;
	private static final int CONTEXT_TYPE_STOP = 17;
	private static final int CONTEXT_TYPE_REPLAY = 18;
	private static final int CONTEXT_TYPE_REMOVE_FROM_CACHE = 19;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int; passed to
	 * loadPlaylist as the maximum age of a saved playlist.
	 */
	private static final int MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Each receiver below is created and registered in onStart only when its field is null, and
	 * unregistered and set back to null in onStop, so a receiver is never registered twice.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Set only when onCreateOptionsMenu keeps the refresh entry; while it is null,
	 * showRefreshAction can only record the request in progressPending.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh progress should be shown once the menu exists; it is saved in the
	 * bundle so a rotation during expansion keeps the indicator.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Requests playing the first track once both the playlist and the service are available;
	 * onCreate sets it false and the paths that act on it clear it.
	 */
	private boolean autoPlayOnLoad;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retaining;

	private int lastRotation = -1;

	/**
	 * Inflated once by onCreateDialog and refilled from the trackInfo fields by onPrepareDialog
	 * each time the track info dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Text of the track info dialog, kept in fields and in the saved bundle so the dialog can be
	 * rebuilt with the same content after recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; while non-null the progress dialog is meant to be up,
	 * and onCreate uses a restored value to pick a zero maximum playlist age.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A live stream URI equal to this value is not queried again; onPrepareDialog shows empty
	 * stream info for it instead.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text passed to setTrackTitle; several checks compare it with the no_track string to
	 * decide whether a real title is showing.
	 */
	private String statusText;
	private Playlist playlist;
	private AdHelper pendingCacheStatus;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private int primaryColor = Color.WHITE & 0xdfffffff;
	private int secondaryColor = Color.WHITE & 0xdfffffff;
	private int toolbarColor;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * bindRequested keeps onStart from binding again while a bind is still in progress; onStop
	 * resets both flags only when the bind had completed.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * Position of the track to set as a sound, with -1 meaning nothing pending; together with
	 * pendingRequestCode it carries the choice across permission dialogs and the settings screen.
	 */
	private int pendingSoundType = -1;
	private int pendingRequestCode = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so repeated toggles replace the text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * These flags gate both which context menu entries are added and whether the matching action
	 * runs.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick to alternate the current time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Row index from the "AutoPlayTrack" intent extra, -1 for none; consumed by whichever of
	 * onServiceConnected and refreshList first finds both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created with the activity, so posted runnables run on the UI thread; used to change dialogs
	 * from task callbacks and from inside onPrepareDialog.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Returns from the system write-settings screen: if access is now granted the pending ringtone
	 * request continues with the storage permission step, otherwise the pending choice is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingSoundType != -1) {
						saveRingtoneWithPermission(pendingRequestCode, pendingSoundType);
					}
				} else {
					// No write settings permission, so clear pending info.
					pendingRequestCode = -1;
					pendingSoundType = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the write-settings permission is granted at install time, so no
		// runtime check is needed there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager is treated as having a radio, so only a reported PHONE_TYPE_NONE
	 * hides the ringtone option.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Runs when AudioService binds: stores the service, refreshes the controls, then reconciles
	 * the activity's playlist with the service's and handles a pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// The binder exposes the service through serviceRef, and the null checks that follow
			// allow for get() returning null.
			audioService = (AudioService)((ServiceBinder)arg1).serviceRef.get();

			serviceBound = true;

			updateUi();

			// A paused track on this playlist makes the current time blink, matching what the
			// Paused broadcast does.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// If the service has no tracks it takes this playlist without starting playback;
				// if it already holds the same tracks, the activity adopts the service's instance
				// so both share one current index and the rows show the real playing position.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(audioServicePlaylist)) { // the track list is the same as what is currently playing or queued.
						playlist = audioServicePlaylist;
						audioService.startPosition = 0; // Reset the startup play flag because just loaded the current playlist.
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// Auto-play only starts when the service is stopped, or paused on another list;
				// e.g. autoPlayTrack 3 while this list is paused does not play, but the request is
				// still cleared so it is not repeated.
				if (autoPlayTrack >= 0) {
					boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayOnLoad = false;
				} else if (autoPlayOnLoad) {
					playTrack(0);
					autoPlayOnLoad = false;
				}
			}

			// Icons are refreshed here because the mode lookups can fall back to the service's
			// values once it is bound.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On binding, the cache service first switches to the shared cache file and then merges this
	 * activity's own cache file into it, after which a sync pass refreshes the rows' cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			audioCacheService = (AudioCacheService)((ServiceBinder)arg1).serviceRef.get();

			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio445761_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Dropped on disconnect together with the bound flag.
			pendingCacheStatus = null;
		}
	};

	/**
	 * Each tick alternates the current time view between visible and invisible, making the paused
	 * position blink; start and stop are driven by the playback state handlers.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The manager service receives only the file name in the intent, so the playlist itself is
	 * handed over through the static setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.MELTEREL.Audio445761.PlaylistManager.action.SAVE", null, this, Audio445761_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445761_playlist.json");
		Audio445761_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		// The returned values are not used here.
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(CONTEXT_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// The playlist is pushed to the service before the play intent so the track index
				// in the intent refers to this list; with no playlist, index 0 is sent.
				if (audioService != null) {
					// Make sure playlist and playlist index are in service.
					audioService.setPlaylist(playlist);
					// Reset has played first track flag.
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Only the highlighted row changes here; nothing is played until the user
					// presses play.
					playlist.previous();
					RecyclerView.Adapter tmp = recyclerView.getAdapter();
					if(tmp != null) {
						tmp.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter tmp = recyclerView.getAdapter();
					if(tmp != null) {
						tmp.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows the new state as a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		switch (groupId) {
			// Setting a sound needs write-settings access first; if it is missing, the request and
			// row are stored and the user is sent to the system screen, with the flow resuming in
			// onActivityResult.
			case CONTEXT_TYPE_RINGTONE: {
				if (ringtoneEnabled == false) {
					// so, no action
				} else {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(REQUEST_WRITE_PERMISSION_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, id);
					}
				}
			}
			break;

			case CONTEXT_TYPE_NOTIFICATION: {
				if (notificationEnabled == false) {
					// so, no action
				} else {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, id);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, id);
					}
				}
			}
			break;

			case CONTEXT_TYPE_ALARM: {
				if (alarmEnabled == false) {
					// so, no action
				} else {
					if (canWriteSettings()) {
						saveRingtoneWithPermission(REQUEST_WRITE_PERMISSION_ALARM, id);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, id);
					}
				}
			}
			break;

			case CONTEXT_TYPE_SHARE: {
				if (shareEnabled == false) {
					// so, no action
				} else {
					// Shares the selected track's description as plain text, or shows a toast when
					// there is no playlist or item.
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							String body = buildTrackDescription(item);

							if (body.length() == 0) {
								body = getString(R.string.listening_to, ActivityUtils.getAppName(Audio445761.this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, body);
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
			}
			break;

			// Only records the item and shows the progress dialog; onPrepareDialog starts the
			// fetch that later opens the info dialog.
			case CONTEXT_TYPE_TRACK_INFO: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						pendingItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;

			// Downloads the track into the cache and plays it once the download finishes.
			case CONTEXT_TYPE_START_BACKGROUND_DOWNLOAD: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						// Only remote files that are not live streams can be downloaded.
						if (item.isRemote() && !item.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							// The play intent names this row, the playlist id and the manager
							// prefix, and carries a PendingIntent that reloads the saved playlist
							// file, so the service can play the right list even if this activity
							// is gone by then.
							Intent startPlayingIntent = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
							startPlayingIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", id);
							startPlayingIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								startPlayingIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							startPlayingIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio445761_PlaylistManager.getNamePrefix());
							if (title != null && !title.isEmpty()) {
								startPlayingIntent.putExtra("com.MELTEREL.extra.TITLE", title);
							}
							Intent loadIntent = Audio445761_PlaylistManager.createLoadIntent(this, "Audio445761_playlist.json");
							startPlayingIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							// Each PendingIntent gets a fresh request code from IdGenerator so it
							// does not match, and so replace, an earlier PendingIntent for another
							// track.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startPlayingIntent, 0);

							if (pendingIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with autoplay and the PendingIntent starts the service.
								if(audioCacheService != null) {
									audioCacheService.download(item.uri, false, true, pendingIntent);
								}
								else {
									Intent intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
									intent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
									intent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;

			// Queues the download again without autoplay, through the bound service or a DOWNLOAD
			// intent when it is not bound.
			case CONTEXT_TYPE_RESTART_BACKGROUND_DOWNLOAD: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					if (item != null) {
						if (item.isRemote() && !item.type.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.queueDownload(item.uri);
							} else {
								Intent intent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.MELTEREL.extra.FROM_URI", item.uri);
								intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
			}
			break;

			// Cancelling works only while the cache service is bound; there is no intent path
			// here.
			case CONTEXT_TYPE_STOP_BACKGROUND_DOWNLOAD: {
				if (playlist != null) {
					if(audioCacheService != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
				}
			}
			break;

			// Both entries play the row through playTrack, which the service resolves to the
			// cached or remote source.
			case CONTEXT_TYPE_PLAY_NOW:
			case CONTEXT_TYPE_PLAY_CACHED: {
				playTrack(id);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			// Pauses only when the service holds this playlist and the selected row is its current
			// track; the start and auto-start settings are reset first.
			case CONTEXT_TYPE_PAUSE: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
			}
			break;

			case CONTEXT_TYPE_STOP: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
			break;

			// Deletes the cached file for the row, by direct call or a DELETE intent when the
			// cache service is not bound.
			case CONTEXT_TYPE_REMOVE_FROM_CACHE: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						} else {
							Intent intent = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.MELTEREL.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
			}
			break;

			// Restarts the row from the beginning: for the current track the service seeks to 0
			// and the stored progress is reset; for another row only the stored progress is reset,
			// which needs the cache service.
			case CONTEXT_TYPE_REPLAY: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						int repeatPosition = 0;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(repeatPosition);
						if(audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(id), 0);
						}
						changed = true;
					} else {
						if(audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(id), 0);
							changed = true;
						}
					}

					// The list is redrawn only when a progress value or position actually changed.
					if (changed) {
						RecyclerView.Adapter tmp = recyclerView.getAdapter();
						if(tmp != null) {
							tmp.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio445761_activity_title);

		// The controls are inflated from a stub; setting the inflated id to NO_ID keeps the id
		// given in the inflated layout, and a failed inflation hides the stub.
		final ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			controlsView.setInflatedId(View.NO_ID);
			View playerView = controlsView.inflate();
			if (playerView == null) {
				controlsView.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(Audio445761.this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(Audio445761.this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(Audio445761.this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(Audio445761.this);
		}

		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(Audio445761.this);
		}

		final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(Audio445761.this);
		}

		// The list uses a linear layout manager, which saveListPosition and restoreListPosition
		// also use for scrolling.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Setting this true will help with performance.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ActivityUtils.getThemeColor(Audio445761.this);
		}

		boolean gettingTrackInfo = false;

		// Restores the track info dialog fields, the status line and the refresh flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

			// A saved pending item means the track info fetch was interrupted by recreation.
			pendingItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(KEY_REFRESH_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}

		// The auto-play row comes from the launching intent, -1 when absent.
		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnLoad = false;

		// When the manager is not busy, an expandable playlist is loaded by the service and a
		// fixed one is built here; when it is busy, a reply broadcast is expected and only the
		// refresh flags are set.
		if(Audio445761_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445761_track_types, R.array.Audio445761_track_files);

			if(playlistExpandable) {
				needRefreshAction = true;
				// A zero maximum age is used while the track info dialog is involved; e.g.
				// showingTrackInfo true gives 0, otherwise 86,400,000 ms.
				long maxAgeMillis = (showingTrackInfo || gettingTrackInfo) ? 0 : MAX_PLAYLIST_AGE_MILLISECS;
				loadPlaylist(maxAgeMillis); // See whether a saved playlist is available and get
				// initial or updated one if not.
			}
			else {
				// A fixed playlist is built synchronously from the track resource arrays with the
				// saved shuffle and repeat modes, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio445761/playlist_32";
				expander = expander.addTracks(this, R.array.Audio445761_track_files, R.array.Audio445761_track_titles, R.array.Audio445761_track_descriptions, R.array.Audio445761_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// On a fresh start the flags are computed from the resources; on recreation the values
			// restored from the bundle are kept.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio445761_track_types, R.array.Audio445761_track_files);
			}
			// Shows the progress indicator if the manager is still expanding.
			if(Audio445761_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume buttons will control sound of this activity's stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(Audio445761.this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation time.
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		// -1 equals Color.WHITE, so this takes the branch that derives the control color from the
		// toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Asks the manager service to load the saved playlist file if it is younger than maxAgeMillis;
	 * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.MELTEREL.Audio445761.PlaylistManager.action.LOAD", null, this, Audio445761_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445761_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(Audio445761.this).inflate(R.layout.audio_track_info, null);
				// Both OK and cancel clear showingTrackInfo, so a later save and recreation does
				// not reopen the dialog.
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio445761.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dlg = builder.create();
			}
			break;

			case DIALOG_GETTING_TRACK_INFO: {
				// Cancelling the progress dialog cancels the running task and removes the dialog,
				// so the next showDialog creates it anew and onPrepareDialog starts a fresh fetch.
				final ProgressDialog pd = new ProgressDialog(Audio445761.this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dlg = pd;
			}
			break;

			default: {
				dlg = super.onCreateDialog(id);
			}
			break;
		}

		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// A progress request made before the menu existed is replayed now that refreshItem is
		// available.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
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

		AdLoader.load(Audio445761.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Discard any pending track info results and stop task.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share: {
				// Share text prefers the service's now-playing text plus the URI of a remote
				// track, then the local current item, and finally a message naming the app.
				String description = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = buildTrackDescription(playlist.getCurrentItem());
				}

				if (description.length() == 0) {
					description = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);

				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expandPlaylist replaces the list, so
				// refreshList can restore it.
				saveListPosition(); // Save current list position before replacing list.
				expandPlaylist();
				handled = true;

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.goto_current_track: {
				Toast.makeText(Audio445761.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			// Stop is reported as handled even when the service is not bound.
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}

		if (handled) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each section below, artist, album, year, stream info and description, shows its
				// heading, divider and text only when its text is non-empty and hides all three
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(view != null) {
						// An empty or missing title shows the track_has_no_title text.
						view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					view = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable so it runs
							// after the dialog has laid out the description.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			case DIALOG_GETTING_TRACK_INFO: {
				// Live streams are queried by URI for stream info; other tracks get an asset or
				// URL info task whose callback fills the dialog.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams are queried for stream metadata; other tracks are read from their file.
					if (item.type.isLiveStream()) {
						String uri = item.uri;

						// A URI equal to lastBadHtml is not queried again; the dialog shows empty
						// stream info instead.
						if (isDifferentFromLastBad(uri)) {
							pendingItem = item;
							RemoteInfoTask task = new RemoteInfoTask(new RemoteInfoTask.ResultListener() {

								@Override
								public void onResult(StreamInfo info) {
									showTrackInfo(item, info);
								}

							});
							pendingTask = task;
							task.execute(new String[] {
								uri
							});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoCallback listener = new Audio445761TrackInfoCallback(this, item);

						// Bundled asset tracks are opened from the APK; others by URI.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingTask = assetTask;
							try {
								String trackFilename = item.uri;
								// Asset paths are prefixed with the playlist folder when one is
								// set; e.g. folder "tracks" and uri "a.mp3" open "tracks/a.mp3",
								// and a null or empty folder opens "a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								String fileFilter;
								if (folder == null || "".equals(folder)) {
									fileFilter = trackFilename;
								} else {
									fileFilter = folder + "/" + trackFilename;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileFilter);
								assetTask.execute(new AssetFileDescriptor[] {
									afd
								});
							} catch (IOException e) {
								e.printStackTrace();

								pendingTask = null;
								pendingItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						} else {
							UrlInfoTask urlTask = new UrlInfoTask(listener);
							pendingTask = urlTask;
							urlTask.execute(new String[] {
								item.uri
							});
						}
					}
				} else {
					// Close the dialog.
					if (uiHandler != null) {
						// With no pending item there is nothing to fetch, so the progress dialog
						// is removed in a posted runnable after preparation finishes.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		int menuId;
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_PERMISSION_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case REQUEST_WRITE_PERMISSION_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case REQUEST_WRITE_PERMISSION_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		// Clear any pending info since we handled the result.
		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Audio445761_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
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
		// Marks that the activity is being recreated for a configuration change.
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_REFRESH_PROGRESS, progressPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Both binds use BIND_AUTO_CREATE; their results arrive in audioConnection and
		// cacheConnection.
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent intent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.MELTEREL.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.MELTEREL.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.MELTEREL.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneReceiverFilter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
			ringtoneReceiverFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
			ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneReceiverFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.MELTEREL.Audio445761.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.MELTEREL.Audio445761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.MELTEREL.Audio445761.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.MELTEREL.Audio445761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.MELTEREL.Audio445761.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Runs before the bind completes, so the controls first show the idle state until
		// onServiceConnected refreshes them.
		updateUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio445761_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist(); // Persist current playlist to data folder.
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		blinkTimer.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Cached views are dropped so the next update looks them up again.
		trackTitleView = null;

		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Handler for notifications from Audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service holds this activity's playlist, so another
			// list's playback does not change these controls.
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
				intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				// stateName must be one of the PlaybackState constant names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title, the pause button and a zero position.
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

					// On stop the title is blanked unless it already reads no_track.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows the play button and makes the time blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}

				// Every state change redraws the rows so their status reflects the new state.
				RecyclerView.Adapter tmp = recyclerView.getAdapter();
				if(tmp != null) {
					tmp.notifyDataSetChanged();
				}
			} else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Moves the seek bar and time text to the reported position.
					int pos = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty now-playing text shows no_track; while stopped with a real title
				// showing, the title is blanked instead.
				String title = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
				if(title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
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
	 * Handler for notifications from SetRingtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
			} else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's replies: loaded or expanded lists replace the activity's playlist, a
	 * missing saved list triggers expansion, and an expansion error hides the progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			PlaylistStatus status = null;
			String action = intent.getAction();

			if ("com.MELTEREL.Audio445761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service is bound and
				// either has no playlist or holds the same tracks as the old list.
				boolean playlistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The user's modes are read before the swap and applied to the new list, so a
				// reload keeps the chosen shuffle and repeat settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio445761_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					shuffleMode = getShuffleMode();
					updateShuffleIcon(shuffleMode);
					repeatMode = getRepeatMode();
					updateRepeatIcon(repeatMode);

					// A freshly loaded list is written back at once through the manager.
					savePlaylist();

					if(playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0; // Reset the startup play flag because just replaced the current playlist.
					}

					// Update state and seek position based on new current track and player state in playlist.
					updateUi();

					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.MELTEREL.Audio445761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved list, the playlist is expanded from resources again.
				expandPlaylist();
			} else if ("com.MELTEREL.Audio445761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except nothing is saved here because the expand intent
				// already asks the manager to save after expanding.
				boolean playlistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio445761_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					shuffleMode = getShuffleMode();
					updateShuffleIcon(shuffleMode);
					repeatMode = getRepeatMode();
					updateRepeatIcon(repeatMode);

					if(playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0; // Reset the startup play flag because just replaced the current playlist.
					}
				}

				hideRefreshAction();
			} else if ("com.MELTEREL.Audio445761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.MELTEREL.Audio445761.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus; only ERROR_EXPANDING needs action,
				// hiding the progress indicator.
				String statusText = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
				if(statusText != null) {
					status = PlaylistStatus.valueOf(statusText);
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

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the currently playing track
	 * when the service's playlist holds the same tracks.
	 */
	private void syncServicePlaylist(Playlist targetPlaylist) {
		// Nothing happens until both the service and a target list exist; a service with no
		// playlist simply receives the target.
		if (audioService != null && targetPlaylist != null) {
			Playlist currentPlayingPlaylist = audioService.getPlaylist();

			if (currentPlayingPlaylist != null) {
				Playlist.prepare();

				// When the service's order differs from the activity's list but the tracks are the
				// same, the playing track is located in the target; lists with different tracks
				// return without touching the service.
				if (!currentPlayingPlaylist.hasSameOrder(playlist)) {
					if (!currentPlayingPlaylist.isSameAs(targetPlaylist)) {
						return;
					}

					// The service's index is used when it matches the item actually playing;
					// otherwise the item is searched by identity and then by URI, e.g. a track
					// moved from row 2 to row 5 is found at 5.
					int currentTrack = currentPlayingPlaylist.getCurrentIndex();
					if (currentTrack == -1 || AudioItem.areSame(currentPlayingPlaylist.getItem(currentTrack), audioService.getCurrentItem()) == false) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = targetPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = targetPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// Set currently playing item in target list.
					if (targetPlaylist.isValidIndex(currentTrack)) {
						targetPlaylist.setCurrentIndex(currentTrack);
					}
				}

				// The target takes the service's current playback state so the rows show it.
				targetPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(targetPlaylist);
			audioService.startPosition = 0; // Reset the startup play flag because just loaded the current playlist.
		}
	}

	/**
	 * Looks the seek bar up if needed, zeroes it and resets the time text to 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True when the service holds the same tracks as this activity's playlist, whether or not it
	 * is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Stores the pending choice and asks for confirmation; OK opens the system write-settings
	 * screen for this app and the result arrives in onActivityResult, while cancel or back clears
	 * the pending choice.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		showConfirmDialog(
		    getString(R.string.write_settings_permission_request),
		    new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.MELTEREL"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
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
	 * Stores the pending choice, then either sets the sound at once when storage permission is
	 * held, or asks for it with a rationale dialog when the platform says one should be shown, and
	 * directly otherwise.
	 */
	private void saveRingtoneWithPermission(int requestCode, final int soundType) {
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the stored pendingRequestCode because the click arrives
								// after this method has returned.
								ActivityCompat.requestPermissions(Audio445761.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingSoundType = -1;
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
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (pendingRequestCode) {
				case REQUEST_WRITE_PERMISSION_RINGTONE: {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case REQUEST_WRITE_PERMISSION_NOTIFICATION: {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case REQUEST_WRITE_PERMISSION_ALARM: {
					setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			// After a direct set, the pending choice is cleared.
			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument, and a
	 * separate listener handles cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
		    .setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean digestPlaying = (playing && isCurrentPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if(playButton != null) {
			if (digestPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if(pauseButton != null) {
			if (digestPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the track at index as the given sound type by starting SetRingtoneService with the
	 * item, the playlist folder and the type; a toast explains any refusal.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			Intent intent;
			String toastMessage = null;
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					// Live streams cannot be set as a sound, and a ringtone is refused on a device
					// without a phone radio.
					if (item.type.isLiveStream()) {
						toastMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					} else {
						if (hasCellularRadio() == false && type == RingtoneManager.TYPE_RINGTONE) {
							toastMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
						} else {
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					toastMessage = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				toastMessage = getString(R.string.error_no_playlist);
			}

			if (toastMessage != null) {
				Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
			}
		} else {
			// Without mounted external storage nothing is attempted.
			String soundTypeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		if(primaryColor != Color.WHITE) {
			this.toolbarColor = primaryColor;

			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	/**
	 * Picks the control colors: a white accent uses the contrast color of the toolbar theme's
	 * primary color, any other accent is used as is, and the secondary color comes from the
	 * toolbar theme when one is defined.
	 */
	private void applyToolbarColors(int accentColor) {
		if(accentColor == Color.WHITE) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
				this.primaryColor = ThemeUtils.getContrastColor(primaryColor);
			}
		}
		else {
			this.primaryColor = accentColor;
		}
		this.secondaryColor = this.primaryColor;

		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			Context toolbarTheme = ThemeUtils.wrapTheme(this, toolbarThemeId);
			this.secondaryColor = ThemeUtils.getSecondaryColor(toolbarTheme, this.primaryColor);
		}

		// Play, pause, prev, next, title and time views get the primary color; the shuffle and
		// repeat indicators get the secondary one.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if(iv != null) {
			iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if(iv != null) {
			iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if(tv != null) {
			tv.setTextColor(this.primaryColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null) {
			tv.setTextColor(this.primaryColor);
		}

		iv = (ImageView)findViewById(R.id.prev);
		if(iv != null) {
			iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if(iv != null) {
			iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if(iv != null) {
			iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if(iv != null) {
			iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null) {
			tv.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Returns true only for a non-null value that differs from lastBadHtml; null returns false.
	 */
	private boolean isDifferentFromLastBad(String data) {
		if (data != null) {
			if (!data.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether a cached file with the given name exists on disk. */
	private boolean isCachedFileAvailable(String fileName) {
		// The file name is resolved to a path by the cache service and checked on disk; a missing
		// service or empty name counts as not available.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Re-reads the seek bar and fills the controls from the service when it holds this playlist;
	 * otherwise disables seeking, zeroes the times, shows no_track and stops blinking.
	 */
	private void updateUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The service title replaces the status line only when none is showing or it
					// reads no_track, so an error message already displayed is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String positionText = "0:00";
					// A position of -1 shows 0:00 with the seek bar at the start.
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(positionText);
					int totalDuration = audioService.getDuration();
					String t_positionText = "0:00";
					if (totalDuration != -1) {
						t_positionText = TimeFormatter.format(totalDuration);
					}
					setTotalTimeText(t_positionText);

					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						// While playing, progressUpdater is scheduled one second later and keeps
						// rescheduling itself.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set by code reports fromUser false, so
						// updates from the service do not seek back into it.
						if (fromUser && audioService != null) {

							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing.
					}
				});

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				boolean isPlaying = false;
				updatePlayPauseButtons(isPlaying);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter tmp = recyclerView.getAdapter();
				if(tmp != null) {
					tmp.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Records the text in statusText and shows it, looking the title view up again when it was
	 * cleared.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The blinker is stopped only when the time view is known, and the view is made visible so it
	 * does not stay hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if(currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Lazily finds the current time view and sets its text.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The saved preference wins; the playlist's and then the service's mode are used only when
	 * loadSavedRepeatMode returns null, with OFF as the last default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, ending with SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the local list, shuffling it, and to the service list, which is shuffled
	 * only when its order differs from the local one, e.g. not when both point to the same list
	 * just shuffled; the mode is then saved and optionally announced.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so the next getShuffleMode call reads the new
				// value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the icon, saves it and
	 * optionally shows the message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast so quick repeated messages replace each other.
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
	 * SHUFFLE tints the indicator with the primary color; every other mode uses the shuffle
	 * drawable with the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		final ImageButton modeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(modeIndicator != null) {
			int colorValue = Color.WHITE;
			switch (mode) {
				case SEQUENTIAL: {
					modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorValue = this.secondaryColor;
				}
				break;

				case SHUFFLE: {
					colorValue = this.primaryColor;
				}
				break;

				default: {
					modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorValue = this.secondaryColor;
				}
				break;
			}
			modeIndicator.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the primary
	 * color and OFF with the secondary, and the final setColorFilter decides the tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		final ImageView modeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(modeIndicator != null) {
			int colorValue = Color.WHITE;
			switch (mode) {
				case OFF: {
					modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorValue = this.secondaryColor;
				}
				break;

				case ONE_TRACK: {
					modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorValue = this.primaryColor;
				}
				break;

				case ALL_TRACKS: {
					modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					modeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorValue = this.primaryColor;
				}
				break;

				default: {
					modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorValue = this.secondaryColor;
				}
				break;
			}
			modeIndicator.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int id = 0;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
			}
			break;

			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
			}
			break;

			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
			}
		}

		return getString(id);
	}

	/**
	 * Expands the refresh item's action view as a progress indicator; without the item yet,
	 * progressPending stays true so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		progressPending = false;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			progressPending = true;
		}
	}

	/**
	 * Collapses the indicator if present and clears any pending request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		progressPending = false;
	}

	/**
	 * Updates the seek bar and time text from the service and reschedules itself every 1000 ms
	 * while playing; once playback stops the chain ends until updateUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String positionText = "0:00";
					seekBar.setProgress(position);
					if (position != -1) {
						positionText = TimeFormatter.format(position);
					}
					setCurrentTimeText(positionText);

					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" with only the parts present, e.g. title "T", no artist,
	 * album "B", year "Y" gives "T (B, Y)"; a remote track adds a space and its URI, a missing
	 * title uses the URI alone, and the result is wrapped in the listening_to text.
	 */
	private String buildTrackDescription(AudioItem item) {
		String description = "";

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
					description = title + " (";

					if (haveArtist) {
						description += artist;
						if (haveAlbum) {
							description += ", " + album;
						}
						if (haveYear) {
							description += ", " + year;
						}
					} else {
						if (haveAlbum == false) {
							if (haveYear) {
								description += year;
							}
						} else {
							description += album;
							if (haveYear) {
								description += ", " + year;
							}
						}
					}

					description += ")";
				} else {
					description = title;
				}

				if (item.isRemote() == true) {
					if (description.length() > 0) {
						description += " ";
					}

					description += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}

		description = getString(R.string.listening_to, description);

		return description;
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards; the reply arrives as PLAYLIST_EXPANDED or ERROR, and the progress indicator is
	 * shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.MELTEREL.Audio445761.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio445761_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio445761/playlist_32";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The expander's playlist, carrying the key and current modes, is handed to the manager
		// statically before the service starts.
		Playlist ePlaylist = expander.build();
		Audio445761_PlaylistManager.setCurrentPlaylist(ePlaylist);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445761_track_files);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445761_track_titles);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445761_track_descriptions);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445761_track_types);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445761_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter the first time or gives it the new list, restores the scroll position,
	 * starts a cache sync, and then handles a pending auto-play when the service is bound.
	 */
	private void refreshList() {
		if(recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter mPlaylistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio445761);
				recyclerView.setAdapter(mPlaylistAdapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			restoreListPosition();
			startCacheSync();

			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

					// Same rule as in onServiceConnected: play only when the service is stopped,
					// or paused on another list.
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				} else if (autoPlayOnLoad) {
					boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
						playTrack(0);
					}
				} else {
					return;
				}

				autoPlayOnLoad = false;
			}
		}
	}

	/**
	 * Starts a pass that reconciles the cache entries with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Scrolls to the saved first visible row, or the top when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int currentIndex = prefs.getInt(KEY_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, along with the
	 * playlist's player state and current track index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == -1) {
				currentIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, currentIndex);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						int currentPlayingIndex = playlist.getCurrentIndex();
						editor.putInt(KEY_CURRENT_TRACK, currentPlayingIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preferences shared by all instances of this activity, holding the shuffle and repeat
	 * modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to OFF when nothing is stored; a stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}

		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}

		return mode;
	}

	/**
	 * Clears the pending fetch, then on the UI thread removes the progress dialog, fills the info
	 * fields and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastText;
					// Stream info other than the shared empty instance adds the stream's song
					// title under the item title and builds the status, listener, peak, maximum
					// and bitrate lines.
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status shows as online, zero as offline.
						shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					} else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}

					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for this item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Marks index as current, then, when the adapter has an item there and the service reference
	 * is set, pushes the playlist and sends a play intent for that index; if the binding was lost,
	 * it binds again with the same intent, otherwise it refreshes the controls.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if(selectedItem != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0; // Reset the startup play flag.
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
				startService(intent);

				// Cleared so setTrackTitle looks the view up again.
				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateUi();
				}
			}
		}
	}

	/**
	 * Reconciles each row's cache entry with the files on disk and the service's playback state in
	 * the background, and returns whether any entry changed; activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio445761 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// The playlist and service are read once at the start, so later replacements do not
			// affect this pass.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean listChanged = false;

			// Without a playlist or a bound cache service there is nothing to check, so false is
			// returned.
			if(playlist == null || activity.audioCacheService == null) {
				if (playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}

				return listChanged;
			}

			// An entry counts as cached only while storage is readable with its file present.
			// Otherwise the cached flag is cleared.
			boolean atUnmeteredNetwork = NetworkState.isStorageAvailable();
			boolean atMeteredNetwork = NetworkState.isDownloadAllowed();

			if (audioService != null) {
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				// When the service plays another list, AudioItem.empty() is compared instead of
				// its current item.
				AudioItem currentItem = isCurrentList == true ? audioService.getCurrentItem() : AudioItem.empty();
				int itemCount = playlist.size();

				for (int i = 0; i < itemCount; i++) {
					if (isCancelled() == true) {
						break;
					}

					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String fromUri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentItem);

						if (activity.audioCacheService.hasEntry(fromUri) == true) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

							// An entry flagged as cached whose file is missing or unreadable loses
							// its flag; a DOWNLOADED entry gets the flag when its file exists and
							// is reset to NONE otherwise.
							if(cacheItem.cached == true) {
								boolean isCached = atUnmeteredNetwork && activity.isCachedFileAvailable(cacheItem.fileName);

								if(isCached == false) {
									activity.audioCacheService.setCachedFlag(fromUri, false);
									listChanged = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCached = atUnmeteredNetwork && activity.isCachedFileAvailable(cacheItem.fileName);

								if(isCached == true) {
									activity.audioCacheService.setCachedFlag(fromUri, true);
								}
								else {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}

								listChanged = true;
							}

							// This state was read before the updates above, so a download reset to
							// NONE in this pass is still judged by its old state.
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are started while downloads are allowed, and only for
							// cacheable tracks that are not live streams.
							if (atMeteredNetwork == true && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									activity.audioCacheService.queueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								if ((isCurrentList == false) || (isCurrentTrack == false)) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
						}

						// The service's current track on this list is set to STREAMING or PLAYING
						// while playing and PAUSED while paused.
						if(isCurrentList == true) {
							if(isCurrentTrack == true) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									listChanged = true;
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				}
			}
			else {
				// With no service bound, only the cached-file checks run and playback states are
				// left unchanged.
				int itemCount = playlist.size();

				for (int i = 0; i < itemCount; i++) {
					if (isCancelled() == true) {
						break;
					}

					AudioItem item = playlist.getItem(i);
					if (item != null) {
						String fromUri = item.uri;

						if (activity.audioCacheService.hasEntry(fromUri) == true) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

							if(cacheItem.cached == true) {
								boolean isCached = atUnmeteredNetwork && activity.isCachedFileAvailable(cacheItem.fileName);

								if(isCached == false) {
									activity.audioCacheService.setCachedFlag(fromUri, false);
									listChanged = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCached = atUnmeteredNetwork && activity.isCachedFileAvailable(cacheItem.fileName);

								if(isCached == true) {
									activity.audioCacheService.setCachedFlag(fromUri, true);
								}
								else {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}

								listChanged = true;
							}
						}
					}
				}
			}

			return listChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The rows are redrawn only when the pass finished without being cancelled and changed
			// at least one entry.
			boolean listChanged = ((Boolean)result).booleanValue();

			if(isCancelled() == false) {
				if(listChanged == true) {
					if(activity.recyclerView != null) {
						RecyclerView.Adapter tmp = activity.recyclerView.getAdapter();
						if(tmp != null) {
							tmp.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}

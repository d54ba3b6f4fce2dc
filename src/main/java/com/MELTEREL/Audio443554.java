/*
 * Shows an audio playlist with transport controls and drives a bound audio service through action
 * intents, sharing one Playlist instance with it once both sides agree. The playlist is built from
 * resource arrays or, when expandable, loaded and expanded by a playlist manager service whose
 * local broadcasts replace it and push it to the player. onStart binds the player and cache
 * services and registers receivers; onStop undoes this and saves the playlist. Row context menus
 * open a track info dialog filled by background tasks, set ringtone, notification or alarm sounds
 * after permission checks, share, and manage cache downloads. Shuffle and repeat modes persist in
 * shared preferences.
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
 * Listens to its own transport buttons through onClick and to playlist rows through the adapter's
 * click and context-menu callbacks, so all user input funnels into the methods below.
 */
public class Audio443554 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Each sound request code serves twice: as the runtime permission request code for the storage
	 * permission, and as the selector that onRequestPermissionsResult and ensureWritePermission
	 * map to a RingtoneManager type.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen. Only onActivityResult reads it, and it
	 * continues the pending sound request when the user granted access.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
	/**
	 * Managed dialog ids for showDialog. They live in a separate namespace from the request codes,
	 * so sharing the value 2 with REQUEST_CODE_SET_NOTIFICATION_SOUND does not collide.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * 86400000 ms is 24 hours. This is the maximum age of the saved playlist file accepted by
	 * loadPlaylist from onCreate and onRestart; onCreate passes 0 instead while a track info
	 * dialog is being restored.
	 */
	private static final long MAX_SAVED_PLAYLIST_AGE_MILLISECS = 86400000L;

    private static boolean isEnabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
	/**
	 * Last text put in the track title view by setTrackTitleText. It survives recreation through
	 * the saved state, and it is compared with the no_track string to decide whether a new title
	 * may overwrite it.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until binding
	 * completes, so callers null-check it or go through isCurrentPlaylistPlaying.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * True between the cache connection callback and onStop or disconnection; onStop only unbinds
	 * when it is set.
	 */
	private boolean cacheBound;
	
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync pass is current, because startCacheSync cancels the previous task before
	 * starting a new one, and onStop cancels it too.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * -1 marks it unset. onCreate fills it from the theme, and it is only passed to
	 * ActivityUtils.getAppName when building fallback share text.
	 */
	int defaultColor = -1;
	
	/**
	 * Inflated in onCreateDialog and kept so onPrepareDialog can fill its rows and
	 * onSaveInstanceState can read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the info dialog shows. They are written before showDialog and
	 * saved in the instance state, so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. Non-null means the progress dialog is in flight. It is
	 * saved as a Parcelable, so the fetch restarts after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against item URIs by isUnseenHtml; a live stream whose URI equals it skips the
	 * station query. It is restored from and saved to the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager service instead of being built in
	 * onCreate. It decides whether onStop saves the playlist and whether onRestart resyncs it.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to start the first track once both the playlist and the service are
	 * available; each consumer clears it.
	 */
	private boolean playOnLoad;
	/**
	 * Set when the activity retains state for a configuration change and cleared again in onPause.
	 */
	private boolean configChanging;
	boolean showingTrackInfo;
	
	/**
	 * Both fields at -1 mean no request is pending. The code names the sound kind. Despite its
	 * name, pendingRequestType carries the playlist index of the chosen track across the
	 * permission round trips.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	private Toast toast = null;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * ARGB with alpha 0xdf over white. applyThemeColors replaces both values from the toolbar
	 * theme or swatch before the indicators are tinted.
	 */
	private int accentColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * bindingStarted stops onStart from binding again while a bind is still pending; onStop clears
	 * both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;
	/**
	 * These flags gate the context-menu entries and their handlers; the shown code never changes
	 * them from true.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * The refresh menu entry whose action view acts as a spinner. It is null whenever needRefresh
	 * was false and the entry was removed from the menu.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
	 * the value survives recreation through the saved state.
	 */
	private boolean progressPending;
	private boolean blinkVisible = false;
	/**
	 * Whether the refresh entry is kept in the options menu; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	/**
	 * May be swapped for the service's instance in onServiceConnected, or for the manager's result
	 * in PlaylistManagerReceiver, so code must not keep an older reference.
	 */
	private Playlist playlist;
	private AdHelper cacheRefreshTask;

	/**
	 * Created with the activity on the main thread; fetch callbacks post their dialog work through
	 * it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * onServiceConnected or refreshList first sees both a service and a playlist consumes it and
	 * resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each time the player service binds, this reconciles the activity's playlist with the one the
	 * service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands the service over by reference; the result is checked for null below
			// before any use.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// When the service is paused on this playlist, the elapsed time starts blinking so the
			// pause is visible.
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				// do nothing
			}
			else if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			// There are three cases. If the service holds the same non-empty playlist, its
			// instance replaces ours, so both share the current index and state. If it holds none
			// or an empty one, ours is handed over. If it holds a different playlist, neither side
			// changes.
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				if (playlist2 != null && playlist2.size() != 0) {
					if (playlist.isSameAs(playlist2)) {
						// use the service's playlist instance from now on
						playlist = playlist2;
						// Clear the service's start offset and turn off its auto-start flag, as
						// the other hand-overs in this class do.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							// also update instances used by the adapter
							adapter.setPlaylist(playlist2);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				// Java binds && tighter than ||, so the track starts when the service is stopped,
				// or when it is paused on another playlist. Example: with autoPlayTrack 3 and the
				// service paused on this same playlist, nothing restarts, and the request is still
				// consumed.
				if (autoPlayTrack >= 0) {
					boolean matches = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !matches) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playOnLoad = false;
				}
				else if (playOnLoad) {
					playTrackAt(0);
					playOnLoad = false;
				}
			}
			// The indicators are redrawn here because getShuffleMode and getRepeatMode may fall
			// back to the service's values once it is bound.
			refreshModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Switches the service to the shared cache table, merges in this screen's own table,
			// then starts a sync pass so the row states reflect the merged data.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCache("Audio443554_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheRefreshTask = null;
		}
	};
	
	/**
	 * Each tick flips the elapsed-time view between visible and invisible. Since blinkVisible
	 * starts false, the first tick hides it. stopBlink and onStop restore visibility.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	@SuppressWarnings("FieldCanBeLocal")
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Polls the service once a second while it plays. The repost only happens while the
			// service plays and seekBar is non-null, so pausing, stopping or onStop clearing
			// seekBar ends the loop on its own.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 means the service has none yet, and the label then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private static String getEventName() {
		// Yields "audio_event" from the lowercased activity type.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs when the user comes back from the system write-settings screen. If permission was
		// granted and a request is still pending, the flow continues to the storage permission
		// step; otherwise the pending request is dropped.
		switch (requestCode) {
			case REQUEST_CODE_MANAGE_WRITE_SETTINGS: {
				// asynchronous return of write settings permission dialog
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestType != -1) {
						ensureWritePermission(pendingRequestCode, pendingRequestType);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
				break;
			}
			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// Play hands the playlist to the service and starts it at the playlist's current index, or
		// at 0 when there is no playlist. Pause and stop forward the action only when a service is
		// bound.
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// When the service holds this playlist, the step goes through the service. Otherwise
			// only the local cursor moves and the rows are redrawn, so the next play starts from
			// the new position.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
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
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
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
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The group id picks the action and the item id carries the playlist index, matching how
		// onCreateItemContextMenu builds the menu. An item id of -1 has no index and goes to the
		// superclass.
		int n = item.getItemId();
		if (n == -1) {
			return super.onContextItemSelected(item);
		}
		int id = item.getGroupId();
		AudioItem item2;
		Intent intent2;
		// Ringtone, notification and alarm share one flow. With system write-settings access, the
		// storage permission is checked next; otherwise the user is first asked to grant write
		// settings. The index travels in pendingRequestType.
		if (id == 1) {
			if (showRingtoneOption) {
				if (canWriteSettings()) {
					ensureWritePermission(REQUEST_CODE_SET_RINGTONE, n);
				}
				else {
					requestWriteSettings(REQUEST_CODE_SET_RINGTONE, n);
				}
			}
		}
		else if (id == 2) {
			if (showNotificationOption) {
				if (canWriteSettings()) {
					ensureWritePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, n);
				}
				else {
					requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION_SOUND, n);
				}
			}
		}
		else if (id == 3) {
			if (showAlarmOption) {
				if (canWriteSettings()) {
					ensureWritePermission(REQUEST_CODE_SET_ALARM_SOUND, n);
				}
				else {
					requestWriteSettings(REQUEST_CODE_SET_ALARM_SOUND, n);
				}
			}
		}
		else if (id == 4) {
			// Shares describeTrack's text for the chosen row, falling back to a line naming the
			// app when that text is empty. A missing playlist or item shows a toast instead.
			if (showShareOption) {
				int message = 0;
				intent2 = null;
				if (playlist != null) {
					item2 = playlist.getItem(n);
					if (item2 != null) {
						String string = describeTrack(item2);
						if (string.length() == 0) {
							string = getString(R.string.listening_to, ActivityUtils.getAppName(this, defaultColor));
						}
						intent2 = new Intent(Intent.ACTION_SEND);
						intent2.setType("text/plain");
						intent2.putExtra(Intent.EXTRA_TEXT, string);
					}
					else {
						message = R.string.error_could_not_get_selected_item;
					}
				}
				else {
					message = R.string.error_no_playlist;
				}
				if (message != 0) {
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				if (intent2 != null) {
					startActivity(intent2);
				}
			}
		}
		else if (id == 6) {
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch.
			if (playlist != null) {
				item2 = playlist.getItem(n);
				if (item2 != null) {
					pendingItem = item2;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		}
		else if (id == 11) {
			// Download-then-play applies only to remote items that are not live streams. The play
			// intent carries the index, the playlist id, the manager prefix, the title, and a
			// nested pending intent that reloads the saved playlist file.
			if (playlist != null) {
				item2 = playlist.getItem(n);
				if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code, because the platform reuses an
					// existing one whose request code and intent match even when the extras
					// differ.
					int requestCode1 = IdGenerator.next();
					Playlist playlist = this.playlist;
					String title = item2.title;
					intent2 = new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);
					intent2.putExtra("com.MELTEREL.extra.TRACK_INDEX", n);
					intent2.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						intent2.putExtra("com.MELTEREL.extra.PLAYLIST_ID", playlist.id);
					}
					intent2.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX", Audio443554_PlaylistManager.getPreferencesPrefix());
					if (title != null && !title.isEmpty()) {
						intent2.putExtra("com.MELTEREL.extra.TITLE", title);
					}
					Intent intent3 = Audio443554_PlaylistManager.createLoadIntent(this, "Audio443554_playlist.json");
					intent2.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent3, 0));
					PendingIntent pending = PendingIntent.getService(this, requestCode1, intent2, 0);
					if (pending != null) {
						// Without a bound cache service, the request goes out as a DOWNLOAD intent
						// carrying the same URI and autoplay data; otherwise the service is called
						// directly.
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.MELTEREL.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", pending);
							startService(downloadIntent);
						}
						else {
							cacheService.download(item2.uri, false, true, pending);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else {
						int messageId = R.string.error_unable_to_start_audio_service;
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		else if (id == 12) {
			// Queues a remote, non-live item for download without playing it, by intent or by
			// direct call depending on whether the cache service is bound.
			if (playlist != null) {
				item2 = playlist.getItem(n);
				if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
					if (cacheService == null) {
						intent2 = new Intent("com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("com.MELTEREL.extra.FROM_URI", item2.uri);
						intent2.putExtra("com.MELTEREL.extra.AUTOPLAY", false);
						startService(intent2);
					}
					else {
						cacheService.queueDownload(item2.uri);
					}
				}
			}
		}
		else if (id == 13) {
			if (playlist != null && cacheService != null) {
				item2 = playlist.getItem(n);
				if (item2 != null) {
					cacheService.cancelDownload(item2.uri);
				}
			}
		}
		else if (id == 14 || id == 15) {
			playTrackAt(n);
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == 16) {
			// Pause and stop apply only when the row is the current track of the playlist the
			// service holds; other rows are ignored.
			if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(n))) {
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent2);
			}
		}
		else if (id == 17) {
			if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(n))) {
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
			}
		}
		else if (id == 18) {
			// Rewind. For the service's current track, this seeks to 0 and zeroes the cached
			// progress. For any other row, only the stored progress is zeroed, which needs the
			// cache service. Rows are redrawn only when something changed.
			if (audioService != null && playlist != null) {
				boolean reset;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(n)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(n), 0);
					}
					reset = true;
				}
				else if (cacheService != null) {
					reset = true;
					cacheService.setProgress2(playlist.getUri(n), 0);
				}
				else {
					reset = false;
				}
				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		else if (id == 19) {
			// Deletes the cached copy, through an intent when the cache service is not bound.
			if (playlist != null) {
				item2 = playlist.getItem(n);
				if (item2 != null) {
					if (cacheService == null) {
						intent2 = new Intent("com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent2.putExtra("com.MELTEREL.extra.FROM_URI", item2.uri);
						startService(intent2);
					}
					else {
						cacheService.deleteCachedFile(item2.uri);
					}
				}
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list and restores dialog and spinner state. It then picks how
		// the playlist arrives: already loading in the manager, loaded from its saved file, or
		// built straight from resources.
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio443554_activity_title);

		// inflate media controls into stub layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The inflated view keeps the layout's own root id because the inflated id is NO_ID; the
        // stub is hidden if nothing came back.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The button fields are looked up lazily and reused by updatePlayPauseButtons.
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
		// set up playlist
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip relaying out itself when row content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		// default color for the share text
		if (defaultColor == -1) {
            defaultColor = ActivityUtils.getThemeColor(this);
		}
		boolean trackInfoPending = false;
		// restore saved state variables
		if (savedInstanceState != null) {
			// A showing info dialog or a saved pending item both mark track info as pending, which
			// makes onCreate ask for the saved playlist with a maximum age of 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// These keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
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
				setTrackTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// check for auto play option
		Intent intent = this.getIntent();
		// An AutoPlayTrack extra that is -1 or absent leaves auto-play off.
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playOnLoad = false;
		// set up playlist loading
		if (Audio443554_PlaylistManager.isLoading(this)) {
			// service is already loading or expanding
			if (savedInstanceState == null) {
				// Another load or expansion is already running, so only the flags are set, and its
				// broadcast will deliver the playlist. On recreation the flags come from the saved
				// state instead.
				boolean needsExpansion = Playlist.isExpandable(this, R.array.Audio443554_track_types, R.array.Audio443554_track_files);
				playlistExpandable = needsExpansion;
				needRefresh = needsExpansion;
			}
			// An expansion in progress shows the spinner, which waits in progressPending if the
			// menu does not exist yet.
			if (Audio443554_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio443554_track_types, R.array.Audio443554_track_files);
			if (playlistExpandable) {
				// load the saved playlist through the playlist manager service
				needRefresh = true;
				// Example: on a fresh start with no dialog pending, maxAge is 86400000, so a saved
				// file up to 24 hours old is reused; otherwise 0 is passed.
				long maxAge = showingTrackInfo || trackInfoPending ? 0 : MAX_SAVED_PLAYLIST_AGE_MILLISECS;
				loadPlaylist(maxAge);
			}
			else {
				// build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The resource arrays of files, titles, descriptions and types are passed to the
				// expander together, and the current shuffle and repeat modes are applied before
				// build.
				expander.key = "Audio443554/playlist_1";
				expander = expander.addTracks(this, R.array.Audio443554_track_files, R.array.Audio443554_track_titles, R.array.Audio443554_track_descriptions, R.array.Audio443554_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				refreshList();
			}
		}
		
		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// remember the current display rotation
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// getDefaultDisplay may return null, in which case the rotation stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // -1 makes applyThemeColors derive the accent from the toolbar theme; onToolbarSwatchReady
        // may recolor later.
        applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog, and
		// onPrepareDialog refills them on every show. Both the OK button and cancelling the info
		// dialog clear showingTrackInfo, so the dialog is not restored after recreation.
		Dialog dialog2;
		if (id == DIALOG_TRACK_INFO) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
			dialog2 = builder.create();
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog2 = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog aborts the fetch and forgets the item. removeDialog
			// discards the managed instance so it is not brought back after recreation.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
		}
		else {
			dialog2 = super.onCreateDialog(id);
		}

		return dialog2;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When enabled, share is always shown as an action. The refresh entry is kept only when
		// needRefresh is set, and a spinner requested before this point starts once refreshItem
		// exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad into the same layout once the base class signals a delayed load.
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Cancels a running fetch and drops the item and service references; unbinding itself
		// happens in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share text first uses the service's now-playing text, unless it is empty or the no_track
		// string, and appends a remote item's URI after a space. Failing that it uses
		// describeTrack of the local current item, and last a line naming the app.
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.share: {
                String str = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, trackTitle);
                    }
					AudioItem item3 = audioService.getCurrentItem();
                    if (item3 != null && item3.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + item3.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
					str = describeTrack(playlist.getCurrentItem());
				}
				if (str.length() == 0) {
                    str = getString(R.string.listening_to, ActivityUtils.getAppName(this, defaultColor));
				}
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, str);
                startActivity(intent);
				return true;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				return super.onOptionsItemSelected(item);
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				return super.onOptionsItemSelected(item);
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				return super.onOptionsItemSelected(item);
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				return super.onOptionsItemSelected(item);
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					return true;
				}
				return super.onOptionsItemSelected(item);
			}
			// This entry only ever shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case R.id.refresh: {
				// Saves the scroll position first, so refreshList can restore it once the expanded
				// playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
	
	@Override
	public void onPause() {
		// Persists the list position on every pause so refreshList can scroll back to it.
		super.onPause();
		saveScrollPosition();
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// In the info dialog, each field hides its heading, rule and text together when empty; the
		// title falls back to a fixed string instead. For the progress dialog, preparing it is
		// what starts the fetch.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out the new text,
						// restoring the offset kept in trackInfoScrollY.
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
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}

				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams get station data from RemoteInfoTask, unless isUnseenHtml rejects
				// the URI; in that case the dialog opens at once with empty stream info.
				if (item.type.isLiveStream()) {
					// load station info and display it in the track info dialog
					if (isUnseenHtml(item.uri)) {
						pendingItem = item;
						RemoteInfoTask.ResultListener listener = new RemoteInfoTask.ResultListener() {
							@Override
							public void onResult(StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}
						};
						trackInfoTask = new RemoteInfoTask(listener);
						((RemoteInfoTask) trackInfoTask).execute(item.uri);
					}
					else {
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else {
					// read the track's metadata and display it in the track info dialog
					pendingItem = item;
					// Other items have their tags read by a task: AssetInfoTask for bundled assets
					// and UrlInfoTask for everything else.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// Nothing found reads as empty tags
							final TrackInfo tags = info != null ? info : TrackInfo.empty();
							// The task and item are cleared before the UI work is posted. The
							// title falls back to the item's own title when the tag is empty, and
							// the station field is blanked since only streams have one.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = tags.title.length() > 0 ? tags.title : item.title;
										trackInfoAlbum = tags.album;
										trackInfoArtist = tags.artist;
										trackInfoYear = tags.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// openFd throws IOException when the asset cannot be opened; the dialog then
					// still opens, with only the playlist's title and description.
					if (item.isAsset()) {
						trackInfoTask = new AssetInfoTask(listener);
						AssetFileDescriptor fd;
						try {
							String path = item.uri;
							// Assets may live in the playlist folder, which is prefixed when it is
							// set.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							fd = getAssets().openFd(path);
							((AssetInfoTask) trackInfoTask).execute(fd);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										applyTrackInfo(item, StreamInfo.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						trackInfoTask = new UrlInfoTask(listener);
						((UrlInfoTask) trackInfoTask).execute(item.uri);
					}
				}
			}
			else {
				// With no item left, for example after the fetch was cancelled, the progress
				// dialog is removed on a later pass of the main loop.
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
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, this checks the submenu entries matching the stored shuffle
		// and repeat modes, defaulting repeat to the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				int n = R.id.shuffle_mode_off;
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
					n = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(n);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
						resId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
                        break;
                    }
                }
				MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// On a grant, the stored index goes to sendToRingtoneOrSound with the type matching the
		// request code; on a denial nothing happens. The pending request is cleared in every case,
		// also for codes handed to the superclass.
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendToRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendToRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
				break;
			}
			case REQUEST_CODE_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					sendToRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	
	@Override
	protected void onRestart() {
		// When the manager keeps the playlist, returning to the screen resyncs it. An expanded
		// status triggers a new expansion, and a saved status reloads the file if it is under 24
		// hours old.
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus = Audio443554_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_SAVED_PLAYLIST_AGE_MILLISECS);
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
		// Marks that the instance is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save state needed to restore the track info dialog
		if (pendingItem != null) {
			// The pending item and track info fields let onCreate and onPrepareDialog rebuild
			// whichever dialog was open. The scroll offset is only read while the info dialog is
			// showing.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart() {
		// Binds the player and cache services at most once per start, and registers each local
		// receiver only when none is registered. onStop nulls the receivers, so the next onStart
		// registers fresh ones.
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);
		// bind the audio service
		if (!serviceBound && !bindingStarted) {
			bindingStarted = true;
			Intent intent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Local broadcasts reach only receivers in this process. Each filter lists the actions
			// that its receiver's onReceive tests for.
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
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.MELTEREL.Audio443554.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
		}
		updatePlaybackUi();
	}
	
	@Override
	public void onStop() {
		// Saves the playlist unless the manager is already saving, then cancels the sync pass,
		// unbinds, unregisters the receivers, stops blinking with the time left visible, and stops
		// the spinner.
		super.onStop();
        // save playlist in background after a change
        if (playlistExpandable) {
			if (!Audio443554_PlaylistManager.isSaving(this)) {
	            savePlaylistFile();
			}
        }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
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
		if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		blinkHelper.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Dropping seekBar also ends progressRunnable, which only reposts while seekBar is set;
		// the title view is looked up afresh next time.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}
	
	@Override
	public void onItemClick(int adapterPosition) {
		// A negative position, as reported for a row no longer bound to the adapter, is ignored.
		if (adapterPosition < 0) {
			return;
		}
		playTrackAt(adapterPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
		// Entries use the row's adapter position as item id and a group id per action, which
		// onContextItemSelected decodes. The info entry needs an item, and the ringtone entry also
		// needs a device with telephony.
		if (playlist == null || !playlist.isValidIndex(adapterPosition)) {
			return;
		}
		AudioItem item = playlist.getItem(adapterPosition);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (showRingtoneOption && hasTelephony()) {
			menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationOption) {
			menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmOption) {
			menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareOption) {
			menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Builds "title (artist, album, year)" from only the non-empty parts and appends the URI for
	 * remote items. With no title it uses the URI alone. The result is then wrapped in the
	 * listening_to string. Example: title T, artist A, no album and year Y give "T (A, Y)".
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean artistFound = false;
				boolean albumFound = false;
				boolean yearFound = false;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if (artist != null && artist.length() > 0) {
					artistFound = true;
				}
				if (album != null && album.length() > 0) {
					albumFound = true;
				}
				if (year != null && year.length() > 0) {
					yearFound = true;
				}
				if (artistFound || albumFound || yearFound) {
					text = title + " (";
					if (artistFound) {
						text += artist;
						if (albumFound) {
							text += ", " + album;
						}
						if (yearFound) {
							text += ", " + year;
						}
					}
					else if (albumFound) {
						text += album;
						if (yearFound) {
							text += ", " + year;
						}
					}
					else if (yearFound) {
						text += year;
					}
					text += ")";
				}
				else {
					text = title;
				}
				if (item.isRemote()) {
					String url = item.uri;
					if (text.length() > 0) {
						text += " ";
					}
					text += url;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}
		text = getString(R.string.listening_to, text);
		
		return text;
	}

	
	/**
	 * Stores the request, then checks the storage permission. If it is missing, the method asks
	 * directly or after a rationale dialog, and the answer comes to onRequestPermissionsResult. If
	 * it is granted, the method dispatches at once and clears the request.
	 */
	private void ensureWritePermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Reads pendingRequestCode at click time, so it uses the request
								// stored when the dialog opened.
								ActivityCompat.requestPermissions(Audio443554.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE: {
					sendToRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
					sendToRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_SET_ALARM_SOUND: {
					sendToRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}
	
	private void loadPlaylist(long maxAge) {
        // ask the playlist manager service to load the saved playlist if it is not older than maxAge
		Intent intent = new Intent("com.MELTEREL.Audio443554.PlaylistManager.action.LOAD", null, this, Audio443554_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio443554_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
		// Empty stream info is recognized by reference against StreamInfo.empty() and leaves only
		// the item's title. Otherwise the current song follows the station title after a blank
		// line; for example "Radio" and "Tune" give Radio, an empty line, then Tune. The status
		// block lists online state, listeners, peak, maximum and bitrate on separate lines.
		// Artist, album and year are always blanked.
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else {
			String endl = System.getProperty("line.separator");
			String station = streamInfo.getSongTitle();
			String title = station.length() > 0 ? item.title + endl + endl + station : item.title;
			trackInfoTitle = title;
			trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl
					+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + endl
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + endl
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + endl
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// Clears the fetch state immediately and posts the dialog switch so it runs on the main
		// thread through handler.
		trackInfoTask = null;
		pendingItem = null;
		if (handler == null) {
			return;
		}
		handler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						applyTrackInfo(item, streamInfo);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isUnseenHtml(item.uri);
					}
				}
		);
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Sequential shows the tint color and shuffle the accent color, so an active mode stands
		// out; the shuffle icon is only reset in the other branches.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				}
				case SHUFFLE: {
					color = accentColor;
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		// Both the local and the service playlist get the mode. The service's copy is reshuffled
		// only when its order differs from ours, so when both fields point to the same instance it
		// is not shuffled twice. The mode is committed under PLAYLIST_MODE, which loadShuffleMode
		// reads.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist1;
		if (audioService != null) {
			playlist1 = audioService.getPlaylist();
		}
		else {
			playlist1 = null;
		}
		if (playlist1 != null) {
			playlist1.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !playlist1.hasSameOrder(playlist) : true) {
					playlist1.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF shows the plain repeat icon in the tint color. ONE_TRACK swaps in the repeat-one
		// icon and ALL_TRACKS keeps the plain one, both in the accent color.
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				}
				case ONE_TRACK: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				}
				case ALL_TRACKS: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		// Applies the mode to the service and the local playlist, redraws the indicator, and
		// commits the mode under REPEAT_MODE for loadRepeatMode. A null or empty message shows no
		// toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing the dialog by back or outside touch goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	private void updatePlayPauseButtons(boolean isActive) {
		// Exactly one of play and pause is visible; pause shows only when isActive is true and the
		// service holds this playlist.
		boolean isPlaying = isActive && isCurrentPlaylistPlaying();
		if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean isUnseenHtml(String html) {
		// A null URI counts as seen; any other string that differs from lastBadHtml counts as
		// unseen.
		return html != null && !html.equals(lastBadHtml);
	}

	private void requestWriteSettings(int requestCode, int index) {
		// Opens the system screen that grants this package permission to modify settings; the
		// return lands in onActivityResult under REQUEST_CODE_MANAGE_WRITE_SETTINGS.
		pendingRequestCode = requestCode;
		pendingRequestType = index;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.MELTEREL"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void showToast(String msg) {
		// One Toast is reused, so quick toggles replace its text rather than queueing separate
		// toasts.
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	private void applyThemeColors(int swatchColor) {
        // -1 takes the accent from the toolbar theme's primary color, leaving it unchanged if the
        // theme attribute is missing; any other value is used as is. The tint is the theme's
        // secondary color derived from the accent. Transport buttons and labels get the accent,
        // and the mode indicators get the tint.
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context toolbarTheme = ThemeUtils.wrapTheme(this, themeResId);
                accentColor = ThemeUtils.getPrimaryColor(toolbarTheme);
            }
        }
		else {
			accentColor = swatchColor;
		}
		tintColor = accentColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context toolbarTheme = ThemeUtils.wrapTheme(this, themeResId);
			tintColor = ThemeUtils.getSecondaryColor(toolbarTheme, accentColor);
		}
		// obtain button and indicator views and apply theme colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
        TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
        textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
        textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}
	
	// must be called after the needed permissions have been granted
	private void sendToRingtoneOrSound(int checkedItem, int type) {
		// Checks run in order: mounted external storage, a playlist, a valid index, a non-live
		// item and, for ringtones, telephony. Each failure shows a toast. The item, folder and
		// RingtoneManager type then go to SetRingtoneService.
		if (!isExternalStorageMounted()) {
			String msg = getString(R.string.unable_to_set_no_external_storage, getTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(checkedItem) ? playlist.getItem(checkedItem) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// error if set ringtone requested on WiFi only device
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent2 = new Intent(this, SetRingtoneService.class);
		intent2.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item);
		intent2.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent2.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent2);
	}

	private void setTotalTimeText(String text) {
		// View lookups are lazy and cached; setCurrentTimeText and setTrackTitleText do the same.
		if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void playTrackAt(int index) {
		// The index is an adapter position. The method moves the local cursor and takes the item
		// from the adapter, and nothing starts without a bound service.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing trackTitleView makes updatePlaybackUi look the view up again and
				// replace the title with the service's now-playing text.
				trackTitleView = null;
				// If the service was unbound meanwhile, the play intent itself is reused to bind
				// again.
				if (!serviceBound) {
					bindingStarted = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private String getTypeName(int type) {
		// Only the three RingtoneManager types used here are accepted; any other value throws
		// IllegalArgumentException.
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(stringId);
	}
	
	private void setTrackTitleText(String title) {
		// Records the text in statusText even when the view is missing, so it is saved and
		// restored with the instance state.
		statusText = title;
		if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void expandPlaylist() {
		// Hands the manager a configured playlist through its static holder, then asks it to
		// expand the resource arrays and save the result to the playlist file. Completion comes
		// back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the spinner
		// started here.
		Intent intent = new Intent("com.MELTEREL.Audio443554.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio443554_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio443554/playlist_1";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio443554_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio443554_track_files);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio443554_track_titles);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio443554_track_descriptions);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio443554_track_types);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio443554_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
	}

	private void resetProgress() {
		// Zeroes the seek bar and shows 0:00 for the elapsed time.
		if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private void refreshList() {
		// The first call creates the adapter, and later calls swap in the current playlist. The
		// scroll position, a cache sync pass and any pending auto-play follow.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio443554));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		startCacheSync();
		// restart playback if requested
		if (playlist != null) {
			if (audioService != null) {
				// The same rule applies as in onServiceConnected: start only when stopped, or when
				// paused on another playlist. With no request the method returns early; otherwise
				// playOnLoad is cleared whether or not a track was started.
				if (autoPlayTrack >= 0) {
					boolean matches = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !matches) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (playOnLoad) {
					boolean matches = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !matches) {
						playTrackAt(0);
					}
				}
				else {
					return;
				}
				playOnLoad = false;
			}
		}
	}
	
	/**
	 * Starts a pass that reconciles the cache states with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync() {
		// cancel(true) only flags the old task. Its loops stop at the next isCancelled check, and
		// onPostExecute skips the redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}
	
	private SharedPreferences getAppPreferences() {
		// The modes are kept in this named preferences file, apart from the per-activity file that
		// holds the scroll position.
		return getSharedPreferences("com.MELTEREL.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// Stored preferences win. The playlist, then the service, then OFF are used only when
		// loadRepeatMode returns null, which happens only without a preferences object.
		// getShuffleMode follows the same order, with SEQUENTIAL as the default.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode loadRepeatMode() {
		// An absent key reads as OFF. A stored string that is not a RepeatMode constant name makes
		// valueOf throw IllegalArgumentException. loadShuffleMode behaves the same way, with
		// SEQUENTIAL as the default.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String repeatModeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String shuffleModeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// Scrolls to the index saved by saveScrollPosition, or to the top when none was saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int firstVisiblePosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}
	
	private void saveScrollPosition() {
		// Saves the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
		// returns -1 because no row is fully visible. It also saves the playlist's player state
		// and current track.
		int n = 0;
		if (layoutManager != null) {
			n = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (n == -1) {
				n = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", n);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds a playlist matching this one, also when it is paused or
		// stopped; it does not check that audio is playing.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Below API level M no runtime grant applies, so the check passes.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}
	
	private boolean hasTelephony() {
		// Reports telephony unless the phone type is none; a missing TelephonyManager counts as
		// having telephony.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	private boolean hasCachedFile(String path) {
		// Resolves the cache file name through the cache service and checks that the file exists
		// on disk; CacheSyncTask calls it on its worker thread.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}
	
	private void startBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private void startRefreshSpinner() {
		// When the menu is built, the refresh action view is expanded at once; otherwise
		// progressPending keeps the request for onCreateOptionsMenu.
		boolean pending = true;
		if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		progressPending = pending;
	}
	
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}
	
	private void updatePlaybackUi() {
		// With the service on this playlist and a track loaded, the seek bar takes the duration as
		// its maximum and the current position as progress. The title is refreshed only when the
		// view was dropped, no status exists, or the status is no_track, and progress polling
		// starts while playing. Otherwise everything resets to 0:00 and no_track, and the rows are
		// redrawn.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitleText(title);
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					duration = audioService.getDuration();
					time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener acts only on user drags. It seeks the service when the service
				// still holds this playlist, and it updates the label either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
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
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylistFile() {
		// The playlist reaches the manager through its static setCurrentPlaylist, not through the
		// intent; only the file name travels as an extra.
		Intent intent = new Intent("com.MELTEREL.Audio443554.PlaylistManager.action.SAVE", null, this, Audio443554_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio443554_playlist.json");
		Audio443554_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void refreshModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void stopBlink() {
		// Does nothing before the time view has been looked up, since there is then nothing to
		// make visible.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio443554_activity_title);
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
		// Asks the shared static checker whether a parent activity can be reached, passing this
		// activity and the key material.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
		// -1 means the swatch has no title color, which leaves the controls' background alone. The
		// body color always goes to applyThemeColors, which treats -1 as a request for the theme
		// color.
		if (titleTextColor != -1) {
			toolbarColor = titleTextColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
		}
		applyThemeColors(bodyTextColor);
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service holds this playlist. A state change
			// updates the title, buttons, progress and blinking, then redraws the rows.
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.MELTEREL.extra.STATE");
				intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, as valueOf requires.
				switch (AudioService.PlaybackState.valueOf(playerState)) {
					case Preparing: {
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitleText(title);
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Stopping blanks the title only when it does not already read no_track, so
					// the standard no-track text stays in place.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							String title = "";
							setTrackTitleText(title);
						}
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows no_track. While the service is stopped, any other text
				// becomes an empty title unless the title already reads no_track.
				String nowPlayingText = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
					}
				}
				setTrackTitleText(nowPlayingText);
			}
			else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title until the next title update.
				String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both adopt the manager's playlist, reapply the stored modes,
			// sync the service and refresh the list. LOADED also saves the playlist again and
			// updates the playback UI, while EXPANDED stops the spinner. NOT_LOADED falls back to
			// expanding from resources.
			PlaylistStatus status;
			String action = intent.getAction();
			if ("com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before the field is replaced. The service counts as being on
				// this playlist when it has none, or holds one matching the old playlist; only
				// then is the new instance handed over a second time below.
				boolean isActivePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio443554_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio443554.this.playlist);
					refreshList();
					refreshModeIndicators();
					savePlaylistFile();
					if (isActivePlaylist) {
						audioService.setPlaylist(Audio443554.this.playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService == null || !isCurrentPlaylistPlaying()) {
						// do nothing
					}
					else if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist; expand it from the resources
				expandPlaylist();
			}
			else if ("com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isActivePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio443554_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio443554.this.playlist);
					refreshList();
					refreshModeIndicators();
					if (isActivePlaylist) {
						audioService.setPlaylist(Audio443554.this.playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.MELTEREL.Audio443554.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, which is to stop the spinner. STATUS must
				// name a PlaylistStatus constant.
				String statusString = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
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
			String action = intent.getAction();
			if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Carries the service's current track and playback state over to a newly loaded playlist, then hands that playlist to the service.
	 */
	 private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers pass the field itself, so the order check compares the service's playlist with
		// the new one. When the orders differ and the playlists do not match, the method returns
		// without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.hasSameOrder(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own current index is kept when it points at the service's
					// current item. Otherwise the item is looked up in the new playlist, first by
					// item and then by URI. A result of -1 leaves the new playlist's index
					// unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Even when the orders match and no index is carried over, the new playlist takes
				// the service's playback state before the hand-over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	 }

	/**
	 * Reconciles each playlist entry with the cache table on a worker thread. activity must be set
	 * before execute, as startCacheSync does. The result says whether anything changed, and
	 * onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio443554 activity;

		@Override
		protected Object doInBackground(Object... args) {
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean dirty = false;
			if (playlist == null || activity.cacheService == null) {
				if (playlist != null) {
				}
			}
			else {
				// When storage is unavailable, every cached file counts as missing. Queued entries
				// are sent to the download queue only when downloads are allowed.
				boolean isAllowed = NetworkState.isStorageAvailable();
				boolean isAuto = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean playerTypeMatches = playlist.isSameAs(audioService.getPlaylist());
					// If the service holds another playlist, its current item is replaced by an
					// empty placeholder, so the current-item checks below compare against that
					// placeholder.
					AudioItem current = playerTypeMatches ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int n = 0; n < count && !isCancelled(); ++n) {
						AudioItem item = playlist.getItem(n);
						if (item != null) {
							String from = item.uri;
							boolean playerTypeMatches2 = item.isSameAs(current);
							if (activity.cacheService.hasEntry(from)) {
								// cross-check current playlist against entries in cache table
								CacheItem cacheItem = activity.cacheService.getCacheItem(from);
								// A cached entry whose file is gone loses its flag. A DOWNLOADED
								// entry without the flag gains it if the file exists; otherwise it
								// drops back to NONE. Example: with storage unavailable, exists is
								// false, so a cached entry is unflagged and dirty becomes true.
								if (cacheItem.cached) {
									boolean exists = isAllowed && activity.hasCachedFile(cacheItem.fileName);
									if (!exists) {
										activity.cacheService.setCachedFlag(from, false);
										dirty = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = isAllowed && activity.hasCachedFile(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setCachedFlag(from, true);
									}
									else {
										activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Entries left in PLAYING or STREAMING that are not the service's
								// current track are marked STOPPED.
								if (isAuto && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playerTypeMatches || !playerTypeMatches2) {
										activity.cacheService.setStatus(from, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change when
							// stopped.
							if (playerTypeMatches && playerTypeMatches2) {
								CacheItem.CacheState state = null;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if (audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								}
								if (state != null) {
									activity.cacheService.setStatus(from, state);
									dirty = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only the file checks run, and no playback states change.
					int count = playlist.size();
					for (int n = 0; n < count && !isCancelled(); ++n) {
						AudioItem item = playlist.getItem(n);
						if (item != null) {
							String from = item.uri;
							if (activity.cacheService.hasEntry(from)) {
								// cross-check current playlist against entries in cache table
								CacheItem entry = activity.cacheService.getCacheItem(from);
								if (entry.cached) {
									boolean exists = isAllowed && activity.hasCachedFile(entry.fileName);
									if (!exists) {
										activity.cacheService.setCachedFlag(from, false);
										dirty = true;
									}
								}
								else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = isAllowed && activity.hasCachedFile(entry.fileName);
									if (exists) {
										activity.cacheService.setCachedFlag(from, true);
									}
									else {
										activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			}
			return dirty;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Skips the redraw when the task was cancelled, since a newer pass replaces it, or
			// when nothing changed.
			Boolean dirty = (Boolean) result;
			if (!isCancelled() && dirty && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

/*
 * Runs a playlist screen. It builds or loads the track list, shows it in a RecyclerView, and sends
 * play, pause, seek, skip, shuffle and repeat commands to a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers local receivers for playback, ringtone and
 * playlist-manager broadcasts; onStop saves an expandable playlist, cancels the cache sync and
 * undoes the bindings and registrations. The playlist field is shared with the service:
 * isPlayingCurrentPlaylist gates most UI updates on both holding the same list, and
 * syncServicePlaylist carries the service's current track over when a new list arrives. Loading
 * and expansion run in Audio445470_PlaylistManager, which answers through PlaylistManagerReceiver,
 * and CacheSyncTask then reconciles cache entries with files on disk and with playback state.
 * Shuffle and repeat choices are stored in private shared preferences and take precedence over the
 * playlist's own modes.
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
 * Lists the tracks of a playlist and controls their playback through the {@link AudioService}.
 * <p>
 * Tracks may be remote streams, remote files or files in the app's "assets" directory.
 * </p>
 */
public class Audio445470 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	//====================================================================================================
	// Inner class: CacheSyncTask
	//====================================================================================================

	/**
	 * Synchronizes the audio cache with the current playlist.
	 * Returns <code>true</code> if any cache entry was changed and the list needs to be redrawn.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Assigned by startCacheSync before execute. doInBackground reads the playlist and both
		 * services through it on the background thread, so it must be set before the task starts.
		 */
		Audio445470 owner;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(final Void... nothing)
		{
			// The playlist and audio service references are captured once, so a single pass works
			// against the same objects even if the activity replaces its fields while the loop
			// runs.
			final Playlist playlist = owner.playlist;
			final AudioService audioService = owner.audioService;
			boolean needsRefresh = false;

			// Nothing is reconciled until the cache service has bound. cacheConnection starts
			// another sync as soon as it connects, so an early pass that finds no cache service
			// does no harm.
			if (playlist != null && owner.audioCacheService != null) {
				String uri;
				boolean trackIsPlaying;
				// downloadAllowed holds the storage check and gates every file-existence test
				// below. cacheEnabled holds the download permission and gates only the re-queuing
				// of QUEUED entries.
				final boolean downloadAllowed = NetworkState.isStorageAvailable();
				final boolean cacheEnabled = NetworkState.isDownloadAllowed();

				if (audioService != null) {
					// When the service holds a different list, current is an empty item rather
					// than the service's track. Every PLAYING or STREAMING entry of this list is
					// then reset to STOPPED by the !playlistsMatch test below.
					final boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
					final AudioItem current;

					if (playlistsMatch) {
						current = audioService.getCurrentItem();
					}
					else {
						current = AudioItem.empty();
					}

					final int count = playlist.size();

					// isCancelled is checked on every iteration, so a newer startCacheSync or
					// onStop can end the pass part way through instead of waiting for the whole
					// list.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem item = playlist.getItem(i);

						if (item != null) {
							uri = item.uri;
							trackIsPlaying = item.isSameAs(current);

							// Only tracks that already have a cache entry are reconciled here. The
							// playback-status block further down still runs for tracks without an
							// entry.
							if (owner.audioCacheService.hasEntry(uri)) {
								final CacheItem entry = owner.audioCacheService.getCacheItem(uri);

								// A "cached" entry stays cached only while storage is readable
								// and its file still exists; if either fails, the flag is cleared.
								if (entry.cached) {
									// If the cached file no longer exists, clear its "cached" flag.
									if (!(downloadAllowed && owner.hasCachedFile(entry.fileName))) {
										owner.audioCacheService.setCachedFlag(uri, false);
										needsRefresh = true;
									}
								}
								else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									if (downloadAllowed && owner.hasCachedFile(entry.fileName)) {
										// The file was downloaded but not yet marked as cached.
										owner.audioCacheService.setCachedFlag(uri, true);
									}
									else {
										// The file doesn't exist anymore: forget we downloaded it.
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									// Both outcomes change the entry, so the list is redrawn
									// either way.
									needsRefresh = true;
								}

								final CacheItem.CacheState state = entry.state;

								// Queued downloads are re-queued only while downloads are allowed,
								// and never for live streams, which have no fixed length to
								// download.
								if (cacheEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										owner.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
								{
									// A track marked PLAYING or STREAMING is set to STOPPED unless
									// it is the service's current track in this same playlist.
									// This clears markers left on tracks that are no longer
									// playing.
									if (!playlistsMatch || !trackIsPlaying) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}

							// The current track's status is then set from the live service state,
							// which comes after and overrides the reset above. A service that is
							// neither playing nor paused leaves the status as it was.
							if (playlistsMatch && trackIsPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needsRefresh = true;
								}
								else if (audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only file presence is reconciled. Playback
					// states are left alone because there is no service state to compare them
					// with.
					final int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							uri = item.uri;

							if (owner.audioCacheService.hasEntry(uri)) {
								final CacheItem entry = owner.audioCacheService.getCacheItem(uri);

								if (entry.cached) {
									if (downloadAllowed && owner.hasCachedFile(entry.fileName)) {
										// The file is still there, so the entry needs no change
										// and needsRefresh keeps its value.
										continue;
									}

									// The cached file no longer exists: clear its "cached" flag.
									owner.audioCacheService.setCachedFlag(uri, false);
								}
								else {
									// Entries that are neither cached nor DOWNLOADED are not
									// touched in this branch.
									if (entry.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (downloadAllowed && owner.hasCachedFile(entry.fileName)) {
										owner.audioCacheService.setCachedFlag(uri, true);
									}
									else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								// Reached only after one of the two updates above, because every
								// unchanged case leaves through continue.
								needsRefresh = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				@SuppressWarnings("unused")
				AudioCacheService cacheService = owner.audioCacheService;
			}

			return needsRefresh;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled()
		{
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(final Boolean needsRefresh)
		{
			// Runs on the UI thread. A cancelled pass never redraws, and the whole adapter is
			// refreshed because any number of rows may have changed.
			if (!isCancelled() && needsRefresh && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//====================================================================================================
	// Inner class: AudioServiceReceiver
	//====================================================================================================

	/**
	 * Handles broadcasts sent by the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// isPlayingCurrentPlaylist also returns false when the service or the playlist is
			// missing, so every broadcast is ignored until both exist and match.
			if (isPlayingCurrentPlaylist() == false) {
				// The service is playing some other playlist (from another activity).
				return;
			}

			if ("com.MELTEREL.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.MELTEREL.extra.STATE");
				intent.getIntExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// constant, and NullPointerException when the state extra is missing.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						// Update the controls and clear the progress bar.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						resetCurrentTimeView();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Clear the controls and the progress bar.
						if (seekBar == null) {
							// onStop clears seekBar, so it is looked up again when a Stopped
							// broadcast arrives before refreshPlaybackUi has stored a new
							// reference.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetCurrentTimeView();

						// Clear the title only if it's not set to "No track selected".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// Update the controls and start the progress bar.
						refreshPlaybackUi();
						// resetCurrentTimeView stops the pause blinker and leaves the current time
						// visible while playback runs.
						updatePlayPauseButtons(true);
						resetCurrentTimeView();
						break;

					case Paused:
						// Update the controls and let the current time blink.
						updatePlayPauseButtons(false);
						if (ticker != null) {
							// Once started, the Blinker repeatedly runs the ticker Runnable, which
							// toggles the current-time view, until resetCurrentTimeView or onStop
							// stops it.
							ticker.start();
						}
						break;

					default:
						break;
				}

				// Row appearance depends on playback state, so every STATE_CHANGED redraws the
				// list. recyclerView is assigned in onCreate, before onStart registers any
				// receiver.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.MELTEREL.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra is used directly as seek-bar progress, whose maximum
					// refreshPlaybackUi sets from the service's duration. A missing extra puts the
					// bar at 0.
					final int newCurrent = intent.getIntExtra("com.MELTEREL.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newCurrent);
					setCurrentTimeText(TimeFormatter.format(newCurrent));
				}
			}
			else if ("com.MELTEREL.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.MELTEREL.extra.NOW_PLAYING_TEXT");

				// Non-empty text is shown as it is, unless the stopped case below applies. Null or
				// empty text shows the no-track string instead.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// If playback is stopped and the title isn't "No track selected",
					// leave the title text empty.
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				else {
					nowPlaying = getString(R.string.no_track);
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.MELTEREL.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.MELTEREL.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// Errors replace the title. setTrackTitle also stores them in statusText, so
					// the message survives a rotation through the saved state.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	//====================================================================================================
	// Inner class: AudioCacheServiceReceiver
	//====================================================================================================

	/**
	 * Handles broadcasts sent by the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	} // End class AudioCacheServiceReceiver

	//====================================================================================================
	// Inner class: SetRingtoneReceiver
	//====================================================================================================

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.MELTEREL.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.MELTEREL.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//====================================================================================================
	// Inner class: PlaylistManagerReceiver
	//====================================================================================================

	/**
	 * Handles broadcasts sent by the playlist management service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.MELTEREL.Audio445470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced. It is true when the service has no playlist
				// or the same one as this activity, and only then is the service handed the new
				// list below.
				boolean serviceAndActivityHaveSamePlaylist = false;

				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						serviceAndActivityHaveSamePlaylist = true;
					}
				}

				// The modes are read before the swap because getShuffleMode and getRepeatMode can
				// fall back to the current playlist. The loaded list takes the user's modes
				// instead of its own.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes its result through a static field rather than the intent. A
				// null result leaves the current playlist in place.
				final Playlist loadedPlaylist = Audio445470_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// playlist already refers to the new list here, so syncServicePlaylist
					// compares the service's list against it. When the lists match,
					// syncServicePlaylist also hands the list to the service and resets
					// startPosition.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// savePlaylist puts this list into the manager's static slot and asks the
					// manager to write Audio445470_playlist.json, so the applied modes are stored
					// with it.
					savePlaylist();

					// This repeats the hand-over in syncServicePlaylist, so the service receives
					// the new list even when that method returned early because the service's list
					// differed in content from the new one.
					if (serviceAndActivityHaveSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// The controls are then enabled or cleared, depending on whether the service
					// now plays this list.
					refreshPlaybackUi();

					if (audioService != null) {
						// refreshPlaybackUi only handles the playing case, so a paused service
						// restarts the blinker here.
						if (isPlayingCurrentPlaylist()
								&& audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (ticker != null) {
								ticker.start();
							}
						}
					}
				}
			}
			else if ("com.MELTEREL.Audio445470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was usable, so the list is rebuilt from the resource arrays.
				// expandPlaylist also starts the refresh animation, which PLAYLIST_EXPANDED or
				// ERROR_EXPANDING stops.
				expandPlaylist();
			}
			else if ("com.MELTEREL.Audio445470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that the list is not saved back from here
				// and the playback controls are not refreshed. expandPlaylist already asked the
				// manager to save after expanding.
				boolean serviceAndActivityHaveSamePlaylist = false;

				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
						serviceAndActivityHaveSamePlaylist = true;
					}
				}

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio445470_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceAndActivityHaveSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stopped whether or not a playlist came back, so a null result still ends the
				// animation.
				stopRefreshAnimation();
			}
			else if ("com.MELTEREL.Audio445470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.MELTEREL.Audio445470.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a name that is not a PlaylistStatus constant. Only
				// ERROR_EXPANDING has an effect: it ends the refresh animation.
				final String statusName = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

	//====================================================================================================
	// Private data
	//====================================================================================================

	private LocalBroadcastManager broadcastManager;

	/**
	 * Private preferences file that holds the shuffle and repeat choices. The scroll position uses
	 * the activity's own getPreferences file instead.
	 */
	private static final String SHARED_PREFS_NAME = "com.MELTEREL.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/**
	 * Permission request codes. Codes 1 to 3 also select the sound type in
	 * saveWithStoragePermission and onRequestPermissionsResult, and 50 marks the return from the
	 * system write-settings screen.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. onCreateItemContextMenu puts the action in the group id and the
	 * track position in the item id, and onContextItemSelected reads them back that way. The menu
	 * built here offers only track info, ringtone, notification, alarm and share.
	 */
	private static final int GL_CONTEXT_MENU_ITEM_SET_SOUND_RINGTONE = 1;
	private static final int GL_CONTEXT_MENU_ITEM_SET_SOUND_NOTIFICATION = 2;
	private static final int GL_CONTEXT_MENU_ITEM_SET_SOUND_ALARM = 3;
	private static final int GL_CONTEXT_MENU_ITEM_SHARE = 4;
	private static final int GL_CONTEXT_MENU_ITEM_TRACK_INFO = 6;
	private static final int GL_CONTEXT_MENU_ITEM_PLAY = 11;
	private static final int GL_CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int GL_CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int GL_CONTEXT_MENU_ITEM_RESUME = 14;
	private static final int GL_CONTEXT_MENU_ITEM_PLAY_TRACK = 15;
	private static final int GL_CONTEXT_MENU_ITEM_PAUSE_AFTER_TRACK = 16;
	private static final int GL_CONTEXT_MENU_ITEM_STOP_AFTER_TRACK = 17;
	private static final int GL_CONTEXT_MENU_ITEM_RESTART = 18;
	private static final int GL_CONTEXT_MENU_ITEM_DELETE_FILE = 19;

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. Passed to the manager as the maximum age of
	 * a saved playlist file.
	 */
	private static final long DAY_IN_MILLISECONDS = 86400000L;

	private static boolean firstRun = true;

	private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

	/**
	 * Item whose track info is being fetched. It is saved across rotation so onCreate knows a
	 * metadata request was in progress and onPrepareDialog can start the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task. It is cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream URI by isDifferentFromLastHtml, and saved and restored with the
	 * instance state. volatile makes a write from one thread visible to reads on others.
	 */
	volatile String lastBadHtml;

	/**
	 * Stays -1 until onCreate resolves the theme color index. It is passed to
	 * ActivityUtils.getAppName when a share message falls back to the app name.
	 */
	int themeIndex = -1;
	private int toolbarColor;

	private boolean isRetaining;
	/**
	 * True while the track info dialog is open. Its OK button and cancel listener clear it, and
	 * the saved state keeps it so onPrepareDialog refills a dialog that the platform restores.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu then starts it.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps its Refresh item. It is set only where the playlist is found
	 * to be expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Whether the playlist resources go through the playlist manager. It chooses between the
	 * manager path and the list built from resources in onCreate, and gates the work in onRestart
	 * and onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * autoPlayTrack holds the AutoPlayTrack extra of the launching intent, or -1 for none. It is
	 * played once both the list and the service are ready, and then reset to -1.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private int displayRotation = -1;

	/**
	 * Last title given to setTrackTitle. It is compared with the no-track string to decide when
	 * the title may be replaced.
	 */
	private String statusText;

	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * bindingRequested keeps onStart from binding a second time before onServiceConnected sets
	 * serviceBound. onStop clears both after unbinding.
	 */
	private boolean bindingRequested = false;
	private boolean serviceBound = false;
	private boolean audioCacheBound;

	/**
	 * Created with the activity, so Runnables posted to it run on the main thread. It is used to
	 * change dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Null until the matching connection reports in. Uses of audioService either test for null or
	 * go through isPlayingCurrentPlaylist, which does.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			// The service may hold a playlist from another screen. The steps below either adopt
			// that playlist or replace it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

			serviceBound = true;

			// The controls are refreshed first, so they show the service's state before the
			// playlists are reconciled.
			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (ticker != null) {
					ticker.start();
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				// A service with a non-empty list keeps it. When it matches, this activity adopts
				// the service's instance, so both share the current index and order; when it
				// differs, the service keeps playing its own list. An empty or missing list is
				// replaced by this one, with auto-start off.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}

				// Auto-play from the launching intent happens only when the service is stopped, or
				// paused on another list, so a track already playing here is not restarted. The
				// request is used up either way.
				if (autoPlayTrack >= 0) {
					final boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			// switchCache is given audio_cache.dat and mergeCache is given Audio445470_cache.dat,
			// both before the first startCacheSync reconciles the entries with the playlist.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

			audioCacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio445470_cache.dat");
			startCacheSync();
		}

		/* (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			audioCacheBound = false;
			// cacheStatus is dropped together with the binding.
			cacheStatus = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * At most one sync is kept. startCacheSync cancels the previous task before starting a new
	 * one.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Switches for the context menu entries and the share action. All start true, and no code in
	 * this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * Holds a pending sound request across the permission round trips: the request code (1 to 3)
	 * and, in pendingPermissionType, the track index. Both go back to -1 when the request ends or
	 * is declined.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;

	/**
	 * Inflated in onCreateDialog. onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Content of the track info dialog. It is saved and restored with the instance state, so a
	 * recreated dialog shows the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The list the adapter shows. Loads and expansions replace it, and so does the service's own
	 * instance when the two match.
	 */
	private Playlist playlist;
	private AdHelper cacheStatus;

	/**
	 * Views are looked up on first use. onStop clears seekBar and trackTitleView so they are
	 * looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Present only when needRefreshAction was true when the menu was created; otherwise it is
	 * null.
	 */
	private MenuItem refreshMenuItem;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Overwritten by applyThemeColors, which onCreate calls before any icon is tinted.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the shown toast
	 * instead of queuing another.
	 */
	private Toast toast = null;

	// Makes the current time blink while playback is paused.
	private Blinker ticker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each run flips visibility. When currentTimeVisible is false the view is hidden and
			// the flag becomes true, so the next run shows it again.
			if (currentTimeView != null) {
				if (currentTimeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	/**
	 * Starts false, so blinking begins by hiding the time. resetCurrentTimeView and onStop make
	 * the view visible but leave this flag as it is.
	 */
	private boolean currentTimeVisible = false;

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the service position and posts itself again after 1000 ms while the service
			// plays. It stops once the service is no longer playing or the seek bar has been
			// cleared.
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				final int currentPosition = audioService.getPosition();
				String currentTime;

				// A position of -1 shows 0:00.
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					currentTime = TimeFormatter.format(currentPosition);
				}
				else {
					seekBar.setProgress(currentPosition);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	//====================================================================================================
	// AndromoActivity methods
	//====================================================================================================

	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio445470_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	//====================================================================================================
	// Public methods
	//====================================================================================================

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Local broadcasts stay inside this process. All three receivers register with this
		// manager in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio445470_activity_title);

		// The controls stub is inflated in place. setInflatedId(NO_ID) keeps the root id from the
		// music_controls layout instead of assigning a new one.
		final ViewStub controlBox = (ViewStub)findViewById(R.id.music_controls);
		if (controlBox != null) {
			controlBox.setLayoutResource(R.layout.music_controls);
			controlBox.setInflatedId(View.NO_ID);

			final View controlBoxBase = controlBox.inflate();
			if (controlBoxBase == null) {
				controlBox.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons switches them often.
		// The other control buttons only need their click listener.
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

		final ImageButton goPreviousButton = (ImageButton)findViewById(R.id.prev);
		if (goPreviousButton != null) {
			goPreviousButton.setOnClickListener(this);
		}

		final ImageButton goNextButton = (ImageButton)findViewById(R.id.next);
		if (goNextButton != null) {
			goNextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// recyclerView is used without a null check here and in later callbacks, so the layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when the saved state shows an open or pending track info dialog. It then
		// forces a maximum age of 0 for the saved playlist.
		boolean waitForMetadata = false;

		if (themeIndex == -1) {
			themeIndex = ActivityUtils.getThemeColor(this);
		}

		if (savedInstance != null) {
			showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
			waitForMetadata = showingTrackInfo;
			// Read under the same key that onSaveInstanceState writes.
			lastBadHtml = savedInstance.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem)savedInstance.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				waitForMetadata = true;
			}

			trackInfoTitle = savedInstance.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstance.getString("TrackInfoArtist");
			trackInfoYear = savedInstance.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstance.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

			// Restoring the title first means refreshPlaybackUi keeps it unless it is the no-track
			// string.
			statusText = savedInstance.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstance.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play. refreshAdapter or onServiceConnected plays the track,
			// whichever one finds both the list and the service ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is made and the list
		// arrives through PlaylistManagerReceiver. Otherwise an expandable list is loaded from its
		// saved file, and a fixed list is built here.
		if (!Audio445470_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio445470_track_types, R.array.Audio445470_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// A saved list up to one day old is accepted. When track info was open or pending
				// the age is 0 instead; for example, showingTrackInfo true gives maxAgeMs 0.
				long maxAgeMs = (!showingTrackInfo && !waitForMetadata)
						? DAY_IN_MILLISECONDS : 0;

				loadPlaylist(maxAgeMs);
			}
			else {
				// Non-expandable lists are built synchronously from the resource arrays with the
				// stored modes, so no round trip to the manager is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio445470/playlist_29";
				expander = expander.addTracks(this,
						R.array.Audio445470_track_files, R.array.Audio445470_track_titles,
						R.array.Audio445470_track_descriptions, R.array.Audio445470_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			// Expandability is recomputed only on a fresh start. A recreated activity keeps the
			// flags restored from its saved state.
			if (savedInstance == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio445470_track_types, R.array.Audio445470_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress restarts the refresh animation. The animation stays pending
			// until the menu exists.
			if (Audio445470_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the accent color from the toolbar theme. onToolbarSwatchReady may later pass an
		// explicit color.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	//====================================================================================================
	// Methods to save and recover the state of the activity during rotation, etc.
	//====================================================================================================

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only while a fetch is pending, so a null value in onCreate means no fetch was in
		// progress.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the dialog only while it is showing. Otherwise the key is
		// left out and onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstance) {
		super.onRestoreInstanceState(savedInstance);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// On a return from the background, an expandable list is refreshed. A status of EXPANDED
		// starts a new expansion, SAVED reloads a file up to a day old, and any other status
		// leaves the list as it is.
		if (playlistExpandable) {
			AdLoader.reset();

			final PlaylistStatus status = Audio445470_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DAY_IN_MILLISECONDS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		// The first fully visible row, the player state and the current index are written on every
		// pause, so restoreScrollPosition can reopen the list at the same place.
		saveScrollPosition();

		isRetaining = false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		// Both services are bound together behind one flag. serviceBound is set only in
		// onServiceConnected, so bindingRequested prevents a second bind while the first one is
		// pending.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;

			Intent intent = new Intent("com.MELTEREL.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when absent. onStop unregisters it and sets
		// it to null, so every start registers it exactly once.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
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
			final IntentFilter ringtoneFilter =
					new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("com.MELTEREL.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter playlistFilter =
					new IntentFilter("com.MELTEREL.Audio445470.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistFilter.addAction("com.MELTEREL.Audio445470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.MELTEREL.Audio445470.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.MELTEREL.Audio445470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.MELTEREL.Audio445470.PlaylistManager.broadcast.ERROR");

			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// If audioService is still null, this shows the idle controls. onServiceConnected
		// refreshes again once binding completes.
		refreshPlaybackUi();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is written back unless the manager reports that it is saving or
		// expanding.
		if (playlistExpandable && !Audio445470_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling stops the sync loop at its next isCancelled check, and an AsyncTask that is
		// cancelled skips onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Each connection is unbound only if it reported connected.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingRequested = false;
		}

		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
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

		// The blinker is stopped and the time left visible, so the view is not hidden while the
		// screen is stopped.
		ticker.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// The cached views are dropped so the next lookup finds the views of the current layout.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running metadata fetch is cancelled so its callback no longer removes or shows
		// dialogs.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data)
	{
		// Return from the system write-settings screen. If permission is now granted, the request
		// saved by requestWriteSettingsPermission moves on to the storage-permission step; if not,
		// it is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					saveWithStoragePermission(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults)
	{
		// Request codes 1 to 3 map to ringtone, notification and alarm, and pendingPermissionType
		// holds the track index saved by saveWithStoragePermission. An empty grantResults array
		// counts as denied.
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the outcome.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	//====================================================================================================
	// Methods for the Dialog interface
	//====================================================================================================

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog result;

		// With showDialog, each dialog is created once per id and then reused. onPrepareDialog
		// fills it before every showing.
		switch (id) {
			case DIALOG_ID_TRACK_INFO:
				// Inflated without a parent because the dialog holds the view. trackInfoView is
				// kept so onPrepareDialog and onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(final DialogInterface dialog, final int which)
											{
												showingTrackInfo = false;
											}
										})
								.setOnCancelListener(
										new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(final DialogInterface dialog)
											{
												showingTrackInfo = false;
											}
										})
								.create();
				break;

			case DIALOG_ID_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next request creates and prepares a new one.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
								}
							}
						});
				break;

			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

			case DIALOG_ID_TRACK_INFO:
				// Each metadata field shows its heading, divider line and text only when the value
				// is non-empty; otherwise all three are GONE. The title falls back to a "no title"
				// string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView;

					titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleView != null) {
						titleView.setText(
								(trackInfoTitle != null && trackInfoTitle.length() > 0)
										? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so that it runs after layout, when the restored
							// offset can take effect.
							final ScrollView scrollView
								= (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								scrollView.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_ID_GETTING_TRACK_INFO: {
				// Preparing this dialog is what starts the fetch. Live streams query stream status
				// through RemoteInfoTask; assets read tags from the packaged file, and other items
				// read them from their URI. Each path ends in showTrackInfo or the
				// TrackInfoCallback, and both remove this dialog.
				final AudioItem thisItem = pendingTrackInfoItem;

				if (thisItem != null) {
					if (thisItem.type.isLiveStream()) {
						// A stream URI equal to lastBadHtml skips the network request and shows
						// only the playlist details.
						if (isDifferentFromLastHtml(thisItem.uri)) {
							pendingTrackInfoItem = thisItem;

							final RemoteInfoTask remoteTask = new RemoteInfoTask(
									new RemoteInfoTask.ResultListener()
									{
										@Override
										public void onResult(final StreamInfo streamInfo)
										{
											showTrackInfo(thisItem, streamInfo);
										}
									});

							trackInfoTask = remoteTask;
							remoteTask.execute(thisItem.uri);
						}
						else {
							showTrackInfo(thisItem, StreamInfo.empty());
						}
					}
					else {
						pendingTrackInfoItem = thisItem;

						final TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

								// An empty title from the metadata falls back to the playlist
								// title. The description always comes from the playlist item.
								// No info found shows the same as a file without tags.
								final TrackInfo tags = (info != null) ? info : TrackInfo.empty();
								trackInfoTitle = (tags.title != null && tags.title.length() > 0) ? tags.title : thisItem.title;
								trackInfoAlbum = tags.album;
								trackInfoArtist = tags.artist;
								trackInfoYear = tags.year;
								trackInfoShoutcast = "";
								trackInfoDescription = thisItem.description;
								trackInfoScrollY = 0;

								showingTrackInfo = true;
								showDialog(DIALOG_ID_TRACK_INFO);
							}
						};

						if (thisItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;

							try {
								// Asset paths get the playlist's folder as a prefix when it is
								// set. For example, folder "music" and uri "a.mp3" open
								// "music/a.mp3".
								final String folder = playlist != null ? playlist.folder : null;
								final String resourceName = (folder != null && !"".equals(folder))
										? folder + "/" + thisItem.uri : thisItem.uri;

								assetTask.execute(getAssets().openFd(resourceName));
							}
							catch (IOException e) {
								// openFd fails for missing assets and for compressed ones. The
								// dialog is then replaced by playlist-only details in a posted
								// Runnable, which runs after this method has returned.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null) {
									handler.post(
											new Runnable()
											{
												@Override
												public void run()
												{
													removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
													showTrackInfo(thisItem, StreamInfo.empty());
												}
											});
								}
							}
						}
						else {
							UrlInfoTask urlTask = new UrlInfoTask(listener);
							trackInfoTask = urlTask;
							urlTask.execute(thisItem.uri);
						}
					}
				}
				else {
					// Without an item there is nothing to fetch, so the dialog is removed once
					// this call returns.
					if (handler != null) {
						handler.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
									}
								});
					}
				}
				break;
			}
		}
	}

	//====================================================================================================
	// Methods for the options menu
	//====================================================================================================

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar when enabled, and removed otherwise.
		if (shareButtonEnabled) {
			MenuItem shareImageMenuItem = menu.findItem(R.id.share);
			if (shareImageMenuItem != null) {
				shareImageMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareImageMenuItem != null) {
					shareImageMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareImageMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept so the start and stop animation calls can expand and collapse
		// its action view. A pending animation starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem findItem = menu.findItem(R.id.shuffle_mode);

		if (findItem != null) {
			SubMenu subMenu = findItem.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The submenu items show the stored modes each time the menu opens. SEQUENTIAL
				// checks Off, and any other shuffle mode checks On.
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		findItem = menu.findItem(R.id.repeat_mode);

		if (findItem != null) {
			SubMenu subMenu = findItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// The Off item is checked for OFF and for any mode not listed below.
				int id = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent sendIntent = null;
		String msg;
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				// Share text: if the service has a track, the listening_to text with its
				// now-playing title, plus the URI for remote items. Otherwise the playlist's
				// current item goes through describeItem, and if msg is still empty the app name
				// is used.
				msg = "";

				if (audioService != null && audioService.hasTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, trackTitle);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						// With a usable title, msg becomes the listening_to text, a space and the
						// URI. With no usable title it is the URI alone.
						if (msg.length() > 0) {
							msg += " ";
						}

						msg += currentItem.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						msg = describeItem(playlist.getCurrentItem());
					}
				}

				if (msg.length() == 0) {
					// No current track: use the default message.
					msg = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeIndex));
				}

				sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				sendIntent.setType("text/plain");

				startActivity(sendIntent);

				handled = true;
				break;

			case R.id.stop:
				// Stop is sent as an intent carrying the service's own stop action, not as a
				// method call.
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());

					startService(intent);
				}

				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first, because refreshAdapter restores it when the
				// rebuilt list arrives.
				saveScrollPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle items leave handled false, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// The repeat items are handled only when a playlist exists.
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

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	//====================================================================================================
	// View.OnClickListener methods
	//====================================================================================================

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View view)
	{
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			// Play hands this playlist to the service and asks it to play the current index, so
			// pressing Play moves the service off any other list it held.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					final Intent intent;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// getCurrentIndex may return -1 when no track is selected. The service
					// receives that value unchanged.
					final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				break;

			// While the service plays this list, Previous and Next go to the service. Otherwise
			// only the selection in the local list moves, and the rows are redrawn.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Switches between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL goes to
			// SEQUENTIAL.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	//====================================================================================================
	// PlaylistAdapter listener methods
	//====================================================================================================

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		AudioItem item;

		// Each entry carries the action as its group id and the position as its item id, which
		// onContextItemSelected relies on.
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(GL_CONTEXT_MENU_ITEM_TRACK_INFO,
						position, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only when isCellular is true: when the device reports a
			// phone type other than none, or there is no telephony service.
			if (ringtoneEnabled && isCellular()) {
				menu.add(GL_CONTEXT_MENU_ITEM_SET_SOUND_RINGTONE,
						position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(GL_CONTEXT_MENU_ITEM_SET_SOUND_NOTIFICATION,
						position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(GL_CONTEXT_MENU_ITEM_SET_SOUND_ALARM,
						position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(GL_CONTEXT_MENU_ITEM_SHARE,
						position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the track position, as set by onCreateItemContextMenu. -1 goes to the
		// superclass.
		final int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case GL_CONTEXT_MENU_ITEM_TRACK_INFO:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
				break;

			// From API 23, the special write-settings grant is needed first; the storage
			// permission then follows in saveWithStoragePermission.
			case GL_CONTEXT_MENU_ITEM_SET_SOUND_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(REQUEST_CODE_SET_RINGTONE, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
					}
				}
				break;

			case GL_CONTEXT_MENU_ITEM_SET_SOUND_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(REQUEST_CODE_SET_NOTIFICATION, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
					}
				}
				break;

			case GL_CONTEXT_MENU_ITEM_SET_SOUND_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(REQUEST_CODE_SET_ALARM, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
					}
				}
				break;

			case GL_CONTEXT_MENU_ITEM_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String msg = describeItem(audioItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, ActivityUtils.getAppName(this, themeIndex));
							}

							final Intent intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.putExtra(Intent.EXTRA_TEXT, msg);
							intent.setType("text/plain");

							startActivity(intent);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			// Remote tracks that are not live streams are downloaded, with a play command
			// attached. The play intent is wrapped in a PendingIntent and given to the cache
			// service together with a PendingIntent that reloads the saved playlist. Without a
			// bound cache service, the same request goes out as a DOWNLOAD intent.
			case GL_CONTEXT_MENU_ITEM_PLAY:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// Separate request codes from IdGenerator keep the two PendingIntents
						// apart. PendingIntents with equal intents and equal codes are the same
						// object to the system.
						final int requestId = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;

						final Intent audioServiceIntent =
								new Intent("com.MELTEREL.audio.action.PLAY", null, this, AudioService.class);

						audioServiceIntent.putExtra("com.MELTEREL.extra.TRACK_INDEX", position);
						audioServiceIntent.putExtra("com.MELTEREL.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							audioServiceIntent.putExtra("com.MELTEREL.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						audioServiceIntent.putExtra("com.MELTEREL.extra.PLAYLIST_MANAGER_PREFIX",
								Audio445470_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							audioServiceIntent.putExtra("com.MELTEREL.extra.TITLE", title);
						}

						final Intent loadPlaylistIntent = Audio445470_PlaylistManager.createLoadIntent(
								this, "Audio445470_playlist.json");

						audioServiceIntent.putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						final PendingIntent playPendingIntent =
								PendingIntent.getService(this, requestId, audioServiceIntent, 0);

						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent intent = new Intent(
										"com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);

								intent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.MELTEREL.extra.AUTOPLAY", true);
								intent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", playPendingIntent);

								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Remote tracks that are not live streams are queued. Without a bound cache service, a
			// DOWNLOAD intent with AUTOPLAY false is sent instead.
			case GL_CONTEXT_MENU_ITEM_DOWNLOAD:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						}
						else {
							Intent intent = new Intent(
									"com.MELTEREL.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.MELTEREL.extra.AUTOPLAY", false);

							startService(intent);
						}
					}
				}
				break;

			case GL_CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case GL_CONTEXT_MENU_ITEM_RESUME:
			case GL_CONTEXT_MENU_ITEM_PLAY_TRACK:
				playTrackAt(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause-after and stop-after act only on the service's current track in this same
			// list. They turn auto-start off and send the pause or stop command at once.
			case GL_CONTEXT_MENU_ITEM_PAUSE_AFTER_TRACK:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					final Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
				break;

			case GL_CONTEXT_MENU_ITEM_STOP_AFTER_TRACK:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					final Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(intent);
				}
				break;

			// Restart seeks to 0 when the track is playing here and resets its saved progress in
			// the cache. For any other track only the saved progress is reset, and only when the
			// cache service is bound.
			case GL_CONTEXT_MENU_ITEM_RESTART:
				if (audioService != null && playlist != null) {
					boolean shouldUpdate = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}

						shouldUpdate = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						shouldUpdate = true;
					}

					if (shouldUpdate) {
						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Without a bound cache service, the deletion is sent as a DELETE intent.
			case GL_CONTEXT_MENU_ITEM_DELETE_FILE:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent(
									"com.MELTEREL.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.MELTEREL.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when its guard skipped the action.
		return true;
	}

	//====================================================================================================
	// Private methods
	//====================================================================================================

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void setTrackAsSound(final int position, final int soundType)
	{
		// The checks run in order: mounted external storage, a playlist with a valid index, a
		// track that is not a live stream, and a phone radio for ringtones. Each failure shows its
		// own toast. The work runs in SetRingtoneService, whose broadcasts SetRingtoneReceiver
		// listens for.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;

			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!isCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", audioItem);
				// The playlist folder is sent along with the item.
				intent.putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", soundType);

				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(final int soundType)
	{
		int stringId;

		// Any type other than the three RingtoneManager constants throws IllegalArgumentException.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}

		return getString(stringId);
	}

	/**
	 * Builds the share text: the title, then artist, album and year in parentheses separated by
	 * commas, then the URI for remote items. For example, title "Song", artist "A", album "B", no
	 * year, and remote uri U give "Song (A, B) U" inside the listening_to string. A null item
	 * gives the listening_to text with an empty name.
	 */
	private String describeItem(final AudioItem audioItem)
	{
		String name = "";

		if (audioItem == null) {
			return getString(R.string.listening_to, name);
		}

		if (audioItem.title != null && audioItem.title.length() > 0) {
			name = audioItem.title;

			final String artist = audioItem.artist;
			final String album = audioItem.album;
			final String year = audioItem.year;

			final boolean hasArtist = artist != null && artist.length() > 0;
			final boolean hasAlbum = album != null && album.length() > 0;
			final boolean hasYear = year != null && year.length() > 0;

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
				}
				else if (hasAlbum) {
					name += album;

					if (hasYear) {
						name += ", " + year;
					}
				}
				else if (hasYear) {
					name += year;
				}

				name += ")";
			}

			if (audioItem.isRemote()) {
				if (name.length() > 0) {
					name += " ";
				}

				name += audioItem.uri;
			}
		}
		else if (audioItem.uri != null && audioItem.uri.length() > 0) {
			// Without a title only the URI is used, local or remote. With neither, the name stays
			// empty.
			name = audioItem.uri;
		}

		String result = getString(R.string.listening_to, name);
		return result;
	}

	private void playTrackAt(final int index)
	{
		// The index is set on the list first, so the service starts from it after setPlaylist. The
		// item is read through the adapter, and nothing plays if the item or the service is
		// missing.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.MELTEREL.extra.TRACK_INDEX", index);

			startService(intent);

			// trackTitleView is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;

			// When the connection is down, the play intent is also used as the bind intent.
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				bindingRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	private void setTotalTimeText(final String time)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(final String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(final String title)
	{
		// statusText is stored even when the view is missing, so the title is kept until the view
		// exists and is saved across rotation.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Refreshes the UI if the currently playing file matches the current playlist.
	 */
	private void refreshPlaybackUi() {
		// Looked up again on every call because onStop clears seekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are active only when the service plays this list. Otherwise everything
			// is reset to zero and the no-track title is shown.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so progress uses the same positions
					// that getPosition returns.
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title has been set yet or
					// it is the no-track text, so an error message or a restored title stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int position = audioService.getPosition();
					String currentTime;

					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTimeText(currentTime);

					final int duration = audioService.getDuration();
					String totalTime = (duration != -1)
							? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(totalTime);

					if (audioService.isPlaying()) {
						// Each call posts another updater run while playback is active.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(final SeekBar bar, final int progress,
							final boolean fromUser)
					{
						// Only user drags seek. Updates from progressUpdater or from broadcasts
						// also reach this listener, but with fromUser false.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar bar) { }

					@Override
					public void onStopTrackingTouch(final SeekBar bar) { }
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

				resetCurrentTimeView();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Starts the progress animation of the action bar's "Refresh" menu item, or remembers
	 * to start it once the menu item exists.
	 */
	private void startRefreshAnimation() {
		boolean pending;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}

		// true means pending: onCreateOptionsMenu turns it into a real start once the menu item
		// exists.
		refreshAnimating = pending;
	}

	/**
	 * Stops the progress animation of the action bar's "Refresh" menu item.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference takes precedence. loadShuffleModePref returns SEQUENTIAL when
		// nothing is stored, so the playlist and service fallbacks apply only when no preferences
		// object is available.
		Playlist.ShuffleMode result = loadShuffleModePref();

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatModePref();

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	private void setShuffleMode(final Playlist.ShuffleMode newShuffleMode,
			final String toastMessage)
	{
		// Turning shuffle on reshuffles the local list. The service's list is shuffled only when
		// there is no local list or its order differs from the local one.
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;

			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newShuffleMode;

			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(newShuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
				// commit writes synchronously, so the choice is stored before the next read.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode newRepeatMode,
			final String toastMessage)
	{
		// The service is updated first, then the local list. A repeat change does not alter track
		// order.
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}

		updateRepeatIcon(newRepeatMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent(
				"com.MELTEREL.Audio445470.PlaylistManager.action.SAVE", null, this,
				Audio445470_PlaylistManager.class);

		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445470_playlist.json");

		// The list goes to the manager through its static slot before the SAVE intent is sent.
		// Only the file name travels in the intent.
		Audio445470_PlaylistManager.setLoadedPlaylist(playlist);

		this.startService(intent);
	}

	private void loadPlaylist(final long maxAge)
	{
		final Intent intent = new Intent(
				"com.MELTEREL.Audio445470.PlaylistManager.action.LOAD", null, this,
				Audio445470_PlaylistManager.class);

		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445470_playlist.json");
		// Age in milliseconds: onCreate passes one day or 0, and onRestart passes one day.
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		this.startService(intent);
	}

	/**
	 * Hands the loaded playlist to the audio service, carrying over the service's current track
	 * and playback state when the service is playing the same playlist.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service's list has the same order as the activity's list, only the
				// player state is carried over. Otherwise, for a service list with the same
				// content, its current index is reused if it still points at the service's current
				// item; if not, the item is searched in the new list with indexOf and then with
				// indexOfUri. For example, a current item moved from index 3 to index 5 gives 5.
				if (!servicePlaylist.hasSameOrder(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// A service playing a different list keeps it and is not handed the new
						// one.
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An index of -1 or an out-of-range index leaves the new list's current index
					// as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// playerState copies the service state; saveScrollPosition stores it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Fills the track info dialog with the title, description and stream metadata of the
	 * specified audio item, and shows it.
	 * @param item the audio item
	 * @param streamInfo the stream metadata, or {@code StreamInfo.empty()} if there is none
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// The task references are cleared at once. The dialog changes are posted to the handler's
		// thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

							// Stream details are used unless the info is StreamInfo.empty(). The
							// current song then appears two line breaks below the playlist title.
							if (streamInfo != null && streamInfo != StreamInfo.empty()) {
								final String newLine =
										System.getProperty("line.separator");

								trackInfoTitle = (streamInfo.getSongTitle().length() > 0)
										? item.title + newLine + newLine + streamInfo.getSongTitle()
										: item.title;

								// Builds the status lines: online or offline, then current and
								// unique listeners, peak, maximum and bitrate, each on its own
								// line.
								trackInfoShoutcast = getString(
										streamInfo.status != 0
												? R.string.metadata_status_online
												: R.string.metadata_status_offline) + newLine;

								trackInfoShoutcast += getString(R.string.metadata_current_listeners,
										streamInfo.currentListeners, streamInfo.uniqueListeners)
											+ newLine;

								trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
										streamInfo.peakListeners) + newLine;

								trackInfoShoutcast += getString(R.string.metadata_max_listeners,
										streamInfo.maxListeners) + newLine;

								trackInfoShoutcast += getString(R.string.metadata_bitrate,
										streamInfo.bitrate);
							}
							else {
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}

							// Tag fields are cleared because this path reads no file tags.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_ID_TRACK_INFO);

							isDifferentFromLastHtml(item.uri);
						}
					});
		}
	}

	private boolean isDifferentFromLastHtml(String html)
	{
		// True for a non-null value that differs from lastBadHtml. Null is never treated as
		// different.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean hasCachedFile(final String fileName)
	{
		// False without a bound cache service, or with a null or empty file name. Otherwise it
		// checks whether the resolved path exists on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Sets the track as a sound once the storage permission is granted, asking for it first
	 * if necessary.
	 *
	 * @param requestCode the permission request code for the kind of sound
	 * @param trackIndex the index of the track in the playlist
	 */
	private void saveWithStoragePermission(final int requestCode, final int trackIndex)
	{
		// The request is recorded first, because the permission result arrives later in
		// onRequestPermissionsResult.
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;

		final int hasPermission =
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (hasPermission != PackageManager.PERMISSION_GRANTED) {
			// When the platform suggests a rationale, a confirmation dialog is shown first, and
			// only OK leads to the request. Cancel or dismissing the dialog clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio445470.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dlg)
							{
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}

		// The permission is already granted, so the sound is set at once for the requested type.
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_CODE_SET_NOTIFICATION:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_CODE_SET_ALARM:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	//====================================================================================================
	// Overridden methods
	//====================================================================================================

	/**
	 * Applies the toolbar colors to the music controls.
	 *
	 * @param colorNormal the background color, or -1 to keep the current one
	 * @param textColor the color for text and icons
	 */
	@Override
	protected void onToolbarSwatchReady(final int colorNormal, final int textColor)
	{
		// -1 keeps the background unchanged. The text color goes to applyThemeColors, which treats
		// -1 as a request for the toolbar theme's color.
		if (colorNormal != -1) {
			toolbarColor = colorNormal;

			final LinearLayout controlBarView =
					(LinearLayout)findViewById(R.id.music_controls);

			if (controlBarView != null) {
				controlBarView.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	//====================================================================================================
	// Private methods
	//====================================================================================================

	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleModePref()
	{
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode result = null;

		if (prefs != null) {
			// Defaults to SEQUENTIAL when nothing is stored. A stored name that is not a constant
			// makes valueOf throw.
			String valueName = prefs.getString(
					PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

			result = Playlist.ShuffleMode.valueOf(valueName);
		}

		return result;
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode result = null;

		if (prefs != null) {
			// Defaults to OFF when nothing is stored. A stored name that is not a constant makes
			// valueOf throw.
			String valueName = prefs.getString(
					PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

			result = Playlist.RepeatMode.valueOf(valueName);
		}

		return result;
	}

	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; earlier versions are treated as granted.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionType = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								// Opens the system screen for this package. The result returns in
								// onActivityResult under code 50.
								intent.setData(Uri.parse("package:com.MELTEREL"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
	}

	private boolean isCellular() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as cellular; otherwise any phone type other than NONE
		// does.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		// One listener handles both buttons. Callers tell the buttons apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(final String message) {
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
	 * Shows either the play or the pause button, depending on whether this playlist is playing.
	 *
	 * @param isPlaying whether the audio service is playing
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean showPauseButton;

		// The pause button shows only while playing and while the service is on this list. When
		// both buttons exist, exactly one of them is visible.
		if (isPlaying && isPlayingCurrentPlaylist()) {
			showPauseButton = true;
		}
		else {
			showPauseButton = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			// SHUFFLE keeps the current drawable and tints it with the accent color. Other modes
			// reset the drawable and use the icon color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatImageView != null) {
			// ONE_TRACK and ALL_TRACKS are tinted with the accent color, and OFF with the icon
			// color.
			switch (repeatMode) {
				case ONE_TRACK:
					repeatImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					repeatImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the specified color to the music controls.
	 * <p>
	 * This method should only be called from the UI thread.
	 * </p>
	 *
	 * @param customColor the color to apply, or -1 to use the toolbar theme's color
	 */
	private void applyThemeColors(final int customColor) {
		// With -1 the accent comes from the toolbar theme's primary color. It stays unchanged when
		// the theme attribute is missing.
		if (customColor == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.wrapTheme(this, toolbarTheme));
			}
		}
		else {
			accentColor = customColor;
		}

		// The shuffle and repeat indicators use iconColor, the theme's secondary color with the
		// accent passed as the fallback argument. The other controls and texts use accentColor.
		iconColor = accentColor;

		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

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
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private void resetCurrentTimeView() {
		// Does nothing until setCurrentTimeText has looked up currentTimeView.
		if (ticker != null && currentTimeView != null) {
			ticker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// False when the service or the list is missing; otherwise the result of
		// Playlist.isSameAs.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.MELTEREL.Audio445470.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio445470_PlaylistManager.class);

		// An expander with no tracks, carrying the stored modes, is put into the manager's static
		// slot before the EXPAND intent is sent. The intent carries the resource array ids, and
		// SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file that
		// loadPlaylist reads.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio445470/playlist_29";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio445470_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", R.array.Audio445470_track_files);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio445470_track_titles);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio445470_track_descriptions);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio445470_track_types);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", "Audio445470_playlist.json");
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		// The animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		startRefreshAnimation();
	}

	private void refreshAdapter()
	{
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later given each new list, so its listeners remain this
		// activity.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio445470));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position and the cache state are restored for every new list.
		restoreScrollPosition();
		startCacheSync();

		if (playlist != null && audioService != null) {
			// Same auto-play rule as in onServiceConnected. This path covers the case where the
			// service bound before the list arrived.
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (autoPlayPending) {
					boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
						playTrackAt(0);
					}
				}
				else {
					return;
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Starts a pass that reconciles the cache entries with the playlist, in place of one still
	 * running.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		// A new task is needed each time because an AsyncTask can be executed only once.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the top row when nothing was saved.
			final int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		int firstVisibleItem = 0;
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example on an empty list, and is stored as 0.
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						// playerState and currentTrack are stored with the scroll index; this
						// class does not read them back.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
}

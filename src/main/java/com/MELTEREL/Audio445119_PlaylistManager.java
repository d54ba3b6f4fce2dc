/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, chosen by the intent's action. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so the static helpers can check progress without a service
 * instance. Results go out as local broadcasts whose extras carry the file name, playlist id or
 * status. The most recently loaded or expanded playlist is held in a static field that expand and
 * save read. A CANCEL intent is handled in onStartCommand on the main thread, which flags the
 * running work as cancelled.
 */
package com.MELTEREL;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445119_PlaylistManager extends IntentService {
	
	/**
	 * Serves both as the SharedPreferences file name and as the prefix of every action and
	 * broadcast name; getPreferencePrefix adds a trailing '.' to it.
	 */
	public static final String PREFS_GROUP = "com.MELTEREL.Audio445119.PlaylistManager";
	
	public static final String ACTION_LOAD = PREFS_GROUP + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFS_GROUP + ".action.EXPAND";
	public static final String ACTION_SAVE = PREFS_GROUP + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFS_GROUP + ".action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PREFS_GROUP + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_GROUP + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_GROUP + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFS_GROUP + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFS_GROUP + ".broadcast.ERROR";
	
	/**
	 * Extra keys use their own prefix rather than PREFS_GROUP, so senders and receivers must use
	 * these constants.
	 */
	public static final String EXTRA_FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.MELTEREL.PlaylistManager.extra.STATUS";
	
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance; it is shared with setCurrentPlaylist and
	 * getCurrentPlaylist and is read by the EXPAND and SAVE actions.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio445119_PlaylistManager() {
		super("Audio445119_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because maxAge <=
	 * 0 skips the age test.
	 */
	static Intent buildLoadIntent(Context context, String path) {
		Intent loadIntent = new Intent(Audio445119_PlaylistManager.ACTION_LOAD,
				null, context, Audio445119_PlaylistManager.class);
		loadIntent.putExtra(Audio445119_PlaylistManager.EXTRA_FILENAME, path);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; otherwise it maps the stored enum name
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Audio445119_PlaylistManager.PREFS_GROUP, 0);
		if ((prefs != null) && prefs.contains(Audio445119_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio445119_PlaylistManager.PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPreferencePrefix() {
		return PREFS_GROUP + '.';
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the playlist only when the load succeeds and its timestamp passes the age test; in
	 * every other case it returns null and leaves the outcome in status.
	 */
	private Playlist loadPlaylist(String path, long maxAge) {
		Playlist list = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, path);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: startTime 10,000 and timestamp 4,000 give an interval of 6,000,
					// which becomes STALE with maxAge 5,000 and FRESH with maxAge 0; a timestamp
					// later than startTime gives a negative interval, which is STALE unless maxAge
					// <= 0.
					long intervalSinceLoading = startTime
							- playlistLoader.timestamp;
					if ((maxAge <= 0) || ((intervalSinceLoading >= 0) && (intervalSinceLoading <= maxAge))) {
						list = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(list);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}
	
	/**
	 * A null list or a null or empty path is rejected with ERROR_SAVING and an error broadcast
	 * before any write is tried.
	 */
	private void savePlaylist(Playlist list, String path) {
		if ((list == null) || (path == null) || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(list);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(path);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(path, null);
				}
			}
		}
	}

	/**
	 * Status is persisted on every change so that readStatus and the is... helpers see the same
	 * value as this instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * The status name is always included, while file name and playlist id are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String path, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (path != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, path);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so the new status is stored before the next step of the request
	 * runs.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				Audio445119_PlaylistManager.PREFS_GROUP, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read the persisted status, not the instance field, so they work without a reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio445119_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio445119_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio445119_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled, while an active expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent runs queued intents one after another, so a CANCEL queued there would
		// wait behind the work it should stop; it is handled here on arrival instead, and is still
		// passed on to the queue, where it does nothing.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Dispatches on the action; LOAD, EXPAND and SAVE each end by setting a final status and
	 * sending exactly one result or error broadcast, plus a saved or error broadcast when EXPAND
	 * goes on to save.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age defaults to 86,400,000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((path == null) || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				} else {
					Playlist list = loadPlaylist(path, maxAge);
					// Cancellation is checked after loading returns, so a cancelled load reports
					// CANCELLED_LOADING even if a list was produced.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || 
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					} else {
						// The broadcast status tells receivers why: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader reported failure without
						// throwing.
						if (list == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, path);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (list != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful load replaces the shared current playlist.
								currentPlaylist = list;
								broadcastIntent.putExtra(EXTRA_FILENAME, path);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist list = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentList = currentPlaylist;
				if (currentList != null) {
					String id = currentList.id;
					// Missing resource ids default to 0 and are passed to getStringArray as they
					// are.
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String path = intent.getStringExtra(EXTRA_FILENAME);
					// A null path passes the empty-string test, so saving can still be attempted,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(path)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// An earlier CANCEL stops the request before the expander is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentList.id);
						return;
					} else {
						if (currentList != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(
										currentList.id, currentList.name);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesArrayId);
									String[] titles = res.getStringArray(titlesArrayId);
									String[] descriptions = res.getStringArray(descriptionsArrayId);
									String[] trackTypes = res.getStringArray(typesArrayId);
									// The expander starts from the current playlist's id and name
									// and copies its description, author, category and artwork, so
									// the expanded list keeps them.
									Playlist.PlaylistExpander expander = playlistExpander;
									expander.description = currentList.description;
									expander.author = currentList.author;
									expander.category = currentList.category;
									expander.artwork = currentList.artwork;
									list = expander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation takes priority over the result, so a list built just before
					// cancelling is discarded.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (list == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						} else {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the list as it was before expansion;
							// currentPlaylist is replaced with the expanded list just below.
							AudioService.onPlaylistExpanded(currentList);
							if (list != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = list;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the expanded broadcast, so receivers get EXPANDED
							// first and then a saved or error broadcast.
							if (saveAfterExpanding) {
								savePlaylist(list, path);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
 {
				// savePlaylist then sets SAVED or ERROR_SAVING; a null current playlist leads to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentList = currentPlaylist;
				String path = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentList, path);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}

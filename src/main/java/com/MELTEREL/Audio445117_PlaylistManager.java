/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It publishes each outcome as a LocalBroadcastManager broadcast. Every status change is also
 * written to a SharedPreferences file, so other components can query progress through the static
 * readStatus helpers without binding to the service. The loaded or expanded playlist is kept in a
 * static field shared with callers, so an expand request only works after a load (or
 * setCurrentPlaylist) has supplied a source playlist. Cancel requests are handled in
 * onStartCommand on the main thread, so they act while the worker is still busy.
 */
package com.MELTEREL;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio445117_PlaylistManager extends IntentService {

	/*---  action constants  -------------------------------------------------------------------*/

	private static final String ACTION_PREFIX =
		"com.MELTEREL.Audio445117.PlaylistManager.";

	/**
	 * Needs EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional and defaults to 24 hours when
	 * absent.
	 */
	public static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";

	/**
	 * Intercepted in onStartCommand, not onHandleIntent, so it reaches the running loader or
	 * expander at once instead of waiting behind queued work.
	 */
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	/**
	 * Uses currentPlaylist as the source plus four string-array resource ids; EXTRA_FILENAME with
	 * EXTRA_SAVE_AFTER_EXPANDING also writes the result to disk.
	 */
	public static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";

	/**
	 * Writes currentPlaylist to the file named by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";


	/*---  broadcast action constants  ---------------------------------------------------------*/

	public static final String TAG =
		"com.MELTEREL.Audio445117.PlaylistManager";

	private static final String BROADCAST_PREFIX =
		TAG + ".broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Carries EXTRA_STATUS naming why, e.g. STALE or NOT_FOUND.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Carries EXTRA_STATUS, plus the file name or playlist id when the failing step knew one.
	 */
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";


	/*---  extra constants  --------------------------------------------------------------------*/

	private static final String EXTRA_PREFIX =
		"com.MELTEREL.PlaylistManager.";

	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";

	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Also requires a non-empty EXTRA_FILENAME; with the flag set and no file name, savePlaylist
	 * ends in ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


	/*---  instance fields  --------------------------------------------------------------------*/

	private static final String PLAYLIST_MANAGER_PREFS_FILE_NAME =
		"com.MELTEREL.Audio445117.PlaylistManager";

	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist hands to other
	 * classes in the process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the loader for both loading and saving; savePlaylist replaces it, which is why
	 * onDestroy checks for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;

	// manager for sending broadcasts
	private android.support.v4.content.LocalBroadcastManager broadcaster;


	/*---  static getters, setters, readers, and creators  -------------------------------------*/

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
		reads status last saved in prefs file
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when the prefs file or key is missing; valueOf would throw
		// IllegalArgumentException on a stored string that names no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE_NAME, 0);
		if ((settings != null) && settings.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(
				settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
		// a save.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio445117_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the staleness check, so a saved file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/*---  other methods  ----------------------------------------------------------------------*/

	public Audio445117_PlaylistManager() {
		super("Audio445117_PlaylistManager");
		// Sets only the in-memory value; the prefs file keeps its last value until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// get instance of LocalBroadcastManager to handle Intents
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if a playlist is being loaded then cancel loading
		if (PlaylistStatus.SAVING != status && fileLoader != null &&
			(fileLoader.isRunning() || fileLoader.isPending()))
		{
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// if a playlist is being expanded then cancel expansion
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		// stop this service
		super.onDestroy();
	}

	/**
	 * Runs on the main thread for every start request. The cancel intent is still passed to super,
	 * so it is queued and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// if this is a request to stop the service then cancel any playlist load and any
		// playlist expansion

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null)
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf without a start id asks the service to stop even with requests still
				// queued, and onDestroy then repeats the cancellation checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOAD
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxFileAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxFileAgeMillisecs);
					// Checked after loadPlaylist returns because a cancel from the main thread can
					// land mid-load; an expander left from an earlier expand in this instance is
					// checked too.
					if (cancelled ||
						(fileLoader != null && fileLoader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it with
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// A null result without cancellation carries the status set by
						// loadPlaylist; if the loader failed without throwing, that status is
						// still LOADING.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					// Reached for a null or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND
				setStatus(PlaylistStatus.EXPANDING);

				// Read once so later writes to the static field cannot swap the source
				// mid-expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				final Playlist playlist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// An absent id stays 0, and getStringArray then throws
					// Resources.NotFoundException, which nothing here catches.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Example: file name "" gives false whatever the flag; a null file name with
					// the flag set gives true.
					final boolean saveAfterExpanding =
						!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
						// Returns with status CANCELLED_EXPANDING and no expander created.
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								// Copies the source metadata so the expanded playlist keeps it;
								// expand itself gets only the four resource arrays.
								currentExpander.description = sourcePlaylist.description;
								currentExpander.artwork = sourcePlaylist.artwork;
								currentExpander.author = sourcePlaylist.author;
								currentExpander.category = sourcePlaylist.category;
								playlist = currentExpander.expand(
									files,
									titles,
									descriptions,
									trackTypes).build();
							} else
								playlist = null;
						} else
							playlist = null;

					} else
						playlist = null;
					// Checked after expand because cancel() may be called from the main thread
					// while expansion runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistExpandedIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers see that broadcast
						// before the SAVED or ERROR one.
						if (saveAfterExpanding)
							savePlaylist(playlist, saveFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or missing file name makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/*
		if file is stale then returns null and sets status accordingly; otherwise
		attempts to load playlist, saves FRESH status to preferences,
		and returns playlist
	 */
	private Playlist loadPlaylist(String fileName, long maxFileAgeMillisecs) {
		// Stored in the field so onStartCommand and onDestroy can cancel it from the main thread.
		fileLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (fileLoader != null) try {
			// Taken before the load, so age is measured from when the request started.
			long now = System.currentTimeMillis();
			fileLoader.load(this, fileName);
			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
				long fileAge = now - fileLoader.timestamp;
				// Example: with a max of 86,400,000 and a file timestamp 90,000,000 ms before now,
				// the file is STALE. A timestamp after now (negative age) is stale too.
				if (maxFileAgeMillisecs > 0L && (fileAge < 0L || fileAge > maxFileAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// If the loader failed or was cancelled without throwing, playlist stays null and
				// status stays LOADING.
				playlist = fileLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Runs on the worker thread, before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/*
		sets status and saves it to the prefs file
	 */
	private void setStatus(PlaylistStatus status) {
		// Keeps the field and the prefs file in step; other components see only the prefs copy
		// through readStatus.
		this.status = status;
		putStatusPref(PREF_KEY_STATUS, status);
	}

	/*
		saves playlist to file
	 */
	private void savePlaylist(Playlist playlist, String saveFileName) {
		if (playlist != null && saveFileName != null && !"".equals(saveFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader, so fileLoader now refers to this save.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null)
				return;
			try {
				fileLoader.save(this, saveFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(saveFileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty file name, or an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFileName, null);
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows each setStatus call.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so the broadcast reports whatever setStatus stored last.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

}

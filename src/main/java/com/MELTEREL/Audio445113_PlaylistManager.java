/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome as a local broadcast. Every step records a PlaylistStatus
 * twice: in a volatile field that the broadcasts read, and in shared preferences that the static
 * readStatus, isLoading, isSaving and isExpanding helpers read from other components. The static
 * currentPlaylist links the actions. A successful load or expand stores its playlist there, EXPAND
 * uses it as the template and SAVE writes it out. Cancellation is flagged from onStartCommand and
 * onDestroy, which run on the main thread.
 */
package com.MELTEREL;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.MELTEREL.Playlist.PlaylistExpander;
import com.MELTEREL.Playlist.PlaylistLoader;
import com.MELTEREL.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445113_PlaylistManager extends IntentService {

	// static constants + helpers

	private static final String ACTION_PREFIX =
			"com.MELTEREL.Audio445113.PlaylistManager.";

	/**
	 * Name of the shared-preferences file that both readStatus and persistStatus use, so a status
	 * written here can be read from any context.
	 */
	private static final String PREFERENCES_PREFIX =
			"com.MELTEREL.Audio445113.PlaylistManager";

	private static final String EXTRA_PREFIX =
			"com.MELTEREL.PlaylistManager.extra.";

	private static final String BROADCAST_PREFIX =
			"com.MELTEREL.Audio445113.PlaylistManager.broadcast.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * getActionPrefix can be called during static initialization because ACTION_PREFIX is a
	 * compile-time constant and is already set.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";

	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";

	/**
	 * A value of 0 turns off the age check. If this extra is absent from a LOAD intent,
	 * onHandleIntent uses one day (86,400,000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * These four ids must each name a string-array resource. Their arrays are passed together to
	 * the expander.
	 */
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String PREF_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN until a status has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				contextWrapper.getSharedPreferences(PREFERENCES_PREFIX, 0);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving here and as loading in isLoading.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 means any saved playlist is accepted as FRESH, whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio445113_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Process-wide, so it outlives each service instance. It is set only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	// dynamic fields created/destroyed with the service

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread assigns it and onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistLoader store;

	private volatile PlaylistExpander expander;

	/**
	 * Nothing resets this flag, so after a CANCEL every later LOAD or EXPAND handled by the same
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate. Every broadcast depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio445113_PlaylistManager() {
		super("Audio445113_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we're not saving, do the best we can to cancel the loading
		// operation currently in progress.
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is pending or running is marked cancelled. A finished one keeps
			// its state.
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = LoaderState.CANCELLED;
				}
			}
		}
		// Cancel any expanding operation still in progress.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread, so the flags can change while onHandleIntent is still
			// working. The cancel intent is still handed to super and queued, but no branch in
			// onHandleIntent matches it.
			if (ACTION_CANCEL.equals(action)) {
				// mark cancelled - onHandleIntent checks this to decide
				// whether to stop operations early.
				cancelled = true;
				if (store != null) {
					store.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null unless the load succeeds and the data is fresh enough. The clock is read before
	 * loading, so load time does not add to the age. For example, with a max age of 86,400,000 and
	 * a timestamp two hours old, the age is 7,200,000, which gives FRESH. A future timestamp gives
	 * a negative age, which gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		store = new PlaylistLoader();
		if (store != null) {
			PlaylistStatus failureState = null;
			try {
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// On cancel or failure, the status stays whatever the caller set (LOADING) and
				// null is returned.
				if (store.isCancelled() || store.hasFailed()) {

				} else {
					long age = now - store.timestamp;
					if (maxAgeMillis <= 0
							|| (age >= 0 && age <= maxAgeMillis)) {

						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				failureState = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				failureState = PlaylistStatus.ERROR_LOADING;
			}
			if (failureState != null) {
				setStatus(failureState);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
	 * broadcast. Otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					failed = true;
				}
			}
		} else {
			failed = true;
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves this instance's broadcasts, and the preference serves the static query
	 * helpers. Both are updated on each call.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	/**
	 * Receivers learn which failure occurred from EXTRA_STATUS, which carries the current status
	 * name.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistSavedIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading, so a cancel that arrives late still
				// reports CANCELLED_LOADING, even though loadPlaylist may already have set FRESH
				// and notified AudioService.
				if (cancelled
						|| ((store != null) && store.isCancelled())
						|| ((expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// send the success intent
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes the template for a later EXPAND and the source
					// for SAVE.
					setCurrentPlaylist(playlist);
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					if (playlist != null) {
						playlistLoadedIntent.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id);
					}
					broadcaster.sendBroadcast(playlistLoadedIntent);
				} else {
					// send the failure intent
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status is STALE, NOT_FOUND or ERROR_LOADING. It is still
					// LOADING if the loader failed without throwing.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(playlistNotLoadedIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			// While this status is set, isLoading and isSaving also return true.
			setStatus(PlaylistStatus.EXPANDING);

			Playlist template = getCurrentPlaylist();
			if (template != null) {
				Playlist playlist = null;
				String playlistId = template.id;
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// The cancel flag is checked only before expanding. A later cancel is caught
				// through the expander's own state.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else if (template != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new PlaylistExpander(
								template.id, template.name);
						if (expander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander gets its id, name and these metadata fields from the
							// template, and its tracks from the four resource arrays.
							expander.author = template.author;
							expander.category = template.category;
							expander.description = template.description;
							expander.artwork = template.artwork;
							playlist = expander.expand(
									filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the template, not the expanded playlist.
					AudioService.onPlaylistExpanded(template);
					if (playlist != null) {
						// send the success intent
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the template, so a later SAVE writes the
						// expanded version.
						setCurrentPlaylist(playlist);
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistExpandedIntent);
					}
					// Moves the status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Reached when no playlist has been loaded or expanded yet in this process.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}

	/**
	 * commit writes synchronously, so the stored value can be read back as soon as this returns.
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_PREFIX, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

}

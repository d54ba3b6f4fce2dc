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
 * Provides methods to manage musical playlists (actions: load, expand, save).
 */
public class Audio445479_PlaylistManager extends IntentService {

	/**
	 * Shared across instances so the playlist outlives each IntentService run; the EXPAND and SAVE
	 * actions read whatever the last LOAD or EXPAND left here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent in onStartCommand and never reset, so once cancelled, every later
	 * intent this instance handles still sees it.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Creates an IntentService. This invoked by the system on the first startservice call to this
	 * component.
	 */
	public Audio445479_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super(Audio445479_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Convenience method to create an intent for action.LOAD with required parameters.
	 * 
	 * @param context
	 *            Context for creating the Intent.
	 * @param filename
	 *            Name of the file to load.
	 * @return Intent for use with startService.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.MELTEREL.Audio445479.PlaylistManager.action.LOAD", null,
				context, Audio445479_PlaylistManager.class);
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
		// A max age of zero turns off the staleness check, so a playlist loaded through this
		// intent is never rejected for its age.
		intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Loads a playlist file into a playlist object.
	 * 
	 * @param filename
	 *            Name of playlist file to load.
	 * @param maxAgeMillisecs
	 *            If > 0, a playlist older than this is considered stale and is not loaded.
	 * @return Populated playlist, or null if it is stale or there were any errors loading it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;

		// Kept in a field rather than a local so that CANCEL and onDestroy can mark this loader
		// cancelled while load or getPlaylist is running.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {

				// Captured before load so the age is measured from when the load started, not from
				// after the file was read.
				final long nowMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

					final long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
					// A timestamp in the future gives a negative age and is treated as stale too.
					// For example, with a one-day limit of 86400000 ms, a file written 90000000 ms
					// ago is rejected.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// not loading playlist - it is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// can load
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Notifies AudioService before onHandleIntent checks for cancellation, so
						// the service may see a playlist that is then reported as
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read the PlaylistStatus from shared preferences.
	 * 
	 * @param context
	 *            Context for getting shared preferences.
	 * @return Last status used in playlistManager.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences(
				"com.MELTEREL.Audio445479.PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * @return Prefix used for intent actions, extras, broadcasts and such, so we can namespace
	 *         everything under a single parent.
	 */
	public static String getActionPrefix() {
		return "com.MELTEREL.Audio445479.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio445479_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the named file.
	 * 
	 * @param playlist
	 *            The playlist object to save.
	 * @param filename
	 *            The name of the file to save the playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null or empty arguments skip the save and fall through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for invalid arguments and after an IOException; a successful save returns
		// early and never gets here.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * Sets the status and persists it to shared preferences.
	 * 
	 * @param newStatus
	 *            New status to set and persist.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is written before it is persisted, because sendError reads this field for its
		// STATUS extra.
		this.status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/**
	 * Broadcasts that the playlist was saved.
	 * 
	 * @param filename
	 *            The name of the file that was saved to.
	 */
	private void sendPlaylistSaved(final String filename) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Saves a PlaylistStatus to shared preferences.
	 * 
	 * @param key
	 *            The shared preferences key to store this value under.
	 * @param status
	 *            The PlaylistStatus value to store.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(
				"com.MELTEREL.Audio445479.PlaylistManager", 0);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the static readStatus helpers see the new value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error indicating what the result of the load, expand or save operation was.
	 * 
	 * @param filename
	 *            The name of the file being loaded/expanded/saved. Can be null for an unknown
	 *            filename state.
	 * @param playlistId
	 *            The unique ID of the playlist object being loaded/expanded/saved. Can be null for
	 *            an unknown playlist state.
	 */
	private void sendError(final String filename, final String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			resultIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);

	}

	/**
	 * @return The current playlist that has been loaded. This is set as soon as there is a
	 *         playlist that is loaded or has just been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is the current playlist being expanded.
	 * 
	 * @param context
	 *            Context for getting shared preferences.
	 * @return Whether the current playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so callers without a service
		// instance can query it. A status left over after the process was killed still counts.
		final boolean expanding = (readStatus(context) == PlaylistStatus.EXPANDING);
		return expanding;
	}

	/**
	 * Is the current playlist being either loaded or expanded.
	 * 
	 * @param context
	 *            Context for getting shared preferences.
	 * @return Whether the current playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus st = readStatus(context);
		final boolean active = (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
		return active;
	}

	/**
	 * Is the current playlist being either saved or expanded.
	 * 
	 * @param context
	 *            Context for getting shared preferences.
	 * @return Whether the current playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus st = readStatus(context);
		final boolean active = (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
		return active;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here, so the file is not left half-written.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (("com.MELTEREL.Audio445479.PlaylistManager.action.LOAD")
					.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default is one day in milliseconds (24*60*60*1000
				// = 86400000). createLoadIntent always sends zero instead.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}

				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation can happen on the main thread while loadPlaylist runs, so it is
				// checked again after the load, whatever the load returned.
				if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}

				if (loadedPlaylist != null) {

					if (loadedPlaylist != null) {
						Intent resultIntent = new Intent();

						resultIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only after the cancel check has passed.
						currentPlaylist = loadedPlaylist;
						resultIntent
								.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME",
										filename);
						final String loadedPlaylistId = loadedPlaylist.id;
						resultIntent.putExtra(
								"com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID",
								loadedPlaylistId);
						broadcastManager.sendBroadcast(resultIntent);
					}

				} else {
					// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and the status
					// extra tells them apart.
					Intent resultIntent = new Intent();

					resultIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(
							"com.MELTEREL.PlaylistManager.extra.STATUS",
							status.name());
					resultIntent
							.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME",
									filename);
					broadcastManager.sendBroadcast(resultIntent);
				}

			} else if (("com.MELTEREL.Audio445479.PlaylistManager.action.EXPAND")
					.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist srcPlaylist = currentPlaylist;
				Playlist destPlaylist = null;

				if (srcPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}

				String currentPlaylistId = srcPlaylist.id;
				// Zero means the extra was missing; getStringArray with id 0 throws
				// Resources.NotFoundException.
				final int filesArrayResId = intent.getIntExtra(
						"com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesArrayResId = intent.getIntExtra(
						"com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsArrayResId = intent.getIntExtra(
						"com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesArrayResId = intent
						.getIntExtra(
								"com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);

				final String filename = intent
						.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
				// A missing filename is null, which is not equal to "", so the save can still be
				// requested; savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpand = !"".equals(filename)
						&& intent
								.getBooleanExtra(
										"com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, currentPlaylistId);
					return;
				}

				final Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistExpander(
							srcPlaylist.id, srcPlaylist.name);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesArrayResId);
						String[] titles = res.getStringArray(titlesArrayResId);
						String[] descriptions = res
								.getStringArray(descriptionsArrayResId);
						String[] trackTypes = res
								.getStringArray(trackTypesArrayResId);

						// These are shared references from the source playlist; they are assigned
						// here, not copied.
						playlistExpander.author = srcPlaylist.author;
						playlistExpander.category = srcPlaylist.category;
						playlistExpander.description = srcPlaylist.description;
						playlistExpander.artwork = srcPlaylist.artwork;

						destPlaylist = playlistExpander
								.expand(files, titles, descriptions, trackTypes).build();
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, currentPlaylistId);
					return;
				}

				if (destPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the source playlist, not the expanded one.
					AudioService.onPlaylistExpanded(srcPlaylist);

					if (destPlaylist != null) {
						Intent resultIntent = new Intent();

						resultIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source as current, so a later SAVE
						// writes the expanded one.
						currentPlaylist = destPlaylist;
						currentPlaylistId = destPlaylist.id;
						resultIntent.putExtra(
								"com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID",
								currentPlaylistId);
						broadcastManager.sendBroadcast(resultIntent);
					}

					if (saveAfterExpand) {
						savePlaylist(destPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, currentPlaylistId);
				}
			} else if (("com.MELTEREL.Audio445479.PlaylistManager.action.SAVE")
					.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if (("com.MELTEREL.Audio445479.PlaylistManager.action.CANCEL")
					.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onStartCommand(android.content.Intent,
	 * int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (("com.MELTEREL.Audio445479.PlaylistManager.action.CANCEL")
					.equals(action)) {
				// Handled here on the main thread, because onHandleIntent only runs after the
				// current intent has finished, which would be too late to interrupt it.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}

		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}

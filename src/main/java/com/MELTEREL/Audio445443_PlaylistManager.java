/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change is kept in a volatile field and
 * also written to shared preferences, so the static helpers can report progress to callers that
 * hold no reference to the service. The loaded playlist sits in a static field: LOAD sets it,
 * EXPAND reads and replaces it, and SAVE writes it to a file. Cancel requests are caught in
 * onStartCommand on the main thread, so they can raise flags and stop the loader or expander that
 * the worker thread is running.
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

public class Audio445443_PlaylistManager extends IntentService
{
	//================================== attribute string constants
	// actions handled by this service
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// broadcasts sent by this service
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Intent extras (these use a shorter prefix than the actions and broadcasts)
	private static final String EXTRA_STATUS = "com.MELTEREL.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";

	// LOAD Intent extras
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// EXPAND Intent extras
	protected static final String EXTRA_FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//================================== attributes
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives a single service instance and other components can reach it
	 * through setLoadedPlaylist and getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * works with these objects on the worker thread; playlistStore is replaced for each load and
	 * each save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only by a cancel request and checked by the worker between steps; once true it stays
	 * true for this instance, which stopSelf then ends.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcaster;

	//================================== status support
	static PlaylistStatus getStatus(ContextWrapper caller)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The preferences name must match the one in putStatus, or callers would only ever see
		// UNKNOWN.
		SharedPreferences prefs = caller.getSharedPreferences("com.MELTEREL.Audio445443.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper caller)
	{
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status once so both comparisons test the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper caller)
	{
		PlaylistStatus localStatus = getStatus(caller);
		return localStatus == PlaylistStatus.LOADING || localStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper caller)
	{
		PlaylistStatus localStatus = getStatus(caller);
		return localStatus == PlaylistStatus.SAVING || localStatus == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix()
	{
		return "com.MELTEREL.Audio445443.PlaylistManager.";
	}

	//================================== intent creation
	// a maximum age of 0 loads the playlist regardless of its age
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit class makes the intent address this service, and a max age of 0 overrides
		// the 24-hour default in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio445443_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	//================================== IntentService methods
	public Audio445443_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio445443_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running so the file can be completed, while a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename cannot be loaded and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist result = loadPlaylist(filename, maxAgeMillis);

					// the service, the loader or the expander may have been cancelled while loading
					if (cancelled || ((playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())))
					{
						// The error broadcast carries the status name, so receivers can tell a
						// cancel from a failure.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null result means the status was set to STALE, NOT_FOUND or
						// ERROR_LOADING, or it is still LOADING if the loader reported a failure.
						if (result != null)
						{
							if (result != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The static field is set before the broadcast goes out, so
								// receivers that call getLoadedPlaylist see the new playlist.
								loadedPlaylist = result;

								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);

								broadcaster.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The status lets receivers tell a stale file from a missing or
							// unreadable one.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps this request on one playlist even if the static field is
				// replaced while it runs.
				final Playlist playlist = loadedPlaylist;

				Playlist result = null;
				String playlistId = null;

				if (playlist != null)
				{
					playlistId = playlist.id;

					// All four IDs must name string array resources; 0 is not a valid ID, so
					// getStringArray would throw if one is missing.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving also needs a filename; savePlaylist separately rejects a null one.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began skips the work entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// A new expander is made for each request and kept in the field, so a
							// cancel or onDestroy can stop it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								// the expander takes over the loaded playlist's settings
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.description = playlist.description;
								playlistExpander.artwork = playlist.artwork;
								result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expand() is reported as CANCELLED_EXPANDING, whatever
					// expand() returned.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else
					{
						if (result != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the loaded one before receivers are
							// told.
							loadedPlaylist = result;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);

							broadcaster.sendBroadcast(broadcast);

							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(result, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// There is no loaded playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// A null playlist or a null or empty filename leads to ERROR_SAVING and an error
				// broadcast.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else
			if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work the
	 * worker thread is already doing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// intent can be null if Android OS terminated the service and is now restarting it
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// The worker checks this flag between steps.
			cancelled = true;

			if (playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	//================================== member methods
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		// Kept in the field so a cancel can mark it while load() runs.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so the time the load takes does not count
				// toward the playlist's age.
				long loadStartTime = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// only use the playlist if it's not too old; a maximum age of 0 or less accepts any age
					long ageMillis = loadStartTime - playlistStore.timestamp;
					// Example: with the 86400000 ms default and a file timestamp 7200000 ms before
					// loadStartTime, the age is 7200000, which passes, so the status becomes
					// FRESH; a timestamp later than the start gives a negative age and STALE.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						result = playlistStore.getPlaylist(Audio445443_PlaylistManager.this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}

			}
			catch (FileNotFoundException e)
			{
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// The result is non-null only on the FRESH path.
		return result;
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// The status is persisted so the static getStatus helpers can read it without the service
		// instance.
		putStatus("STATUS", newStatus);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.MELTEREL.Audio445443.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes before it returns, so the new status can be read as soon as
				// setStatus finishes.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The extras always include the current status; the filename and playlist ID are added
		// only when non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(broadcast);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader now wraps the playlist to write it out, and onDestroy leaves it alone
			// while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;

			try
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers learn which file was written.
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(broadcast);
	}
}

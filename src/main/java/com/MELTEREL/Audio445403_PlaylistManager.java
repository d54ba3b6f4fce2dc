/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the UI through local broadcasts. Every step records a PlaylistStatus
 * both in the volatile field and in private SharedPreferences, so the static helpers can query
 * progress from any context without a service instance. The playlist that is loaded or expanded
 * goes into the static currentPlaylist before its broadcast is sent. That lets receivers read it
 * through getCurrentPlaylist. A cancel request is handled in onStartCommand, which flags the
 * loader and expander while the worker may still be busy.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio445403_PlaylistManager extends IntentService
{
	/**
	 * Intent actions share this prefix. Broadcasts use a separate prefix and extras use their own,
	 * so an action string never matches a broadcast string.
	 */
	private static final String ACTION_PREFIX = "com.MELTEREL.Audio445403.PlaylistManager.action.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PREFIX = "com.MELTEREL.Audio445403.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; // new playlist is in currentPlaylist member variable
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; // new playlist is in currentPlaylist member variable
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = "com.MELTEREL.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The status is persisted under one key in this preferences file, and every setStatus
	 * overwrites it. Only the latest state survives, as an enum constant name.
	 */
	private static final String PLAYLIST_STATUS_SP_NAME = "com.MELTEREL.Audio445403.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS"; // one of the values of the PlaylistStatus enum

	/**
	 * This is written on the worker thread and read from onDestroy and broadcastError, so it is
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * It is static, so it outlives a single service instance and static callers can read or
	 * replace it. Load and expand only assign it after success, just before broadcasting.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A new loader is created for every load and every save. onStartCommand and onDestroy can
	 * therefore only reach the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander; // worker for expanding a playlist

	/**
	 * This is set by ACTION_CANCEL. In the shown code it is never reset to false on this instance.
	 */
	private volatile boolean cancelled; // set from outside threads via onStartCommand only
	private android.support.v4.content.LocalBroadcastManager broadcaster; // for notifying UI of status updates

	public Audio445403_PlaylistManager()
	{
		super("Audio445403_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file
	 * regardless of its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio445403_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero maximum age fails the "maxAgeMillis > 0" test in loadPlaylist, so the stored
		// timestamp is ignored and the playlist is always treated as fresh.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Reads a stored playlist, checks how old it is compared to the maxAgeMillis parameter, and returns it if it's fresh
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename); // start loading

				// unless loading was cancelled or failed
				if ( !loader.isCancelled() && !loader.hasFailed() )
				{
					// Example: if maxAgeMillis is 86400000 (one day) and the file was stamped
					// 90000000 ms before now, the playlist is STALE and null is returned. A
					// timestamp in the future gives a negative age and is also stale, but only
					// when a limit is set.
					long ageMillis = now - loader.timestamp;
					if ( maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the fresh playlist before onHandleIntent
						// decides whether to broadcast it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, kept apart from other I/O failures. If the
				// loader is cancelled or fails without throwing, the status stays LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_SP_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if ( sp.contains(PLAYLIST_STATUS_KEY) )
			{
				// The contains check means a key that was never written yields UNKNOWN. Otherwise
				// the stored name is turned back into the enum constant.
				result = PlaylistStatus.valueOf( sp.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()) );
			}
		}
		return result;
	}

	public static String getActionPrefix()
	{
		return "com.MELTEREL.Audio445403.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// error starts as true and is cleared only after save returns without an exception. A null
		// or empty playlist or filename therefore falls through to ERROR_SAVING and an error
		// broadcast.
		boolean error = true;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename); // start saving
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					error = false;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		// The status is written to memory first and then to preferences. commit writes
		// synchronously, so readStatus in another component sees the new state once this returns.
		saveStatus(PLAYLIST_STATUS_KEY, playlistStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences sp = this.getSharedPreferences(PLAYLIST_STATUS_SP_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, playlistStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries whatever status was set last, so each caller sets the failure status
		// before calling this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return ( readStatus(contextWrapper) ==  PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			isLoadingOrExpanding = true;
		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			isSavingOrExpanding = true;
		return isSavingOrExpanding;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The manager is created once per service instance. Every broadcast from this class goes
		// through it and stays inside the app process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this); // for notifying UI of status updates
	}

	@Override
	public void onDestroy()
	{
		// if actions were in progress then tell worker threads to stop
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) )
		{
			// The loader is left alone while saving, so a save in progress is not abandoned when
			// the service is destroyed. The expander is cancelled whenever it is running or
			// pending.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()) )
		{
			expander.cancel();
		}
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
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default limit is one day. createLoadIntent always
				// supplies 0 instead.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// This blocks the worker thread until the loader finishes, so later queued intents
				// wait behind it.
				playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// A cancel that arrives during loading can set the flag or mark the loader. In
				// either case the result is discarded and CANCELLED_LOADING is reported instead.
				if ( !cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled()) // if nothing was cancelled meanwhile
						)
				{
					if (playlist != null)
					{
						// let anyone listening know we've loaded the playlist
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so a receiver
							// calling getCurrentPlaylist already gets this playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						return;
					}
					else // we couldn't load the playlist so let anyone who's listening know
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart from this
						// extra.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;

				// Expanding works on whatever playlist is current. With none loaded, it jumps
				// straight to ERROR_EXPANDING with no playlist id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;

					// Each id defaults to 0 when the extra is missing, so callers must pass all
					// four string-array resource ids for getStringArray to find them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) // if the user cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null)
							{
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Metadata is copied from the old playlist so the expanded one
								// keeps its id, name, category, description, author and artwork.
								expander.category = oldPlaylist.category;
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.artwork = oldPlaylist.artwork;
								// The four arrays go to expand unchanged. It does not check here
								// that they have the same length.
								newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes priority over a result, so even a playlist that was built
					// is dropped if the expander reports being cancelled.
					if (expander != null && expander.isCancelled()) // if expanding was cancelled then tell listeners
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist as it was before expansion.
						AudioService.onPlaylistExpanded(oldPlaylist);

						if (newPlaylist != null)
						{
							// let anyone listening know we've expanded the currentPlaylist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// as in the load path.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs on the same worker thread, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				// The current playlist is saved as it is. If it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand will do the actual cancel
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags reach a load or expand already running on the worker thread.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels the same workers again if
				// they are still running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass and queued, but onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}

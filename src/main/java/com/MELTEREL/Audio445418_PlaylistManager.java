/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time.
 * Cancellation arrives through onStartCommand on the main thread, which sets volatile flags and
 * loader or expander state that the worker checks after each stage. Every status change is written
 * both to a field and to SharedPreferences, so the static readStatus and is...() queries can
 * answer from any ContextWrapper without a service instance. Results travel through the static
 * shared playlist and through local broadcasts that carry the filename, the playlist id or the
 * status name. Expanding reads the shared playlist, builds a new one from four string-array
 * resources, replaces the shared playlist and can then save it.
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
 * A persistent and asynchronous {@link IntentService} (for playlist management, viz. loading, 
 * expanding / creating, and saving playlists) that is controlled via {@link Intent}s.
 */
public class Audio445418_PlaylistManager extends IntentService {

	/**
	 * These static initialisers call getPackagePrefix() during class initialisation, which works
	 * because it returns a constant literal; changing that prefix renames every action and
	 * broadcast.
	 */
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	
	/**
	 * Broadcast actions are sent only through the local broadcast manager, each with
	 * CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix()
			+ "broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix()
			+ "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	
	// Extra keys use their own prefix, unlike actions and broadcasts.
	private static final String EXTRA_PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_STATUS = "com.MELTEREL.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The status is persisted in this preferences file under PREFS_STATUS, so readStatus from
	 * another context sees the same value.
	 */
	private static final String PREFS_FILENAME = "com.MELTEREL.Audio445418.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Holds the last playlist that was loaded or expanded; ACTION_EXPAND and ACTION_SAVE read it,
	 * so a successful load has to come first.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Volatile because onStartCommand on the main thread changes the loader and expander while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by ACTION_CANCEL and never cleared in this class, so every later load or expand in the
	 * same instance reports a cancel.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The in-memory copy of the status that broadcastError and the not-loaded broadcast report to
	 * receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio445418_PlaylistManager() {
		super("Audio445418_PlaylistManager");
	}
    
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio445418_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
	    // A maximum age of 0 makes loadPlaylist accept a file of any age; without this extra the
	    // handler falls back to one day.
	    i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return i;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or hits an IOException.
	 * For stale, missing and IO errors it sets the matching status; on a cancelled or failed load
	 * the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filePath, long maxStaleTimeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so however long the load takes, it doesn't
				// count toward the file's age.
				long currentTimeMillis = System.currentTimeMillis();

				loader.load(this, filePath);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				// For example, with a one-day maximum (86,400,000 ms) a timestamp one hour old
				// gives 3,600,000 and is FRESH. A timestamp in the future gives a negative age,
				// which counts as STALE.
				long ageMillis = currentTimeMillis - loader.timestamp;

				// A non-positive maximum age accepts a file of any age.
				if (maxStaleTimeMillisecs <= 0
						|| (ageMillis >= 0 && ageMillis <= maxStaleTimeMillisecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text isn't a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getPackagePrefix() {
		return "com.MELTEREL.Audio445418.PlaylistManager.";
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		Audio445418_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. A successful save returns early so it doesn't reach that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean valid = (playlist != null && filename != null && "".equals(filename) == false);

		if (valid == true) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the status in memory and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		putStatus(PREFS_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new status before the
				// worker moves on.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the current status name, so receivers can tell a cancel from a load, expand or
		// save error; a null filename or id is simply left out.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
		    intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * These read the persisted status rather than the field, and a status left by an interrupted
	 * job stays until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper uses this manager, so none of them can run before onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader or expander that is pending or
		// running gets marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
	    
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				/**
				 * Initialise the playlist status.
				 */
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				
				// 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, used only when the intent has no
				// max-age extra.
				final long maxLoadingTimeMillis = 1000 * 60 * 60 * 24;
				
				final long maxFileAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, maxLoadingTimeMillis);

				if (filename == null || "".equals(filename) == true) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxFileAgeMillis);

				// A cancel is reported as CANCELLED_LOADING even when a playlist came back.
				if (cancelled
						|| (loader != null && loader.isCancelled() == true)
						|| (expander != null && expander.isCancelled() == true)) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is set before the broadcast, so receivers that call
						// getSharedPlaylist see the new one.
						setSharedPlaylist(playlist);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();

					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);

					// This is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist defaultPlaylist = getSharedPlaylist();

				if (defaultPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}
				
				String playlistId = defaultPlaylist.id;
				
				// All four resource ids have to be supplied; the default 0 is not a valid resource
				// id, so getStringArray would throw.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// A null filePath passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveExpandedPlaylist = (("".equals(filePath) == false) && (intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

				Playlist expandedPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, defaultPlaylist.id);

					return;
				}

				if (defaultPlaylist != null) {
					Resources res = getResources();

					if (res != null) {
						expander = new Playlist.PlaylistExpander(defaultPlaylist.id,
								defaultPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// The shuffle and repeat modes are copied so the expanded playlist keeps
							// them.
							expander.shuffleMode = defaultPlaylist.shuffleMode;
							expander.repeatMode = defaultPlaylist.repeatMode;
							
							expandedPlaylist = expander.expand(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel that arrives during expand() discards the result, so the shared
				// playlist is not replaced.
				if (expander != null && expander.isCancelled() == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(defaultPlaylist);
					
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the shared one before the broadcast, so a
						// later ACTION_SAVE writes the expanded version.
						setSharedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveExpandedPlaylist == true) {
						// savePlaylist overwrites EXPANDED with SAVING, then SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filePath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getSharedPlaylist(), filePath);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so a cancel reaches the
			// running job at once instead of waiting behind it. The cancel intent is still passed
			// to super and queued, and onHandleIntent then does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service triggers onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A static current playlist links the steps: a
 * successful load or expand replaces it, and expand and save read it. Every status change is also
 * written to shared preferences, so the static query helpers can read it from any context. The
 * volatile loader, expander and cancelled fields let a cancel intent, handled on the main thread
 * in onStartCommand, reach the job that is running.
 */
package com.MELTEREL;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445092_PlaylistManager extends IntentService {
	
	/**
	 * Local broadcasts reach only receivers registered in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcastError and the not-loaded broadcast send its name as the
	 * reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set by a cancel intent and not cleared again on this instance; onStartCommand stops the
	 * service right after setting it.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the loading loader during a load and the saving loader during a save, so onDestroy
	 * checks the status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio445092_PlaylistManager() {
		super("Audio445092_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Done here rather than in the constructor because the service's Context is not attached
		// until onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted; intents without this extra get DEFAULT_TTL.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(LOAD_ACTION, null, context, Audio445092_PlaylistManager.class);
    	intent.putExtra(FILENAME, filename);
    	intent.putExtra(MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, since during SAVING the loader field holds the
		// saving loader.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
        	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Android can pass a null intent here when the service is restarted.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// Load a playlist.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// Without the extra, playlists older than one day (86,400,000 ms) count as stale.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_TTL);
				if (filename != null && !"".equals(filename)) {
					final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel that arrives at any point discards the result, even a finished
					// load; an expander left from an earlier expand request that was cancelled
					// also counts.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
				        if (result != null) {
				        	if (result != null) {
				            	final Intent completeIntent = new Intent();
				        		completeIntent.setAction(PLAYLIST_LOADED);
				        		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        		currentPlaylist = result;
				        		completeIntent.putExtra(FILENAME, filename);
				        		completeIntent.putExtra(PLAYLIST_ID, result.id);
				        		this.broadcastManager.sendBroadcast(completeIntent);
				        	}
				        }
				        else {
							final Intent completeIntent = new Intent();
							completeIntent.setAction(PLAYLIST_NOT_LOADED);
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The reason is whatever loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reported failure
							// without an exception.
							completeIntent.putExtra(STATUS, this.status.name());
							completeIntent.putExtra(FILENAME, filename);
							this.broadcastManager.sendBroadcast(completeIntent);
				        }
					}
					else {
						// Cancellation goes out as the generic error broadcast, told apart by the
						// CANCELLED_LOADING status.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (EXPAND_ACTION.equals(action)) {
				// Expand a playlist.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;
					// All four array ids are required; 0 is not a valid resource id, and
					// getStringArray throws for it, which nothing here catches.
					final int filesArrayResourceId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesArrayResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descArrayResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(FILENAME);
					// Needs SAVE_AFTER_EXPANDING set and a non-empty filename; a missing filename
					// still passes this test, but savePlaylist then rejects it and broadcasts
					// ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(savePlaylistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
					// Checked before any arrays are read, so a cancel that is already set skips
					// the expansion.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in the field so a cancel or onDestroy can stop it partway
							// through expand.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) { 
								final String[] files = res.getStringArray(filesArrayResourceId);
								final String[] titles = res.getStringArray(titlesArrayResourceId);
								final String[] descs = res.getStringArray(descArrayResourceId);
								final String[] trackTypes = res.getStringArray(trackTypesArrayResourceId);
								// Metadata comes from the current playlist; the tracks come from
								// the four string arrays, passed in order files, titles,
								// descriptions, types.
								this.expander.author = playlist.author;
								this.expander.category = playlist.category;
								this.expander.description = playlist.description;
								this.expander.artwork = playlist.artwork;
								expandedPlaylist = this.expander.expand(files, titles, descs, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over a built result, which is then dropped
					// and never becomes the current playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
					        if (expandedPlaylist != null) {
				            	final Intent completeIntent = new Intent();
				        		completeIntent.setAction(PLAYLIST_EXPANDED);
				        		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        		currentPlaylist = expandedPlaylist;
				        		completeIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
				        		this.broadcastManager.sendBroadcast(completeIntent);
					        }
							// The save runs on the same thread after the expanded broadcast, so
							// receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save
							// error.
							if (saveAfterExpand) {
								savePlaylist(expandedPlaylist, savePlaylistFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// Reached when no playlist has been loaded or set yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				// Save a playlist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// A null current playlist or empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if (CANCEL_ACTION.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread before queuing;
		// onHandleIntent would see it only after the running job ended.
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf with no start id stops the service even with intents still queued, and
				// leads to onDestroy.
				this.stopSelf();
			}
		}
		// The superclass queues the intent for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on failure. Age is start time minus the saved timestamp: with a one-day limit,
	 * a file saved 25 hours ago has age 90,000,000 ms, over 86,400,000, so it is STALE; a negative
	 * age also counts as stale, and a limit of 0 or less disables the check.
	 */
	private Playlist loadPlaylist(String string, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) { 
			try {
				// Taken before the load so the time spent reading does not count toward the age.
				final long t = System.currentTimeMillis();
				this.loader.load(this, string);
				// A cancelled or failed loader returns null and leaves the status as it was.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					playlist = null;
				}
				else {
					final long age = t - this.loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (final IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Only a successful save returns early; bad input or an IOException falls through to
	 * ERROR_SAVING and the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Setting SAVING before replacing the loader keeps onDestroy from cancelling the save.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} 
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always sent; filename and playlist id are added only when known, so
		// receivers must allow for either being absent.
		intent.putExtra(STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any component and
	 * after the service has stopped, returning the last status written, such as EXPANDED, until
	 * the next job.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
        // Mode 0 is private to the app; commit writes synchronously, so a readStatus right after
        // sees the new value.
        final SharedPreferences pm = getSharedPreferences(PREFS_NAME, 0);
		if (pm != null) {
			final SharedPreferences.Editor editor = pm.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pm = ctx.getSharedPreferences(PREFS_NAME, 0);
		if (pm != null && pm.contains("STATUS")) {
			// setStatus stores enum names, so valueOf maps the stored string back to its constant.
			status = PlaylistStatus.valueOf(pm.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		// Lets other components build or filter the broadcast actions, which all start with this
		// prefix.
		return ACTION_PREFIX;
	}

	/** Default maximum playlist age: one day. */
    private final static long DEFAULT_TTL = DateUtils.DAY_IN_MILLIS;
    
    public final static String PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
    public final static String STATUS = "com.MELTEREL.PlaylistManager.extra.STATUS";
	public final static String FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
	public final static String FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
	public final static String TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private final static String ACTION_PREFIX = "com.MELTEREL.Audio445092.PlaylistManager.";
    
    private final static String LOAD_ACTION = ACTION_PREFIX.concat("action.LOAD");
    private final static String EXPAND_ACTION = ACTION_PREFIX.concat("action.EXPAND");
    private final static String SAVE_ACTION = ACTION_PREFIX.concat("action.SAVE");
    private final static String CANCEL_ACTION = ACTION_PREFIX.concat("action.CANCEL");
    
	public final static String PLAYLIST_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED");
	public final static String PLAYLIST_NOT_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
	public final static String PLAYLIST_EXPANDED = ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
	final static String PLAYLIST_SAVED = ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED");
	final static String ERROR_BROADCAST = ACTION_PREFIX.concat("broadcast.ERROR");
	
	private static final String PREFS_NAME = "com.MELTEREL.Audio445092.PlaylistManager";
}

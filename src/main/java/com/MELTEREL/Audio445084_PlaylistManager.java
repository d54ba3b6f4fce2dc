/*
 * Loads, expands and saves playlists on the IntentService worker thread, and keeps one static
 * shared Playlist between requests. ACTION_LOAD reads a file through a PlaylistLoader, rejects it
 * if too old, stores it as the shared playlist and broadcasts its id. ACTION_EXPAND builds a new
 * playlist from four string-array resources with a PlaylistExpander and can save it afterwards;
 * ACTION_SAVE writes the shared playlist. Each step records a PlaylistStatus in a volatile field
 * and also in private SharedPreferences, which getStatus reads from any context. ACTION_CANCEL is
 * acted on in onStartCommand on the main thread, flagging the running loader or expander; results
 * and errors go out as local broadcasts.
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

public class Audio445084_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the persisted status; it is also the base of
	 * every action and broadcast name through PREFIX.
	 */
	private static final String PREFERENCES_NAME = 
			"com.MELTEREL.Audio445084.PlaylistManager";

	private static final String PREFIX = PREFERENCES_NAME + ".";
	
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	public static final String EXTRA_PREFIX = 
			"com.MELTEREL.PlaylistManager.extra.";
	
	public static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * 1000*60*60*24 = 86,400,000 ms, the max age used when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long MAX_AGE_ONE_DAY_IN_MILLISECS = 
		1000 * 60 * 60 * 24;
	
	/**
	 * Zero turns the age check off, since loadPlaylist only applies it when the max age is above
	 * 0, so a file of any age is accepted.
	 */
	public static final long ALWAYS_VERY_OLD_IN_MILLISECS = 0;

	/**
	 * Static, so it outlives a single intent and a single service instance. Load and expand
	 * replace it and save reads it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError copies its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread after each load
	 * or expand. Only ever set to true.
	 */
	private volatile boolean cancelled;
	
	private static final String STATUS_KEY = "STATUS";
	
	private LocalBroadcastManager localBroadcaster;
	
	/**
	 * Replaced by every load and every save, so it may hold a saving loader; onDestroy checks for
	 * SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	public static final String ACTION_EXPAND = 
			PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = 
			PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = 
			PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = 
			PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = 
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String BROADCAST_PREFIX = 
			PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "STATUS";

	public Audio445084_PlaylistManager() {
		super("Audio445084_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, so the loaded file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio445084_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				ALWAYS_VERY_OLD_IN_MILLISECS);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcaster = 
				LocalBroadcastManager.getInstance(
						this);
	}
	
	
	/**
	 * IntentService runs queued intents one at a time, so a cancel handled only in onHandleIntent
	 * would wait behind the work it should stop. The flags are set here instead, and the intent
	 * still goes to super so it is queued too.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, 
			int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, 
				startId);		
	}
	
	@Override
	public void onDestroy() {
		// A loader used for saving is not cancelled, so a write in progress can finish while the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || 
					expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day.
				final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								MAX_AGE_ONE_DAY_IN_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, 
						maxAgeMillis);
				// Checked after loadPlaylist returns, so a cancel that came in mid-load gives
				// CANCELLED_LOADING and an error broadcast even if a playlist was read, and the
				// shared playlist is not replaced.
				if (cancelled || 
					(loader != null && loader.isCancelled()) || 
								(this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, or left LOADING
				// if the loader reported failure. That status name goes into the broadcast so
				// receivers can tell the cases apart.
				if (p == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				if (p == null) return;
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so a receiver calling getSharedPlaylist gets this
				// playlist.
				sharedPlaylist = p;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
				localBroadcaster.sendBroadcast(broadcastIntent);										
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last load or setSharedPlaylist left; with none
				// it fails at once, with no playlist id in the error.
				Playlist p = sharedPlaylist;
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final Playlist source = p;
				final String id = p.id;
				// After this point, if a broadcast is to be issued, 
				// it should include the playlist ID
				//
				final int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfter = !("".equals(filename)) && 
						intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					p = null;
					return;
				} 
				else if (p != null) {
					final Resources r = getResources();
					if (r != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it while
						// expand runs. The source's author, category, description and artwork are
						// copied onto it before expanding.
						this.expander = 
								new Playlist.PlaylistExpander(p.id, 
										p.name);
						if (this.expander != null) {
							final String[] filesArray = 
									r.getStringArray(filesResId);
							final String[] titlesArray = 
									r.getStringArray(titlesResId);
							final String[] descriptionsArray = 
									r.getStringArray(descriptionsResId);
							final String[] trackTypesArray = 
									r.getStringArray(trackTypesResId);
							this.expander.author = p.author;
							this.expander.category = p.category;
							this.expander.description = p.description;
							this.expander.artwork = p.artwork;
							p = this.expander.expand(
									filesArray, titlesArray, 
									descriptionsArray, trackTypesArray).build();
						} else {
							p = null;
						}
					} else {
						p = null;
					}
				} else {
					p = null;
				}
				// Checked after expand returns, so a cancelled expansion reports
				// CANCELLED_EXPANDING with the original id and publishes nothing.
				if (this.expander != null) {
					if (this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
				}
				// AudioService is handed the source playlist, the one from before expansion.
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(source);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (p != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one, so a later ACTION_SAVE writes
					// the expanded version.
					sharedPlaylist = p;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					localBroadcaster.sendBroadcast(broadcastIntent);
				}
				// Saving comes after the EXPANDED broadcast, so receivers get that first and then
				// either SAVED or ERROR.
				if (saveAfter) {
					savePlaylist(p, filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// May be null if nothing was loaded; savePlaylist turns that into ERROR_SAVING and
				// an error broadcast.
				final Playlist p = sharedPlaylist;
				// This will broadcast an error if it fails;
				// we're done here
				//
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action)){
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null on any failure, with the reason left in status. The age is the request start
	 * time minus the loader's timestamp; with a one-day limit, a file stamped two days back gives
	 * 172,800,000 > 86,400,000, so STALE. A timestamp in the future gives a negative age and is
	 * also STALE. On success it sets FRESH and tells AudioService before returning.
	 */
	private Playlist loadPlaylist(String filename, 
			long maxAgeMilliseconds) {
		this.loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// Taken before the load, so the age is measured from when the request began.
			long ms = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			long ageMilliseconds = ms - loader.timestamp;
			if (maxAgeMilliseconds > 0) {
				if (ageMilliseconds < 0 ||
						(ageMilliseconds > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			Playlist p = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(p);
			return p;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || 
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Saving goes through a new loader wrapping the playlist and stored in the loader field,
		// which a cancel can flag.
		this.loader = 
				new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
	}
	
	/**
	 * Every change is written with commit, a synchronous write, so getStatus from another
	 * component sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	
	/**
	 * Reads the preferences, not the field, so it works from any ContextWrapper without a service
	 * instance; it returns UNKNOWN when no status has been saved yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = 
				cw.getSharedPreferences(PREFERENCES_NAME, 
						MODE_PRIVATE);
		if (p != null) {
			final String value;
			if (p.contains(STATUS_KEY)) {
				value = 
					p.getString(STATUS_KEY,
							PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(value);
			}
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio445084_PlaylistManager.getStatus(cw);
		return (status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio445084_PlaylistManager.getStatus(cw);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = Audio445084_PlaylistManager.getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences p = 
				getSharedPreferences(PREFERENCES_NAME, 
						MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = 
			    	p.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends the current status name, so callers set the status before calling; the filename and id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}
	
	static Playlist getSharedPlaylist () {
		return sharedPlaylist;
	}
}

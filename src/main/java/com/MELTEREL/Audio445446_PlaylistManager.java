/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in
 * the volatile status field and in private SharedPreferences, so the static helpers can answer
 * busy queries from any context without a service instance. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which later expand and save requests read, so they need a prior
 * load or setCurrentPlaylist. Cancellation arrives through onStartCommand on the main thread,
 * where it flags the running loader or expander before the queued work checks it.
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

public class Audio445446_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and the static accessors; it is replaced on each successful load and
	 * again by the expanded list after an expand.
	 */
	private static Playlist		currentPlaylist;
	private volatile PlaylistStatus	status						= PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so once set it stays set for the life of this service instance.
	 */
	private volatile boolean	cancelRequested;
	
	/**
	 * Kept in fields so onStartCommand and onDestroy can mark the running job as cancelled from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio445446_PlaylistManager() {
		super("Audio445446_PlaylistManager");
	}
	
	/**
	 * Builds a load request whose max age of 0 switches off the staleness check in loadPlaylist; a
	 * request without that extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio445446_PlaylistManager.ACTION_PLAYLIST_LOAD, null, context,
				Audio445446_PlaylistManager.class);
		intent.putExtra(Audio445446_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio445446_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // 0: max age of loaded playlist is ignored.
		return intent;
	}
	
	/**
	 * Returns the playlist only when loading finished without cancel or failure and the data is
	 * fresh enough; otherwise it returns null, with status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING after a cancelled or failed load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		long dt;
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				dt = System.currentTimeMillis();
				this.loader.load(this, filename);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
					// dt becomes the age of the saved data: start time minus the loader's
					// timestamp. With maxAge 86400000 and data saved two days earlier, dt is
					// 172800000, so the playlist counts as stale; a negative dt, meaning a
					// timestamp in the future, is stale too.
					dt -= this.loader.timestamp;
					if ((maxAgeMillis > 0) && ((dt < 0) || (dt > maxAgeMillis))) {
						// Stale.
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Fresh.
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists, and before the loaded
						// broadcast goes out in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so callers outside the service see the last state written by
	 * setStatus; with no stored value it yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.MELTEREL.Audio445446.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.MELTEREL.Audio445446.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Writes pl to fn and then broadcasts either saved or error; a null playlist or a null or
	 * empty name fails at once with ERROR_SAVING and nothing is written.
	 */
	private void savePlaylist(Playlist pl, String fn) {
		if ((pl == null) || (fn == null) || "".equals(fn)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(fn, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping pl replaces the field, so a cancel that arrives during the
			// save reaches this loader.
			this.loader = new Playlist.PlaylistLoader(pl);
			if (this.loader != null) {
				try {
					this.loader.save(this, fn);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(fn);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(fn, null);
				}
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one per call in arrival order, so a load, expand and save sent in
		// that order run in sequence.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age: one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				final Playlist playlist = this.loadPlaylist(filename, maxAge);

				// Loading was cancelled.
				if (this.cancelRequested || ((this.loader != null) && this.loader.isCancelled())
						|| ((this.expander != null) && this.expander.isCancelled())) {
					// The check covers a cancel flagged before or during the load, and also an
					// expander left cancelled by an earlier expand request in this instance.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					// No valid, acceptable playlist. Not found, stale by age, data not read, etc.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				// We have a valid playlist. Make sure the playlist is announced.
				if (null != playlist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so receivers that call getCurrentPlaylist in
					// response see this playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever the last load, expand or setCurrentPlaylist left
				// here.
				Playlist baseList = currentPlaylist;
				Playlist expandedList = null;
				if (baseList == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				
				final String baseId = baseList.id;
				
				// Each array resource id defaults to 0 when its extra is missing.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check, so saving then depends only on the flag,
				// and savePlaylist reports ERROR_SAVING for the null name.
				final boolean saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources r = null;
				
				if (this.cancelRequested) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, baseList.id);
					return;
				} else if ((baseList == null) || (null == (r = getResources()))) {
					// Is not supposed to happen.
				} else {
					// The expander takes the base list's id and name, then its category,
					// description, author and artwork, and builds the new list from the four
					// parallel resource arrays.
					this.expander = new Playlist.PlaylistExpander(baseList.id, baseList.name);
					if (this.expander != null) {
						String[] filesList = r.getStringArray(filesId);
						String[] titlesList = r.getStringArray(titlesId);
						String[] descriptionsList = r.getStringArray(descriptionsId);
						String[] trackTypesList = r.getStringArray(trackTypesId);
						this.expander.category = baseList.category;
						this.expander.description = baseList.description;
						this.expander.author = baseList.author;
						this.expander.artwork = baseList.artwork;
						expandedList = this.expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
					}
				}

				// Expansion was cancelled.
				if ((this.expander != null) && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, baseId);
					return;
				}

				if (expandedList == null) {
					// No expanded playlist was built.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, baseId);
					return;
				}

				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the base list, not the expanded one, before
				// currentPlaylist is swapped.
				AudioService.onPlaylistExpanded(baseList);
				if (null != expandedList) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedList;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					// Saving runs inside the same intent, after the expanded broadcast, and writes
					// the list just stored in currentPlaylist.
					this.savePlaylist(expandedList, filename);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it holds nothing, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Always includes the current status name; filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy with an earlier intent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelRequested = true;
			// Set the internal state of a playlist loader to 'cancelled' so
			// that it terminates any ongoing loading or saving.
			if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		
		// The cancel intent is still handed to super for queueing, and onHandleIntent does nothing
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Each change is committed synchronously to SharedPreferences under the STATUS key that
	 * readStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.MELTEREL.Audio445446.PlaylistManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return Audio445446_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as busy loading as well as LOADING.
	 */
	static boolean isBusyLoading(ContextWrapper wrapper) {
		PlaylistStatus status = Audio445446_PlaylistManager.readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper wrapper) {
		PlaylistStatus status = Audio445446_PlaylistManager.readStatus(wrapper);
		// EXPANDING counts here too, since an expand request can end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast path relies on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel an ongoing read or write, unless a save is in progress.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Action strings share the prefix from getActionPrefix, while the extras use their own fixed
	 * prefix.
	 */
	public static final String ACTION_CANCEL					= getActionPrefix() + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOAD				= getActionPrefix() + "action.LOAD";
	public static final String ACTION_PLAYLIST_EXPAND			= getActionPrefix() + "action.EXPAND";
	public static final String ACTION_PLAYLIST_SAVE				= getActionPrefix() + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED			= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR					= getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME					= "com.MELTEREL.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS			= "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID				= "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID				= "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID			= "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID				= "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS						= "com.MELTEREL.PlaylistManager.extra.STATUS";
	
	/**
	 * Preference key for the persisted status; readStatus uses the same literal.
	 */
	public static final String STATUS							= "STATUS";

}

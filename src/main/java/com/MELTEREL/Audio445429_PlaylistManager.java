/*
 * Background service that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. onHandleIntent
 * dispatches on the intent action. A load reads a file through a PlaylistLoader and rejects a copy
 * that is too old. An expand builds a new playlist from four string-array resources plus the
 * current playlist's metadata, and a save writes the current playlist out. The result becomes the
 * static current playlist shared with other code, and every step records its status both in a
 * field and in SharedPreferences, where the static readers look.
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

public class Audio445429_PlaylistManager extends IntentService {
	
	/**
	 * These operations are kept in fields so that onStartCommand and onDestroy, on the main
	 * thread, can cancel them; volatile makes those writes visible to the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set only by a CANCEL intent in onStartCommand; load and expand check it after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate, which the service lifecycle runs before any onHandleIntent, so every
	 * broadcast helper can use it; broadcasts stay inside the app process.
	 */
	private LocalBroadcastManager broadcaster;
	
	// The playlist most recently loaded or expanded
	private static Playlist currentPlaylist;

	private final static String PREFERENCES = "com.MELTEREL.Audio445429.PlaylistManager";
	private final static String OK_ACTION_PREFIX = "com.MELTEREL.Audio445429.PlaylistManager.broadcast.";
	private final static String PLAYLIST_SAVED_BROADCAST_ACTION = OK_ACTION_PREFIX + "PLAYLIST_SAVED";
	private final static String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = OK_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_EXPANDED_BROADCAST_ACTION = OK_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private final static String PLAYLIST_LOADED_BROADCAST_ACTION = OK_ACTION_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Success and error broadcasts share one prefix string, so receivers tell them apart only by
	 * the suffix.
	 */
	private final static String ERROR_ACTION_PREFIX = "com.MELTEREL.Audio445429.PlaylistManager.broadcast.";
	private final static String PLAYLIST_ERROR_ACTION = ERROR_ACTION_PREFIX + "ERROR";	
	private final static String ACTION_PREFIX = "com.MELTEREL.Audio445429.PlaylistManager.action.";
	private final static String SAVE_PLAYLIST_ACTION = ACTION_PREFIX + "SAVE";
	private final static String LOAD_PLAYLIST_ACTION = ACTION_PREFIX + "LOAD";
	private final static String EXPAND_PLAYLIST_ACTION = ACTION_PREFIX + "EXPAND";
	private final static String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";
	private final static String EXTRA_PREFIX = "com.MELTEREL.PlaylistManager.extra.";
	private final static String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private final static String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private final static String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String STATUS_KEY = "STATUS";
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, the age limit when a load intent carries no
	 * max-age extra.
	 */
	private final static long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				long maxAge;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A null or empty name fails at once with ERROR_LOADING; the error broadcast
				// includes the filename extra only when the name is non-null.
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Any cancellation signal wins over the load result, whether it is the flag
					// from onStartCommand or a cancelled loader or expander.
					if (cancelled || ((playlistLoader!=null) && playlistLoader.isCancelled()) || ((playlistExpander!=null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// loadPlaylist has already set the reason, so this broadcast carries
						// STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed
						// without throwing.
						if (playlist==null) {
							Intent broadcastIntent = new Intent(); 
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(STATUS_EXTRA, status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcaster.sendBroadcast(broadcastIntent); 
						}
						else {
							setCurrentPlaylist(playlist);
							if (playlist != null) {
								sendPlaylistLoadedBroadcast(filename, playlist.id);
							}
						}
					}
				}
			}
			else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				Resources resources;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				// Expansion needs a playlist from an earlier load or expand; without one, the
				// error broadcast carries only the status.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// The ID is taken before expansion so that every later error broadcast names
					// the playlist being expanded.
					String playlistID = currentPlaylist.id;
					Playlist playlist = null;
					String filename;
					// Missing resource extras default to 0; each ID must name a string array for
					// the getStringArray calls below.
					int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;

					filename = intent.getStringExtra(FILENAME_EXTRA);
					boolean saveAfterExpanding = false;
					// Only an explicitly empty name skips reading the save flag; with a null name
					// the flag is still read, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist!=null && (resources  = getResources())!=null) {
						// The expander starts from the current playlist's ID and name and copies
						// its author, description, category and artwork, so the built playlist
						// keeps that metadata while expand supplies the tracks.
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (playlistExpander != null) {
							files = resources.getStringArray(filesResID);
							titles = resources.getStringArray(titlesResID);
							descriptions = resources.getStringArray(descriptionsResID);
							trackTypes = resources.getStringArray(trackTypesResID);
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.category = currentPlaylist.category;
							playlistExpander.artwork = currentPlaylist.artwork;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// Cancellation is checked again after the expand; the inner test stops a
					// cancel already reported at the top from being broadcast twice.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
					else {	
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the current playlist is replaced, so
							// it receives the playlist that was expanded from.
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (playlist != null) {
								setCurrentPlaylist(playlist);
								sendPlaylistExpandedBroadcast(playlist.id);
							}
						
							// Goes through savePlaylist, so the status moves on from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING, each with its own
							// broadcast.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
			}
			else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action)) {
				// Note: the actual cancellation here is handled in onStartCommand
			}
		}
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a saved copy of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio445429_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return loadIntent;
	}

	// Loads the playlist from the given file; returns null if it could not be loaded,
	// was cancelled, or is older than maxAge (a maxAge of 0 or less means no limit)
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader loader = playlistLoader;
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				// The time is taken before the load. With maxAge 86,400,000 and a timestamp two
				// days old, age is 172,800,000 and the result is STALE; a future timestamp gives a
				// negative age, which also counts as stale.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null without changing the status, which stays
				// LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel at the earliest opportunity, otherwise the command remains queued 
		// until any previous commands are complete
		if (intent !=null && CANCEL_ACTION.equals(intent.getAction())) {
			// The worker thread reads these during its current load or expand. The CANCEL intent
			// still goes to super and later reaches onHandleIntent, where it does nothing.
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

	private void sendPlaylistLoadedBroadcast(String filename, String playlistID) {
		Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		broadcaster.sendBroadcast(broadcastIntent); 
	}

	private void sendPlaylistExpandedBroadcast(String playlistID) {
		Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		broadcaster.sendBroadcast(broadcastIntent); 	
	}
	
	private void savePlaylist(Playlist playlist, String filename) {

		// Both a playlist and a non-empty filename are needed; any failure, including an
		// IOException from save, falls through to ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);	
			try {
				// The saving loader replaces playlistLoader, and while the status is SAVING,
				// onDestroy leaves it running.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) {
					// This leaves the status as SAVING
					return;
				}
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(broadcastIntent); 
	}

	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when nothing is stored; valueOf
	 * throws if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings;

		settings = context.getSharedPreferences(PREFERENCES, 0);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Broadcasts read the field and readStatus reads the preference, so callers set the status
	 * before broadcasting to make the broadcast carry the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference(STATUS_KEY, status);
	}
	
	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		settings = getSharedPreferences(PREFERENCES, 0);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent(); 
		broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}
		
		broadcaster.sendBroadcast(broadcastIntent); 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander!=null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	public Audio445429_PlaylistManager() {
		super("Audio445429_PlaylistManager");
	}

	/**
	 * Static, so the current playlist outlives each service instance and other classes in the
	 * package can see it.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last setStatus call made by any
	 * instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}
	
	public static String getPreferencePrefix() {
		return PREFERENCES + ".";
	}
}

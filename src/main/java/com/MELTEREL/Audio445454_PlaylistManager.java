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

/**
 * This service can be used to
 * 		load a saved playlist
 * 		expand a loaded playlist from string array resources
 * 		save a playlist
 * 		cancel any background playlist activities
 *
 * To load, expand, or save a playlist, start this service with an intent whose action is
 * com.MELTEREL.Audio445454.PlaylistManager.action.LOAD, EXPAND, or SAVE, respectively. 
 * EXPAND and SAVE always work on the most recently loaded or expanded playlist.
 *
 * To cancel currently running LOAD or EXPAND tasks, start this service with an action of
 * com.MELTEREL.Audio445454.PlaylistManager.action.CANCEL.
 *   
 * Use the static getCurrentPlaylist() method to return the most recently loaded playlist. This method can return null.
 *
 * Use the three "is..." static methods to test the status last saved in the preferences.
 * 
 * This service sends the following local broadcasts...
 *  com.MELTEREL.Audio445454.PlaylistManager.broadcast.ERROR - sent for any attempt to load, expand, or save the Playlist that fails
 *                                                        or is cancelled. The name of the status is contained in the associated 
 *                                                        com.MELTEREL.PlaylistManager.extra.STATUS.
 *  com.MELTEREL.Audio445454.PlaylistManager.broadcast.PLAYLIST_LOADED - if the playlist is successfully loaded, with the file name in
 *                                                        com.MELTEREL.PlaylistManager.extra.FILENAME and the playlist ID in
 *                                                        com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID.
 *  com.MELTEREL.Audio445454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED - if the playlist could not be loaded, with the status
 *                                                        and the file name.
 *  com.MELTEREL.Audio445454.PlaylistManager.broadcast.PLAYLIST_EXPANDED - if the playlist is successfully expanded, with the playlist ID in
 *                                                          com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID.  
 *  com.MELTEREL.Audio445454.PlaylistManager.broadcast.PLAYLIST_SAVED -    if the playlist is successfully saved, with the file name in
 *                                                          com.MELTEREL.PlaylistManager.extra.FILENAME.  
 */
public class Audio445454_PlaylistManager extends IntentService {
	protected static final String ACTION_PREFIX = "com.MELTEREL.Audio445454.PlaylistManager.";
	
	/**
	 * Action to load a playlist
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Action to expand the loaded playlist
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Action to save the playlist
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Action to cancel loading and expanding
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Intent reply that the playlist has been succesfully loaded 
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Intent reply that the playlist has been succesfully expanded 
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Intent reply that the playlist has been succesfully saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Intent reply that the playlist was not loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Intent reply of an error 
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Intent filename extra 
	 */
	public static final String EXTRA_FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
	/**
	 * Intent status extra
	 */
	public static final String EXTRA_STATUS 		= "com.MELTEREL.PlaylistManager.extra.STATUS";
	/**
	 * ID of the playlist when it's broadcast
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
	
	
	public static final String EXTRA_MAX_AGE_MILLISECS	= "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ID of the track files to work with
	 */
	public static final String EXTRA_FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Resource ID of the titles to work with
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Resource ID of the descriptions to work with
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource ID of the track types to work with
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared by every instance and by the static getters, and replaced on each successful load or
	 * expand. It may be null before the first load.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand on the main thread cancels them while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The in-memory copy of the status. setStatus keeps it equal to the persisted copy, which the
	 * static is... methods read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile boolean cancelRequested = false;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio445454_PlaylistManager() {
		super("Audio445454_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load the given playlist file
	 * without a maximum age.
	 * 
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context launchingContext, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, launchingContext, Audio445454_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * @param fileName the filename of the playlist to load
	 * @param milliseconds the maximum age to load
	 * @return Playlist the loaded playlist or null
	 */
	private Playlist loadPlaylist(String fileName, long milliseconds) {
		Playlist result = null;
		
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// The time is read before loading, so the age is measured from when the request
				// began, not from when the read ended.
				long now = System.currentTimeMillis();
				playlistIo.load(this, fileName);
				// A cancelled or failed load leaves the status at LOADING. The caller then
				// reports it through cancelRequested or the loader's flag.
				if(playlistIo.isCancelled() || playlistIo.hasFailed()) {
					// the loading was cancelled or failed
					result = null;
				}
				else {
					long age = now - playlistIo.timestamp;
					
					// A timestamp in the future (age < 0) is also stale. For example, with a limit
					// of 86,400,000 ms, a file saved 90,000,000 ms ago is rejected. A limit of 0
					// or less accepts any age.
					if (milliseconds > 0 && (age < 0 || age > milliseconds)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else {
						// get the playlist from the loader
						result = playlistIo.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist here. currentPlaylist is only
						// set later, by the caller, and only if no cancel was seen.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.MELTEREL.Audio445454.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// valueOf throws if the stored name matches no PlaylistStatus constant.
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio445454_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name or a null playlist fails before any I/O. The error broadcast
		// then carries the ERROR_SAVING status.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistIo = new Playlist.PlaylistLoader(playlist);
		if (playlistIo != null) {
			try {
				playlistIo.save(this, fileName);
				// The status becomes SAVED only after save returns without throwing. An
				// IOException falls through to ERROR_SAVING below.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(Audio445454_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio445454_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.MELTEREL.Audio445454.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes at once, so a status read straight after, from another
				// component, sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio445454_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio445454_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(Audio445454_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Audio445454_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context This is the context you are running in
	 * @return the isExpanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context This is the context you are running in
	 * @return the isLoading or isExpanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context This is the context you are running in
	 * @return the isSaving or isExpanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so that destroying the service does not cut a save
		// short. Only load work is cancelled here.
		if ((status != PlaylistStatus.SAVING) && (playlistIo != null)) {
			if (playlistIo.isPending() || playlistIo.isRunning()) {
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Unlike the loader, the expander is cancelled even while a save is running, because the
		// save path never uses it.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 * 
	 * In this method, if a new intent is received it is queued for execution
	 * after the current intent has completed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day. createLoadIntent passes 0, which turns off
				// the age check in loadPlaylist.
				long milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else {
					playlist = loadPlaylist(fileName, milliseconds);
				}
				
				// The cancel flag is checked before the result, so a playlist that loaded fully is
				// still dropped and reported as cancelled if CANCEL came during the load.
				if (cancelRequested || ((playlistIo != null) && playlistIo.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					// can happen if a LOAD or EXPAND action is immediately followed by a CANCEL action
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);				
				}
				else if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Audio445454_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(Audio445454_PlaylistManager.EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(Audio445454_PlaylistManager.EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				else {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(Audio445454_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio445454_PlaylistManager.currentPlaylist=playlist;
						loadedIntent.putExtra(Audio445454_PlaylistManager.EXTRA_FILENAME, fileName);
						loadedIntent.putExtra(Audio445454_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// the current playlist is expected to be the unexpanded version
				Playlist collapsed = getCurrentPlaylist();
				if (collapsed == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so that the later error broadcasts can still name the collapsed
				// playlist.
				String collapsedPlaylistId = collapsed.id;
				Playlist expanded = null;
				
				// A resource id of 0 here makes getStringArray throw Resources.NotFoundException.
				// Nothing in this method catches it.
				int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test. savePlaylist then rejects it and sends an
				// error broadcast after the successful expand.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsed.id);				
					return;
				}
				else if (collapsed != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(collapsed.id, collapsed.name);
						if (expander != null) {
							String[] filePaths = resources.getStringArray(fileResourceId);
							String[] trackTitles = resources.getStringArray(titleResourceId);
							String[] trackDescriptions = resources.getStringArray(descriptionResourceId);
							String[] trackTypes = resources.getStringArray(trackTypeResourceId);
							
							expander.author = collapsed.author;

							expander.artwork = collapsed.artwork;
							expander.description = collapsed.description;
							expander.category = collapsed.category;
							expanded = expander
								.expand(filePaths, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}

				if ((expander != null) && expander.isCancelled()) {
					// can happen if a LOAD or EXPAND action is immediately followed by a CANCEL action
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, collapsedPlaylistId);				
				}
				else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The collapsed playlist is passed here, not the expanded one, even though
					// currentPlaylist is set to the expanded one below.
					AudioService.onPlaylistExpanded(collapsed);
					if (expanded != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(Audio445454_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio445454_PlaylistManager.currentPlaylist = expanded;
						expandedIntent.putExtra(Audio445454_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// The save runs only after the expanded broadcast, so listeners get EXPANDED
					// and then SAVED or ERROR, in that order.
					if (saveAfterExpanding) {
						savePlaylist(expanded, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, collapsedPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever getCurrentPlaylist holds, which may be the loaded or the
				// expanded playlist. If it is null, savePlaylist reports ERROR_SAVING.
				Playlist unexpanded = getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(unexpanded, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * CANCEL is acted on here, on the main thread, so it reaches the running task at once. It is
	 * still passed to super, so it is also queued and then ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// intercept CANCEL in onStartCommand() so the running task is cancelled
		// without waiting in the IntentService's queue
		if (intent != null) {
			String action = intent.getAction();
			if (Audio445454_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// This flag is only set and never cleared, so once CANCEL arrives, every later
				// LOAD or EXPAND this instance handles reports cancelled. A fresh instance starts
				// with it false.
				cancelRequested = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf() only stops the service after the queued intents have been handled, so
				// later LOAD, EXPAND or SAVE requests still run and see cancelRequested.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}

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

// Helper class for Audio445761. Performs asynchronous loading, expanding and saving of playlists. 

public class Audio445761_PlaylistManager extends IntentService 
{
	// Actions
	private static final String LOAD_ACTION = "com.MELTEREL.Audio445761.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.MELTEREL.Audio445761.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.MELTEREL.Audio445761.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.MELTEREL.Audio445761.PlaylistManager.action.CANCEL";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.MELTEREL.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcasts
	private static final String PLAYLIST_SAVED_ACTION = "com.MELTEREL.Audio445761.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_BROADCAST_ERROR = "com.MELTEREL.Audio445761.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_LOADED_ACTION = "com.MELTEREL.Audio445761.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = "com.MELTEREL.Audio445761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.MELTEREL.Audio445761.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Preferences
	private static final String PREFS_G = "com.MELTEREL.Audio445761.PlaylistManager";
	private static final String PREFS_PLAYLIST_STATUS = "STATUS";
	
	// Default maximum age of a stored playlist (one day)
	private static final long DEFAULT_MAX_AGE_SECS = 86400L;
	
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Flags
	private volatile boolean cancelled;
	
	// Inter-activity broadcasts
	private LocalBroadcastManager broadcaster;
	
	// Loader and expander
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander;

	// Currently loaded playlist, supplied to clients of the service, static so that it is always accessible
	private static Playlist currentPlaylist;
	
	
	// Make an Intent to pass to the service
	static Intent createLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio445761_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 accepts the stored playlist whatever its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Common prefix of the service's action and broadcast names
	public static String getNamePrefix ()
	{
		return "com.MELTEREL.Audio445761.PlaylistManager.";
	}
	
	// Load the playlist from the named file; null if it is stale, missing or unreadable
	private Playlist loadPlaylist (String filename, long target)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			
			try {	
				long now = System.currentTimeMillis();
				
				// Read the playlist
				loader.load(this, filename);

				// Confirm that it was loaded successfully
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Age of the playlist in milliseconds (could be -ve)
					long age = now - loader.timestamp;
					
					// A positive target is the maximum acceptable age
					if (target > 0) {
					
						// If it is older than the target age
						if ((age < 0) || (age > target)) {
							// It is too old
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					
					// Get the playlist
					playlist = loader.getPlaylist(this);
					
					// Fresh & loaded
					setStatus(PlaylistStatus.FRESH);
					// The service is told before the LOADED broadcast, which is sent by
					// onHandleIntent after this returns.
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (FileNotFoundException e) {
				// Not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Error loading
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	private void savePlaylist (Playlist playlist, String filename)
	{		
		// Check for errors
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Tell listeners
		setStatus(PlaylistStatus.SAVING);

		// Make a loader...
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {	
			// ...and save the playlist
			loader.save(this, filename);
			// Saved successfully
			setStatus(PlaylistStatus.SAVED);
			// Tell listeners
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
		
	// Status
	
	static PlaylistStatus readStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_G, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_PLAYLIST_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(
						prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREFS_PLAYLIST_STATUS, status);
	}
	
	private void writeStatus (String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_G, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right afterwards sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	// Playlist access
	
	// Currently loaded playlist, supplied to clients of the service, static so that it is always accessible
	static Playlist getCurrentPlaylist () { return currentPlaylist; }
	static void setCurrentPlaylist (Playlist playlist) { currentPlaylist = playlist; }

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus loadstatus = readStatus(context);
		return (loadstatus == PlaylistStatus.LOADING || loadstatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding (ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus loadstatus = readStatus(context);
		return (loadstatus == PlaylistStatus.SAVING || loadstatus == PlaylistStatus.EXPANDING);
	}
	
	// Inter-activity broadcasts
	
	private void broadcastSaved (String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError (String filename, String playlist)
	{
		Intent intent = new Intent();
		// Error
		intent.setAction(PLAYLIST_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so setStatus must be called before this to report the right
		// cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	
	
	// LoadPlaylistService methods
	
	public Audio445761_PlaylistManager () 
	{
		super("Audio445761_PlaylistManager");
	}

	@Override
	public void onCreate ()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	// Cancel any loading or expanding that's in progress when destroyed
	@Override
	public void onDestroy ()
	{
		// Cancel the loader unless it is saving
		// Saved files should be left untouched
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel the expander if it is running
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
    // Invoked asynchronously when startService(Intent theIntent) has been called.
	@Override
	protected void onHandleIntent (Intent intent) 
	{
		if (intent == null) { 
			return;
		}
		
		String action = intent.getAction();
		
		// Dispatch on the requested action
		if (LOAD_ACTION.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			// Read the parameters
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the max-age extra a stored playlist older than a day (86400 s, 86,400,000
			// ms) is rejected as stale; createLoadIntent passes 0, which disables the age check.
			long target = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_SECS * 1000L);
			// Call the loader to do the work
			if ((filename != null) && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, target);
				// Check for cancellation before setting status
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// This broadcast posts the loaded playlist to listeners
					if (playlist != null) {
						Intent intent_ = new Intent();
						intent_.setAction(PLAYLIST_LOADED_ACTION);
						intent_.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only after the cancellation check, so a
						// cancelled load leaves the previous playlist in place.
						currentPlaylist = playlist;
						intent_.putExtra(EXTRA_FILENAME, filename);
						intent_.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intent_);
					}
				} else {
					Intent intent_ = new Intent();
					// Couldn't get playlist
					intent_.setAction(PLAYLIST_NOT_LOADED_ACTION);
					intent_.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
					// so listeners can tell why nothing was loaded.
					intent_.putExtra(EXTRA_STATUS, status.name());
					intent_.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent_);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}	
		} 
		
		else if (EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Get the info to pass to the expander
			Playlist playlist = currentPlaylist;
			Playlist expandedplaylist = null;
			String expandedid = null;
			if (playlist != null) {
				expandedid = playlist.id;
				
				// Read parameters
				int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
			
				// Save after? 
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename is not caught here, since "".equals(null) is false; only an
				// empty name switches saving off.
				boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// Check for cancellation
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					// Check for resources
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							// Retrieve the files, titles, descriptions and track types from arrays whose resource IDs have been passed in
							String[] files = res.getStringArray(filesresid);
							String[] titles = res.getStringArray(titlesresid);
							String[] descriptions = res.getStringArray(descsresid);
							String[] types = res.getStringArray(typesresid);
							
							// Pass the stored items on to the expander
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expandedplaylist = expander
									// Pass the info to the expander method
									.expand(files, titles, descriptions, types)
									// Call the expander
									.build();
						}
					}
				}


				// Check for cancellation before setting status
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedid);
					return;
				}
				
				// Set status
				if (expandedplaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedid);
					return;
				}	
				
				// Broadcast the expanded playlist
				if (expandedplaylist != null) {
					Intent intent_ = new Intent();
					intent_.setAction(PLAYLIST_EXPANDED_ACTION);
					intent_.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The expanded playlist replaces the static current one before listeners are
					// told, so getCurrentPlaylist already returns it when they react.
					currentPlaylist = expandedplaylist;
					intent_.putExtra(EXTRA_PLAYLIST_ID, expandedplaylist.id);
					broadcaster.sendBroadcast(intent_);
				}
				
				// If we are to save it, save it.
				if (save) {
					// savePlaylist broadcasts when finished
					savePlaylist(expandedplaylist, filename);
					// Return here so the save's own SAVED or ERROR_SAVING status stands as the
					// final one.
					return;
				} 
				
				// Not saving, so all finished expanding
			} else {
				// No current playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} 

		else if (SAVE_ACTION.equals(action)) {
			// savePlaylist sets SAVING again itself; status is set here so isSavingOrExpanding
			// reports true from the moment the intent is handled.
			setStatus(PlaylistStatus.SAVING);
			// Save any playlist (permanent or temporary)
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		
		// Note: CANCEL doesn't need to be processed here, but only in onStartCommand
		else if (CANCEL_ACTION.equals(action)) {
		}
	}
		
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Process cancellation as soon as we know
		if ((intent != null)  && CANCEL_ACTION.equals(intent.getAction())) {
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker, so
			// these flags reach a job already in progress; the CANCEL intent is still queued but
			// does nothing.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service once the cancel is flagged; onDestroy cancels the loader and
			// expander again if they are still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

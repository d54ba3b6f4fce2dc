/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps one static current playlist that every instance and caller shares. Each step records a
 * PlaylistStatus twice: in a volatile field that broadcasts read, and in SharedPreferences so
 * other components can query it through getStatus and the is… helpers. Outcomes go out as local
 * broadcasts (loaded, not loaded, expanded, saved, error) that carry the status name and the
 * filename or id. A cancel request is handled on the main thread in onStartCommand while
 * onHandleIntent may still be working; onHandleIntent checks the flag and the loader and expander
 * state after the work to pick the cancelled outcome. EXPAND and SAVE act on the current playlist,
 * so a successful LOAD or a call to setCurrentPlaylist must come first.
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

public class Audio445111_PlaylistManager extends IntentService
{ 
	/**
	 * Static, so it outlives each service instance; it is replaced only by a successful load or
	 * expand, or by setCurrentPlaylist, and it is null until then.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread and read on the worker thread; it is only ever set to true, so it
	 * stays set for the rest of this instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Shared by loading and saving; each loadPlaylist or savePlaylist call replaces it, so
	 * cancellation always targets the latest one.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager localBroadcastManager;

	public Audio445111_PlaylistManager() {
		super("Audio445111_PlaylistManager");
	}

	/* Builds a LOAD request that accepts a playlist of any age. */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio445111_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, filename);
		intent.putExtra(MAX_AGE_KEY, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast method depends on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		/* Interrupt our playlistLoader. */
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isRunning()) || (playlistLoader.isPending()))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		/* If we're expanding a playlist, cancel the playlistExpander. */
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (CANCEL_FOREGROUND_MANAGER_ACTION.equals(action)) {
				cancelled = true;
				/* Interrupt our playlistLoader. */
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				/* If we're expanding a playlist, cancel the playlistExpander. */
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also triggers onDestroy, which repeats the loader and
				// expander checks.
				stopSelf();
			}
		}
		// The cancel intent is still queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
            	// Stored first so that isLoadingOrExpanding reports true for the whole load.
            	updateStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(FILENAME_KEY);
            	// 86400000 ms is one day, used only when the extra is absent.
            	long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_KEY, 86400000L);
                            	
            	// A null filename gives an error broadcast with no filename extra; an empty one
            	// sends "" as the filename.
            	if ((filename == null) || ("".equals(filename))) {
            		/* filename is missing. Can't continue. */
	        		updateStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
    			} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist that loaded just as
					// the cancel arrived is discarded and does not become current.
					if ((cancelled == true) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);			
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS_KEY, status.name());
						broadcastIntent.putExtra(FILENAME_KEY, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
	        		} else if (playlist != null) {
						/* The playlist has loaded; make it current and announce it. */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers that call getCurrentPlaylist see the new
						// playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME_KEY, filename);
						broadcastIntent.putExtra(ID_KEY, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
	        		}
    			}
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);

            	Playlist result = null;
            	// Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
            	// during expansion.
            	Playlist playlist = currentPlaylist;
            
	    		/* If a playlist is not already loaded, it's an error. */
	    		if (playlist == null) {
	        		updateStatus(PlaylistStatus.ERROR_EXPANDING);

	            	broadcastError(null, null);
	    		} else {
	    			String playlistID = playlist.id;
		            /* Resource IDs of the parallel string arrays the playlist is expanded from. */
				    int fileID = intent.getIntExtra(FILES_RES_ID_KEY, 0);
				    int titleID = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
				    int descriptionID = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
				    int trackTypeID = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					String dbFilename = intent.getStringExtra(FILENAME_KEY); /* File to save the expanded playlist to. */
					boolean saveAfterExpanding = false;
					// Only an empty filename turns saving off here; a null one still reads the
					// flag, and savePlaylist then ends with ERROR_SAVING.
					if (!"".equals(dbFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
					}
					
					// Checked before building an expander, so no expansion work runs after a
					// cancel.
					if (cancelled == true) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						/* Get the array XML resources to be expanded. */
						Resources res = getResources();
						if (res != null) {
							// Built from the id and name only; the other metadata is copied next
							// so that build() keeps it.
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.artwork = playlist.artwork;
								result = playlistExpander.expand(res.getStringArray(fileID),
										  					res.getStringArray(titleID),
										  					res.getStringArray(descriptionID),
										  					res.getStringArray(trackTypeID))
										    	.build();
							}
						}
					}
							
					// Cancellation wins over a non-null result, so a cancelled expansion is never
					// made current.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						/* The expansion was cancelled. */
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	    broadcastError(null, playlistID);
						return;
					} else if (result != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist as it was before expansion, not
						// result.
						AudioService.onPlaylistExpanded(playlist);
						
						if (result != null) {
							/* The expanded playlist becomes current and is announced. */
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = result;
							broadcastIntent.putExtra(ID_KEY, result.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs after the expanded broadcast; savePlaylist sends its own saved or
						// error broadcast and overwrites EXPANDED with SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							/* Save the expanded playlist to the chosen file. */
							savePlaylist(result, dbFilename);
						}
					} else {
						// Reached when no result was built, for example when getResources returned
						// null.
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
				    }	
	    		}
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
            	updateStatus(PlaylistStatus.SAVING);
            	
            	// A null current playlist or a missing filename ends as ERROR_SAVING with an error
            	// broadcast.
            	savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_KEY));
            } else if (CANCEL_FOREGROUND_MANAGER_ACTION.equals(action)) {
                /* Handled in onStartCommand(). */
            }
        }
    }
	
	/**
	 * Returns the loaded playlist or null and sets a status on most exits; a cancelled or failed
	 * load returns null without changing it, and the caller tells cancellation apart through
	 * isCancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist result = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader == null) return null;
    	
    	try {
			// Taken before loading, so time spent in load does not count toward the playlist's
			// age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) return null;
			
	        long previousSaveTime = playlistLoader.timestamp;
	        // Example: now 10,000,000 and timestamp 9,000,000 give an age of 1,000,000, within one
	        // day, so the result is FRESH; a timestamp of 11,000,000 gives a negative age and
	        // STALE.
	        long playlistAge = now - previousSaveTime;
	        /* A positive maxAgeMilliSecs rejects playlists that are older than that or dated in the future. */
	        if ((maxAgeMilliSecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs))) {
	        	updateStatus(PlaylistStatus.STALE);
	        	return null;
	        } else {
		        result = playlistLoader.getPlaylist(this);
			    updateStatus(PlaylistStatus.FRESH);
			    
			    // AudioService is told on the worker thread, before the loaded broadcast goes out.
			    AudioService.onPlaylistLoaded(result);
	        }
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
			return null;
	    }
		
		return result;
    }
    
    /**
     * Always ends in exactly one broadcast: saved on success, or an error with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean saved = false;

    	if (playlist != null) {
    		if ((filename != null) && (!"".equals(filename))) {
    	    	updateStatus(PlaylistStatus.SAVING);
    	    	
		    	// Replacing the field makes onDestroy and cancel see the saving loader; onDestroy
		    	// leaves it alone while the status is SAVING.
		    	playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) return;
				
				try {
					playlistLoader.save(this, filename);
					// Set only after save returns without throwing.
					saved = true;
					updateStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    	if (saved) {
    		broadcastPlaylistSaved(filename);
    	} else {
    		// Covers a null playlist, a null or empty filename, and an IOException from save.
    		updateStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
    	}
    }
    
    /**
     * The field is written before the preferences, so a broadcast sent next carries the new name.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STATUS_KEY, newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_KEY, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
    }
	
    /**
     * Null filename or id extras are left out; the status comes from the field, so callers update
     * it first.
     */
    private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_KEY, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_KEY, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(ID_KEY, id);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Null until a load, an expand or setCurrentPlaylist has supplied a playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * commit writes synchronously on the calling thread, so getStatus in another component sees
     * the value once this returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences settings = this.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    	if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
		       	editor.commit();
			}
		}
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; otherwise it returns the last value any
     * instance wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 

        SharedPreferences settings = (c).getSharedPreferences(Audio445111_PlaylistManager.PREFERENCES_KEY, Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains(Audio445111_PlaylistManager.PREFS_STATUS_KEY))) {
        	String statusString = settings.getString(Audio445111_PlaylistManager.PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusString);
        }
        
        return status;
	}
    
	/**
	 * True only when the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper c) {
		boolean result = true;
		
		PlaylistStatus status = getStatus(c);
		if (status != PlaylistStatus.EXPANDING) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * True only for LOADING or EXPANDING; a stored SAVING or any result status gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		boolean result = true;
		
		PlaylistStatus status = getStatus(c);
		if ((status != PlaylistStatus.LOADING) && (status != PlaylistStatus.EXPANDING)) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * True only for SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		boolean result = true;
		
		PlaylistStatus status = getStatus(c);
		if ((status != PlaylistStatus.SAVING) && (status != PlaylistStatus.EXPANDING)) {
			result = false;
		}
		
		return result;
	}

	/**
	 * Lets receivers match every action and broadcast name by this shared prefix.
	 */
	public static String getActionPrefix() {
		return BASE;
	}
	
	private static final String BASE = "com.MELTEREL.Audio445111.PlaylistManager.";
	public static final String LOAD_PLAYLIST_ACTION = BASE + "action.LOAD";
	public static final String EXPAND_PLAYLIST_ACTION = BASE + "action.EXPAND";
	public static final String SAVE_PLAYLIST_ACTION = BASE + "action.SAVE";
	public static final String CANCEL_FOREGROUND_MANAGER_ACTION = BASE + "action.CANCEL";

	
	/* Broadcasts */
	public static final String ACTION_PLAYLIST_LOADED = BASE + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BASE + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BASE + "broadcast.ERROR";
	
	/* Extras use a shorter prefix than the actions. */
	private static final String EXTRA_BASE = "com.MELTEREL.PlaylistManager.";
	private static final String FILENAME_KEY = EXTRA_BASE + "extra.FILENAME";
	private static final String ID_KEY = EXTRA_BASE + "extra.PLAYLIST_ID";
	private static final String MAX_AGE_KEY = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_KEY = EXTRA_BASE + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = EXTRA_BASE + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_KEY = EXTRA_BASE + "extra.STATUS";
	/**
	 * Name of the preferences file; PREFS_STATUS_KEY is the single key stored in it.
	 */
	private static final String PREFERENCES_KEY = "com.MELTEREL.Audio445111.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
}

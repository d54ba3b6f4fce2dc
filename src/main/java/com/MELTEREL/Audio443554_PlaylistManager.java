/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. A
 * CANCEL request is acted on in onStartCommand, on the main thread, by setting volatile flags that
 * the worker reads. Every status change goes through setStatus, which also writes it to private
 * SharedPreferences, so the static helpers can report progress to other components. The playlist
 * in use lives in a static field that LOAD replaces and that EXPAND and SAVE read. Results go out
 * as LocalBroadcastManager broadcasts, so onCreate must set broadcastManager before any request is
 * handled.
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


/**
 * An {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio443554_PlaylistManager extends IntentService {
	
	
	/**
	 * This flag is set to true only by CANCEL and is never reset, so after a cancel every later
	 * LOAD or EXPAND handled by this instance reports cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * This is the in-memory copy of the status; setStatus keeps it equal to the value stored in
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The expander is kept so that CANCEL and onDestroy can stop an expansion that is running.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * The loader is replaced on every load and every save, and is kept so that CANCEL and
	 * onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * This field is static, so it is shared by every instance of the service and outlives one
	 * instance for as long as the process runs.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The name passed to the superclass names the worker thread.
	 */
	public Audio443554_PlaylistManager() {
		super("Audio443554_PlaylistManager");
	}
	
	
	/**
	 * Returns a {@link #LOAD} {@link Intent} with appropriate extra
	 * data already added.
	 * 
	 * @param context The {@link Context} to use for creating the {@link Intent}
	 *
	 * @return An {@link Intent} that can be passed to {@link Context#startService(Intent)}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(LOAD, null, context, Audio443554_PlaylistManager.class);
		// Add filename from which to load
		i.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
		// A max age of zero disables the staleness check
		i.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return i;
	}

	
	/**
	 * This returns UNKNOWN when nothing has been stored yet, and enum valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This is the same private preferences file that putStatus writes, and mode 0 is
		// MODE_PRIVATE.
		SharedPreferences prefs = wrapper.getSharedPreferences("com.MELTEREL.Audio443554.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String name = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}
	
	
	/**
	 * The field is set before it is persisted, so broadcastError, which reads the field, always
	 * sends the status just set.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		this.putStatus(STATUS, this.status);
	}
	
	
    /**
     * The status is always included in the broadcast, while the filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_ERROR);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", this.status.name());
    	if (filename != null) {
    		i.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		i.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	this.broadcastManager.sendBroadcast(i);
    }
	
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.MELTEREL.Audio443554.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously on the worker thread, and its boolean result is
				// ignored here.
				e.commit();
			}
		}	
	}

	
    private void broadcastPlaylistSaved(String filename) {
    	Intent i = new Intent();
    	i.setAction(BROADCAST_PLAYLIST_SAVED);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
    	this.broadcastManager.sendBroadcast(i);
    }
    
    
    static void setCurrentPlaylist(Playlist value) {
    	Audio443554_PlaylistManager.currentPlaylist = value;
    }
    
    
    static Playlist getCurrentPlaylist() {
    	return Audio443554_PlaylistManager.currentPlaylist;
    }
    

    
    /**
     * A null or empty filename, a null playlist or an IOException all end in ERROR_SAVING. Success
     * sets SAVED and sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
				}
			}

		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
		}
		// One check here sends the error broadcast for both failure paths.
		if (this.status == PlaylistStatus.ERROR_SAVING) {
			this.broadcastError(filename, null);
		}
    }

    
    
    /**
     * This returns a playlist only if the loader finished without being cancelled or failing, and
     * the data is fresh enough; otherwise it returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long t1 = System.currentTimeMillis();
				this.loader.load(this, filename);
				// When the loader was cancelled or failed, the status is left as the LOADING set
				// by onHandleIntent.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// The age is the time taken before loading minus the loader's timestamp. For
					// example, with maxAge 86400000 and a timestamp 25 hours old, t2 is 90000000
					// and the status becomes STALE. A timestamp in the future (t2 < 0) also counts
					// as stale, and a maxAge of 0 turns the check off.
					long t2 = t1 - this.loader.timestamp;
					if (maxAgeMilliseconds > 0 && (t2 < 0 || t2 > maxAgeMilliseconds)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService receives the loaded playlist directly, before
						// onHandleIntent stores it as the current playlist.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
    }
    
	
	public static String getPreferencesPrefix() {
		return "com.MELTEREL.Audio443554.PlaylistManager.";
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return Audio443554_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * EXPANDING counts as loading here, and it also counts as saving in isSaving below.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus value = Audio443554_PlaylistManager.getStatus(context);
		return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus value = Audio443554_PlaylistManager.getStatus(context);
		return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
	}
	
	
	
    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager.getInstance returns a process-wide instance, so these broadcasts
        // reach only receivers in the same process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()  {
    	// A save in progress is left to finish; otherwise a loader that is running or pending is
    	// cancelled by setting its state directly.
    	if (this.status != PlaylistStatus.SAVING && this.loader != null) {
	    	if (this.loader.isRunning() || this.loader.isPending()) {
	    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (this.expander != null) {
    		if (this.expander.isRunning() || this.expander.isPending()) {
    			this.expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    
    /**
     * Handles the LOAD, EXPAND and SAVE actions; CANCEL is handled
     * in {@link #onStartCommand(Intent, int, int)}.
     */
        
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one queued intent at a time, and
        // it may receive null.
        if (intent != null) {
        	String action = intent.getAction();
        	if (LOAD.equals(action)) {
        		this.setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
        		// Default of 24 hrs
        		long maxAge = intent.getLongExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", 24l * 60l * 60l * 1000l);
        		if (filename != null && !"".equals(filename)) {
        			Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
        			// Cancellation is checked after the load returns, and it can come from CANCEL,
        			// from the loader, or from an expander left over from an earlier EXPAND in
        			// this instance.
        			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
        				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
        				this.broadcastError(filename, null);
        			} else {
        				// A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and a failed
        				// loader, and the status in the NOT_LOADED broadcast tells receivers which
        				// one occurred.
        				if (loadedPlaylist != null) {
        					setCurrentPlaylist(loadedPlaylist);
        					Playlist playlist = Audio443554_PlaylistManager.getCurrentPlaylist();
                        	if (playlist != null) {
                        		Intent j = new Intent();
                        		j.setAction(BROADCAST_PLAYLIST_LOADED);
                        		j.addCategory(Intent.CATEGORY_DEFAULT);
                            	j.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
                            	j.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            	broadcastManager.sendBroadcast(j);
                        	}
        				} else {
        					Intent j = new Intent();
                    		j.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    		j.addCategory(Intent.CATEGORY_DEFAULT);
                    		j.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", this.status.name());
                    		j.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
                			broadcastManager.sendBroadcast(j);
        				}
        			}
        		} else {
        			this.setStatus(PlaylistStatus.ERROR_LOADING);
    				this.broadcastError(filename, null);
        		}
        	} else if (EXPAND.equals(action)) {
        		// EXPAND needs a current playlist set by an earlier LOAD; if there is none, the
        		// result is ERROR_EXPANDING with no ids.
        		this.setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = Audio443554_PlaylistManager.getCurrentPlaylist();
        		if (playlist != null) {
        			String playlistId = playlist.id;
	        		Playlist newPlaylist = null;
	        		// If one of these four extras is missing it reads as 0, and
	        		// Resources.getStringArray throws NotFoundException for id 0, so callers must
	        		// supply all four.
	        		int filesResourceId = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", 0);
	        		int titlesResourceId = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		int descriptionsResourceId = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		int trackTypesResourceId = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
	        		// Saving after the expansion needs the flag set and a filename that is not
	        		// empty; a missing filename passes this test, but savePlaylist then reports
	        		// ERROR_SAVING.
	        		boolean save = !"".equals(filename) && intent.getBooleanExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		if (this.cancelled) {
	        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			this.broadcastError(null, playlist.id);
	        			return;
	        		} else {
	        			if (playlist != null) {
		        			Resources res = this.getResources();
		         			if (res != null) {
		        				// The new expander takes the id and name of the current playlist,
		        				// and the lines below copy its author, category, description and
		        				// artwork.
		        				this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		        				if (expander != null) {
			        				String[] sourceFiles = res.getStringArray(filesResourceId);
			        				String[] sourceTitles = res.getStringArray(titlesResourceId);
			        				String[] sourceDescriptions = res.getStringArray(descriptionsResourceId);
			        				String[] sourceTrackTypes = res.getStringArray(trackTypesResourceId);
			        				expander.author = playlist.author;
			        				expander.category = playlist.category;
			        				expander.description = playlist.description;
			        				expander.artwork = playlist.artwork;
			        				newPlaylist = expander.expand(sourceFiles, sourceTitles, sourceDescriptions, sourceTrackTypes).build();
		        				}
		        			}
	        			}
	        		}
        			if (this.expander != null && this.expander.isCancelled()) {
        				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			this.broadcastError(null, playlistId);
	        		} else if (newPlaylist != null) {
	        			this.setStatus(PlaylistStatus.EXPANDED);
	        			AudioService.onPlaylistExpanded(Audio443554_PlaylistManager.getCurrentPlaylist());
	                	if (newPlaylist != null) {
                    		Intent j = new Intent();
                    		j.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    		j.addCategory(Intent.CATEGORY_DEFAULT);
                    		// The current playlist is replaced before the broadcast is sent, so
                    		// receivers that call getCurrentPlaylist get the expanded playlist.
                    		setCurrentPlaylist(newPlaylist);
                        	j.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    		broadcastManager.sendBroadcast(j);
                    	}
	        			// The save runs after the expanded broadcast, so the stored status moves
	        			// on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	        			if (save) {
	        				this.savePlaylist(newPlaylist, filename);
	        			}
	        		} else {
	        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			this.broadcastError(null, playlistId);
	        		}
        		} else {
        			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        			this.broadcastError(null, null);
        		}
        	} else if (SAVE.equals(action)) {
        		// SAVE writes whatever is the current playlist, and savePlaylist handles a null
        		// playlist or filename.
        		this.setStatus(PlaylistStatus.SAVING);
        		Playlist playlist = Audio443554_PlaylistManager.getCurrentPlaylist();
            	String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
            	this.savePlaylist(playlist, filename);
        	} else if (CANCEL.equals(action)) {
    			// Handled in onStartCommand
    		}
        }
    }

    
    /**
     * This runs on the main thread before the intent is queued, so CANCEL can stop work that is
     * still running on the worker thread. The superclass call still queues the CANCEL intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (Audio443554_PlaylistManager.CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                	this.expander.cancel();
                }
                this.stopSelf();
            }
    	}
        return super.onStartCommand(intent, flags, startId);
    }
	
	
	/**
	 * onHandleIntent and onStartCommand compare intent actions against these four strings.
	 */
	final static String LOAD = "com.MELTEREL.Audio443554.PlaylistManager.action.LOAD";
	final static String EXPAND = "com.MELTEREL.Audio443554.PlaylistManager.action.EXPAND";
	final static String SAVE = "com.MELTEREL.Audio443554.PlaylistManager.action.SAVE";
	final static String CANCEL = "com.MELTEREL.Audio443554.PlaylistManager.action.CANCEL";
	
	/**
	 * This is the preference key under which setStatus stores the status name.
	 */
	private final static String STATUS = "STATUS";
	

	/**
	 * These broadcast actions are sent with CATEGORY_DEFAULT through the local broadcast manager.
	 */
	final static String BROADCAST_PLAYLIST_LOADED = "com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = "com.MELTEREL.Audio443554.PlaylistManager.broadcast.ERROR";

}

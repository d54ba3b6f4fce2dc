/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the path from the intent action and reporting each outcome through local broadcasts.
 * Each step records its PlaylistStatus both in the volatile field and in private shared
 * preferences, so other components can query progress through the static readStatus helpers
 * without holding an instance. A successful load or expand replaces the static currentPlaylist,
 * and a later expand or save request works on it, so one of those or setCurrentPlaylist must come
 * first. Cancel intents are handled in onStartCommand on the main thread, which flags the live
 * loader or expander and stops the service; the worker checks those flags once its step returns.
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

public class Audio445095_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is getActionPrefix() plus a suffix; that static method
	 * returns a constant and reads no other static field, so it can be called while these fields
	 * are initialized.
	 */
	public static final String ACTION_EXPAND    = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_LOAD      = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE      = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL    = getActionPrefix() + "action.CANCEL";
	
	/**
	 * LOADED carries FILENAME_EX and PLAYLIST_ID, while NOT_LOADED carries STATUS_EX and
	 * FILENAME_EX so receivers can tell why the load gave nothing.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * ERROR always carries STATUS_EX, and FILENAME_EX or PLAYLIST_ID only when they are non-null;
     * SAVED carries FILENAME_EX and EXPANDED carries PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR  = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
	/**
	 * These extras hold resource ids of string arrays read through getStringArray during
	 * expansion; a missing extra reads as 0.
	 */
	public static final String FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String FILENAME_EX = "com.MELTEREL.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
	public static final String SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS_EX = "com.MELTEREL.PlaylistManager.extra.STATUS";
	
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist; newLoadIntent passes
     * 0.
     */
    public static final String MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Shared-preferences key under which putStatus stores the status name and readStatus reads it.
	 */
	public static final String STATUS = "STATUS";
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The most recently created loader and expander, kept so onStartCommand and onDestroy can
	 * cancel them from the main thread; the loader field is also reused for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives a single service instance and the static getters work
	 * without one.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio445095_PlaylistManager() {
		super("Audio445095_PlaylistManager");
	}
	
	/**
	 * A max age of 0 means the stored playlist is accepted however old it is.
	 */
	static Intent newLoadIntent(Context c, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audio445095_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EX, filename);
		loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null on cancellation, loader failure, staleness or an exception; only the last two
	 * set a status here, so a loader that fails without throwing leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist L = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return L;
				}
				// Example: loadStart 10,000 and timestamp 9,000 give a delay of 1,000, which is
				// stale for a max age of 500; a timestamp later than loadStart gives a negative
				// delay and is also stale.
				long delay = loadStart - loader.timestamp;
				if (maxAgeMillis > 0 && (delay < 0 || delay > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return L;
				}
				L = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
		        // AudioService is told about the playlist before onHandleIntent broadcasts it.
		        AudioService.onPlaylistLoaded(L);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return L;
	}
	
	/**
	 * Reads the value putStatus wrote, so it works from any context; it returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = c.getSharedPreferences("com.MELTEREL.Audio445095.PlaylistManager", MODE_PRIVATE);
		if (null != settings && settings.contains(STATUS)) {
			r = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return r;
	}

	public static String getActionPrefix() {
		return "com.MELTEREL.Audio445095.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The parameter shadows the static field. A null playlist or a null or empty filename skips
	 * saving and ends in ERROR_SAVING with an error broadcast; success ends in SAVED with a saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		boolean error = true;
		if (null != currentPlaylist && null != filename && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status already matches the field when setStatus
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(FILENAME_EX, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void putStatus(String name, PlaylistStatus newStatus) {
		SharedPreferences settings = getSharedPreferences("com.MELTEREL.Audio445095.PlaylistManager", MODE_PRIVATE);
		if (null != settings) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (null != editor) {
		    	editor.putString(name, newStatus.name());
		    	editor.commit();
		    }
		}
	}

	/**
	 * Sends the status current at call time, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS_EX, status.name());
		if (null != filename) {
			errorIntent.putExtra(FILENAME_EX, filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read shared preferences instead of the field, so they need only a context, not
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish; a pending or running
        // expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
        	if (null != loader && (loader.isPending() || loader.isRunning())) {
        	    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
    	if (null != expander && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if (null != intent) {
    		String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(FILENAME_EX);
    			// defaults to one day
    			long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
    			// An empty or absent filename fails at once without touching the loader.
    			if (null == filename || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			} else {
    				Playlist p = loadPlaylist(filename, maxAgeMillis);
    				// Cancellation is checked before the result, so a cancel that arrives during
    				// loading is reported as CANCELLED_LOADING even though loadPlaylist returned.
    				if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				} else if (null != p) {
    					Intent loadedIntent = new Intent();
    					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    			        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// currentPlaylist is replaced before the broadcast so receivers calling
                    	// getCurrentPlaylist see the new playlist.
                    	currentPlaylist = p;
    					loadedIntent.putExtra(FILENAME_EX, filename);
    					loadedIntent.putExtra(PLAYLIST_ID, p.id);
    					broadcastManager.sendBroadcast(loadedIntent);
    				} else {
    					Intent notLoadedIntent = new Intent();
    					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
    					// loader failed without throwing.
    					notLoadedIntent.putExtra(STATUS_EX, status.name());
    					notLoadedIntent.putExtra(FILENAME_EX, filename);
    					broadcastManager.sendBroadcast(notLoadedIntent);
    				}
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			String playlistId = null;
    			// Snapshot of the static playlist, so a concurrent setCurrentPlaylist does not
    			// change which playlist is expanded.
    			Playlist original = currentPlaylist;
    	    	Playlist expandedPlaylist = null;
    			if (null != original) {
        	    	playlistId = original.id;
    				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
    				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
    				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
    				String filename = intent.getStringExtra(FILENAME_EX);
    				// True only when SAVE_AFTER_EXPANDING is set and the filename is not the empty
    				// string.
    				boolean shouldSaveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
    				// A cancel that arrived before expansion started skips the work and reports
    				// the original playlist id.
    				if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, original.id);
        				return;
    				} else if (null != original) {
    			    	Resources R = getResources();
    			    	if (null != R) {
                	    	// The expander takes the original id and name plus its metadata, then
                	    	// expands four parallel resource arrays into a new playlist.
                	    	expander = new Playlist.PlaylistExpander(original.id, original.name);
                	    	if (null != expander) {
            					String[] files = R.getStringArray(filesResId);
            					String[] titles = R.getStringArray(titlesResId);
            					String[] descriptions = R.getStringArray(descriptionsResId);
            					String[] trackTypes = R.getStringArray(trackTypesResId);
            					expander.author = original.author;
            					expander.category = original.category;
            					expander.description = original.description;
            					expander.artwork = original.artwork;
            					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
    	                	}
    			    	}
    				}
    				// Checked after expansion so a cancel during expand wins over any built
    				// playlist.
    				if (null != expander && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
    				} else if (null == expandedPlaylist) {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
    				} else {
        				setStatus(PlaylistStatus.EXPANDED);
		                // AudioService is given the original playlist before currentPlaylist is
		                // replaced by the expanded one.
		                AudioService.onPlaylistExpanded(original);
        				if (null != expandedPlaylist) {
        					Intent expandedIntent = new Intent();
        					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					currentPlaylist = expandedPlaylist;
        					expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
        					broadcastManager.sendBroadcast(expandedIntent);
        				}
        				if (shouldSaveAfterExpanding) {
        					// savePlaylist sets its own SAVING, SAVED or ERROR_SAVING status,
        					// replacing EXPANDED.
        					savePlaylist(expandedPlaylist, filename);
        				}
    				}
    			} else {
    				// Expansion needs a current playlist from an earlier load or
    				// setCurrentPlaylist.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// Saves whatever currentPlaylist holds when the request is handled, not when it
    			// was sent.
    			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EX));
    		} else if (ACTION_CANCEL.equals(action)) {
    			// cancelling is handled in onStartCommand
    		}
    	}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
            	cancelled = true;
            	if (null != loader) {
            	    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (null != expander) {
            		expander.cancel();
            	}
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

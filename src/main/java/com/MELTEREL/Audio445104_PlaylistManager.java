/*
 * Runs playlist load, expand and save jobs as a background IntentService driven by action intents,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action to
 * loadPlaylist, to the PlaylistExpander path or to savePlaylist. Every step records a
 * PlaylistStatus through updateStatus, which keeps it both in a field and in private
 * SharedPreferences, so the static readStatus helpers can query it from any ContextWrapper. The
 * loaded or expanded playlist lives in the static currentPlaylist, which EXPAND and SAVE read, so
 * a LOAD or setCurrentPlaylist must come first. CANCEL is intercepted in onStartCommand on the
 * main thread, where it flags the loader and expander that the worker thread is using.
 */
package com.MELTEREL;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.MELTEREL.Playlist.PlaylistExpander;
import com.MELTEREL.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio445104_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.MELTEREL.Audio445104.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
    /**
     * Used when a LOAD intent lacks the max-age extra: 24*60*60*1000 = 86,400,000 ms, one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;
    private static final String ACTION_PREFIX = "com.MELTEREL.Audio445104.PlaylistManager.";
    private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX = "com.MELTEREL.Audio445104.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX +"ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.MELTEREL.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onHandleIntent writes these on the IntentService worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand; onHandleIntent checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance and is shared with getCurrentPlaylist
     * and setCurrentPlaylist; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

	public Audio445104_PlaylistManager() {
        super("Audio445104_PlaylistManager");
    }

	/**
	 * Builds an explicit LOAD intent for this service with a max age of 0, which the age check in
	 * loadPlaylist treats as accepting any age.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio445104_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads playlistId through a fresh PlaylistLoader kept in the field so a CANCEL can mark it.
	 * Returns null on cancel, failure, staleness, a missing file or an IOException; only the last
	 * three record a status here, so after a cancel or failure the status stays LOADING.
	 */
	private Playlist loadPlaylist(String playlistId, long maxAgeMillis) {
    	Playlist playlist = null;
		PlaylistStatus status = null;

    	playlistLoader = new PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			long t = System.currentTimeMillis();
				playlistLoader.load(this, playlistId);
	    		if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
	    			return null;
	    		} else {
	    			// Age is the start time of the load minus the loader's timestamp. With
	    			// maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the playlist is
	    			// STALE; a timestamp later than t gives a negative age, which is also STALE;
	    			// maxAgeMillis 0 skips the check.
	    			long age = t - playlistLoader.timestamp;
	    			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	    				status = PlaylistStatus.STALE;
	    				updateStatus(status);
	    				return null;
	    			} else {
	    				// On success the status becomes FRESH and AudioService is told before the
	    				// caller publishes the playlist.
	    				playlist = playlistLoader.getPlaylist(this);
	    				updateStatus(PlaylistStatus.FRESH);
	    	    		AudioService.onPlaylistLoaded(playlist);
	    			}
	    		}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
    		// The local status can only be NOT_FOUND or ERROR_LOADING here, since the STALE path
    		// has already returned.
    		if (status != null) {
    			updateStatus(status);
    		}
		}
		return playlist;
	}

	/**
	 * Reads the last status any instance persisted, defaulting to UNKNOWN when none is stored; a
	 * stored string naming no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	    	if (prefs.contains(PREF_STATUS)) {
	    		String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	    		status = PlaylistStatus.valueOf(s);
	    	}
    	}
    	return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio445104_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Writes the playlist to fileName through a PlaylistLoader wrapping it. Success leaves SAVED
	 * and sends PLAYLIST_SAVED; null or empty input, or an IOException, leaves ERROR_SAVING and
	 * sends an error with the filename.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	} else {
    		updateStatus(PlaylistStatus.SAVING);
	    	playlistLoader = new PlaylistLoader(playlist);
	    	if (playlistLoader != null) {
	    		try {
					playlistLoader.save(this, fileName);
		    		updateStatus(PlaylistStatus.SAVED);
		    		broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
		    		updateStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(fileName, null);
				}
			}
    	}
	}

	/**
	 * broadcastError and the NOT_LOADED broadcast read the field, so callers must update the
	 * status before broadcasting.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		    	editor.putString(key, status.name());
		    	// commit writes synchronously, so a readStatus right afterwards sees the new
		    	// value.
		    	editor.commit();
			}
    	}
	}

	/**
	 * These checks reflect the last status written to preferences, not whether a worker is running
	 * now.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends BROADCAST_ERROR carrying the current status name, plus whichever of fileName and
	 * playlistId are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,  playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent reaches
		// onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone, so destroying the service does not abort a save
		// in progress.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order, so a SAVE
	 * queued after a LOAD sees the loaded playlist.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, while intents from newLoadIntent carry 0
                // and accept any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any cancel signal after loading wins over the result, even a playlist that
                    // did load, and ends with CANCELLED_LOADING instead of a loaded broadcast.
                    if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
                    }
                } else {
            		updateStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            		return;
                }
                if (playlist != null) {
                	if (playlist != null) {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // currentPlaylist is set before the broadcast, so receivers calling
	                    // getCurrentPlaylist see the new playlist.
	                    currentPlaylist = playlist;
	                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
	                }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent is whatever loadPlaylist left, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	updateStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever currentPlaylist holds; if that is null, the request
				// ends in ERROR_EXPANDING with no ids in the error broadcast.
				Playlist origPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (origPlaylist != null) {
					playlistId = origPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName =  intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag extra is true and the filename is not
                    // empty; a null filename passes this test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    boolean saveAfterExpansion =
							!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                        	playlistExpander = new PlaylistExpander(
									origPlaylist.id, origPlaylist.name);
                        	if (playlistExpander != null) {
	                            // The four resource arrays go to expand together, and the expander
	                            // receives the original playlist's author, category, description
	                            // and artwork before expanding.
	                            final String[] files = res.getStringArray(filesResId);
	                            final String[] titles = res.getStringArray(titlesResId);
	                            final String[] descriptions = res.getStringArray(descriptionsResId);
	                            final String[] trackTypes = res.getStringArray(trackTypesResId);
	                            playlistExpander.author = origPlaylist.author;
	                            playlistExpander.category = origPlaylist.category;
	                            playlistExpander.description = origPlaylist.description;
	                            playlistExpander.artwork = origPlaylist.artwork;
	                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        	}
                        }
                    }
					// A cancel that arrives during expand is checked only after it returns, and it
					// discards any result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
                    if (expandedPlaylist != null) {
                    	updateStatus(PlaylistStatus.EXPANDED);
                    	// AudioService gets the original playlist, while currentPlaylist switches
                    	// to the expanded one before the broadcast goes out.
                    	AudioService.onPlaylistExpanded(origPlaylist);
                    	if (expandedPlaylist != null) {
    	                    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = expandedPlaylist;
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						    broadcastManager.sendBroadcast(broadcastIntent);
                    	}
                        if (saveAfterExpansion) {
                        	savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                		updateStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                    }
				} else {
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded first, and savePlaylist overwrites it at once with
				// ERROR_SAVING if there is no current playlist or filename.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
                String fileName =  intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
     * loader and expander while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action) ) {
        		cancelled = true;
        		if (playlistLoader != null) {
        			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		stopSelf();
			}
    	}
		// The CANCEL intent still goes to super and is queued, but onHandleIntent does nothing for
		// it.
		return super.onStartCommand(intent,flags,startId);
    }

}

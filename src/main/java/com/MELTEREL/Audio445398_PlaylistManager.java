/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so static helpers such as isLoadingOrExpanding
 * can read progress from any context without a service instance. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later expand and save requests act on, so a load or
 * setCurrentPlaylist must supply one first. Cancel requests are also seen in onStartCommand on the
 * main thread, which flags the running loader or expander directly instead of waiting behind the
 * queued work.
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

public class Audio445398_PlaylistManager extends IntentService
{
	/**
	 * Intent actions that onHandleIntent dispatches on; ACTION_CANCEL is acted on in
	 * onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.MELTEREL.Audio445398.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.MELTEREL.Audio445398.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.MELTEREL.Audio445398.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.MELTEREL.Audio445398.PlaylistManager.action.SAVE";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String BROADCAST_ERROR = "com.MELTEREL.Audio445398.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.MELTEREL.Audio445398.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.MELTEREL.Audio445398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.MELTEREL.Audio445398.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.MELTEREL.Audio445398.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.MELTEREL.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
	 * while the worker thread in onHandleIntent is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared in this class, so it holds for the rest of this
	 * service instance and the load and expand branches both check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written to preferences; sendErrorBroadcast and the not-loaded
	 * broadcast send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives the service instance, which an IntentService stops once its queue is
	 * empty; ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private static final String PREFS_PREFIX = "com.MELTEREL.Audio445398.PlaylistManager.";
	private static final String PREFS_NAME = "com.MELTEREL.Audio445398.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the max age used when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	public Audio445398_PlaylistManager()
	{
		super(Audio445398_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers without the service instance
	 * get the last state the worker wrote.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when nothing has been stored yet; otherwise the stored name is
		// mapped back to the enum, matching saveStatusPref, which writes value.name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(PREF_STATUS))
			{
				String statusString = settings.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
	    PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
	    return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio445398_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is, because
		// maxAgeMillis <= 0 skips the age test.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate()
	{
	    super.onCreate();
	    // Every broadcast helper uses this manager, and the framework calls onCreate before any
	    // intent reaches onStartCommand or onHandleIntent.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handling cancel here reaches work already running in onHandleIntent; the intent
			// still goes to super, which queues it, and the ACTION_CANCEL branch there just
			// returns.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading in the loader
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// While saving, loader holds the playlist being written by savePlaylist, so it is left
		// alone to let the save finish.
		if (status != PlaylistStatus.SAVING)
		{
    		// If we're killing the service/activity, cancel loading.
    		// Only cancel loading if we're NOT in the process
    		// of saving a playlist.
    		if ((loader != null) && (loader.isPending() || loader.isRunning()))
    		{
    		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading in the loader
    		}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
		    expander.cancel(); // cancel expanding via expander
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
		    final String action = intent.getAction();
		    
    		if (ACTION_LOAD.equals(action))
    		{
    			// Written before the filename is checked so isLoadingOrExpanding reports the load
    			// at once.
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    			// A null or empty filename ends the load with ERROR_LOADING; for null the error
    			// broadcast carries no EXTRA_FILENAME.
    			if ((filename == null) || "".equals(filename))
    			{
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		sendErrorBroadcast(filename, null);
		    		return;
    			}
    			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    			// Any of the three cancel signals discards the result even if loading finished,
    			// and the status becomes CANCELLED_LOADING.
    			if (!cancelled && ((loader == null) || !loader.isCancelled())
    					&& ((expander == null) || !expander.isCancelled()))
    			{
    				if (playlist != null)
    				{
    					if (playlist != null)
    					{
    						Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// currentPlaylist changes only on a successful, uncancelled load.
    						currentPlaylist = playlist;
    						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    						broadcastManager.sendBroadcast(broadcastIntent);
    					}
    				}
    				else
    				{
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The status tells receivers why nothing loaded, e.g. STALE when the
                		// stored timestamp is older than the max age, or NOT_FOUND for a missing
                		// file.
                		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(broadcastIntent);
    				}
    			}
    			else
    			{
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				sendErrorBroadcast(filename, null);
    			}
    			return;
    		}
    		if (ACTION_EXPAND.equals(action))
    		{
    			setStatus(PlaylistStatus.EXPANDING);
    			// Local copy, so the playlist read here is the one expanded even if the static
    			// field changes meanwhile.
    			Playlist currentPlaylist = Audio445398_PlaylistManager.currentPlaylist;
    			if (currentPlaylist != null)
    			{
    				final String originalId = currentPlaylist.id;
    				Playlist playlist = null;
    				// All four resource ids are passed to getStringArray below, so an intent must
    				// supply each one; 0 is only the fallback when an extra is absent.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
    				// Saving needs the flag and a filename that is not the empty string; a null
    				// filename passes here and then ends in ERROR_SAVING inside savePlaylist.
    				final boolean saveAfterExpanding = !"".equals(filenameToSaveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				// Catches a cancel that arrived before expansion started.
    				if (cancelled)
    				{
    					playlist = null; // cancelled
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					sendErrorBroadcast(null, currentPlaylist.id);
    					return;
    				}
    				else if (currentPlaylist != null)
    	        	{
    					Resources resources = getResources();
    					if (resources != null)
    					{
    						// A new expander per request, stored in the field so a cancel from
    						// onStartCommand or onDestroy can reach it while expand runs.
    						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
    	                	if (expander != null)
    	                	{
    	                		String file_names[] = resources.getStringArray(filesResId);
        	                	String titles[] = resources.getStringArray(titlesResId);
        	                	String descriptions[] = resources.getStringArray(descriptionsResId);
        	                	String track_types[] = resources.getStringArray(trackTypesResId);
        	                	expander.description = currentPlaylist.description;
        	                	expander.category = currentPlaylist.category;
        	                	expander.author = currentPlaylist.author;
        	                	expander.artwork = currentPlaylist.artwork;
        	                	// The four arrays are handed to expand together, in this order:
        	                	// file names, titles, descriptions, track types.
        	                	playlist = expander.expand(file_names, titles, descriptions, track_types).build();
    	                	}
    					}
    				}
    		        // Expansion may have been cancelled while it was running
    		        if ((expander != null) && (expander.isCancelled()))
    		        {
    		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		        	sendErrorBroadcast(null, originalId);
    		        }
    		        else if (playlist != null)
    		        {
    		        	setStatus(PlaylistStatus.EXPANDED);
    		    		AudioService.onPlaylistExpanded(currentPlaylist);
            		    if (playlist != null)
            		    {
            		    	Intent broadcastIntent = new Intent();
            		    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		    	// Replacing the static playlist means a later ACTION_SAVE writes the
            		    	// expanded version.
            		    	Audio445398_PlaylistManager.currentPlaylist = playlist;
            		    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		    	broadcastManager.sendBroadcast(broadcastIntent);
            		    }
    		        	if (saveAfterExpanding)
    		        	{
    		        		// save the expanded playlist
    		        		savePlaylist(playlist, filenameToSaveTo);
    		        	}
    		        }
    		        else // playlist is null
    		        {
	    		        setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		        sendErrorBroadcast(null, originalId);
    		        }
    			}
    			else // couldn't get current playlist
    			{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		sendErrorBroadcast(null, null);
    			}
    			return;
    		}
    		if (ACTION_SAVE.equals(action))
    		{
    			// savePlaylist sets SAVING again; setting it here first means a save with bad
    			// input still passes through SAVING before ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    			return;
    		}
    		if (ACTION_CANCEL.equals(action))
    		{
    			// handled in onStartCommand
    			return;
    		}
		}
	}
	
	/**
	 * Returns a playlist only when it is fresh: now is taken before loading, and the age is now
	 * minus the loader's timestamp. Example: max age 86,400,000 and a timestamp two hours old
	 * gives 7,200,000, within range, so FRESH; a timestamp later than now gives a negative age and
	 * STALE. STALE and failures return null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;
		PlaylistStatus playlistStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long millis = now - loader.timestamp;
					if ((maxAgeMillis <= 0) || ((millis >= 0) && (millis <= maxAgeMillis)))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				playlistStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the exception paths leave playlistStatus set; the success paths already called
			// setStatus.
			if (playlistStatus != null)
			{
				setStatus(playlistStatus);
			}
		}
		return playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
	    currentPlaylist = playlist;
	}
	
	public static String getPrefsPrefix()
	{
	    return PREFS_PREFIX;
	}
	
	/**
	 * Keeps the field and the stored preference in step, since broadcasts read one and the static
	 * helpers read the other.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
	    status = newStatus;
	    saveStatusPref(PREF_STATUS, newStatus);
	}
	
	private void saveStatusPref(String prefName, PlaylistStatus value)
	{
	    SharedPreferences settings = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null)
        {
        	final SharedPreferences.Editor editor = settings.edit();
        	if (editor != null)
        	{
        	
        		editor.putString(prefName, value.name());
        		// commit writes synchronously, so getStoredStatus called right after returns the
        		// new value.
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise loader is
	 * replaced by one wrapping the playlist, which is why onDestroy checks for SAVING before
	 * cancelling loader.
	 */
	private void savePlaylist(Playlist playlist, final String filenameToSaveTo)
    {
        if ((playlist == null) || (filenameToSaveTo == null) || "".equals(filenameToSaveTo))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filenameToSaveTo, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist); // setup to save...
        
        if (loader != null)
        {
            try
            {
                loader.save(this, filenameToSaveTo);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filenameToSaveTo);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filenameToSaveTo, null);
            }
        }
    }
    
    private void sendSavedBroadcast(final String filenameToSaveTo)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filenameToSaveTo);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Filename and playlist id are added only when non-null, so receivers must check for each
     * extra; EXTRA_STATUS is always present.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}

/*
 * Runs playlist work one intent at a time on a background worker: it loads a playlist from a file,
 * expands the current playlist from string-array resources, or saves the current playlist. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * helpers below can check progress from other components in the app. Results go out as local
 * broadcasts carrying the file name, the playlist id or the status name. The static current
 * playlist is replaced by a successful LOAD or EXPAND and is read by EXPAND and SAVE, so those two
 * need an earlier LOAD or setCurrentPlaylist call. CANCEL is handled in onStartCommand on the main
 * thread, which sets flags that the worker checks after loading or expanding.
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

public class Audio445448_PlaylistManager extends IntentService
{
	/**
	 * These volatile fields are written on the main thread by onStartCommand and onDestroy, and
	 * read by the worker thread in onHandleIntent.
	 */
	private volatile Playlist.PlaylistExpander m_objExpander;
	private volatile boolean m_bCancelled;
	private volatile Playlist.PlaylistLoader m_objLoader;
	private volatile PlaylistStatus m_status;
	/**
	 * Static, so it outlives this service instance and is what getCurrentPlaylist returns to other
	 * classes.
	 */
	private static Playlist m_objCurrentPlaylist;
	/**
	 * Set in onCreate. Every broadcast goes through it, so it must exist before onHandleIntent
	 * runs.
	 */
	private LocalBroadcastManager m_lbm;

	private static final String ACTION_PREFIX = "com.MELTEREL.Audio445448.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.MELTEREL.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
	private static final String PREFS_NAME = "com.MELTEREL.Audio445448.PlaylistManager";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	private static final String PREFS_KEY_STATUS = "STATUS";

	public Audio445448_PlaylistManager()
	{
		super("Audio445448_PlaylistManager");
		m_status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null when the playlist is stale, missing or unreadable, or when the loader was
	 * cancelled or failed. The status is set to match, except in the cancelled and failed cases,
	 * where it stays as the caller left it (LOADING).
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
	{
		m_objLoader = new Playlist.PlaylistLoader();
		Playlist objPlaylist = null;

		if(m_objLoader != null)
		try
		{
			// The time is taken before loading, so the age is measured from when the load began.
			long nTimestamp = System.currentTimeMillis();
			m_objLoader.load(this, fileName);
			if(!m_objLoader.isCancelled() && !m_objLoader.hasFailed()) 
			{
				long nAge = nTimestamp - m_objLoader.timestamp;
				// A max age of zero or less turns the check off. For example, with max age
				// 86400000 (one day) and a saved timestamp two days old, nAge is 172800000, so the
				// result is STALE and null. A saved timestamp in the future (negative age) is also
				// treated as stale.
				if(maxAgeMilliseconds > 0 && (nAge < 0 || nAge > maxAgeMilliseconds))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{					
					objPlaylist = m_objLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					//Hand the freshly loaded playlist to the audio service.
					AudioService.onPlaylistLoaded(objPlaylist);
				}					
			}
		}
		catch(FileNotFoundException ex)
		{
			objPlaylist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException ex) 
		{
			objPlaylist = null;
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return objPlaylist;
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		m_status = newStatus;
		persistStatus(PREFS_KEY_STATUS, m_status);
	}
	
	private void persistStatus(String strKey, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = null;
		if(prefs != null) editor = prefs.edit();
		if(editor != null)
		{
			// The status is stored by its enum name, which readStatus turns back into a value with
			// valueOf.
			editor.putString(strKey, newStatus.name());
			editor.commit();
		}
	}

	//Sends the current playlist status, so make sure that it is set accordingly before calling this.
	private void broadcastError(String strFileName, String strPlaylistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, m_status.name());
		if(strFileName != null) broadcast.putExtra(EXTRA_FILENAME, strFileName);
		if(strPlaylistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, strPlaylistId);
		m_lbm.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistSaved(String strFileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, strFileName);
		m_lbm.sendBroadcast(broadcast);
	}

	/**
	 * A null playlist or an empty or null file name fails with ERROR_SAVING before any I/O.
	 */
	private void savePlaylist(final Playlist objPlaylist, final String strFileName)
	{
		if(objPlaylist == null || strFileName == null || "".equals(strFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// This replaces m_objLoader, so a CANCEL or onDestroy that arrives now targets the save
		// loader. onDestroy skips that cancel while the status is SAVING.
		m_objLoader = new Playlist.PlaylistLoader(objPlaylist);

		if(m_objLoader == null) return;

		try
		{
			m_objLoader.save(this, strFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(strFileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(strFileName, null);
		}		
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		m_lbm = LocalBroadcastManager.getInstance(this); 
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent == null) return;
		String action = intent.getAction();

		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			String strFileName = intent.getStringExtra(EXTRA_FILENAME);
			//Default to 1 day.
			long nMaxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
			if(strFileName == null || "".equals(strFileName))
			{			
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(strFileName, null);
				return;
			}
			
			Playlist objPlaylist = loadPlaylist(strFileName, nMaxAgeMilliseconds);
			// A cancel can arrive on the main thread while loadPlaylist runs, so all three cancel
			// sources are checked only after it returns.
			if(m_bCancelled || (m_objLoader != null && m_objLoader.isCancelled()) || (m_objExpander != null && m_objExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(strFileName, null);
				return;
			}

			if(objPlaylist != null)
			{				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Only a successful load replaces the current playlist. A failed load keeps the
				// previous one.
				m_objCurrentPlaylist = objPlaylist;
				broadcast.putExtra(EXTRA_FILENAME, strFileName);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, objPlaylist.id);
				m_lbm.sendBroadcast(broadcast);
			}
			else
			{							
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcast.putExtra(EXTRA_STATUS, m_status.name());
				broadcast.putExtra(EXTRA_FILENAME, strFileName);
				m_lbm.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) 
		{	
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from whatever LOAD or setCurrentPlaylist last stored.
			Playlist objMaster = getCurrentPlaylist();
			if(objMaster == null)
			{			
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Captured up front so that every later error broadcast can name the master playlist.
			String strMasterPlaylistId = objMaster.id;
			// Each resource id defaults to 0 when the extra is absent.
			int nFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int nTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int nDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int nTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			Playlist objPlaylist = null;
			String strFileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns saving off. A null name leaves bSave as requested, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean bSave = ("".equals(strFileName))? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// This cancel check runs before any resources are read.
			if(m_bCancelled) 
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, objMaster.id);
				return;
			}
			else if(objMaster != null)
			{
				Resources resources = getResources();
				if(resources != null)
				{
					// The expander is given the master's id and name, and copies its category,
					// author, artwork and description, so the expanded playlist keeps the master's
					// identity.
					m_objExpander = new Playlist.PlaylistExpander(objMaster.id, objMaster.name);
					if(m_objExpander != null)
					{
						String[] files = resources.getStringArray(nFilesResId);
						String[] titles = resources.getStringArray(nTitlesResId);
						String[] descriptions = resources.getStringArray(nDescriptionsResId);
						String[] trackTypes = resources.getStringArray(nTrackTypesResId);
						m_objExpander.category = objMaster.category;
						m_objExpander.author = objMaster.author;
						m_objExpander.artwork = objMaster.artwork;
						m_objExpander.description= objMaster.description;
						objPlaylist = m_objExpander.
							expand(files, titles, descriptions, trackTypes).
							build();
					}
				}
			}

			// A cancel that arrives during expand() is caught here and wins over any playlist that
			// was built.
			if(m_objExpander != null && m_objExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, strMasterPlaylistId);
				return;
			}

			if(objPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(objMaster);

				if(objPlaylist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the master as the current playlist.
					m_objCurrentPlaylist = objPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, objPlaylist.id);			
					m_lbm.sendBroadcast(broadcast);
				}

				// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first and
				// then SAVED or ERROR.
				if(bSave) savePlaylist(objPlaylist, strFileName);
			}		
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, strMasterPlaylistId);
			}
		} 
		else if (ACTION_SAVE.equals(action)) 
		{
			setStatus(PlaylistStatus.SAVING);			
			String strFileName = intent.getStringExtra(EXTRA_FILENAME);
			// This saves whatever playlist is current at the time, possibly null, and savePlaylist
			// turns that into ERROR_SAVING.
			savePlaylist(m_objCurrentPlaylist, strFileName);
		}
		else if(ACTION_CANCEL.equals(action))
		{
			//Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running on the worker. The CANCEL intent is still passed to super and is
		// later ignored by onHandleIntent.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			m_bCancelled = true;
			// The loader is cancelled by setting its state directly, while the expander is
			// cancelled through its cancel() method.
			if(m_objLoader != null) m_objLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(m_objExpander != null) m_objExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		//Should never be interrupted when saving.
		if(m_status != PlaylistStatus.SAVING && m_objLoader != null && (m_objLoader.isPending() || m_objLoader.isRunning())) m_objLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Unlike the loader, the expander is cancelled whatever the status is.
		if(m_objExpander != null && (m_objExpander.isPending() || m_objExpander.isRunning())) m_objExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Reads the persisted status, or UNKNOWN if none has been stored yet. Any context in the app
	 * can call it because the preferences file is looked up by name.
	 */
	static PlaylistStatus readStatus(ContextWrapper objContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = objContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * True only while an expand is marked in progress. A crash mid-step would leave the last
	 * persisted status in place.
	 */
	static boolean isExpanding(ContextWrapper objContext)
	{
		return (readStatus(objContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper objContext)
	{
		PlaylistStatus status = readStatus(objContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper objContext)
	{
		PlaylistStatus status =  readStatus(objContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return m_objCurrentPlaylist;
	}

	static void setCurrentPlaylist(Playlist objPlaylist)
	{
		m_objCurrentPlaylist = objPlaylist;
	}

	/**
	 * A max age of 0 turns the staleness check off, so any saved copy is loaded no matter how old
	 * it is.
	 */
	static Intent createLoadIntent(Context objContext, String strFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, objContext, Audio445448_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, strFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}

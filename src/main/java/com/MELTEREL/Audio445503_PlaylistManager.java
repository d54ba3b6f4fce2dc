/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome by local broadcast and keeping its progress as a status string in private
 * SharedPreferences. onHandleIntent dispatches by action: load reads a file through a
 * PlaylistLoader and hands the result to AudioService, expand rebuilds the static current playlist
 * from four string-array resources through a PlaylistExpander, and save writes the current
 * playlist back through a loader. Cancellation happens in onStartCommand, which runs on the main
 * thread as each intent arrives, so it can set a flag and cancel the live loader or expander while
 * the worker is busy. The static currentPlaylist links the load, expand and save steps and the
 * static accessors.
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

public class Audio445503_PlaylistManager extends IntentService
{	
	private static final String ACTION_LOAD = "com.MELTEREL.Audio445503.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.MELTEREL.Audio445503.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.MELTEREL.Audio445503.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.MELTEREL.Audio445503.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.MELTEREL.Audio445503.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.MELTEREL.Audio445503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.MELTEREL.Audio445503.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.MELTEREL.Audio445503.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.MELTEREL.Audio445503.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.MELTEREL.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.MELTEREL.Audio445503.PlaylistManager";
	private static final String KEY_PREFIX = "com.MELTEREL.Audio445503.PlaylistManager.";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance; a successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last setStatus value, read by onDestroy and by the broadcasts that
	 * report a status.
	 */
	private	volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio445503_PlaylistManager()
	{
		super("Audio445503_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so saved data of any age is
	 * accepted; an intent without this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio445503_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns null on every failure path; stale, missing-file and IO-error cases set a status, but
	 * a cancelled or failed loader returns without one, leaving the LOADING set by onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Kept in the field so onStartCommand and onDestroy can cancel the load while it runs.
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return playlist	;
		
		try
		{
			long start = System.currentTimeMillis();
			
			loader.load(Audio445503_PlaylistManager.this, filename);
			
			if(loader.isCancelled() || loader.hasFailed())
				return playlist;
			
			// Age is measured from when loading began: start 1,000,000 and timestamp 900,000 give
			// 100,000 ms, accepted under a one-day limit, while timestamp 1,100,000 gives -100,000
			// and is rejected as STALE.
			long dataAge = start - loader.timestamp;
			
			// A positive max age rejects data that is too old or dated in the future
			if((maxAgeMillis > 0) && ((dataAge < 0) || (dataAge > maxAgeMillis)))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = loader.getPlaylist(Audio445503_PlaylistManager.this);
			
			setStatus(PlaylistStatus.FRESH);
			
			// The playlist is handed to AudioService before the cancel check in onHandleIntent, so
			// a cancel after getPlaylist still leaves it set there.
			AudioService.onPlaylistLoaded(playlist);
			
		}
		catch(FileNotFoundException ex)
		{
			// This catch has to come before the IOException one, since FileNotFoundException is
			// its subclass, so a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted value, so it works from any context without a service instance; it
	 * returns UNKNOWN when no status has been stored, and valueOf throws if the stored string is
	 * not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if((prefs != null) && (prefs.contains(KEY_STATUS)))
		{
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}

	public static String getKeyPrefix()
	{
		return KEY_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * playlist is wrapped in a new loader, which replaces the field so a cancel reaches the save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;

		try
		{
			loader.save(Audio445503_PlaylistManager.this, filename);

			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	
	}
	/**
	 * Both copies are kept in step: the field for this instance and the preference for readStatus
	 * callers.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;

		saveStatus(KEY_STATUS, playlistStatus);
	}

	/**
	 * broadcastManager is set in onCreate, so this and the other broadcast helpers need onCreate
	 * to have run.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
		
	}

	private void saveStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs == null)
			return;
			
		SharedPreferences.Editor editor = prefs.edit();
		
		if(editor != null)
		{
			editor.putString(key, playlistStatus.name());
			// commit writes synchronously on the calling thread, so the new status is stored
			// before setStatus returns.
			editor.commit();
		}

	}

	/**
	 * The current status name goes in every error broadcast so receivers can tell failure kinds
	 * apart, such as NOT_FOUND against CANCELLED_LOADING.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlist_id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * This and the two checks below read the persisted status, not the in-memory field.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running save is left alone, so destroying the service doesn't cut it off; a pending or
	 * running load is marked cancelled by setting its state directly.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING)
		{
			if((loader != null) && ((loader.isPending()) || (loader.isRunning())))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if((expander != null) && ((expander.isRunning()) || (expander.isPending())))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent i)
	{
		if(i == null)
			return;
		
		String action = i.getAction();
		if(ACTION_LOAD.equals(action))
		{
			// Set before the filename is checked, so even a rejected request goes from LOADING to
			// ERROR_LOADING in the stored status.
			setStatus(PlaylistStatus.LOADING);

			String filename = i.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// A cancel outranks the result: even a non-null playlist is then reported as
			// CANCELLED_LOADING instead of PLAYLIST_LOADED.
			if(cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if(playlist != null)
			{
				if(playlist != null)
				{
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					// Only a load that succeeds without a cancel changes the playlist that expand
					// and save work on.
					currentPlaylist = playlist;

					intent.putExtra(EXTRA_FILENAME, filename);
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(intent);
				}
			}
			else
			{
				// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING when the loader failed or was cancelled without an exception.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(intent);
			}
			
		}
		else
		if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Taken once, so this run works on one playlist even if the static field changes
			// meanwhile.
			Playlist originalPlaylist = currentPlaylist;

			Playlist playlist = null;

			if(originalPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlist_id = originalPlaylist.id;
			
			// Each id must name a string-array resource; a missing extra gives 0, which names no
			// resource.
			int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = i.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// Only an empty filename turns saving off; a null filename keeps it on, and
			// savePlaylist then reports ERROR_SAVING.
			if("".equals(filename))
				saveAfterExpanding = false;
			
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			else
			if(originalPlaylist != null)
			{
				Resources resources = getResources();

				if(resources != null)
				{
					// Stored in the field so a cancel arriving during expand can reach it.
					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
					if(expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The expander takes over the current playlist's metadata, so the expanded
						// playlist keeps it.
						expander.author = originalPlaylist.author;
						expander.category = originalPlaylist.category;
						expander.description = originalPlaylist.description;
						expander.artwork = originalPlaylist.artwork;
						
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel during expansion wins over any playlist it produced.
			if((expander != null) && (expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
			}
			else
			if(playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the playlist from before expansion, while currentPlaylist
				// still holds it.
				AudioService.onPlaylistExpanded(originalPlaylist);
				
				if(playlist != null)
				{
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;

					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(intent);
				}
				
				// Runs after the EXPANDED broadcast, so the status then moves on through SAVING to
				// SAVED or ERROR_SAVING.
				if(saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else
			{
				// Reached when resources were unavailable or expansion produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist_id);
			}
		}
		else
		if(ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			String filename = i.getStringExtra(Audio445503_PlaylistManager.EXTRA_FILENAME);

			// With no playlist loaded or expanded yet, currentPlaylist is null and the save ends
			// in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else
		if(ACTION_CANCEL.equals(action))
		{
		}
			
	}

	/**
	 * IntentService queues each intent for the worker, so a cancel handled here takes effect while
	 * an earlier request is still running; the cancel intent itself is still queued and does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if(expander != null)
					expander.cancel();

				// Stopping the service leads to onDestroy, which cancels anything still running.
				stopSelf();
			
			}
		}
		
		return super.onStartCommand(intent, flags, startId);	
	}
}

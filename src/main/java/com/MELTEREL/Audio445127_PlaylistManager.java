/*
 * Runs playlist load, expand and save jobs as an IntentService, so each job runs off the main
 * thread, one queued intent at a time, and reports its outcome through local broadcasts. Every
 * step records a PlaylistStatus both in the status field and in private shared preferences, so
 * static helpers such as readStatus can ask about progress without a service instance. A
 * successful load or expand replaces the static currentPlaylist, which a later expand or save then
 * reads. Cancel intents are caught in onStartCommand on the main thread. They mark the volatile
 * loader, the expander and the cancelled flag that the worker thread checks after each step.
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

public class Audio445127_PlaylistManager extends IntentService {
	
	// static/constant fields
	private static final String PREFIX        = "com.MELTEREL.Audio445127.PlaylistManager.";
	private static final String EXTRA_PREFIX  = "com.MELTEREL.PlaylistManager.";
	/**
	 * Name of the preferences file; the status is stored in it under STATUS_PREF as the enum
	 * constant's name.
	 */
	private static final String STATUS_PREFS  = "com.MELTEREL.Audio445127.PlaylistManager";
	private static final String STATUS_PREF   = "STATUS";
	
	// static/current fields
	static private Playlist currentPlaylist   = null;

	// instance fields
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status    = PlaylistStatus.UNKNOWN;   
	/**
	 * Set only in onStartCommand; since stopSelf follows, the flag mainly affects the job that is
	 * running when the cancel arrives.
	 */
	private volatile boolean cancelled        = false;
	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
	 * can cancel the job the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader  loader   = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	// public actions
	public static final String PLAYLIST_LOADED_ACTION   = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION    = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION             = PREFIX + "broadcast.ERROR";
	
	// private actions
	private static final String LOAD_PLAYLIST_ACTION    = PREFIX + "action.LOAD";
	private static final String EXPAND_PLAYLIST_ACTION  = PREFIX + "action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION    = PREFIX + "action.SAVE";
	private static final String CANCEL_PLAYLIST_ACTION  = PREFIX + "action.CANCEL";
	
	// extras
	public  static final String FILENAME_EXTRA                = EXTRA_PREFIX + "extra.FILENAME";
	public  static final String PLAYLIST_ID_EXTRA             = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public  static final String STATUS_EXTRA                  = EXTRA_PREFIX + "extra.STATUS";
	public  static final String SAVE_AFTER_EXPANDING_EXTRA    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";;
	private static final String MAX_AGE_MILLISECS_EXTRA       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA            = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA           = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	
	public Audio445127_PlaylistManager() {
		super("Audio445127_PlaylistManager");
	}
	
	/******************** Intent Creation Methods **************************/

	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so the system delivers it to this service's
		// onHandleIntent.
		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, 
				                   context, Audio445127_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		
		// a max age of 0 loads the file regardless of its age
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0l); 
		return intent;
	}
	
	
	/******************** Load/Save Methods ********************************/

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {	
				long start = System.currentTimeMillis();
				// Runs synchronously on the worker thread; a cancel can change the loader's state
				// from the main thread while this call is under way.
				loader.load(this, filename);
				// The playlist is built only when the loader is neither cancelled nor failed after
				// load returns; in any other state it stays null and no status is set here.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillisecs of 86,400,000 (one day), a file stamped
					// 3,600,000 ms before start gives age 3,600,000 and is FRESH; 90,000,000 is
					// STALE, and a timestamp later than start gives a negative age, also STALE.
					long age = (start - loader.timestamp);
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service receives the playlist before onHandleIntent stores it
						// in currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// leave current playlist untouched
						setStatus(PlaylistStatus.STALE);
					}
				}	
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Both null and empty filenames are rejected before any file access, with ERROR_SAVING and
		// an error broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);					
			return;
		}

		setStatus(PlaylistStatus.SAVING);	
		// Reuses the loader field so that onDestroy sees the saving loader; it leaves it alone
		// while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);					
		}
	}
	
	
	/******************** Accessors ****************************************/
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Static so that other components can query progress; returns UNKNOWN when nothing was stored
	 * yet, and valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS_PREF)) {
			retStatus = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return retStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand may end in
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
	   PlaylistStatus	status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
	   PlaylistStatus	status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/******************** Notification Methods *****************************/
	
	private void setStatus(PlaylistStatus _status) {
		// Callers set the status before broadcastError, because that method copies the current
		// status name into the error intent.
		status = _status;
		saveStatus(STATUS_PREF, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistID != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus _status) {
		SharedPreferences settings =  getSharedPreferences(STATUS_PREFS,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, _status.name());
				// commit writes synchronously, so a readStatus call after setStatus returns
				// already sees the new value.
				editor.commit();
			}	
		}
	}
	
	
	/***************************************************************************
	 *	Service Methods                                                        * 
	 ***************************************************************************/
	
	@Override
	public void onCreate() {	
		super.onCreate();
		// Must run before any broadcast; onCreate always precedes the first onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {	
		// A loader that is saving is not marked cancelled, so destroying the service does not
		// interrupt a save; loading loaders and the expander are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
		  expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the IntentService worker thread, one queued intent after another.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// read parameters
				String filename     = intent.getStringExtra(FILENAME_EXTRA);
				// The one-day default only applies to intents without the extra; createLoadIntent
				// always puts 0, which skips the age check.
				long maxAgeMillisec = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 
						24*60*60*1000); // 1 day default
				
				Playlist playlist = null;
				if ((filename != null) && !"".equals(filename)) {
                	// loadPlaylist returns null when the file is missing, stale, unreadable,
                	// cancelled or failed; in the last two cases the status stays LOADING.
                	playlist = loadPlaylist(filename, maxAgeMillisec);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
					return;
				}
				
				// send a cancelled notification if necessary
				if (cancelled || 
				    ((loader != null) && loader.isCancelled()) ||
				    ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				// normal notification
				} else {
					// nothing loaded: report it with the current status
					if (playlist == null) {
						Intent normalIntent = new Intent();
						normalIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						normalIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, e.g. STALE, NOT_FOUND,
						// ERROR_LOADING or still LOADING.
						normalIntent.putExtra(STATUS_EXTRA, status.name());
						normalIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(normalIntent);
						
					// otherwise set top-level playlist and send normal notification
					} else {
						if (playlist != null) {
							// internal intent
							Intent internalIntent = new Intent();
							internalIntent.setAction(PLAYLIST_LOADED_ACTION);
							internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful, uncancelled
							// load; every failure path leaves the previous one in place.
							currentPlaylist = playlist;
							
							internalIntent.putExtra(FILENAME_EXTRA, filename);
							internalIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(internalIntent);
						}
					}
				}
				
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveResult = false;
				Playlist playlist  = null;
				String saveFilename = null;
				String playlistID = null;
			    playlist          = currentPlaylist;
				// Expanding needs a playlist from an earlier load or expand; without one the job
				// ends with ERROR_EXPANDING and no IDs in the error.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
		        }	
				playlistID = playlist.id;
				
				// Read the parameters
				int fileID        = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titleID       = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0); 
				int descriptionID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0); 
				int trackTypeID   = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0); 
				String filename   = intent.getStringExtra(FILENAME_EXTRA); 
					
				// A null filename also passes this test, so saveResult can be true with a null
				// saveFilename; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveFilename = filename;
					saveResult   = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				}
		
				// Expand the playlist.
				if (cancelled) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, (playlist != null ? playlist.id : null));					
					playlist = null;
					return;
				} else if (playlist != null) {
					
					// Gather the items identified in files res id, titles res id and descriptions res id.
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = res.getStringArray(fileID);
							String[] titles = res.getStringArray(titleID);
							String[] descriptions = res.getStringArray(descriptionID);
							String[] trackTypes = res.getStringArray(trackTypeID);
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							// Builds a new playlist that keeps the old playlist's ID, name,
							// author, category, description and artwork. currentPlaylist still
							// holds the unexpanded one until it is replaced below.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				
				// The expander's own cancel flag is checked first, so a cancel during expand wins
				// over a built result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);					
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// update the player before broadcasting
					AudioService.onPlaylistExpanded(currentPlaylist);
					
					if (playlist != null) {
						// internal intent
						Intent internalIntent = new Intent();
						internalIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						internalIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(internalIntent);
					}
					// The save runs after the EXPANDED broadcast, so listeners may see
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
					if (saveResult) {
						savePlaylist(playlist, saveFilename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);					
				}				
				
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if nothing was loaded, savePlaylist
				// receives null and reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));

			} else if (CANCEL_PLAYLIST_ACTION.equals(action)) { 
				// cancellation happens in onStartCommand - nothing to do here.
			}

		}	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a job the worker thread is still running.
			if (CANCEL_PLAYLIST_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service calls onDestroy, which cancels pending loaders and the
				// expander again.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; if it reaches onHandleIntent, that
		// branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
}

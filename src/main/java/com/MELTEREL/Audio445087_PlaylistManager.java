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
 * IntentService runs onHandleIntent requests one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. That is why the flags and worker references
 * below are volatile.
 */
public class Audio445087_PlaylistManager extends IntentService
{

// Constants
	private static final String INTENT_PACKAGE_PREFIX = "com.MELTEREL.Audio445087.PlaylistManager.";
	private static final String EXTRA_PACKAGE_PREFIX = "com.MELTEREL.PlaylistManager.";

// Private Variables
	private static Playlist	currentPlaylist	= null;
	/**
	 * Set once by a CANCEL request and never cleared in the shown code, so every later request
	 * handled by this instance is treated as cancelled.
	 */
	private volatile boolean	cancelled		= false;
	private LocalBroadcastManager	broadcastManager	= null;
	private volatile PlaylistStatus			status			= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader	playlistLoader	= null;
	private volatile Playlist.PlaylistExpander  playlistBuilder  = null;
//
// Set the playlist manager to its default state.
//
   public Audio445087_PlaylistManager()
   {

      super("Audio445087_PlaylistManager");

   }

//
// Helper methods for intent creation.
//
   static Intent createLoadIntent(Context context, String filename)
   {

	// Load in background.
	   Intent intent = new Intent(INTENT_PACKAGE_PREFIX + "action.LOAD", null, context, Audio445087_PlaylistManager.class);
	   intent.putExtra(EXTRA_PACKAGE_PREFIX + "extra.FILENAME", filename);
	   // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
	   // onHandleIntent falls back to 86400000 ms, which is one day.
	   intent.putExtra(EXTRA_PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
	   return intent;

   }

//
// Private method that loads a playlist from a file.
//
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
	// Set up the playlist loader and, if created successfully, load in the playlist.
	   Playlist result = null;
	   this.playlistLoader = new Playlist.PlaylistLoader();
	   if (this.playlistLoader != null)
	   {

	   // Load the playlist from the file and save the result.
		   PlaylistStatus errorStatus;

		   try
		   {
		   // See if the file is too old to be used.
			   long currentTime = System.currentTimeMillis();
			   // Keeps a local reference so the checks below read the same loader that did the
			   // load, even if the field is reassigned.
			   final Playlist.PlaylistLoader localLoader = this.playlistLoader;
			   this.playlistLoader.load(this, filename);
			   if (!localLoader.isCancelled() && !localLoader.hasFailed())
			   {
				   // A negative age means the file's timestamp lies in the future. The next line
				   // counts that as stale too, but only when maxAgeMillis is positive.
				   long playlistAge = currentTime - localLoader.timestamp;
				   if ((maxAgeMillis > 0L) && (playlistAge < 0L || playlistAge > maxAgeMillis))
				   {
					   setStatus(PlaylistStatus.STALE);
				   }
				   else
				   {

				   // Create the customized playlist.
					   result = localLoader.getPlaylist(this);
					   // The status is written before AudioService is notified, so anything that
					   // reads the persisted status during that callback sees FRESH.
					   setStatus(PlaylistStatus.FRESH);

				   // Notify AudioService of the loaded playlist.
					   AudioService.onPlaylistLoaded(result);

				   }

			   }

		   }

		   catch (FileNotFoundException exFNF)
		   {
			   // Nothing here returns a playlist, so result stays null and the caller broadcasts
			   // PLAYLIST_NOT_LOADED with this status.
			   errorStatus = PlaylistStatus.NOT_FOUND;
			   setStatus(errorStatus);
		   }
		   catch (IOException exIO)
		   {

			   exIO.printStackTrace();
			   errorStatus = PlaylistStatus.ERROR_LOADING;
			   setStatus(errorStatus);

		   }

	   }

   // Return the loaded playlist, if any.
	   return (result);

   }

   /**
    * Reads the status that setStatus persisted. This lets other components ask about the service
    * without holding a reference to it. Returns UNKNOWN when no status has been written yet.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {

      // Will hold the result.
      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      // Open the shared preferences.
      SharedPreferences sharedPrefs = context.getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().length() - 1),
              Context.MODE_PRIVATE);

      // If opened successfully...
      if (sharedPrefs != null)
      {

         // Expected key found?
         if (sharedPrefs.contains("STATUS"))
         {

            // Get the status.
            String status = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(status);

         } // Expected key not found?

      } // Shared prefs opened successfully?

      // Return the result.
      return (result);

   }

   public static String getPackagePrefix()
   {
      return INTENT_PACKAGE_PREFIX;
   }

	static boolean isLoading(ContextWrapper context)
	{

	// See if the state is LOADING or EXPANDING and report the result.
		PlaylistStatus status = readStatus(context);
		// Reports true while an expansion is running, as well as during a plain load.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

	}

	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}

   //
   // Helper method that saves a playlist to a file.
   //
   private void savePlaylist(Playlist playlist, String fileName)
   {

      // Sanity check.
      if ((playlist != null) && (fileName != null) && (fileName.equals("") == false))
      {

         // Set up the playlist loader and, if created successfully, save the playlist.
         setStatus(PlaylistStatus.SAVING);
         // Saving reuses the loader field, so a CANCEL or onDestroy that arrives while saving acts
         // on this loader.
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (playlistLoader != null)
         {

            // Save the playlist to a file.
            try
            {

               playlistLoader.save(this, fileName);
               setStatus(PlaylistStatus.SAVED);

               // Report the save to LocalBroadcastManager.
               broadcastPlaylistSaved(fileName);
               // Returns early so that only the failure paths fall through to ERROR_SAVING. Those
               // are bad arguments and IOException.
               return;

            }
            catch (IOException exIO)
            {
               exIO.printStackTrace();
            }

         } // Loader set up successfully?

      } // Sanity check?

      // An error occurred.
      setStatus(PlaylistStatus.ERROR_SAVING);
      // When the file name is null, the error broadcast carries no filename extra.
      broadcastError(fileName, null);
      return;

   }

   //
   // Private method that writes a preference.
   //
   private void writeStatus(String key, PlaylistStatus value)
   {

	// Open the shared preferences.
	   SharedPreferences sharedPrefs = getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().length() - 1),
	                                                                                     Context.MODE_PRIVATE);

	// If opened successfully...
	   if (sharedPrefs != null)
	   {

		// Access the shared prefs editor.
			SharedPreferences.Editor editor = sharedPrefs.edit();

		// If the editor was accessed successfully...
			if (editor != null)
			{

			// Save the value.
				editor.putString(key, value.name());

			// Commit the changes.
				editor.commit();

			} // Editor access succeeded?

		} // Shared prefs opened successfully?

   }

//
// Private method that sets the playlist manager state.
//
   private void setStatus(PlaylistStatus value)
   {
	// Save the state.
	   status = value;

	// Make sure it gets persisted.
	   writeStatus("STATUS", value);
   }

// Private method that broadcasts a cancellation or error notification message.
   private void broadcastError(String fileName, String specificPlaylistId)
   {
	// Tell the rest of the world about the error.
	   Intent errorBroadcastIntent = new Intent();

	   errorBroadcastIntent.setAction(INTENT_PACKAGE_PREFIX + "broadcast.ERROR");
	   errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	   // The status extra reports whatever status was set last, so callers must call setStatus
	   // before broadcasting.
	   errorBroadcastIntent.putExtra(EXTRA_PACKAGE_PREFIX + "extra.STATUS", status.name());
	   if (fileName != null)
	   {
		   errorBroadcastIntent.putExtra(EXTRA_PACKAGE_PREFIX + "extra.FILENAME", fileName);
	   }
	   if (specificPlaylistId != null)
	   {
		   errorBroadcastIntent.putExtra(EXTRA_PACKAGE_PREFIX + "extra.PLAYLIST_ID", specificPlaylistId);
	   }
	   broadcastManager.sendBroadcast(errorBroadcastIntent);

   }

   //
   // Private method that broadcasts a playlist saved notification message.
   //
   private void broadcastPlaylistSaved(String fileName)
   {

      // Tell the rest of the world about the save.
      Intent intent = new Intent();
      intent.setAction(INTENT_PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_PACKAGE_PREFIX + "extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(intent);

   }

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper context)
	{

	// Return true if the state is EXPANDING.
		return (readStatus(context) == PlaylistStatus.EXPANDING);

	}

	static boolean isSaving(ContextWrapper context)
	{

	// See if the state is SAVING or EXPANDING and report the result.
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

	}

   @Override
   public void onCreate()
   {

      // Process the superclass instance.
      super.onCreate();

      // Access the LocalBroadcastManager.
      broadcastManager = LocalBroadcastManager.getInstance(this);

   }

	@Override
	public void onDestroy()
	{

	// Make sure any loading operation gets cancelled.
		{

		// Cancel the playlist loader (except for saving) if it's running.
			if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
			{
				// Loading is cancelled by setting the loader's state directly rather than through
				// a method call.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

		// Cancel the playlist (re)builder as well.
			if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			{
				playlistBuilder.cancel();
			}

		} // Cancel loading operations (and maybe saving) if needed.

   // Process the superclass instance.
      super.onDestroy();

   }

   @Override
   protected void onHandleIntent(Intent intent)
   {

      // Sanity check.
      if (intent != null)
      {

         // Access the intent action code.
         String action = intent.getAction();

         // Load intent?
         if ((INTENT_PACKAGE_PREFIX + "action.LOAD").equals(action) == true)
         {
           
            // Set the status.
            setStatus(PlaylistStatus.LOADING);

            // Get the extras.
            String fileName = intent.getStringExtra(EXTRA_PACKAGE_PREFIX + "extra.FILENAME");
            // Any value of 0 or less disables the age check. createLoadIntent always sends 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);

            // Sanity check.
            if ((fileName != null) && (fileName.equals("") == false))
            {

               Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
               // The result is discarded when the service-wide cancel flag is set or when either
               // worker reports cancellation. In that case CANCELLED_LOADING is broadcast, even if
               // a playlist was built.
               if ((cancelled == false) && ((playlistLoader == null) || (playlistLoader.isCancelled() == false)) &&
            	   ((playlistBuilder == null) || (playlistBuilder.isCancelled() == false)))
               {

                  // Playlist loaded?
                  if (playlist != null)
                  {

                     // Create an intent that will be used to broadcast a "loaded" notification.
                     if (playlist != null)
                     {

                        // Create the intent.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(INTENT_PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so receivers that call
                        // getCurrentPlaylist get this playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_PACKAGE_PREFIX + "extra.FILENAME", fileName);
                        loadedIntent.putExtra(EXTRA_PACKAGE_PREFIX + "extra.PLAYLIST_ID", playlist.id);

                        // Broadcast the intent.
                        broadcastManager.sendBroadcast(loadedIntent);

                     } // Customized playlist created successfully?

                  }
                  else
                  {

                  // Create an intent that will be used to broadcast a "not loaded" notification.
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction(INTENT_PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist. If none
                     // was set, it carries LOADING.
                     notLoadedIntent.putExtra(EXTRA_PACKAGE_PREFIX + "extra.STATUS", status.name());
                     notLoadedIntent.putExtra(EXTRA_PACKAGE_PREFIX + "extra.FILENAME", fileName);

                     // Broadcast the intent.
                     broadcastManager.sendBroadcast(notLoadedIntent);

                  }  // Playlist not loaded?

               } // Operation not cancelled?
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               }

            } // File name passed in?
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }

         } // Load intent?
       // Expand intent?
         else if ((INTENT_PACKAGE_PREFIX + "action.EXPAND").equals(action) == true)
         {

        // Set the status.
        	setStatus(PlaylistStatus.EXPANDING);

        // If there is no current playlist then there is nothing to do.
        	Playlist genericPlaylist = currentPlaylist;
        	// Copied to a local so that a concurrent setCurrentPlaylist cannot change the playlist
        	// partway through the expansion.
        	if (genericPlaylist != null)
        	{

    		// Get the extras.
    			int filesResId = intent.getIntExtra(EXTRA_PACKAGE_PREFIX + "extra.FILES_RES_ID", 0);
    			int titlesResId = intent.getIntExtra(EXTRA_PACKAGE_PREFIX + "extra.TITLES_RES_ID", 0);
    			int descriptionsResId = intent.getIntExtra(EXTRA_PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
    			int trackTypesResId = intent.getIntExtra(EXTRA_PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra(EXTRA_PACKAGE_PREFIX + "extra.FILENAME");
                // Saving after expansion needs the flag set and a file name other than "". A null
                // name passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (("".equals(fileName) == false) &&
                                              intent.getBooleanExtra(EXTRA_PACKAGE_PREFIX +
                                                                     "extra.SAVE_AFTER_EXPANDING",
                                                                     false));

    		// Expand the current playlist if it hasn't been canceled yet.
			    Playlist playlist = null;
                // A cancel that arrived before this point skips the expansion.
                if (cancelled)
                {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null, genericPlaylist.id);
                   return;
                }
			    else if (genericPlaylist != null)
                {

                // Set up the playlist builder and, if created successfully, expand the playlist.
                	Resources resources = getResources();
                	if (resources != null)
                	{
	               	    playlistBuilder = new Playlist.PlaylistExpander(genericPlaylist.id, genericPlaylist.name);
	                    if (playlistBuilder != null)
	                    {

	                	// Retrieve hard-coded info.
	                		String[] files = resources.getStringArray(filesResId);
	                		String[] titles = resources.getStringArray(titlesResId);
	                		String[] descriptions = resources.getStringArray(descriptionsResId);
	                		String[] trackTypes = resources.getStringArray(trackTypesResId);

	                	// Transfer media-specific constants from the generic playlist to builder object.
	                		playlistBuilder.author = genericPlaylist.author;
	                		playlistBuilder.category = genericPlaylist.category;
	                		playlistBuilder.description = genericPlaylist.description;
	                		playlistBuilder.artwork = genericPlaylist.artwork;

	                	// Expand the playlist track list.
	                		playlist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();

	                	} // Playlist builder created successfully?

                	} // Got the resource manager instance?

			    } // Generic playlist available?

		    // Playlist expansion cancelled?
			if ((playlistBuilder != null) && (playlistBuilder.isCancelled() == true))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, genericPlaylist.id);
			}
			else if (playlist != null)
			{

				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the playlist from before expansion, while currentPlaylist
				// becomes the expanded one.
				AudioService.onPlaylistExpanded(genericPlaylist);

				// Create an intent that will be used to broadcast an "expanded" notification.
				if (playlist != null)
				{

					// Create the intent.
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(INTENT_PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the generic one, so a later EXPAND request
					// starts from an already expanded list.
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PACKAGE_PREFIX + "extra.PLAYLIST_ID", playlist.id);

					// Broadcast the intent.
					broadcastManager.sendBroadcast(expandedIntent);

				} // Customized playlist created successfully?

				// Save the new playlist?
				if (saveAfterExpanding)
				{
					// Saving here overwrites the EXPANDED status with SAVING, then SAVED or
					// ERROR_SAVING.
					savePlaylist(playlist, fileName);
				}

			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, genericPlaylist.id);
			}

    	} // Current playlist set up successfully?
		else
		{
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}

         } // Expansion intent?

         // Save intent?
         else if ((INTENT_PACKAGE_PREFIX + "action.SAVE").equals(action) == true)
         {

            // Set the status.
            setStatus(PlaylistStatus.SAVING);

            // Get the extras.
            String fileName = intent.getStringExtra(EXTRA_PACKAGE_PREFIX + "extra.FILENAME");

            // Save the current playlist.
            savePlaylist(currentPlaylist, fileName);

         } // Save intent?

      } // Got the intent?

   }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

	// Responding only to the CANCEL action.
		if ((intent != null) && ((INTENT_PACKAGE_PREFIX + "action.CANCEL").equals(intent.getAction()) == true))
		{

		// Remember the cancellation request.
	    	cancelled = true;

		// And try to cancel any ongoing loading activity.
	    	if (playlistLoader != null)
	    	{
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}

		// Also try to cancel any ongoing expansion activity.
	    	if (playlistBuilder != null)
	    	{
	    		playlistBuilder.cancel();
	    	}

		// Stop the service.
			stopSelf();

		} // CANCEL action?

	// Call the default behavior.
		return (super.onStartCommand(intent, flags, startId));

	}

}

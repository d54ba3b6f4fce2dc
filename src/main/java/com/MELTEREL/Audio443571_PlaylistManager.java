/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action: LOAD goes through loadPlaylist,
 * EXPAND builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and SAVE writes the current playlist through savePlaylist. Progress is kept in the
 * status field and copied to a SharedPreferences file by setStatus, so the static query methods
 * can read it from other components. The loaded or expanded playlist is held in a static field
 * shared by every caller. A CANCEL intent is handled in onStartCommand, which marks the live
 * loader and expander cancelled and sets a flag the worker checks after loading and before and
 * after expanding.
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

public class Audio443571_PlaylistManager extends IntentService {

    /**
     * Set by a CANCEL intent in onStartCommand and read on the worker thread; volatile so the
     * worker sees the change. Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled; 
    /**
     * The loader for the current load or save. It is replaced for each operation, and
     * onStartCommand and onDestroy mark it cancelled from outside the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null; 
    /**
     * Stored before expansion starts so a CANCEL or onDestroy can stop it midway.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by setStatus, which also persists it. Error and not-loaded broadcasts send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance. Only a successful load, a successful expand or
     * setCurrentPlaylist replaces it.
     */
    private static Playlist currentPlaylist = null;
    
    public Audio443571_PlaylistManager() {
        super("Audio443571_PlaylistManager");
    }

    @Override
    public void onCreate() {
       super.onCreate();
       // Every broadcast method uses this manager, so it must be set before any intent is handled.
       broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is writing rather than reading, so it is left running;
        // otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && 
                (loader.isPending() || loader.isRunning())) {
            // Interrupt and stop loading playlist
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Interrupt and stop expanding playlist
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Reads the status persisted by setStatus, so callers outside the service see the last value
     * even after the service has stopped. Returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences("com.MELTEREL.Audio443571.PlaylistManager", 0);
        if (sp != null && sp.contains("STATUS")) {
            String statText = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statText);
        }
        return status;
    }

    /**
     * True while a load or an expansion is in progress, based on the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || 
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || 
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the in-memory field and the persisted value in step; both are read by different
     * callers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                "com.MELTEREL.Audio443571.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after this one reads
                // the new value.
                spe.commit();
            }
        }
    }
    
    /**
     * A single ERROR action covers empty filenames, cancellations and failed expansions and saves;
     * receivers tell them apart by the STATUS extra. Filename and playlist id are added only when
     * non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.MELTEREL.Audio443571.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
       return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.MELTEREL.Audio443571.PlaylistManager.action.LOAD",
                null, context, Audio443571_PlaylistManager.class);
        i.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS",
            (long) (0));
        return i;
    }

    // Runs on a background thread managed by the IntentService class.
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action to dispatch, so nothing is done.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.MELTEREL.Audio443571.PlaylistManager.action.LOAD".equals(action)) {
            Playlist list = null;
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
            // When the extra is absent the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long) (24 * 60 * 60 * 1000));
            // Status is set to ERROR_LOADING before the broadcast so the broadcast carries that
            // status.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendErrorBroadcast(filename, null);
               return;
            }
            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when
            // the loader was cancelled or failed without an exception; it returns a list only on
            // FRESH.
            list = loadPlaylist(filename, maxAgeMillis);
            // Cancelled during loading?
            if (this.cancelled ||
                (this.loader != null && this.loader.isCancelled())
                || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (list != null) {
                // Load succeeded, broadcast this to anyone who cares
                if (list != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.MELTEREL.Audio443571.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before sending, so a receiver calling
                    // getCurrentPlaylist gets the new list.
                    setCurrentPlaylist(list);
                    broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", list.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Broadcast this to anyone who cares
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.MELTEREL.Audio443571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded, for example STALE when the
                // saved playlist was older than the allowed age.
                broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", this.status.name());
                broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }
        
        if ("com.MELTEREL.Audio443571.PlaylistManager.action.EXPAND".equals(action)) {
              // Expand current playlist into given list of resources
              setStatus(PlaylistStatus.EXPANDING);
              Playlist current = getCurrentPlaylist();
              // Expansion works on the playlist left by an earlier load, expand or
              // setCurrentPlaylist.
              if (current == null) {
                 setStatus(PlaylistStatus.ERROR_EXPANDING);
                 sendErrorBroadcast(null, null);
                 return;
              }
              String playlistId = current.id;
              Playlist expanded = null;
              // Each id names a string-array resource; the four arrays are read and passed to
              // expand in this order.
              final int filesId =
                 intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", 0);
              final int titlesId =
                 intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", 0);
              final int descriptionsId =
                 intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
              final int trackTypesId =
                 intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                 final String saveAs =
                 intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
              // Saving needs the flag and a filename that is not the empty string.
              final boolean saveAfterExpanding =
                 !"".equals(saveAs) &&
                 intent.getBooleanExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
              // A cancel received before expansion starts skips it and reports CANCELLED_EXPANDING
              // with the playlist id.
              if (!this.cancelled) { 
                  if (current != null) { 
                     Resources res = getResources();
                     if (res != null) {
                         expander = new Playlist.PlaylistExpander(
                            current.id, current.name);
                         if (expander != null) {
                             String[] files = res.getStringArray(filesId);
                             String[] titles =
                                 res.getStringArray(titlesId);
                             String[] descriptions =
                                 res.getStringArray(descriptionsId);
                             String[] trackTypes =
                                 res.getStringArray(trackTypesId);
                             // Carries the current playlist's description, author, category and
                             // artwork over to the expander before it builds the new playlist.
                             expander.description = current.description;
                             expander.author = current.author;
                             expander.category = current.category;
                             expander.artwork = current.artwork;

                             expanded = this.expander.expand(
                                files, titles, descriptions, trackTypes).build();
                         }
                     }
                  }
              }
              else {
                 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                 sendErrorBroadcast(null, current.id);
                 expanded = null;
                 return;
              }
              // Cancelled during expanding?
              if (this.expander != null && this.expander.isCancelled()) {
                 // Finished expanding, but was cancelled midway
                 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                 sendErrorBroadcast(null, current.id);
                 return;
              }
               if (expanded == null) {
                   // Expand failed, broadcast this to anyone who cares
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   sendErrorBroadcast(null, playlistId);
                   return;
               }
               else {
                   setStatus(PlaylistStatus.EXPANDED);
                   // AudioService is given current, the playlist that was expanded, not the newly
                   // built one.
                   AudioService.onPlaylistExpanded(current);
               }
            if (expanded != null) {
                // Broadcast this to anyone who cares
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.MELTEREL.Audio443571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before sending so receivers of the EXPANDED broadcast read the new
                // playlist.
                setCurrentPlaylist(expanded);
                broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
                // Runs after the EXPANDED broadcast; savePlaylist then moves the status to SAVING
                // and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, saveAs);
                }
            return;
        }

        if ("com.MELTEREL.Audio443571.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING also stops onDestroy from cancelling the loader that savePlaylist is about to
            // use.
            setStatus(PlaylistStatus.SAVING);
            // Save current playlist to given filename
            String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
            // A null current playlist or an empty or missing filename ends in ERROR_SAVING and an
            // error broadcast.
            savePlaylist(getCurrentPlaylist(), filename);
            return;
        }

        if ("com.MELTEREL.Audio443571.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a load or expansion that is already running instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();
             if ("com.MELTEREL.Audio443571.PlaylistManager.action.CANCEL".equals(action)) {
               cancelled = true;
               // Break into loading stream
               Playlist.PlaylistLoader _loader = loader;
               if (_loader != null) {
                  _loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
               }
               Playlist.PlaylistExpander _expander = expander;
               if (_expander != null) {
                  _expander.cancel();
               }
               // Asks the service to stop, which leads to onDestroy cancelling whatever is still
               // pending or running.
               stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, which is why CANCEL also has a
        // branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist list = null;
        // Stored in the field before load so a CANCEL on the main thread can set its state while
        // it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load, so age runs from the saved timestamp to the start of
                // loading. With a timestamp one hour earlier, ageMillis is 3,600,000, within the
                // one-day default; a timestamp later than now gives a negative age and counts as
                // STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // A non-positive maxAgeMillis turns the age check off.
                    if (maxAgeMillis <= 0 || 
                        (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        list = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist; a stale one is neither
                        // returned nor announced.
                        AudioService.onPlaylistLoaded(list);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
            if (playlist != null && filename != null &&
                !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Ensure correct loader is used below
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader == null) {
                    return;
                }
                try {
                    this.loader.save(this, filename);
                   setStatus(PlaylistStatus.SAVED);
                    // Broadcast this to anyone who cares
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Save failed, broadcast this to anyone who cares
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
    }
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.MELTEREL.Audio443571.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }        

    /**
     * Matches the start of the action and broadcast names in this class; extra keys use the
     * shorter prefix without Audio443571.
     */
    public static String getPrefix() {
        return "com.MELTEREL.Audio443571.PlaylistManager.";
    }
    
}

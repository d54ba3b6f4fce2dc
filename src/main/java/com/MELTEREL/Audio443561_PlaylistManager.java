/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time, for four
 * actions: LOAD reads a file into the static currentPlaylist, EXPAND builds a new playlist from
 * the current one plus four resource string arrays, SAVE writes the current playlist out, and
 * CANCEL raises flags. Progress is kept both in the volatile status field and in SharedPreferences
 * under "STATUS", so other components can poll it through the static getStatus and is* helpers.
 * Outcomes go out as local broadcasts. EXPAND and SAVE act on currentPlaylist, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL takes effect in onStartCommand on the main
 * thread, which is why the fields read by the worker are volatile.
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
 * Background service that loads a playlist from storage, expands its contents
 * and serializes it back into storage.
 *
 */
public class Audio443561_PlaylistManager extends IntentService
{
    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast method can
     * rely on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status written by setStatus; onDestroy reads it on the main
     * thread to decide whether a save is underway.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and by each save, so a cancel always reaches whichever of the two was
     * started last.
     */
    private volatile Playlist.PlaylistLoader  loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    public Audio443561_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio443561_PlaylistManager");
    }

    public static String getKeyPrefix()
    {
        return "com.MELTEREL.Audio443561.PlaylistManager.";
    }

    /**
     * Writing the status to preferences as well makes it visible to getStatus from any component,
     * not just this instance.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        this.putStatus("STATUS", this.status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored enum name
     * back to its constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.MELTEREL.Audio443561.PlaylistManager",
                                         Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
        {
            String statusName = prefs.getString("STATUS",
                                                PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * EXPANDING counts as saving here and as loading in isLoading, so during an expand both checks
     * return true.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = Audio443561_PlaylistManager.getStatus(context);

        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio443561_PlaylistManager.getStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = Audio443561_PlaylistManager.getStatus(context);

        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs =
            this.getSharedPreferences("com.MELTEREL.Audio443561.PlaylistManager",
                                      Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE intent will act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio443561_PlaylistManager.currentPlaylist = playlist;
    }

    static  Playlist getCurrentPlaylist()
    {
        return Audio443561_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns a playlist only when the load finished without being cancelled or failing and passed
     * the freshness check. Otherwise it returns null, leaving status as STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING when the loader was cancelled or failed without an
     * exception.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist p = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                // Only go on if the load was
                // neither cancelled nor failed
                if (!(this.loader.isCancelled() ||
                      this.loader.hasFailed() ))
                {
                    // The load completed so check for freshness
                    long playlistAge = now - this.loader.timestamp;

                    // If we're asked to check for freshness
                    if (
                           (maxAgeMilliSecs        > 0) &&
                           (
                            (playlistAge           < 0) ||
                            (playlistAge           > maxAgeMilliSecs)
                           )
                       )
                    {
                        // Example: with maxAgeMilliSecs 86400000 and a timestamp 90000000 ms
                        // before now, the age exceeds the limit and the file counts as STALE. A
                        // timestamp in the future (negative age) is also stale. A limit of zero or
                        // less skips this check.
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        p = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This handler must stay before the IOException handler because
                // FileNotFoundException is a subclass; that order keeps NOT_FOUND distinct from
                // ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast when there is nothing to save or no usable
     * name. Otherwise it builds a loader around the playlist and writes it, ending in SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // For safety make sure
        // file isn't null or zero
        // length
        if (
               (playlist == null)    ||
               (filename == null)    ||
               ("".equals(filename))
           )
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else
        {
            this.setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier load loader, so onDestroy and CANCEL now see the save loader.
            this.loader = new Playlist.PlaylistLoader(playlist);

            // Paranoid again...
            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Receivers get the file name that was written.
     */
    private void broadcastSaved(String filename)
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.MELTEREL.Audio443561.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The current status name is always attached. The file name and playlist id are added only
     * when non-null, so receivers must handle those extras being absent.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.MELTEREL.Audio443561.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", this.status.name());

        if (fileName != null)
            errorIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", fileName);

        if (playlistId != null)
            errorIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while status is SAVING so an in-flight save can finish; an active
     * expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        // If a save is in progress, don't cancel it
        if (this.status != PlaylistStatus.SAVING)
        {
            // Try to cancel any load in progress
            if ((this.loader != null) &&
                (this.loader.isPending() ||
                 this.loader.isRunning()))
            {
                // Cancellation is requested by setting the loader's state field directly.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Try to cancel any expanding in progress
        if ((this.expander != null) &&
            (this.expander.isPending()          ||
             this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Passes a max age of 0, which turns off the freshness check. A LOAD intent without this extra
     * falls back to 86400000 ms (24 × 60 × 60 × 1000, one day).
     */
    static Intent createLoadIntent(Context      context,
                                   String       filename)
    {
        Intent result = null;

        result = new Intent("com.MELTEREL.Audio443561.PlaylistManager.action.LOAD",
                            null,
                            context,
                            Audio443561_PlaylistManager.class);
        result.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.MELTEREL.Audio443561.PlaylistManager.action.LOAD".equals(action))
            {
                // Set first so that pollers see a load in progress while the file is read.
                this.setStatus(PlaylistStatus.LOADING);

                final String filename =
                intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
                final long   maxAge   =
                intent.getLongExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    86400000L);

                if ((filename == null) || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else
                {
                    // The cancel check below also looks at the expander, which can remain from an
                    // earlier EXPAND handled by this instance.
                    Playlist playlist = this.loadPlaylist(filename, maxAge);

                    // If loading didn't get cancelled.
                    if (
                           (!this.cancelled) &&
                           ((this.loader == null)     ||
                            (!this.loader.isCancelled())) &&
                            ((this.expander == null)     ||
                             (!this.expander.isCancelled()))
                       )
                    {
                        // A null playlist means stale, not found, failed or cancelled; the
                        // NOT_LOADED broadcast carries the status so receivers can tell these
                        // apart.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.MELTEREL.Audio443561.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                Audio443561_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.MELTEREL.Audio443561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS",
                                                     this.status.name());
                            broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
            }
            else if ("com.MELTEREL.Audio443561.PlaylistManager.action.EXPAND".equals(action))
            {
                // Needs a current playlist; without one the branch ends in ERROR_EXPANDING with
                // neither file name nor id in the broadcast.
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist      = null;
                Playlist sourcePlaylist = Audio443561_PlaylistManager.currentPlaylist;
                String sourcePlaylistId = null;

                if (sourcePlaylist != null)
                {
                    sourcePlaylistId = sourcePlaylist.id;

                    // The four array resource IDs are taken from extras, with 0 as the default
                    // when an extra is missing; expand receives the arrays together.
                    int filesId        =
                    intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID",       0);
                    int titlesId       =
                    intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID",      0);
                    int descriptionsId =
                    intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    int trackTypesId   =
                    intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename    =
                    intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off. A null name is not empty
                    // ("".equals(null) is false), so the flag is honoured and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save       =
                    ("".equals(filename)) ? false :
                    intent.getBooleanExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                           false);

                    // A CANCEL received before this point stops the expand before any resources
                    // are read.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        // Get a reference to the resources
                        Resources res = this.getResources();

                        // If that suceeded then add the tracks
                        // from the resources
                        if (res != null)
                        {
                            // The new expander takes the source playlist's id and name, and the
                            // lines below copy author, description, category and artwork before
                            // the tracks are added.
                            this.expander =
                            new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                          sourcePlaylist.name);

                            if (this.expander != null)
                            {
                                String[] files        = res.getStringArray(filesId);
                                String[] titles       = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes   = res.getStringArray(trackTypesId);

                                this.expander.author      = sourcePlaylist.author;
                                this.expander.description = sourcePlaylist.description;
                                this.expander.category    = sourcePlaylist.category;
                                this.expander.artwork     = sourcePlaylist.artwork;

                                playlist =
                                this.expander.expand(files,
                                                titles,
                                                descriptions,
                                                trackTypes).build();
                            }
                            else
                                playlist = null;
                        }
                    }

                    // If expanding didn't get cancelled.
                    if ((this.expander == null)     ||
                        (!this.expander.isCancelled()))
                    {
                        // After EXPANDED, AudioService is given the source playlist, and
                        // currentPlaylist is then replaced by the expanded one. An optional save
                        // follows, which overwrites EXPANDED with SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (playlist != null)
                        {
                            this.setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(sourcePlaylist);

                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.MELTEREL.Audio443561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio443561_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (save)
                                this.savePlaylist(playlist, filename);
                        }
                        else
                        {
                            // Reached when the expander or the resources were unavailable, so no
                            // playlist was built.
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, sourcePlaylistId);
                        }
                    }
                    else
                    {
                        // The expander was cancelled while it was working.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.MELTEREL.Audio443561.PlaylistManager.action.SAVE".equals(action))
            {
                // Set the status before it gets overwritten
                this.setStatus(PlaylistStatus.SAVING);

                // Try to get the filename
                final String filename =
                intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");

                // Try to save. Even though got a bad filename
                // savePlaylist function will detect and broadcast
                // an error message.
                this.savePlaylist(Audio443561_PlaylistManager.currentPlaylist, filename);
            }
            else if ("com.MELTEREL.Audio443561.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can flag work that is already
     * running on the worker thread. The CANCEL intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int    flags,
                              int    startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.MELTEREL.Audio443561.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;

                if (this.loader != null)
                {
                    // Try to cancel any load in progress
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null)
                {
                    // Try to cancel any expand in progress
                    this.expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation checks.
                this.stopSelf();
            }
        }

        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs playlist load, expand and save jobs from intents on the IntentService worker thread, one
 * job at a time, and reports each outcome to in-app listeners by local broadcast. Every state
 * change goes through setStatus, which writes the status to a field and also to a private
 * preferences file, so other components can poll it through readStatus and the static is...
 * helpers without binding to the service. A load reads a file through a Playlist.PlaylistLoader
 * and checks the file's age. The loaded playlist becomes the static currentPlaylist when the
 * loaded broadcast is sent, and expand and save then work on that shared playlist. A cancel intent
 * is acted on in onStartCommand, before it is queued, by marking the running loader and expander
 * as cancelled so the worker reports CANCELLED_LOADING or CANCELLED_EXPANDING when its job
 * returns.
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

// LOAD,EXPAND,SAVE,CANCEL

public class Audio445771_PlaylistManager extends IntentService {
    /**
     * Created in onCreate; every broadcast method needs it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static, so every caller in the process sees the playlist last stored by a loaded or expanded
     * broadcast or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status, read by onDestroy and by the broadcast status
     * extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in a field so onStartCommand and onDestroy can mark the job that is in progress as
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio445771_PlaylistManager() {
        super(Audio445771_PlaylistManager.class.getSimpleName());
    }

    /***********************************************************************************************
     * INTENTS
     **********************************************************************************************/

    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist
        // accept the file whatever its age; the 86400000 ms default applies only when the extra is
        // absent. Extra keys use their own literal prefix, not getPackagePrefix, so readers must
        // use the same strings.
        return new Intent(
                getPackagePrefix() + "action.LOAD", null, context, Audio445771_PlaylistManager.class)
                .putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename)
                .putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
    }

    public static String getPackagePrefix() {
        return "com.MELTEREL.Audio445771.PlaylistManager.";
    }

    /***********************************************************************************************
     * METHODS
     **********************************************************************************************/

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        long playlistLoadedMillis;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                playlistLoadedMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from just before the load to the loader's timestamp. For
                    // example, a start of 1,000,000 and a timestamp of 400,000 give 600,000 ms,
                    // which a max age of 86,400,000 accepts.
                    long playlistAgeMillis = playlistLoadedMillis - loader.timestamp;

                    // A non-positive max age skips the check. Otherwise a negative age, meaning a
                    // timestamp later than the start, is rejected as STALE, as is any age above
                    // the limit.
                    if ((maxAgeMillis <= 0) || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
                        // Only a fresh playlist is returned and passed to AudioService.
                        // currentPlaylist is not set here but later, in broadcastPlaylistLoaded.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass. Listeners can then tell a missing file from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an
        // error broadcast and no write is attempted.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader that wraps the playlist for writing replaces the field, so onDestroy
            // skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);

        }
    }

    /**
     * Both copies are updated together, so the field and what readStatus returns stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences("com.MELTEREL.Audio445771.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();

            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows, and receivers calling readStatus see it.
                edit.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. Works from any ContextWrapper, even
     * while the service is not running.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences("com.MELTEREL.Audio445771.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {
            String key = "STATUS";
            if (settings.contains(key)) {
                // valueOf throws IllegalArgumentException for a name that is not an enum constant;
                // this class stores only status.name(), so its values round-trip.
                status = PlaylistStatus.valueOf(
                        settings.getString(key, PlaylistStatus.UNKNOWN.name())
                );
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, not the field, so the answer reflects the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /***********************************************************************************************
     * LIFECYCLE
     **********************************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here on the main thread because onHandleIntent would see it only after
        // the current job ends.
        if (intent != null && (getPackagePrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // loadPlaylist and onHandleIntent check loader.isCancelled after load returns and
                // turn the outcome into a cancellation.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The superclass still queues the CANCEL intent, so onHandleIntent later receives it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ((getPackagePrefix() + "action.LOAD").equals(action)) {
                // Persisted before the file is read, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms when the intent has no max-age extra.
                long maxAgeMillis = intent.getLongExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel marks turns the run into CANCELLED_LOADING, even
                    // when a playlist was returned.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())){
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null playlist covers not found, stale, an I/O error, or a failed
                            // or cancelled loader; the STATUS extra carries the reason.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }

            } else if ((getPackagePrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // expands the current playlist
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    String currentPlaylistId = playlist.id;
                    // The four resource arrays are read in this order and passed to expand in the
                    // same order, so the extras must name matching arrays.
                    int filesRes = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsRes = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesRes = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
                    // Saving requires the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this job began stops it before any expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        // do actual expansion work

                        expandedPlaylist = null;

                        if (playlist != null) {
                            Resources r = getResources();

                            if (r != null) {
                                // Stored in the field so a cancel can reach it. It copies the id,
                                // name and metadata of the current playlist.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (expander != null) {
                                    String[] files = r.getStringArray(filesRes);
                                    String[] titles = r.getStringArray(titlesRes);
                                    String[] descriptions = r.getStringArray(descriptionsRes);
                                    String[] trackTypes = r.getStringArray(trackTypesRes);
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.artwork = playlist.artwork;
                                    expander.category = playlist.category;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancelled expander outranks the result, so a built playlist is then
                    // discarded as CANCELLED_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // The save runs after the EXPANDED broadcast, so the file holds the
                            // expanded playlist and the status moves on to SAVING, then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist,filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if ((getPackagePrefix() + "action.SAVE").equals(action)) {
                // Saves whichever playlist was stored last by a load, an expand or
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
                Playlist playlist = getCurrentPlaylist();

                // Reports ERROR_SAVING when there is no current playlist or no filename.
                savePlaylist(playlist, filename);

            } else if ((getPackagePrefix() + "action.CANCEL").equals(action)) {

                // handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {

        // cancel a running load, but not a save in progress
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is pending or running is marked cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /***********************************************************************************************
     * BROADCASTS
     **********************************************************************************************/

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced just before sending, so receivers calling getCurrentPlaylist see the
            // playlist this broadcast announces.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one as the shared current playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status was set by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING, or is
        // still LOADING when the loader failed without an exception.
        broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPackagePrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", status.name());
        // FILENAME and PLAYLIST_ID are added only when not null, so receivers must handle either
        // extra being absent.
        if (filename != null)
            broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}

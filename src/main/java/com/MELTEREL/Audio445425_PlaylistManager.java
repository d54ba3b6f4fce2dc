/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the last loaded or expanded playlist in a static field shared by every instance.
 * onHandleIntent dispatches on the intent action: LOAD reads a file through a PlaylistLoader and
 * checks its age, EXPAND fills the current playlist from four string-array resources through a
 * PlaylistExpander, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, so other components can poll
 * it through readStatus and the is* helpers, and each outcome goes out as a local broadcast.
 * CANCEL is acted on in onStartCommand on the main thread, so it can flag the loader or expander
 * the worker is using.
 */
package com.MELTEREL;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in a service
 * on a separate handler thread.
 */
public class Audio445425_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single request and is shared across instances. It is set on a
     * successful load or expand, read by EXPAND and SAVE, and exposed through getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader was created last, either for a load or for a save; the main thread
     * reaches into it to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set by a CANCEL intent and never reset, so for the life of this instance every later LOAD
     * ends as CANCELLED_LOADING and every later EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return "com.MELTEREL.Audio445425.PlaylistManager.";
    }

    public Audio445425_PlaylistManager() {
        super("Audio445425_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, so a CANCEL handled here
        // takes effect while an earlier request is still running on the worker, instead of waiting
        // behind it in the queue.
        if(intent != null) {
            String action = intent.getAction();
            if("com.MELTEREL.Audio445425.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Skipped while the status is SAVING, so the loader that is writing a file is not marked
        // cancelled; a pending or running load is.
        if(status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.MELTEREL.Audio445425.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
                // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the extra is
                // absent; createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, because the main thread may have cancelled
                // the loader or set the flag during the load; a cancelled load is reported as an
                // error even if a playlist came back.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status extra carries the reason loadPlaylist left, such as STALE, NOT_FOUND
                // or ERROR_LOADING, so receivers can tell an old file from a missing one.
                if(playlist == null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.MELTEREL.Audio445425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.MELTEREL.Audio445425.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // can fetch the new playlist through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.MELTEREL.Audio445425.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copies the static field into a local, so the rest of the expand works on one
                // playlist even if setCurrentPlaylist is called from another thread.
                final Playlist shellPlaylist = currentPlaylist;
                if(shellPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that error broadcasts can name the playlist that failed to expand.
                String existingExpansionPlaylistId = shellPlaylist.id;
                // All four ids must name string-array resources; getStringArray throws
                // Resources.NotFoundException for an id that does not exist, such as the default
                // 0.
                final int filesResId = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
                // Saving needs the flag to be set and a filename other than ""; a null filename
                // passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingExpansionPlaylistId);
                    return;
                } else if (shellPlaylist != null) {
                    android.content.res.Resources res = getResources();
                    if(res != null) {
                        // The expander is stored in the field so that onStartCommand or onDestroy
                        // can cancel it during expand; it takes the id and name from the shell
                        // playlist, and the lines below copy the other metadata.
                        playlistBuilder = new Playlist.PlaylistExpander(shellPlaylist.id, shellPlaylist.name);
                        if (playlistBuilder != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistBuilder.description = shellPlaylist.description;
                            playlistBuilder.author = shellPlaylist.author;
                            playlistBuilder.artwork = shellPlaylist.artwork;
                            playlistBuilder.category = shellPlaylist.category;
                            expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation wins over any result, so a playlist built after a cancel is
                // dropped.
                if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingExpansionPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the shell playlist, not the expanded one,
                    // before currentPlaylist is replaced and before the broadcast goes out.
                    AudioService.onPlaylistExpanded(shellPlaylist);
                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.MELTEREL.Audio445425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers hear of the
                    // expansion first; the status then moves on to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingExpansionPlaylistId);
                }
            } else if ("com.MELTEREL.Audio445425.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, or the filename is missing
                // or "", savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME"));
            } else if("com.MELTEREL.Audio445425.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is young enough, with the status
     * set to FRESH. Otherwise it returns null with the status STALE, NOT_FOUND or ERROR_LOADING,
     * or still LOADING if the loader ended cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        fileLoader = new Playlist.PlaylistLoader();
        if(fileLoader != null) {
            try {
                // Taken before the load starts, so the file's age is measured against the time of
                // the request and not against however long the read took.
                long loadStartTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if(!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long fileAgeMilliseconds = loadStartTime - fileLoader.timestamp;
                    // A maxAgeMillisecs of 0 or less accepts any file. For example, with a limit
                    // of 86,400,000 and a timestamp two hours old, the age is 7,200,000 and the
                    // file is FRESH. A timestamp later than the start gives a negative age, which
                    // counts as STALE.
                    if (maxAgeMillisecs <= 0 || (fileAgeMilliseconds >= 0 && fileAgeMilliseconds <= maxAgeMillisecs)) {
                        ret = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist on the worker thread, before
                        // onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Any other I/O failure is logged and reported as ERROR_LOADING, and a null
                // playlist is returned.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Wraps the playlist in a new PlaylistLoader and writes it to the file. The new loader
     * replaces fileLoader, and because the status is SAVING, onDestroy leaves it alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if(fileLoader == null)
            return;
        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MELTEREL.Audio445425.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is always included; the filename and playlist id are added only when they
     * are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.MELTEREL.Audio445425.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            broadcastIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Passes a max age of 0, so a load started this way accepts the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.MELTEREL.Audio445425.PlaylistManager.action.LOAD", null, context, Audio445425_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Also written to SharedPreferences, so other components can read the status through
        // readStatus without binding to the service.
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sPrefs = getSharedPreferences("com.MELTEREL.Audio445425.PlaylistManager", Context.MODE_PRIVATE);
        if(sPrefs != null) {
            SharedPreferences.Editor editor = sPrefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is up to
                // date before the next step runs.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sPrefs = contextWrapper.getSharedPreferences("com.MELTEREL.Audio445425.PlaylistManager", Context.MODE_PRIVATE);
        if(sPrefs != null && sPrefs.contains("STATUS"))
            ret = PlaylistStatus.valueOf(sPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = Audio445425_PlaylistManager.readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while EXPANDING, as is isSaving, so callers treat expansion as both loading and
     * saving.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = Audio445425_PlaylistManager.readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = Audio445425_PlaylistManager.readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}

/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. It records each step's status in private shared preferences and reports outcomes through
 * local broadcasts. Load reads a file through a PlaylistLoader, rejects files older than the
 * requested age, and publishes the result as the static current playlist. Expand builds a new
 * playlist from four string-array resources, seeded with the current playlist's id, name, shuffle
 * and repeat modes, and can then save it. Cancel requests are caught in onStartCommand on the main
 * thread, which sets a volatile flag and cancels the active loader or expander; the worker checks
 * these after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio445435_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from getActionPrefix, a static method, so it can be
     * called here during class initialization.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Name of the private SharedPreferences file that holds the status; setStatus writes only the
     * STATUS key, and readStatus reads it back from any context.
     */
    private static final String STATUS_PREFS = "com.MELTEREL.Audio445435.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
    /**
     * Read with a default of one day when absent; createLoadIntent always puts 0, which turns off
     * the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.MELTEREL.PlaylistManager.extra.STATUS";
    /**
     * Static, so it is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; it is replaced after a successful load or expand and read by save and
     * expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    



    public Audio445435_PlaylistManager() {
        super("Audio445435_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent targeting this service class with the load action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio445435_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 means a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return (intent);
    }

    /**
     * Loads a saved playlist from a playlist file.
     * @param fileName String with name of file.
     * @param maxAgeMilliseconds Maximum age of file in milliseconds. If the
     *                           playlist was saved to the file more than
     *                           maxAgeMillilseconds ago the file will
     *                           not be loaded.
     * @return Playlist if successfully loaded, null otherwise.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        PlaylistStatus newStatus;

        try {
            // The clock is read before loading, so the age is measured from when the load started.
            long time = System.currentTimeMillis();
            loader.load(this, fileName);

            // If we are asked to cancel the loading then stop here.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // Example: maxAge 86400000, time 1000000000, timestamp 900000000 gives age 100000000,
            // which exceeds maxAge and yields STALE. A negative age (a timestamp in the future) is
            // also STALE, and maxAge of 0 or less skips the check.
            long age = time - loader.timestamp;
            if (maxAgeMilliseconds > 0  &&  (age < 0  ||  age > maxAgeMilliseconds)) {
                // Playlist file is too old.
                newStatus = PlaylistStatus.STALE;
                setStatus(newStatus);
                return playlist;
            }

            // Success.
            playlist = loader.getPlaylist(this);
            newStatus = PlaylistStatus.FRESH;
            setStatus(newStatus);

            // AudioService is notified here, before onHandleIntent publishes currentPlaylist and
            // sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
            setStatus(newStatus);
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Reads the status of the playlist manager from the status shared
     * preferences.
     *
     * @param context Context used to access the status shared preferences.
     * @return The playlist manager's status, or UNKNOWN if it can not
     *         be read.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences or the STATUS key are missing; Enum.valueOf throws if
        // the stored string is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(Audio445435_PlaylistManager.STATUS_PREFS,
                Context.MODE_PRIVATE);
        if (settings != null  &&  settings.contains(Audio445435_PlaylistManager.STATUS))
            status = PlaylistStatus.valueOf(
                    settings.getString(Audio445435_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
        return(status);
    }

    public static String getActionPrefix() {
        return "com.MELTEREL.Audio445435.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later save and expand requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio445435_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Assigned on the worker thread and read on the main thread by the cancel paths.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Saves a playlist to a file.
     *
     * @param playlist The playlist.
     * @param fileName The name of the playlist file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty filename, or an IOException from save, ends in ERROR_SAVING and an error
        // broadcast carrying the filename. Success sets SAVED before the saved broadcast, so
        // receivers that call readStatus already see SAVED.
        boolean success = true;

        if (playlist != null  &&  fileName != null  &&  !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left from an earlier load; onDestroy does not cancel the loader
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            }
        } else {
            success = false;
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its name
     * as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Sets the current status of the playlist manager and writes
     * it to shared preferences.
     *
     * @param status PlaylistStatus value for current status of the playlist
     *               manager.
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the preference are updated together, so the broadcasts and readStatus
        // agree.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Broadcast an intent to indicate that some playlist has been saved.
     *
     * @param filename Playlist's filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(Audio445435_PlaylistManager.ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Audio445435_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously; every caller runs on the worker thread, so the main thread is
     * not blocked.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an intent to report an error with the current status.
     *
     * @param filename Playlist's filename.
     * @param id Playlist's ID.
     */
    private void broadcastError(String filename, String id) {
        Intent localIntent = new Intent();
        localIntent.setAction(Audio445435_PlaylistManager.ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status the caller has just set, so each caller calls setStatus before this.
        localIntent.putExtra(Audio445435_PlaylistManager.EXTRA_STATUS, status.name());
        // Filename and id extras are added only when non-null, so receivers must handle their
        // absence.
        if (filename != null)
            localIntent.putExtra(Audio445435_PlaylistManager.EXTRA_FILENAME, filename);
        if (id != null)
            localIntent.putExtra(Audio445435_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * Reads the persisted status, so these checks reflect the last recorded step even when this
     * service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING)
            loadingOrExpanding = true;
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING)
            savingOrExpanding = true;
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on the main thread before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone during a save; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null  &&  (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null  &&  (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(Audio445435_PlaylistManager.EXTRA_FILENAME);
                // The default of 1000*60*60*24 is 86400000 ms, one day.
                long maxAgeMilliseconds =
                        intent.getLongExtra(Audio445435_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                1000 * 60 * 60 * 24);

                if (fileName == null  ||  "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                // The flag, the loader, or an expander left from an earlier expand can each mark
                // the request cancelled. This check wins over any result, so a playlist loaded
                // just before a cancel is not published.
                if (cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // FRESH was already set in loadPlaylist. currentPlaylist is assigned before
                // sending, so receivers that call getCurrentPlaylist see the new playlist.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra(Audio445435_PlaylistManager.EXTRA_FILENAME, fileName);
                        localIntent.putExtra(Audio445435_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the loader reported failure without an exception.
                    localIntent.putExtra(Audio445435_PlaylistManager.EXTRA_STATUS, status.name());
                    localIntent.putExtra(Audio445435_PlaylistManager.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Snapshot of the shared playlist, so a concurrent setCurrentPlaylist does not
                // change which playlist is expanded.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    // Expand the current playlist.
                    String oldPlaylistID = oldPlaylist.id;

                    // A missing extra yields 0, which is passed to getStringArray as the resource
                    // id.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName =
                            intent.getStringExtra(Audio445435_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this check because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The cancel flag is checked before the resource arrays are read and expanded.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so cancel requests can reach it; the new
                            // playlist keeps the old id and name.
                            expander =
                                    new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] genres = res.getStringArray(trackTypesResID);
                                // The shuffle and repeat modes are copied over so the expanded
                                // playlist keeps them.
                                expander.shuffleMode = oldPlaylist.shuffleMode;
                                expander.repeatMode = oldPlaylist.repeatMode;

                                // The four arrays are passed by position: files, titles,
                                // descriptions, then track types. expand returns an object whose
                                // build produces the playlist.
                                playlist =
                                        expander.expand(files,
                                                titles,
                                                descriptions,
                                                genres).build();
                            }
                        }
                    }

                    // A cancel that arrives during expansion discards the result and leaves
                    // currentPlaylist unchanged.
                    if (expander != null  &&  expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                        return;
                    }

                    if (playlist != null) {
                        // AudioService receives the old playlist. Only then is currentPlaylist
                        // replaced and the new id broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra(Audio445435_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // A failed save here overwrites EXPANDED with ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    }
                } else {
                    // The current playlist has not been loaded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set again inside savePlaylist. The playlist saved is whatever
                // currentPlaylist holds when this intent is handled.
                setStatus(PlaylistStatus.SAVING);

                String fileName = intent.getStringExtra(Audio445435_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(Audio445435_PlaylistManager.currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is busy instead of
        // waiting in the queue. super.onStartCommand still queues the intent, and onHandleIntent
        // then ignores it.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which also cancels a pending or running
                // expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

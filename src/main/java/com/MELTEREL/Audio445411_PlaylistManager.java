/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches queued intents by action.
 * onStartCommand runs on the main thread as each intent arrives, and acts on a cancel at once by
 * setting a flag and cancelling the current loader and expander. The last loaded or expanded
 * Playlist is kept in a static field, so expand and save requests work on what an earlier load
 * left there and must come after it. Status changes go through setStatus into shared preferences,
 * which the static readStatus and its is-checks read without a service instance.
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

public class Audio445411_PlaylistManager extends IntentService {

    public Audio445411_PlaylistManager() {
        super("Audio445411_PlaylistManager");
    }

    /**
     * Prefix shared by every action and broadcast name; getActionPrefix hands it out so callers
     * can match names built on it.
     */
    private static final String BASE_NAME =
            "com.MELTEREL.Audio445411.PlaylistManager.";

    private static final String BASE_ACTION =
            BASE_NAME + "action.";

    private static final String BASE_BROADCAST_ACTION =
            BASE_NAME + "broadcast.";

    /**
     * Extras use their own prefix rather than BASE_NAME, so getActionPrefix does not cover them.
     */
    private static final String BASE_EXTRA =
            "com.MELTEREL.PlaylistManager.extra.";

    final static String ACTION_CANCEL = BASE_ACTION + "CANCEL";
    final static String ACTION_LOAD = BASE_ACTION + "LOAD";
    final static String ACTION_EXPAND = BASE_ACTION + "EXPAND";
    final static String ACTION_SAVE = BASE_ACTION + "SAVE";

    final static String BROADCAST_PLAYLIST_LOADED =
            BASE_BROADCAST_ACTION + "PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED =
            BASE_BROADCAST_ACTION + "PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED =
            BASE_BROADCAST_ACTION + "PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED =
            BASE_BROADCAST_ACTION + "PLAYLIST_SAVED";

    final static String BROADCAST_ERROR =
            BASE_BROADCAST_ACTION + "ERROR";

    final static String EXTRA_FILENAME =
            BASE_EXTRA + "FILENAME";
    final static String EXTRA_FILES_RES_ID =
            BASE_EXTRA + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID =
            BASE_EXTRA + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID =
            BASE_EXTRA + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID =
            BASE_EXTRA + "TRACK_TYPES_RES_ID";
    final static String EXTRA_MAX_AGE_MILLISECS =
            BASE_EXTRA + "MAX_AGE_MILLISECS";
    final static String EXTRA_SAVE_AFTER_EXPANDING =
            BASE_EXTRA + "SAVE_AFTER_EXPANDING";
    final static String EXTRA_PLAYLIST_ID =
            BASE_EXTRA + "PLAYLIST_ID";
    final static String EXTRA_STATUS =
            BASE_EXTRA + "STATUS";

    private static final String PLAYLIST_MANAGER_PREFS_NAME =
            "com.MELTEREL.Audio445411.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives one service instance: a successful load or expand sets it, and later
     * expand and save intents take it as their input.
     */
    private static Playlist sharedPlaylist = null;

    private LocalBroadcastManager broadcaster;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    volatile private boolean cancelled;

    /**
     * Mirrors the value last passed to setStatus; broadcastError and the NOT_LOADED broadcast copy
     * its name into EXTRA_STATUS, and onDestroy checks it for SAVING.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the worker's current loader and expander so the main-thread onStartCommand and
     * onDestroy can cancel them; savePlaylist also reuses playlistLoader for saving.
     */
    volatile private Playlist.PlaylistLoader playlistLoader;
    volatile private Playlist.PlaylistExpander playlistExpander;

    static Intent createLoadIntent(Context context, String filename) {

        // Prepare the Intent for loading a playlist

        Intent intent = new Intent(
                ACTION_LOAD, null,
                context, Audio445411_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is; a load intent built
        // without this extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the Playlist only when the load finished uncancelled and the file's timestamp is
     * fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
     * with the caller's LOADING left in place when the loader was cancelled or failed without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Create and use the Playlist loader to load the Playlist file

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    long timestamp = playlistLoader.timestamp;
                    // Age is measured from the moment this load started. Example: start 90,000,000
                    // and timestamp 10,000,000 give age 80,000,000, within the one-day limit of
                    // 86,400,000, so FRESH. A timestamp later than start makes age negative, which
                    // counts as STALE unless maxAgeMillis is 0 or below.
                    long age = start - timestamp;
                    if ((maxAgeMillis <= 0) ||
                            ((age >= 0) &&
                             (age <= maxAgeMillis))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // the cancel flags, so it is told even when the request is then reported
                        // as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace ();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static and based only on preferences, so any component can ask what the service last
     * recorded; returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper application) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // Read the known Playlist status from our preferences

        SharedPreferences playlistManagerPrefs =
                application.getSharedPreferences(
                        PLAYLIST_MANAGER_PREFS_NAME, 0 /* Context.MODE_PRIVATE */);
        if (playlistManagerPrefs != null) {
            if (playlistManagerPrefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)) {
                String statusString = playlistManagerPrefs.getString(
                        PLAYLIST_MANAGER_PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return BASE_NAME;
    }

    static Playlist getSharedPlaylist() {

        // Get the most recently loaded or expanded Playlist (might be null)

        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {

        // Replace the shared Playlist (might be null)

        sharedPlaylist = playlist;
    }

    /**
     * Each of these checks reads the persisted status once; a status stays as written until the
     * next setStatus, even after the service stops.
     */
    static boolean isExpanding(ContextWrapper application) {
        PlaylistStatus status = readStatus(application);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper application) {
        PlaylistStatus status = readStatus(application);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper application) {
        PlaylistStatus status = readStatus(application);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled on destroy only when the status is not SAVING, so an in-progress
        // save is left to finish, while a pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() ||
                        (playlistLoader.isRunning())) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                    (playlistExpander.isRunning())) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // IntentService hands intents to this worker one at a time, so a load, an expand and a
            // save sent together run in the order sent.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L /* one day */);
                // A null or empty filename skips loading and reports ERROR_LOADING; a null name
                // adds no filename extra, while an empty one is sent as is.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: if the flag, the loader or the expander is
                    // cancelled, CANCELLED_LOADING is reported even when loadPlaylist returned a
                    // playlist.
                    if (cancelled ||
                            ((playlistLoader != null) &&
                             (playlistLoader.isCancelled())) ||
                            ((playlistExpander != null) &&
                             (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    } else {
                        // Null without cancellation: receivers learn the reason from EXTRA_STATUS,
                        // for example STALE for an outdated file or NOT_FOUND for a missing one.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps this branch on one source even if setSharedPlaylist replaces
                // the field meanwhile.
                final Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = sourcePlaylist.id;
                    // Each id defaults to 0 when missing, and all four are passed to
                    // getStringArray unchecked, so they must name string-array resources.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra and a filename other than the empty string; a
                    // null filename still passes this test, then fails in savePlaylist as
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            ((!"".equals(filename)) &&
                             intent.getBooleanExtra(
                                     EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                final String[] filenames =
                                        res.getStringArray(filesResId);
                                final String[] titles =
                                        res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] types =
                                        res.getStringArray(trackTypesResId);
                                // The expanded playlist takes its description, artwork, category
                                // and author from the source, while the four resource arrays go to
                                // expand.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                playlistExpander.category = sourcePlaylist.category;
                                playlistExpander.author = sourcePlaylist.author;
                                playlist = playlistExpander.expand(
                                        filenames, titles,
                                        descriptions, types).build();
                            }
                        }
                    }
                    if ((playlistExpander != null) &&
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Status is EXPANDED before the optional save, which then moves it to
                        // SAVED or ERROR_SAVING and sends its own broadcast.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            resultIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // An expand with no shared playlist, such as one sent before any load, reports
                    // ERROR_EXPANDING with neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds now; a null playlist or a missing
                // filename ends in ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each call ends in exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with
     * ERROR_SAVING when the input is missing or save throws an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedPlaylist = false;
        if ((playlist != null) &&
                (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    savedPlaylist = true;
                } catch (IOException e) {
                    e.printStackTrace ();
                }
            }
        }
        if (!savedPlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * All status changes go through here so the field and the persisted copy stay equal; commit
     * writes synchronously, so a readStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatusPref(PLAYLIST_MANAGER_PREFS_KEY_STATUS, playlistStatus);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences playlistManagerPrefs =
                getSharedPreferences(
                        PLAYLIST_MANAGER_PREFS_NAME, 0 /* Context.MODE_PRIVATE */);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor =
                    playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * Reads the status field, so callers set the failure status first; the filename and playlist
     * id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(resultIntent);
    }
}

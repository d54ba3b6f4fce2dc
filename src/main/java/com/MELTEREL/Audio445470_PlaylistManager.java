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
 * App code for Audio ID 445470.
 */
public class Audio445470_PlaylistManager extends IntentService {

    /**
     * Shared across service instances, so a playlist loaded or expanded by one intent stays
     * available to later EXPAND and SAVE intents and to getLoadedPlaylist() after this service is
     * destroyed.
     */
    private static Playlist loadedPlaylist;

    /**
     * Mirrored into shared preferences by setStatus(), so other components read it through
     * readStatus() rather than this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set from onStartCommand() on the main thread and read on the worker thread in
     * onHandleIntent(), hence volatile; it is never reset, so one CANCEL affects every intent
     * queued on this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio445470_PlaylistManager() {
        super("Audio445470_PlaylistManager");
    }

    /**
     * Creates an intent to cause a playlist to be loaded from internal storage.
     *
     * @param originClass Context of caller.
     * @param filename Filename for the saved playlist to be loaded.
     *
     * @return Intent.
     */
    static Intent createLoadIntent(final Context originClass, final String filename) {
        final Intent intent =
            new Intent("com.MELTEREL.Audio445470.PlaylistManager.action.LOAD", null, originClass,
                Audio445470_PlaylistManager.class);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        // A max age of zero disables the age check, so an explicit load accepts a saved playlist
        // of any age, unlike an intent without this extra, which gets a one-day limit.
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Tries to load a playlist from internal storage.
     *
     * @param filename Filename for playlist to load.
     * @param maxAgeMillis Maximum age of playlist to be loaded. If zero, doesn't check age. Max age is specified in
     *            milliseconds.
     *
     * @return {@code null} if the playlist couldn't be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before loading so the age is measured against the moment the load
                // began, not after slow file reads.
                final long currentTime = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // A negative age means the saved time lies in the future, and that is treated
                    // as stale too; for example, with a limit of 86400000 ms, a playlist saved
                    // 90000000 ms ago is stale.
                    final long age = currentTime - playlistLoader.timestamp;
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The loaded playlist is handed to AudioService before this service
                        // broadcasts PLAYLIST_LOADED, so receivers of the broadcast can already
                        // rely on it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException exc) {
                // A missing file only sets NOT_FOUND; the caller sees the null result and
                // broadcasts PLAYLIST_NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the most recently encountered playlist-related status.
     *
     * @param caller App that's calling.
     *
     * @return A PlaylistStatus value.
     */
    static PlaylistStatus readStatus(final ContextWrapper caller) {
        // Falls back to UNKNOWN when nothing has been stored yet. valueOf throws if the stored
        // name matches no enum constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            caller.getSharedPreferences("com.MELTEREL.Audio445470.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status =
                PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix of this class's action strings.
     *
     * @return A string like "com.MELTEREL.Audio12345.PlaylistManager." including terminal period.
     */
    public static String getActionPrefix() {
        return "com.MELTEREL.Audio445470.PlaylistManager.";
    }

    /**
     * Sets a loaded playlist.
     *
     * @param playlist The playlist that's loaded.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Tries to save a playlist to internal storage.
     *
     * @param playlist The Playlist object to save.
     * @param filename The filename to use.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // ERROR_SAVING status and error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Assigning the field lets onDestroy() and onStartCommand() see the loader;
            // onDestroy() leaves a save running while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error handling below.
                return;
            } catch (final IOException exc) {
                exc.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets member {status} and stores it as a shared preference.
     *
     * @param status The new status value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so the stored status is up to date before any broadcast
        // that follows.
        writeStatus("STATUS", status);
    }

    /**
     * Broadcasts a PLAYLIST_SAVED action.
     *
     * @param filename Base filename of saved playlist, without parent folder.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.MELTEREL.Audio445470.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        // Broadcasts are local to this process through LocalBroadcastManager; broadcastManager is
        // only set in onCreate().
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the playlist and broadcasts a PLAYLIST_LOADED action.
     *
     * @param playlist The loaded playlist.
     * @param filename Filename the playlist was loaded from.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.MELTEREL.Audio445470.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored in the static field before the broadcast, so
            // getLoadedPlaylist() returns it by the time receivers run.
            Audio445470_PlaylistManager.loadedPlaylist = playlist;
            intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts a PLAYLIST_NOT_LOADED action.
     *
     * @param filename Filename of the playlist that wasn't loaded.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.MELTEREL.Audio445470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set by loadPlaylist(), such as STALE or NOT_FOUND, so receivers can
        // tell why nothing was loaded.
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the expanded playlist and broadcasts a PLAYLIST_EXPANDED action.
     *
     * @param playlist The expanded playlist.
     */
    private void broadcastExpansionSuccessful(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction("com.MELTEREL.Audio445470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the loaded playlist with the expanded one, so a later SAVE intent writes the
        // expanded version.
        Audio445470_PlaylistManager.loadedPlaylist = playlist;
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a status value to shared prefs.
     *
     * @param pref The pref to use as a key.
     * @param status A PlaylistStatus value.
     */
    private void writeStatus(final String pref, final PlaylistStatus status) {
        final SharedPreferences prefs =
            getSharedPreferences("com.MELTEREL.Audio445470.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an ERROR action.
     *
     * @param filename Name of playlist file that was to be loaded or saved, or null.
     * @param playlistId ID of playlist that was to be loaded or saved, or null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.MELTEREL.Audio445470.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must be set before this call, because the broadcast reports the current value
        // of the field.
        intent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** Returns the most recently loaded playlist, from a static member in this class. */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /** Returns whether the stored status is "expanding" */
    static boolean isExpanding(final ContextWrapper caller) {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    /** Returns whether the stored status is either "loading" or "expanding" */
    static boolean isLoadingOrExpanding(final ContextWrapper caller) {
        final PlaylistStatus status = readStatus(caller);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /** Returns whether the stored status is either "saving" or "expanding" */
    static boolean isSavingOrExpanding(final ContextWrapper caller) {
        final PlaylistStatus status = readStatus(caller);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {

        // Cancel any in-progress activity, except when the status is
        // "saving", in which case let that continue.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
            && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Sets the loader state directly rather than calling a method; loadPlaylist() later
            // checks isCancelled() on this same object.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.MELTEREL.Audio445470.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
                final long maxAge =
                    intent.getLongExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a playlist that was loaded but cancelled
                    // is reported as CANCELLED_LOADING, not as loaded.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                        || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if ("com.MELTEREL.Audio445470.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the playlist left in the static field by an earlier LOAD;
                // without one, the result is ERROR_EXPANDING.
                final Playlist loadedPlaylist = Audio445470_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;

                    // A missing resource ID defaults to 0, which is not a valid resource, so
                    // getStringArray() throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                        intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                        intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
                    // An empty filename turns off saving after expansion; a null filename does
                    // not, and savePlaylist() then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename) && intent.getBooleanExtra(
                            "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {

                        final Resources resources = getResources();
                        if (resources != null) {

                            playlistExpander =
                                new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] fileUrls = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // The expander copies these fields from the loaded playlist so the
                                // built playlist keeps the source's metadata.
                                expander.author = loadedPlaylist.author;
                                expander.category = loadedPlaylist.category;
                                expander.description = loadedPlaylist.description;

                                expandedPlaylist =
                                    expander.expand(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes priority over a built playlist, and the method
                    // returns without saving.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the playlist object that was loaded, not the newly
                        // built expandedPlaylist.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        // Broadcast.
                        if (expandedPlaylist != null) {
                            broadcastExpansionSuccessful(expandedPlaylist);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers may see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.MELTEREL.Audio445470.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio445470_PlaylistManager.loadedPlaylist;
                final String filename = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.MELTEREL.Audio445470.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This check runs on the main thread before the intent is queued, so a cancel reaches work
        // already in progress instead of waiting behind it.
        if ((intent != null) && "com.MELTEREL.Audio445470.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping the service triggers onDestroy(), which cancels the loader and expander
            // again, except for a save in progress.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

/*
 * An IntentService that loads, expands and saves playlists, one request at a time on its worker
 * thread. It reports each outcome with a local broadcast and stores each step's status in a
 * private shared-preferences file, which the static helpers read back for callers that have no
 * service instance. A successful load or expansion also replaces the static current playlist, and
 * both expand and save work from that playlist. A cancel intent is caught in onStartCommand on the
 * main thread, so it can reach the running loader or expander through the volatile fields.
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
 * Audio MAIN activity playlist loading, saving and expanding service.
 * Manages all playlist handling requests via Intents and reports the results
 * through local broadcasts.
 */
public class Audio445124_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast method, so no request can be handled before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; the loaded and expanded broadcast methods replace
     * it.
     */
    private static Playlist currentPlaylist = null; // current playlist
    /**
     * In-memory copy of the last setStatus value; broadcastError and broadcastPlaylistNotLoaded
     * send its name, so each path sets the status before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistExpander expander; // allow something else to cancel expander
    /**
     * Written on the worker thread and read by onStartCommand on the main thread; volatile makes
     * the latest loader visible to a cancel, including the one savePlaylist creates.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel intent; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Used only when a load intent has no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_PLAYLIST_LOAD_AGE = 24 * 60 * 60 * 1000L; // a day

    public Audio445124_PlaylistManager() {
        super("Audio445124_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test, because loadPlaylist applies it only when
     * maxAge > 0.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {

        // intent to load a specified playlist file
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Audio445124_PlaylistManager.class);

        // specify filename
        intent.putExtra(EXTRA_FILENAME, filename);

        // don't care how old
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);

        return intent;

    } // end createLoadIntent

    /**
     * Reads the persisted value rather than the instance field, so it works without a running
     * service; it returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException if the stored text is not an enum name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PLAYLIST_PREFS_FILE_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {

            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));

        }

        return status;

    } // end getStatus

    static boolean isExpanding(final ContextWrapper contextWrapper) {

        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);

    } // end isExpanding

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        return PlaylistStatus.LOADING == status ||
               PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {

        final PlaylistStatus status = getStatus(contextWrapper);

        return PlaylistStatus.SAVING == status ||
               PlaylistStatus.EXPANDING == status;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    } // end getCurrentPlaylist

    static void setCurrentPlaylist(final Playlist playlist) {

        currentPlaylist = playlist;

    } // end setCurrentPlaylist

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    } // end onCreate

    /**
     * The loader is left alone while the status is SAVING, so a save whose loader sits in the same
     * field is not marked cancelled; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        } // end if

        if (expander != null && (expander.isPending() || expander.isRunning())) {

            expander.cancel();

        } // end if

        super.onDestroy();

    } // end onDestroy

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // load playlist

                // set loading mode
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default, while createLoadIntent sends 0 to
                // disable the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_LOAD_AGE);

                Playlist playlist = null;

                // A null or empty filename never reaches the loader and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is tested before the result, so a cancel wins even when a
                    // playlist came back, and CANCELLED_LOADING overwrites the FRESH status that
                    // loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else if (playlist != null) {

                        broadcastPlaylistLoaded(filename, playlist);
                    }

                    else {

                        // The broadcast carries whatever status loadPlaylist left: STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                        // failure without an exception.
                        broadcastPlaylistNotLoaded(filename);

                    }
                } // end if

                else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } // end else

            } // end if

            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                // expand playlist

                // set expanding mode
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Read once, so a playlist swapped in during expansion does not change which one
                // is expanded.
                final Playlist plistToExpand = currentPlaylist;

                if (plistToExpand != null) {

                    final String plistId = plistToExpand.id;

                    // get resource ids
                    final int filesRes = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RESOURCE_ID, 0);
                    // A missing id arrives as 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int titlesRes = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RESOURCE_ID, 0);
                    final int descsRes = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int typesRes = intent.getIntExtra(EXTRA_PLAYLIST_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    // A cancel that arrived earlier stops here, before any expander is built, so
                    // nothing is expanded or saved.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, plistToExpand.id);

                        return;

                    }
                    else if (plistToExpand != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {

                            // Kept in the field before expand runs, so a cancel from
                            // onStartCommand can reach it mid-expansion.
                            expander = new Playlist.PlaylistExpander(plistToExpand.id, plistToExpand.name);

                            if (expander != null) {
                                // get the track resource arrays
                                final String files[] = resources.getStringArray(filesRes);
                                final String titles[] = resources.getStringArray(titlesRes);
                                final String descs[] = resources.getStringArray(descsRes);
                                final String types[] = resources.getStringArray(typesRes);
                                // The built playlist takes its metadata from the source playlist;
                                // only the tracks come from the resource arrays.
                                expander.description = plistToExpand.description;
                                expander.author = plistToExpand.author;
                                expander.category = plistToExpand.category;
                                expander.artwork = plistToExpand.artwork;
                                playlist = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    } // end else-if

                    // A cancelled expander wins over any playlist that expand still built.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, plistId);

                    } // end if

                    else if (playlist != null) {

                        // AudioService gets the source playlist, and the broadcast then makes the
                        // expanded playlist current; an optional save follows, which moves the
                        // status through SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // hand over playlist to service for playing
                        AudioService.onPlaylistExpanded(plistToExpand);

                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {

                            savePlaylist(playlist, filename);

                        } // end if
                    } // end else-if

                    else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, plistId);

                    } // end else

                } // end if

                else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                } // end else
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // save playlist

                // set saving mode
                setStatus(PlaylistStatus.SAVING);

                // savePlaylist checks for a null playlist and filename and turns either into
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } // end else-if

            else if (ACTION_CANCEL.equals(action)) {

                // handled in onStartCommand

            } // end if

        } // end if

    } // end onHandleIntent

    /**
     * This runs on the main thread when the intent is queued, so a cancel takes effect while an
     * earlier request is still running in onHandleIntent; the cancel intent is still passed on and
     * does nothing there.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // cancel loading or expanding
            cancelled = true;

            if (loader != null) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            } // end if

            if (expander != null) {

                expander.cancel();
            }

            stopSelf();

        } // end if

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The age is measured from a time read before loading. Example: maxAge 86,400,000 and a
     * timestamp 90,000,000 ms old gives STALE and a null result. A timestamp in the future
     * (negative age) is also stale, and maxAge 0 skips the test.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                final long modTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load returns null and leaves the status at LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // parsed file ok

                    final long age = modTime - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {

                        // stale!

                        setStatus(PlaylistStatus.STALE);
                    }
                    else {

                        // not cancelled and not stale

                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // hand over loaded playlist to service for playing
                        AudioService.onPlaylistLoaded(playlist);

                    } // end else
                } // end if

            } // end try

            catch (final FileNotFoundException e) {

                // didn't exist
                setStatus(PlaylistStatus.NOT_FOUND);

            } // end catch

            catch (final IOException e) {

                // Other I/O failures end as ERROR_LOADING; FileNotFoundException is caught first
                // because it is an IOException subclass and must come before it.
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } // end if

        return playlist;

    } // end loadPlaylist

    /**
     * error starts true, so every path that does not finish the save ends in ERROR_SAVING with an
     * error broadcast: a null playlist, a null or empty filename, or an IOException. A new loader
     * replaces the field, and onDestroy does not cancel it while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {

        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {

                try {

                    loader.save(this, filename);
                    // Cleared only after save returns without throwing.
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);

                } // end try

                catch (final IOException e) {

                    e.printStackTrace();
                }

            } // end if
        } // end if

        if (error) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }

    } // end savePlaylist

    /**
     * Updates both the field and the persisted copy, so the static getStatus sees each change.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        saveStatus(PLAYLIST_STATUS, status);

    } // end setStatus

    private void saveStatus(final String key,
                            final PlaylistStatus value) {

        final SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_PREFS_FILE_NAME, MODE_PRIVATE);

        if (prefs != null) {

            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(key, value.name());

                // commit writes synchronously, so a getStatus call made after setStatus returns
                // reads the new value.
                editor.commit();

            }
        }

    } // end saveStatus

    /**
     * The current status name is always included; the filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(final String filename,
                                final String plistId) {

        final Intent intent = new Intent();

        intent.setAction(ACTION_ERROR_BROADCAST);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            intent.putExtra(EXTRA_FILENAME, filename);

        } // end if

        if (plistId != null) {

            intent.putExtra(EXTRA_PLAYLIST_ID, plistId);

        } // end if

        broadcastManager.sendBroadcast(intent);

    } // end broadcastError

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {

        if (playlist != null) {

            final Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Published before sending, so receivers that call getCurrentPlaylist get the loaded
            // playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);

        } // end if

    } // end broadcastPlaylistLoaded

    private void broadcastPlaylistNotLoaded(final String filename) {

        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);

    } // end broadcastPlaylistNotLoaded

    private void broadcastPlaylistExpanded(final Playlist playlist) {

        if (playlist != null) {

            final Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);

            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the source playlist with the expanded one before receivers are notified.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);

        } // end if

    } // end broadcastPlaylistExpanded

    private void broadcastPlaylistSaved(final String filename) {

        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);

    } // end broadcastPlaylistSaved

    /**
     * getStatus and saveStatus must use the same file name and key, or the status could not be
     * read back.
     */
    private static final String PLAYLIST_PREFS_FILE_NAME = "com.MELTEREL.Audio445124.PlaylistManager";

    private static final String PLAYLIST_STATUS = "STATUS";

    private static final String PNAME_PREFIX = "com.MELTEREL.Audio445124.PlaylistManager";

    /**
     * Extras use a different prefix from actions and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.MELTEREL.PlaylistManager.extra";
    private static final String ACTION_PREFIX = PNAME_PREFIX + ".action";
    private static final String BROADCAST_PREFIX = PNAME_PREFIX + ".broadcast";

    /**
     * Both action and broadcast names are built from PNAME_PREFIX, so they all start with this
     * value.
     */
    public static String getActionPrefix() {

        return PNAME_PREFIX + ".";

    } // end getActionPrefix

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

    /**
     * In this class only createLoadIntent sets it, which is why it can stay private.
     */
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_FILES_RESOURCE_ID = EXTRA_PREFIX + ".FILES_RES_ID";

    static final String EXTRA_PLAYLIST_TITLES_RESOURCE_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

    static final String EXTRA_PLAYLIST_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";

    static final String EXTRA_PLAYLIST_TYPES_RESOURCE_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".LOAD";

    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".EXPAND";

    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    private static final String ACTION_PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + ".PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    private static final String ACTION_ERROR_BROADCAST = BROADCAST_PREFIX + ".ERROR";

} // end Audio445124_PlaylistManager

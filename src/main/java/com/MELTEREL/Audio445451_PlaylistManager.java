/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks its age, EXPAND builds a larger playlist from four string-array resources, and SAVE
 * writes a playlist to a file. The static currentPlaylist hands data between jobs: a successful
 * load or expand replaces it, and SAVE and EXPAND read it, so one of those must succeed first.
 * Each status change is kept in a field and in shared preferences, which the static is* helpers
 * read, and each outcome goes out as a local broadcast. CANCEL acts in onStartCommand by setting
 * flags that the worker checks.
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

public class Audio445451_PlaylistManager extends IntentService {

    /**
     * The trailing dot is part of the prefix; getStoredStatus and storeStatus both drop that last
     * character to get the preferences file name, so they read and write the same file.
     */
    public static String getPreferenceKeyPrefix() {
        return "com.MELTEREL.Audio445451.PlaylistManager.";
    }

    private static String getStatusKey() {
        return "STATUS";
    }

    /**
     * Reads the persisted status rather than the running instance's field, so it answers even when
     * no job is running; a missing key gives UNKNOWN and so false.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Missing preferences or a missing key give UNKNOWN. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = context.getSharedPreferences(
                getPreferenceKeyPrefix().substring(0, getPreferenceKeyPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(getStatusKey())) {
            status = PlaylistStatus.valueOf(preferences.getString(getStatusKey(),
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Intent extra keys; FILENAME, STATUS and PLAYLIST_ID appear both in requests and in the
     * broadcasts sent back.
     */
    static final String PARAM_FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
    static final String PARAM_MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PARAM_STATUS = "com.MELTEREL.PlaylistManager.extra.STATUS";
    static final String PARAM_FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
    static final String PARAM_TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
    static final String PARAM_DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PARAM_TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PARAM_PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
    static final String PARAM_SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_LOAD = "com.MELTEREL.Audio445451.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.MELTEREL.Audio445451.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.MELTEREL.Audio445451.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.MELTEREL.Audio445451.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ACTION_PREFIX = "com.MELTEREL.Audio445451.PlaylistManager.broadcast";
    static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single job within the process; the accessors let other classes seed
     * or read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread. cancelled is only ever set to true, so after a CANCEL every later
     * LOAD and EXPAND of the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load, save and expand so that onStartCommand and onDestroy can reach
     * whichever job is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns the staleness check off, because loadPlaylist compares ages only
        // when the limit is above zero; without this extra the load would use the one-day default.
        final long noMaxAge = 0;

        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio445451_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, noMaxAge);

        return intent;
    }

    /**
     * Carries the current status name so receivers can tell failures apart, for example
     * ERROR_SAVING from CANCELLED_LOADING; filename and id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intentSaved = new Intent();
        intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentSaved.putExtra(PARAM_FILENAME, filename);

        broadcastManager.sendBroadcast(intentSaved);
    }

    public Audio445451_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio445451_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get an instance of the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a destroy does not mark the write cancelled;
        // the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PARAM_FILENAME);

                // One day in milliseconds, 1000*60*60*24 = 86,400,000, used only when the intent
                // has no max-age extra.
                final long defaultMaxAge = 1000 * 60 * 60 * 24;
                long maxAge = defaultMaxAge;
                maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, maxAge);

                // An empty or missing filename fails at once with ERROR_LOADING and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    // Load the playlist, if it exists.
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // These checks run after the load returns, so a CANCEL received during loading
                    // discards any loaded playlist and reports CANCELLED_LOADING instead.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {

                        if (loadedPlaylist != null) {
                            // Broadcast the fact that the playlist has been loaded.
                            if (loadedPlaylist != null) {
                                final Intent intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(loadedPlaylist);
                                intent2.putExtra(PARAM_FILENAME, filename);
                                intent2.putExtra(PARAM_PLAYLIST_ID, loadedPlaylist.id);

                                broadcastManager.sendBroadcast(intent2);
                            }

                        } else {
                            // Broadcast the fact that a playlist has not been loaded.
                            final Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // status is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING if the loader failed without
                            // throwing.
                            intent2.putExtra(PARAM_STATUS, status.name());
                            intent2.putExtra(PARAM_FILENAME, filename);

                            broadcastManager.sendBroadcast(intent2);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(PARAM_FILENAME);

                // Saves whatever playlist the last load or expand left in currentPlaylist; if
                // there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once so this job works on a single playlist even if setCurrentPlaylist is
                // called meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;

                // Get the expando configuration.
                final int expandoFilesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                // Each id defaults to 0, which is never a valid resource id, so getStringArray
                // would throw Resources.NotFoundException; callers must send all four.
                final int expandoTitlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                final int expandoDescriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                final int expandoTrackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(PARAM_FILENAME);
                boolean saveExpandedPlaylist = false;
                // A null filename passes this check, so the save flag is read and the later
                // savePlaylist call reports ERROR_SAVING; only an empty string skips saving
                // outright.
                if (!"".equals(filename)) {
                    saveExpandedPlaylist = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                }

                // Expand the playlist.
                Playlist expandedPlaylist = null;

                // Checked before expanding so a CANCEL already received skips the work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Create a playlist expander.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(expandoFilesResId);
                            final String[] titles = resources.getStringArray(expandoTitlesResId);
                            final String[] descriptions = resources.getStringArray(expandoDescriptionsResId);
                            final String[] trackTypes = resources.getStringArray(expandoTrackTypesResId);

                            // The expander is created with only id and name, so the rest of the
                            // playlist's metadata is copied onto it before expanding.
                            playlistExpander.description = playlist.description;
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.category = playlist.category;
                            playlistExpander.author = playlist.author;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                            trackTypes).build();
                        }
                    }
                }

                // Checked after expanding too, because onStartCommand may cancel the expander
                // while expand runs; a cancelled result is dropped even if it was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // Store the expanded status.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast the fact that the playlist has been expanded.
                    if (expandedPlaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast is
                        // sent, so receivers calling getCurrentPlaylist see it.
                        setCurrentPlaylist(expandedPlaylist);
                        intent2.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(intent2);
                    }

                    // Optionally, save the expanded playlist file.
                    if (saveExpandedPlaylist) {
                        // Save the updated playlist.
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    // Reached when the resources or expander were unavailable or the expander
                    // built nothing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL can reach the loader and expander while another job is still running on the worker
     * thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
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

                // Asking the service to stop leads to onDestroy, which cancels the expander and,
                // unless saving, the loader.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field used in broadcasts and the preference copy read by the static helpers in
     * step; the field is set first.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(getStatusKey(), status);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // Protect against the clock being set backward.
                    final long age = now - playlistLoader.timestamp;
                    // Example: with the one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms
                    // old is STALE and null is returned; a negative age means the clock was set
                    // backward and is also STALE. A limit of 0 accepts any age.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);

                        // Store the loaded status.
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (final FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file gives
                // NOT_FOUND rather than an error, and null is returned.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist or a null or empty filename fails with ERROR_SAVING and nothing is
        // written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // The new loader does the writing and becomes the one that onDestroy and
            // onStartCommand can reach.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);

                // SAVED is stored and broadcast only after save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(
                getPreferenceKeyPrefix().substring(0, getPreferenceKeyPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before setStatus returns
                // and a following getStoredStatus call sees it.
                editor.commit();
            }
        }
    }
}

/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: load reads a file
 * through a PlaylistLoader and checks its age, expand builds a longer playlist from the current
 * one plus four string-array resources through a PlaylistExpander, and save writes the current
 * playlist. Every status change goes through setStatus, which keeps it in a volatile field and in
 * SharedPreferences, so the static getStatus and is... helpers can read it from other components.
 * A successful load or expand replaces the static currentPlaylist shared with clients. Cancel is
 * handled in onStartCommand on the main thread by setting flags that the worker checks once the
 * loader or expander returns.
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

public class Audio445460_PlaylistManager extends IntentService {

    // client Cancel
    private static final String ACTION_CANCEL = "com.MELTEREL.Audio445460.PlaylistManager.action.CANCEL";
    // client Load
    private static final String ACTION_LOAD = "com.MELTEREL.Audio445460.PlaylistManager.action.LOAD";
    // client Save
    private static final String ACTION_SAVE = "com.MELTEREL.Audio445460.PlaylistManager.action.SAVE";
    // client Expand
    private static final String ACTION_EXPAND = "com.MELTEREL.Audio445460.PlaylistManager.action.EXPAND";
    /**
     * Broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT, so only
     * receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.MELTEREL.Audio445460.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.MELTEREL.Audio445460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.MELTEREL.Audio445460.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.MELTEREL.Audio445460.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.MELTEREL.Audio445460.PlaylistManager.broadcast.ERROR";
    /**
     * Unlike the action names, the extra keys lack the "Audio445460." segment, so the string from
     * getPrefix is not their prefix.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.MELTEREL.PlaylistManager.extra.STATUS";
    // client Load,Save
    private static final String EXTRA_FILENAME = "com.MELTEREL.PlaylistManager.extra.FILENAME";
    // client Load
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // client Expand
    private static final String EXTRA_FILES_RES_ID = "com.MELTEREL.PlaylistManager.extra.FILES_RES_ID";
    // client Expand
    private static final String EXTRA_TITLES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID";
    // client Expand
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // client Expand
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // client Expand
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Playlist shared with the clients of the service
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy change its state on the main thread while the
     * worker thread runs it; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel request and never cleared, so every later load or expand handled by this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last status this instance wrote to the preferences; UNKNOWN until the first
     * setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio445460_PlaylistManager() {
        // The name is used for the worker thread on which onHandleIntent runs.
        super("Audio445460_PlaylistManager");
    }

    /**
     * Builds an Intent that asks the service to load a playlist.
     * @param oContext
     *         context of the caller
     * @param sFilename
     *         file to load the Playlist from
     * @return Intent with ACTION_LOAD and EXTRA_MAX_AGE_MILLISECS=0 (no age limit)
     */
    static Intent buildLoadIntent(Context oContext, String sFilename) {

        // Explicit intent aimed at this service; no data URI is set.
        Intent oIntent = new Intent(ACTION_LOAD, null, oContext, Audio445460_PlaylistManager.class);
        oIntent.putExtra(EXTRA_FILENAME, sFilename);
        // A max age of 0 turns the age check off, whereas a load intent without this extra falls
        // back to 86400000 ms (24 hours) in onHandleIntent.
        oIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return oIntent;
    }

    /**
     * Loads a playlist from a file, setting the status according to the result.
     * @param sFilename file to load
     * @param lMaxAgeMsecs maximum age of the file; 0 or less for no limit
     * @return Playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String sFilename, long lMaxAgeMsecs) {
        Playlist oPlaylist = null;
        long lTimeStampMsecs;
        long lAgeMsecs;
        // A fresh loader per call, kept in the field so that a cancel on the main thread can reach
        // it while load blocks.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load starts, so the age is measured against the
                // start of the load rather than its end.
                lTimeStampMsecs = System.currentTimeMillis();
                loader.load(this, sFilename);
                // If the loader ends cancelled or failed without throwing, no status is set here
                // and null is returned; the status then stays LOADING and the caller reports it as
                // not loaded or cancelled.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: with lMaxAgeMsecs 86400000 and a loader timestamp 1000 ms before
                    // the start, the age is 1000 and the playlist is FRESH; a negative age
                    // (timestamp in the future) counts as STALE unless the limit is off.
                    lAgeMsecs = lTimeStampMsecs - loader.timestamp;
                    if (lMaxAgeMsecs <= 0 || (lAgeMsecs >= 0 && lAgeMsecs <= lMaxAgeMsecs)) {
                        oPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(oPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return oPlaylist;
    }

    /**
     * Reads the last status stored in the SharedPreferences.
     * @param oAudio445460Context context used to open the preferences
     * @return PlaylistStatus, UNKNOWN if none was stored
     */
    static PlaylistStatus getStatus(ContextWrapper oAudio445460Context) {
        PlaylistStatus oStatus;
        SharedPreferences oSettings;
        oStatus = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE; the file name and the "STATUS" key must match those used in
        // saveStatus and setStatus.
        oSettings = oAudio445460Context.getSharedPreferences("com.MELTEREL.Audio445460.PlaylistManager", 0);
        if (oSettings != null) {
            if (oSettings.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored string is not the name of
                // a PlaylistStatus constant.
                oStatus = PlaylistStatus.valueOf(oSettings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return oStatus;
    }

    /**
     * @return prefix of the service's action names
     */
    public static String getPrefix() {
        // Same prefix as the ACTION_ and BROADCAST_ names.
        return "com.MELTEREL.Audio445460.PlaylistManager.";
    }

    /**
     * @param oPlaylist Playlist
     */
    static void setCurrentPlaylist(Playlist oPlaylist) {
        // Replaces the shared playlist directly; no broadcast and no status change follow.
        Audio445460_PlaylistManager.currentPlaylist = oPlaylist;
    }

    /**
     * Saves a playlist to a file; on failure the status is set and an error is broadcast.
     * @param oPlaylist Playlist
     * @param sFilename file to save to
     */
    private void savePlaylist(Playlist oPlaylist, String sFilename) {
        // A null playlist or a null or empty file name skips straight to ERROR_SAVING and the
        // error broadcast below, which omits the file name when it is null.
        if (oPlaylist != null && sFilename != null && ! "".equals(sFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to write; while the status is SAVING,
            // onDestroy leaves this loader uncancelled.
            loader = new Playlist.PlaylistLoader(oPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, sFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(sFilename);
                    // Returning here skips the error status and broadcast that the failure paths
                    // fall through to.
                    return;
                } catch (IOException ie) {
                    // After an IOException control falls out of the if and reaches ERROR_SAVING
                    // below.
                    ie.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(sFilename, null);
    }

    /**
     * Sets the status and stores it in the SharedPreferences.
     * @param eStatus new status
     */
    private void setStatus(PlaylistStatus eStatus) {
        // The field is set first so broadcasts sent right after read the new value from it.
        status = eStatus;
        saveStatus("STATUS", eStatus);
    }

    /**
     * @param sFilename file the playlist was saved to
     */
    private void broadcastPlaylistSaved(String sFilename) {    
        Intent oIntent = new Intent();
        oIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra(EXTRA_FILENAME, sFilename);
        broadcastManager.sendBroadcast(oIntent);
    }

    /**
     * Stores a status in the SharedPreferences.
     * @param sKey preference key
     * @param eStatus status to store
     */
    private void saveStatus(String sKey, PlaylistStatus eStatus) {
        SharedPreferences oSettings;
        SharedPreferences.Editor oEditor;
        oSettings = getSharedPreferences("com.MELTEREL.Audio445460.PlaylistManager", 0);
        if (oSettings != null) {
            oEditor = oSettings.edit();
            if (oEditor != null) {
                oEditor.putString(sKey, eStatus.name());
                // commit writes synchronously, so a getStatus call made after this returns sees
                // the new value.
                oEditor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error.
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are only added when not null.
     * @param sFilename file name, may be null
     * @param sPlaylistId Playlist id, may be null
     */
    private void broadcastError(String sFilename, String sPlaylistId) {
        Intent oIntent = new Intent();
        oIntent.setAction(BROADCAST_ERROR);
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the kind of failure apart by this status name, e.g. ERROR_SAVING,
        // CANCELLED_LOADING or ERROR_EXPANDING.
        oIntent.putExtra(EXTRA_STATUS, status.name());
        if (sFilename != null) {
            oIntent.putExtra(EXTRA_FILENAME, sFilename);
        }
        if (sPlaylistId != null) {
            oIntent.putExtra(EXTRA_PLAYLIST_ID, sPlaylistId);
        }
        broadcastManager.sendBroadcast(oIntent);
    }

    /**
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param oAudio445460Context context used to read the status
     * @return true if the status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper oAudio445460Context) {
        // Reads the preferences rather than the field, so it works from any component and reflects
        // the last status written by any instance of the service.
        return getStatus(oAudio445460Context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param oAudio445460Context context used to read the status
     * @return true if the status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper oAudio445460Context) {
        PlaylistStatus eStatus;
        eStatus = getStatus(oAudio445460Context);
        return eStatus == PlaylistStatus.LOADING || eStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @param oAudio445460Context context used to read the status
     * @return true if the status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper oAudio445460Context) {
        PlaylistStatus eStatus;
        eStatus = getStatus(oAudio445460Context);
        return eStatus == PlaylistStatus.SAVING || eStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast method uses it, and onCreate runs before
        // onStartCommand and onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so the playlist being written is left alone;
        // the expander below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // The loader state is set directly; the expander instead offers a cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     * @param oIntent request
     */
    @Override
    protected void onHandleIntent(Intent oIntent) {
        String sAction;
        if (oIntent != null) {
            sAction = oIntent.getAction();
            // Each branch first stores an in-progress status, so the static is... helpers report
            // the work while it runs.
            if (ACTION_LOAD.equals(sAction)) {
                setStatus(PlaylistStatus.LOADING);
                String sFilename = oIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; buildLoadIntent always sends 0, which
                // disables the check.
                long lMaxAgeMsecs = oIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        86400000L);
                // A null or empty file name is reported as ERROR_LOADING without creating a
                // loader.
                if (sFilename != null && ! "".equals(sFilename)) {
                    Playlist oPlaylist = loadPlaylist(sFilename, lMaxAgeMsecs);
                    // Checked after the blocking load, so a cancel that arrived during it wins
                    // even when a playlist came back; the expander test also counts an earlier
                    // cancelled expand in this instance.
                    if (! cancelled && (loader == null || ! loader.isCancelled())
                           && (expander == null || ! expander.isCancelled())) {
                        if (oPlaylist != null) {
                            broadcastPlaylistLoaded(sFilename, oPlaylist);
                        } else {
                            // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader whose
                            // status was left at LOADING; the status goes out with the broadcast.
                            broadcastPlaylistNotLoaded(sFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sFilename,null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sFilename, null);
                }
            } else if (ACTION_EXPAND.equals(sAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist, so a load must have set it first,
                // otherwise the request ends in ERROR_EXPANDING.
                Playlist oShortPlaylist = Audio445460_PlaylistManager.currentPlaylist;
                String sShortId;
                Playlist oLongPlaylist;
                String[] asUrls;
                String[] asTitles;
                String[] asDescriptions;
                String[] asTrackTypes;
                int iXlateFilesResId;
                int iXlateTitlesResId;
                int iXlateDescriptionsResId;
                int iXlateTrackTypesResId;
                Resources oResources;
                String sFilename;
                boolean bSaveAfterExpanding;
                if (oShortPlaylist != null) {
                    sShortId = oShortPlaylist.id;
                    oLongPlaylist = null;
                    asUrls = null;
                    asTitles = null;
                    asDescriptions = null;
                    asTrackTypes = null;
                    // Each resource id defaults to 0 when the extra is missing.
                    iXlateFilesResId = oIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    iXlateTitlesResId = oIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    iXlateDescriptionsResId = oIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    iXlateTrackTypesResId = oIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    sFilename = oIntent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off; a null one leaves the choice to the
                    // extra, and savePlaylist then reports ERROR_SAVING for it.
                    if ("".equals(sFilename)) {
                        bSaveAfterExpanding = false;
                    } else {
                        bSaveAfterExpanding = oIntent.getBooleanExtra(
                                Audio445460_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (! cancelled) {
                        if (oShortPlaylist != null) {
                            oResources = getResources();
                            if (oResources != null) {
                                // The expander takes the id and name of the short playlist, and
                                // the lines below copy its other metadata, so the long playlist
                                // keeps the same id.
                                expander = new Playlist.PlaylistExpander(oShortPlaylist.id, 
                                        oShortPlaylist.name);
                                if (expander != null) {
                                    // The four ids must name string-array resources;
                                    // getStringArray throws Resources.NotFoundException otherwise,
                                    // and this method does not catch it.
                                    asUrls = oResources.getStringArray(iXlateFilesResId);
                                    asTitles = oResources.getStringArray(iXlateTitlesResId);
                                    asDescriptions = oResources.getStringArray(
                                            iXlateDescriptionsResId);
                                    asTrackTypes = oResources.getStringArray(iXlateTrackTypesResId);
                                    expander.description = oShortPlaylist.description;
                                    expander.category = oShortPlaylist.category;
                                    expander.author = oShortPlaylist.author;
                                    expander.artwork = oShortPlaylist.artwork;
                                    // expand blocks on the worker thread; a cancel sent meanwhile
                                    // is seen through expander.isCancelled below.
                                    oLongPlaylist = expander.expand(asUrls, asTitles, asDescriptions, 
                                            asTrackTypes).build();
                                }
                            }
                        }
                    } else {
                        // A cancel that came before expansion started ends the request here,
                        // skipping the checks below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oShortPlaylist.id);
                        return;
                    }
                    if (expander == null || ! expander.isCancelled()) {
                        if (oLongPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the short playlist, while the broadcast below
                            // replaces currentPlaylist with the long one.
                            AudioService.onPlaylistExpanded(oShortPlaylist);
                            broadcastPlaylistExpanded(oLongPlaylist);
                            if (bSaveAfterExpanding) {
                                // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
                                // stored status no longer reads EXPANDED afterwards.
                                savePlaylist(oLongPlaylist, sFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sShortId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sShortId);
                    }
                } else {
                    // No current playlist to expand; the error broadcast carries neither file name
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(sAction)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment; if none, savePlaylist reports
                // ERROR_SAVING.
                Playlist oPlaylist = Audio445460_PlaylistManager.currentPlaylist;
                String sFilename = oIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(oPlaylist, sFilename);
            } else if (ACTION_CANCEL.equals(sAction)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist get the
     * long playlist; only its id goes in the intent.
     */
    private void broadcastPlaylistExpanded(Playlist oLongPlaylist) {
        Intent oIntent;
        if (oLongPlaylist != null) {            
            oIntent = new Intent();
            oIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            oIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio445460_PlaylistManager.currentPlaylist = oLongPlaylist;
            oIntent.putExtra(EXTRA_PLAYLIST_ID, oLongPlaylist.id);
            broadcastManager.sendBroadcast(oIntent);
        }
    }

    /**
     * Handles ACTION_CANCEL right away, before the queued intents,
     * by cancelling the running loader and expander and stopping the service.
     * @param oIntent request
     * @param iFlags start flags
     * @param iStartId start id
     * @return result of the super class
     */
    @Override
    public int onStartCommand(Intent oIntent, int iFlags, int iStartId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker, so a
        // cancel handled here reaches a load or expand in progress instead of waiting behind it in
        // the queue.
        if (oIntent != null) {
            if (ACTION_CANCEL.equals(oIntent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks the service to stop even with intents still
                // queued; onDestroy then cancels whatever loader or expander is pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(oIntent, iFlags, iStartId);
    }

    /**
     * The status goes with the file name so receivers can tell STALE, NOT_FOUND and load errors
     * apart.
     */
    private void broadcastPlaylistNotLoaded(String sFilename) {
        Intent oIntent = new Intent();
        oIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        oIntent.addCategory(Intent.CATEGORY_DEFAULT);
        oIntent.putExtra(EXTRA_STATUS, status.name());
        oIntent.putExtra(EXTRA_FILENAME, sFilename);
        broadcastManager.sendBroadcast(oIntent);
    }

    private void broadcastPlaylistLoaded(String sFilename, Playlist oPlaylist) {
        Intent oIntent;
        if (oPlaylist != null) {            
            oIntent = new Intent();
            oIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            oIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers reading getCurrentPlaylist see the new playlist.
            Audio445460_PlaylistManager.currentPlaylist = oPlaylist;
            oIntent.putExtra(EXTRA_FILENAME, sFilename);
            oIntent.putExtra(EXTRA_PLAYLIST_ID, oPlaylist.id);
            broadcastManager.sendBroadcast(oIntent);
        }
    }
}

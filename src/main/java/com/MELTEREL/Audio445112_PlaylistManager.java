/*
 * Loads, expands and saves a single shared playlist on the IntentService worker thread, one queued
 * intent at a time. LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is caught earlier
 * in onStartCommand on the main thread, which sets a flag and marks the running loader or expander
 * cancelled; the worker checks these after each step. Every status change goes both into a field
 * and into SharedPreferences, so the static isX helpers can read progress from other components.
 * Outcomes go out as local broadcasts, and the result is kept in a static field that SAVE and
 * EXPAND later read.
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

public class Audio445112_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance within the process. A successful LOAD or EXPAND
   * replaces it, and SAVE and EXPAND read it as their input.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * or change them on the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader playlistFile;
  /**
   * Mirrors the persisted status; broadcastError and the not-loaded broadcast copy it into their
   * STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Nothing in this class resets it, so after a CANCEL every later LOAD or EXPAND handled by the
   * same instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public Audio445112_PlaylistManager()
  {
    super("Audio445112_PlaylistManager");
  }
  
  /**
   * Max age 0 turns off the staleness check in loadPlaylist, because only a positive age rejects a
   * file.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent localIntent = new Intent("com.MELTEREL.Audio445112.PlaylistManager.action.LOAD", null, context, Audio445112_PlaylistManager.class);
    localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", fileName);
    localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null and sets STALE, NOT_FOUND or ERROR_LOADING on those outcomes; a cancelled or
   * failed loader also returns null but leaves the status untouched. Example: file timestamp 10
   * 000 ms before now with maxAgeMillis 5 000 gives age 10 000 > 5 000, so STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    playlistFile = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = playlistFile;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localStatus;
      try
      {
        long l = System.currentTimeMillis();
        // Another thread can cancel the load by changing the loader's state, so the result is
        // checked for cancel or failure before it is used.
        playlistFile.load(this, fileName);
        if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed()))
        {
          l -= playlistFile.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((l < 0L) || (l > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = playlistFile.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears about the new playlist before onHandleIntent sends the loaded
          // broadcast.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN when no status was ever stored; a stored string that names no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = context.getSharedPreferences("com.MELTEREL.Audio445112.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getPrefix()
  {
    return "com.MELTEREL.Audio445112.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty name, or an IOException while writing all end in ERROR_SAVING
   * plus an error broadcast; only a completed write gives SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, and onDestroy leaves that loader alone while status is SAVING.
      playlistFile = new Playlist.PlaylistLoader(playlist);
      if (playlistFile == null) {
        return;
      }
      try
      {
        playlistFile.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit in putStatus writes synchronously, so once this returns the new value is visible to
   * readStatus callers.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.MELTEREL.Audio445112.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(localIntent);
  }
  
  private void putStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.MELTEREL.Audio445112.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(key, playlistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra comes from the field, so callers must call setStatus before this.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.MELTEREL.Audio445112.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus localPlaylistStatus = readStatus(context);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus localPlaylistStatus = readStatus(context);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast helper uses this manager; onCreate runs before any onHandleIntent call.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is not cancelled on teardown, so a write already under way is not
    // interrupted.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.isRunning()) || (playlistFile.isPending()))) {
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String str = intent.getAction();
      if ("com.MELTEREL.Audio445112.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String localFileName = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
        // The default of 86 400 000 ms (24 hours) applies only when the extra is missing.
        long l = intent.getLongExtra("com.MELTEREL.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((localFileName != null) && (!"".equals(localFileName)))
        {
          Playlist localPlaylist = loadPlaylist(localFileName, l);
          // Cancellation can come from the flag, the loader or the expander, so it is rechecked
          // after the blocking load and before any result is announced.
          if ((!cancelled) && ((playlistFile == null) || (!playlistFile.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent = new Intent();
                localIntent.setAction("com.MELTEREL.Audio445112.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // The static field is set before the broadcast, so receivers that call
                // getLoadedPlaylist get the new playlist.
                loadedPlaylist = localPlaylist;
                localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", localFileName);
                localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                broadcastManager.sendBroadcast(localIntent);
              }
              return;
            }
            Intent localIntent = new Intent();
            localIntent.setAction("com.MELTEREL.Audio445112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // At this point the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
            // the loader reported failure.
            localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.STATUS", status.name());
            localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", localFileName);
            broadcastManager.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localFileName, null);
          return;
        }
        // Reached when the FILENAME extra is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localFileName, null);
        return;
      }
      if ("com.MELTEREL.Audio445112.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works only on a playlist already held from a LOAD or an earlier EXPAND; without
        // one it reports ERROR_EXPANDING with no id.
        Playlist localSource = loadedPlaylist;
        if (localSource != null)
        {
          String localId = localSource.id;
          boolean saveAfterExpanding = false;
          // A missing extra gives 0, which is not a valid resource id, so getStringArray would
          // throw Resources.NotFoundException.
          int i = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = intent.getIntExtra("com.MELTEREL.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String localFileName = intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME");
          // A null name passes this test, so savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if ((!"".equals(localFileName)) && (intent.getBooleanExtra("com.MELTEREL.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist localPlaylist;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localSource.id);
            localPlaylist = null;
            return;
          }
          else if (localSource != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // Stored in the field before expanding so that a CANCEL arriving on the main thread
              // can reach it.
              expander = new Playlist.PlaylistExpander(localSource.id, localSource.name);
              if (expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistExpander localExpander = expander;
                localExpander.description = localSource.description;
                localExpander.category = localSource.category;
                localExpander.author = localSource.author;
                localExpander.artwork = localSource.artwork;
                // Metadata is copied from the source; the tracks come from the four string arrays,
                // which are passed in the same order as their resource ids.
                localPlaylist = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist = null;
              }
            }
            else
            {
              localPlaylist = null;
            }
          }
          else
          {
            localPlaylist = null;
          }
          // Checked before anything is published, so a cancelled expansion never replaces
          // loadedPlaylist.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localId);
            return;
          }
          if (localPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the source playlist, not the expanded one.
            AudioService.onPlaylistExpanded(localSource);
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.MELTEREL.Audio445112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // After this, a later SAVE writes the expanded playlist.
              loadedPlaylist = localPlaylist;
              localIntent.putExtra("com.MELTEREL.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              broadcastManager.sendBroadcast(localIntent);
            }
            if (saveAfterExpanding)
            {
              // The status moves on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
              savePlaylist(localPlaylist, localFileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, localId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.MELTEREL.Audio445112.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.MELTEREL.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "com.MELTEREL.Audio445112.PlaylistManager.action.CANCEL".equals(str);
    }
  }
  
  /**
   * This runs on the main thread as each intent arrives, even while the worker is busy, so CANCEL
   * can stop work in progress. The CANCEL intent is still passed to super, which queues it, and
   * onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.MELTEREL.Audio445112.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

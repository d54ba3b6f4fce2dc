/*
 * Bound and started Android service that keeps a map of audio download entries (an AudioCacheMap)
 * for one named cache file at a time, starts FileDownloader requests for keys, and turns the local
 * broadcasts of the downloader, loader, saver and updater into its own AudioCache broadcasts.
 * Callers choose the active map with switchCache or fold another file into it with mergeCache.
 * Maps are handed to the saver and found again through a static registry keyed by file name, while
 * savingFile and loadingFile allow only one save and one load per name at a time. Each download
 * request raises foregroundCount and shows the progress notification, and result broadcasts lower
 * it. When the count reaches zero, the map is saved if it changed since the last confirmed save
 * and the service leaves the foreground.
 */
package com.MELTEREL;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdHelper {
	/**
	 * Names of the file being loaded and the file being saved. startLoader and startSaver drop a
	 * request whose name equals these, and the receivers reset them to "" when the matching reply
	 * arrives.
	 */
	private String loadingFile, savingFile;
	/**
	 * Static registry from cache file name to map, created on first use by registerCache. Every
	 * instance of the service shares it, and a ConcurrentHashMap allows access from several
	 * threads.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	
	/**
	 * Turns the map's deletion outcome into a broadcast: success becomes DELETED, failure becomes
	 * ERROR with the key and a formatted message naming the value.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String key, String value, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, value);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, value));
			}
		}
	};
	
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Set by status changes and finished loads or merges; isChanged compares it with lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Number of download requests still holding the service in the foreground. showForeground
	 * raises it, result broadcasts lower it, and it is clamped to zero before stopForeground.
	 */
	private int foregroundCount;
	/**
	 * currentFile names the active map and is sent with every downloader request, so replies can
	 * be matched to it. When pendingFile is non-empty, it is loaded after the save in progress
	 * ends.
	 */
	private String currentFile = "", pendingFile = "";
	private AudioCacheSaverReceiver saverReceiver;
	private long lastSaveTime;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Passed as the first constructor argument of every AudioCacheMap made in this class.
	 */
	static int defaultCacheSize() {return 1024;}
	/**
	 * Keys whose download was requested or reported as started and has no result yet. The set is
	 * null rather than empty when nothing is pending.
	 */
	private Set<String> pendingDownloads;
	private StatusListener listener;

	/**
	 * deleteListener is declared above this field, so it is already set here. statusListener is
	 * declared below, so onCreate attaches it instead.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
	/**
	 * Each status change of the active map stamps lastChangeTime, so isChanged reports unsaved
	 * work. The change is rebroadcast as STATUS_CHANGE with the state's enum name and the key.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.MELTEREL.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.MELTEREL.extra.STATUS", state.name());
			intent.putExtra("com.MELTEREL.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(key, state);
			}
		}
	};
	
	/**
	 * Set in onCreate. Every broadcast this class sends or receives goes through it, so they stay
	 * inside the app process.
	 */
	LocalBroadcastManager broadcastManager;
	
	
	//Notification
	
	private NotificationCompat.Builder getNotificationBuilder() {
		// One builder is created on first use and then reused, so the download start and every
		// progress update edit the same notification. Its channel id matches the channel created
		// in onCreate.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		
		return notificationBuilder;
	}

	/**
	 * Uses the same notification id as the progress updates, so later notify calls replace the
	 * foreground notification instead of adding a second one.
	 */
	private void showForeground(Notification notification) {
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}


	/**
	 * A null or empty name is ignored. A null map removes the name; otherwise the map replaces any
	 * earlier map under that name.
	 */
	public static void registerCache(String name, AudioCacheMap cache) {
		if (name == null || name.length() <= 0) return;
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null) return;
		if (cache != null) cacheMaps.put(name, cache);
		else cacheMaps.remove(name);
	}

	/**
	 * Returns null for an empty name or when nothing has ever been registered.
	 */
	public static AudioCacheMap getCache(final String filename) {
		if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
		return cacheMaps.get(filename);
	}
	
	/**
	 * Stores a flag in the service's private preferences under "notfound_" plus the name;
	 * isNotFound reads it so mergeCache skips that file. apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}
	
	/**
	 * A repeat request for the name already in savingFile is dropped until the saver's SAVED,
	 * CANCELLED or ERROR reply clears it. The map is registered before the saver starts, so
	 * getCache can find it by this name.
	 */
	private void startSaver(final String filename, final AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null) return;
		if (filename.equals(savingFile)) return;
		savingFile = filename;

		Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		serviceIntent.putExtra("com.MELTEREL.extra.FILENAME", filename);
		ContextCompat.startForegroundService(this, serviceIntent);
	}
	
	//AdHelper
	
	public final void setProgress2(String key, int progress) {
		// These delegates forward to the active map and do nothing after onDestroy has cleared it.
		if (cache != null) cache.setProgress(key, progress);
	}
	
	public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
		if (cache != null) cache.setProgressAndStatus(key, progress, status);
	}
	
	public final void setStatus(String key, CacheItem.CacheState status) {
		if (cache != null) cache.setStatus(key, status);
	}
	
	public final void setCachedFlag(String key, boolean value) {
		if (cache != null) cache.setCached(key, value);
	}
	
	/**
	 * Returns false with no map, no key, or a key not marked cached; otherwise it returns true,
	 * even though deleting a file that exists finishes later in the callback. A file already
	 * missing from disk is unmarked and set READY at once, with no broadcast.
	 */
	public final boolean deleteCachedFile(final String key) {
		if (cache == null || key == null || key.length() <= 0) return false;
		
		if (!cache.isCached(key)) return false;
		
		final String path = cache.getFilePath(key);
		if (path != null && path.length() > 0) {
			if (!new File(path).exists()) {
				cache.setCached(key, false);
				cache.setStatus(key, CacheItem.CacheState.READY);
			} else {
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public final void onDeleteFinished(boolean success) {
						if (success) {
							cache.setCached(key, false);
							cache.setStatus(key, CacheItem.CacheState.READY);
							broadcastDeleted(key, path);
						} else {
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			}
		}
		
		return true;
	}

	public final void cancelDownload(final String key) {
		if (cache == null || key == null || key.length() <= 0) return;

		// Only QUEUED or DOWNLOADING keys are cancelled. The downloader's CANCELLED reply reaches
		// FileDownloaderReceiver, which lowers the foreground count.
		final CacheItem.CacheState state = cache.getStatus(key);
		if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) return;

		Intent serviceIntent = new Intent("com.MELTEREL.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		serviceIntent.putExtra("com.MELTEREL.extra.FROM_URI", key);
		serviceIntent.putExtra("com.MELTEREL.extra.TIMESTAMP", System.currentTimeMillis());
		// Tagged with the active file name, so the reply is counted against this map.
		serviceIntent.putExtra("com.MELTEREL.extra.AUDIO_CACHE_FILENAME", currentFile);
		startService(serviceIntent);
	}
	
	public final boolean download(final String key, boolean force, boolean autoplay, PendingIntent playIntent) {
		// A key that is already pending returns true without a second request.
		if (isPendingDownload(key)) return true;
		
		if (cache == null || key == null || key.length() <= 0) return false;
		
		// Unless force is set, a cached key whose file still exists is set READY and reported with
		// ALREADY_IN_CACHE. A cached key whose file is gone falls through and is downloaded again.
		if (!force) {
			if (cache.isCached(key)) {
				final String path = cache.getFilePath(key);
				if (new File(path).exists()) {
					cache.setStatus(key, CacheItem.CacheState.READY);
					broadcastAlreadyCached(key, path);
					return true;
				}
			}
		}
		
		// Returns false before the foreground count is raised, so a refused request leaves no
		// count behind to be lowered.
		if (!NetworkState.isAvailable()) return false;
		final Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		// Foreground starts only once the downloader is sure to be asked, so the one result it
		// sends for this request brings the count back down.
		showForeground(notification);
		
		cache.setStatus(key, CacheItem.CacheState.QUEUED);
		
		// The directory is created and the file name set on the entry before the request, so
		// getFilePath below returns the target path.
		final String dirPath = cache.getDirectory();
		new File(dirPath).mkdirs();
		final String partialPath = cache.createFileName(key);
		cache.setFileName(key, partialPath);
		
		Intent serviceIntent = new Intent(this, FileDownloader.class);
		serviceIntent.putExtra("com.MELTEREL.extra.FROM_URI", key);
		serviceIntent.putExtra("com.MELTEREL.extra.TO_PATH", cache.getFilePath(key));
		serviceIntent.putExtra("com.MELTEREL.extra.ACCEPT_HEADER", "audio/*");
		serviceIntent.putExtra("com.MELTEREL.extra.AUTOPLAY", autoplay);
		// FileDownloaderReceiver compares this name with currentFile to decide which map the reply
		// belongs to.
		serviceIntent.putExtra("com.MELTEREL.extra.AUDIO_CACHE_FILENAME", currentFile);
		serviceIntent.putExtra("com.MELTEREL.extra.TIMESTAMP", System.currentTimeMillis());
		if (playIntent != null) serviceIntent.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", playIntent);
		serviceIntent.putExtra("com.MELTEREL.extra.OVERWRITE", false);
		// Passed to the downloader as the MIME types it must not accept; here only text/html.
		ArrayList<String> unacceptableMIMEs = new ArrayList<>();
		unacceptableMIMEs.add("text/html");
		serviceIntent.putStringArrayListExtra("com.MELTEREL.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMEs);
		startService(serviceIntent);
		// Marked pending after the start request, so a later call for the same key returns early
		// at the top of this method.
		addPendingDownload(key);
		
		return true;
	}

	public final boolean queueDownload(final String url) {
		return download(url, false, false, null);
	}

	public final boolean isCached(final String key) {
		if (cache != null) return cache.isCached(key);
		else return false;
	}

	/**
	 * With no map, getCacheItem returns CacheItem.empty() and the string getters below return ""
	 * rather than null.
	 */
	public final CacheItem getCacheItem(final String key) {
		if (cache != null) return cache.getItem(key);
		else return CacheItem.empty();
	}
	
	public final boolean hasEntry(final String key) {
		if (cache != null)
			return cache.hasEntry(key);
		else
			return false;
	}
	
	public final String getCacheDirectory() {
		if (cache != null)
			return cache.getDirectory();
		else
			return "";
	}
	
	public final String getFilePath(final String key) {
		if (cache != null)
			return cache.getFilePath(key);
		else
			return "";
	}
	
	public final String getPartialPath(final String key) {
		if (cache != null)
			return cache.getPartialPath(key);
		else
			return "";
	}
	
	/**
	 * ALREADY_IN_CACHE, DELETED and DOWNLOADED broadcasts share one shape: the key as FROM_URI and
	 * the local path as TO_PATH.
	 */
	private void broadcastAlreadyCached(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.MELTEREL.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MELTEREL.extra.FROM_URI", key);
		intent.putExtra("com.MELTEREL.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.MELTEREL.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MELTEREL.extra.FROM_URI", key);
		intent.putExtra("com.MELTEREL.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.MELTEREL.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MELTEREL.extra.FROM_URI", key);
		intent.putExtra("com.MELTEREL.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	//Saver

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only replies for the name in savingFile are handled, so replies from an earlier save
			// are ignored. Every outcome clears savingFile and then starts loading pendingFile if
			// one is waiting, so a queued load waits for this save to end.
			String action = intent.getAction();
			if ("com.MELTEREL.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.MELTEREL.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Recording the save time makes isChanged false until the next status change
					// or load.
					lastSaveTime = System.currentTimeMillis();
					Intent intent2 = new Intent();
					intent2.setAction("com.MELTEREL.AudioCache.broadcast.SAVED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.MELTEREL.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent2);
					
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.MELTEREL.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.MELTEREL.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.MELTEREL.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.MELTEREL.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0)
					{
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	/**
	 * Switching to the file that is already active does nothing. If a file is already active, its
	 * map is saved first and the new file is activated without merging. If no file has been chosen
	 * yet, the new file is activated with merging, so entries made before then carry over.
	 */
	public final void switchCache(final String filename) {
		if (filename.length() <= 0) return;

		if (cache != null) {
			if (filename.equals(currentFile)) return;

			// Save current cache & load new cache
			if (currentFile != null && currentFile.length() > 0) {
				saveCurrentCache();
			} else {
				activateFile(filename, true);
				return;
			}
		}

		activateFile(filename, false);
	}

	private void activateFile(final String filename, boolean merge) {
		// If the registry already holds a map for this name, that map becomes active with this
		// service's listeners attached. Otherwise a new map is created, registered and filled by
		// the loader, and its LOADED reply calls this method again with merge.
		AudioCacheMap map = getCache(filename);
		if (map != null) {
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			// With merge, the previous active map's entries are copied in. For example, entries
			// for keys A and B made before any file was chosen end up in the map for the new file.
			if (merge && cache != null && map != cache)
				map.mergeFrom(cache);
			cache = map;
		} else {
			AudioCacheMap previous = cache;
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			if (merge && previous != null) cache.mergeFrom(previous);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			startLoader(filename);
		}

		// currentFile changes only after the map is chosen, so requests sent from here on carry
		// the new name.
		currentFile = filename;
	}

	private void saveCurrentCache() {
		// Registers even when startSaver drops the call as a duplicate, so the registry always
		// holds the latest map for currentFile.
		registerCache(currentFile, cache);
		saveCache(currentFile);
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.MELTEREL.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MELTEREL.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Loader

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A LOADED reply either merges a side file into the active map (the MERGE_AND_DELETE
			// flag, set by mergeCache) or activates the map just loaded for the current file.
			// Other replies are ignored unless they match loadingFile; the exception is a missing
			// side file, which is recorded so mergeCache does not try it again.
			String action = intent.getAction();
			if ("com.MELTEREL.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.MELTEREL.extra.FILENAME");
				if (filename == null || filename.length() <= 0) return;

				if (intent.getBooleanExtra("com.MELTEREL.extra.MERGE_AND_DELETE", false)) {
					boolean success = false;
					// Merging needs a registered map for the side file that is not the current
					// file; otherwise nothing changes and no LOADED broadcast is sent.
					if (!filename.equals(currentFile)) {
						AudioCacheMap map = getCache(filename);
						if (map != null) {
							map.deleteListener = deleteListener;
							map.statusListener = statusListener;
							// The active map's entries are merged into the side map, which then
							// becomes active and is registered under currentFile, so the side
							// file's entries join the current file.
							if (map != cache && cache != null)
								map.mergeFrom(cache);
							cache = map;
							registerCache(currentFile, cache);

							// The side file lives in the app's private files directory. After
							// merging it is deleted, flagged as not found and removed from the
							// registry, so mergeCache and getCache no longer use it.
							final File tempFileRef = getFileStreamPath(filename);
							final String tempFilePath = tempFileRef.getAbsolutePath();
							if (tempFileRef.exists()) {
								new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
									@Override
									public final void onDeleteFinished(boolean success) {
										// the result of deleting the merged file is not used
									}
								}).execute(tempFilePath);
							}
							markNotFound(AudioCacheService.this, filename);

							if (filename.length() > 0) {
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
							}

							success = true;
						}
					}

					if (success) {
						// Stamping the change time marks the merged entries as unsaved, so the
						// next saveIfChanged writes them.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}

				} else {
					// A reply for a file the caller has since switched away from is ignored, so it
					// cannot replace the active map.
					if (filename.equals(currentFile)) {
						activateFile(filename, true);
						if (filename.equals(pendingFile)) pendingFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			} else if ("com.MELTEREL.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.MELTEREL.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.MELTEREL.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.MELTEREL.extra.FILENAME");
				// A missing side file is flagged. A missing current file is reported only if it
				// matches loadingFile.
				if (intent.getBooleanExtra("com.MELTEREL.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.MELTEREL.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.MELTEREL.extra.FILENAME");
				// ERROR replies for merge loads are dropped, and the side file is not flagged, so
				// a later mergeCache may try it again.
				if (!intent.getBooleanExtra("com.MELTEREL.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	final void startLoader(String filename) {
		// Dropped when the same name is already loading. Starting the load also clears a matching
		// pendingFile, so the saver receiver does not start it twice.
		if (filename == null || filename.length() <= 0) return;
		if (filename.equals(loadingFile)) return;
		loadingFile = filename;
		Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
		serviceIntent.putExtra("com.MELTEREL.extra.FILENAME", filename);
		startService(serviceIntent);
		if (filename.equals(pendingFile)) pendingFile = "";
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.MELTEREL.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MELTEREL.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replies from the updater, which records downloads that finished for a map other than
			// the active one. SAVED fires the autoplay intent; a key that is not pending only
			// yields a DOWNLOADED broadcast, while a pending key is removed and lowers the
			// foreground count.
			String action = intent.getAction();
			if ("com.MELTEREL.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.MELTEREL.extra.KEY");
				if (key == null || key.length() <= 0) return;

				String path = intent.getStringExtra("com.MELTEREL.extra.PATH");
				if (intent.getBooleanExtra("com.MELTEREL.extra.AUTOPLAY", false)) {
					PendingIntent playIntent = intent.getParcelableExtra("com.MELTEREL.extra.AUTOPLAY_INTENT");
					if (playIntent != null) {
						try {
							playIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// Ignore
						}
					}

				}
				if (!isPendingDownload(key)) {
					broadcastDownloaded(key, path);
					return;
				}
				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
				}

				broadcastDownloaded(key, path);

				// When no request remains, a changed map is saved before leaving the foreground.
				// stopForeground(true) also removes the notification.
				--foregroundCount;
				if (foregroundCount <= 0) {
					foregroundCount = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else if ("com.MELTEREL.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.MELTEREL.extra.KEY");
				if (key == null || key.length() <= 0 || !isPendingDownload(key)) return;

				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
				}
				--foregroundCount;
				if (foregroundCount <= 0) {
					foregroundCount = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else if ("com.MELTEREL.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.MELTEREL.extra.KEY");
				if (key == null || key.length() <= 0 || !isPendingDownload(key)) return;

				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
				}
				--foregroundCount;
				if (foregroundCount <= 0) {
					foregroundCount = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	private void saveIfChanged() {
		// Saves currentFile only if a change happened after the last confirmed save. For example,
		// lastChangeTime 5000 and lastSaveTime 4000 start a save, while equal times start none.
		if (isChanged()) {
			long ts = System.currentTimeMillis();
			startSaver(currentFile, cache);
		}
	}

	private boolean isChanged() {
		return lastChangeTime > lastSaveTime;
	}
	

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.MELTEREL.extra.AUDIO_CACHE_FILENAME");
			// shouldDecrement is 1 when the reply carries the active file's name. For other
			// replies, keys the active map does not hold are ignored; the only exception is
			// DOWNLOADED, which is still passed to the updater.
			int shouldDecrement = filename != null && filename.equals(currentFile) ? 1 : 0;
			
			if ("com.MELTEREL.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.MELTEREL.extra.FROM_URI");
				if (key == null || key.length() <= 0 || (shouldDecrement == 0 && !cache.hasEntry(key))) return;

				String toPath = intent.getStringExtra("com.MELTEREL.extra.TO_PATH");
				
				cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
				// Adds the key again, so a download this service did not start through download()
				// still counts as pending.
				addPendingDownload(key);
				
				broadcastDownloading(key, toPath);
			}
			if ("com.MELTEREL.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.MELTEREL.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				// The active map is updated when the reply is for its file, or when it holds the
				// key anyway.
				if (shouldDecrement != 0 || cache.hasEntry(key)) {
					String toPath = intent.getStringExtra("com.MELTEREL.extra.TO_PATH");
					
					cache.setCached(key, true);
					cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

					if (intent.getBooleanExtra("com.MELTEREL.extra.AUTOPLAY", false)) {
						PendingIntent playIntent = intent.getParcelableExtra("com.MELTEREL.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore
							}
						}

					}
					// decrement is 0 only for a reply from another file whose key is not pending.
					// It is computed before the key leaves the pending set, because removing the
					// key first would make isPendingDownload false.
					int decrement = shouldDecrement == 0 && !isPendingDownload(key) ? 0 : 1;
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
 
					broadcastDownloaded(key, toPath);
					
					if (decrement != 0) {
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// This also runs after the branch above updated the active map for a key it held,
				// so both maps record the download.
				if (shouldDecrement == 0) {
					// The download belongs to another cache file: let the updater record it there
					String toPath = intent.getStringExtra("com.MELTEREL.extra.TO_PATH");
					// Needs both the tagged file name and the saved path. The updater receives all
					// the original extras plus the file name, key and path, and is started as a
					// foreground service.
					if (filename != null && filename.length() > 0 && toPath != null && toPath.length() > 0) {
						Intent serviceIntent = new Intent("com.MELTEREL.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) serviceIntent.putExtras(intent.getExtras());
						serviceIntent.putExtra("com.MELTEREL.extra.AUDIO_CACHE_FILENAME", filename);
						serviceIntent.putExtra("com.MELTEREL.extra.KEY", key);
						serviceIntent.putExtra("com.MELTEREL.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
					}
				}
			} else if ("com.MELTEREL.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.MELTEREL.extra.FROM_URI");
				if (key == null || key.length() <= 0 || (shouldDecrement == 0 && !cache.hasEntry(key))) return;

				long progress = intent.getLongExtra("com.MELTEREL.extra.PROGRESS_BYTES", 0);
				long contentLength = intent.getLongExtra("com.MELTEREL.extra.TOTAL_BYTES", 0);
				String text = intent.getStringExtra("com.MELTEREL.extra.TO_PATH");
				if (text != null) {
					// Shows only the file name: "/files/audio/abc.mp3" gives "abc.mp3". A path
					// with no '/' is searched for '\\', and a path with neither separator is shown
					// whole.
					int position = text.lastIndexOf('/');
					if (position < 0) {
						position = text.lastIndexOf('\\');
					}
					if (position >= 0) {
						text = text.substring(position + 1);
					}
				} else {
					text = "";
				}

				// Byte counts are cast to int for setProgress.
				Notification notification = getNotificationBuilder()
					.setContentText(text)
					.setProgress((int) contentLength, (int) progress, false)
					.build();

				// Posting under the foreground id updates the notification shown by
				// showForeground.
				notificationManager.notify(R.id.audio_download_notification, notification);
			} else if ("com.MELTEREL.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.MELTEREL.extra.FROM_URI");
				if (key == null || key.length() <= 0 || (shouldDecrement == 0 && !cache.hasEntry(key))) return;

				// The status becomes CANCELLED even for a non-pending key from another file. The
				// count is lowered only for replies tagged with the current file or for pending
				// keys.
				cache.setStatus(key, CacheItem.CacheState.CANCELLED);
				if (shouldDecrement == 0 && !isPendingDownload(key)) return;
				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
				}
				--foregroundCount;
				if (foregroundCount <= 0) {
					foregroundCount = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else if ("com.MELTEREL.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.MELTEREL.extra.FROM_URI");
				if (key == null || key.length() <= 0 || (shouldDecrement == 0 && !cache.hasEntry(key))) return;

				// The key is set to ERROR before the count check, and the downloader's message is
				// passed on when present.
				cache.setStatus(key, CacheItem.CacheState.ERROR);

				String msg = intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE");
				if (msg == null || msg.length() <= 0) {
					broadcastError();
				} else {
					broadcastErrorMessage(msg);
				}
				if (shouldDecrement == 0 && !isPendingDownload(key)) return;
				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
				}
				--foregroundCount;
				if (foregroundCount <= 0) {
					foregroundCount = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}
	
	/**
	 * This form puts the key in FILE and the message in ERROR_MESSAGE. The two forms below put a
	 * message or "" in FILE and add no ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String key, String msg) {
		Intent intent = new Intent();
		intent.setAction("com.MELTEREL.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MELTEREL.extra.ERROR_MESSAGE", msg);
		intent.putExtra("com.MELTEREL.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}
	
	void broadcastErrorMessage(String msg) {
		Intent intent = new Intent();
		intent.setAction("com.MELTEREL.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MELTEREL.extra.FILE", msg);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.MELTEREL.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MELTEREL.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	public final void mergeCache(String filename) {
		// Skipped for an empty name, for the current file, or for a name flagged by markNotFound.
		// It does not set loadingFile, so merge loads are not checked against normal loads for
		// duplicates.
		if (filename.length() <= 0 || filename.equals(currentFile) || isNotFound(this, filename)) return;

		Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
		serviceIntent.putExtra("com.MELTEREL.extra.FILENAME", filename);
		serviceIntent.putExtra("com.MELTEREL.extra.MERGE_AND_DELETE", true);
		startService(serviceIntent);
	}

	private static boolean isNotFound(Context context, String filename) {
		// Reads the flag written by markNotFound; the default is false.
		if (filename == null || filename.length() <= 0) return false;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (preferences == null) return false;
		return preferences.getBoolean("notfound_" + filename, false);
	}
	
	void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.MELTEREL.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.MELTEREL.extra.FROM_URI", key);
		intent.putExtra("com.MELTEREL.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	
	final boolean isPendingDownload(String key) {
		// Safe to call with a null key or a null set; both give false.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	private void addPendingDownload(String key) {
		// The ArraySet is created on the first add; the receivers drop it to null when its last
		// key is removed.
		if (pendingDownloads == null) pendingDownloads  = new ArraySet<>();
		pendingDownloads.add(key);
	}

	// Binder methods

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first, because the receivers and broadcast helpers below all use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channel creation runs only on API 26 and later. The "audio_cache" channel has low
		// importance, is hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A missing map or the shared EMPTY map is replaced by a fresh one before statusListener
		// is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusListener;

		IntentFilter filter;
		// Each receiver is registered at most once. Resetting savingFile and loadingFile means no
		// stale name blocks the first save or load.
		if (downloaderReceiver == null) {
			filter = new IntentFilter("com.MELTEREL.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.MELTEREL.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.MELTEREL.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.MELTEREL.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.MELTEREL.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			filter = new IntentFilter("com.MELTEREL.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.MELTEREL.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.MELTEREL.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			filter = new IntentFilter("com.MELTEREL.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.MELTEREL.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.MELTEREL.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.MELTEREL.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			filter = new IntentFilter("com.MELTEREL.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.MELTEREL.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.MELTEREL.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no reply reaches the map after it is cleared.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cache is nulled, because saveIfChanged hands the current map to the
		// saver.
		saveIfChanged();

		if (cache != null) {
			// Detaching the listeners stops the map, which stays in the static registry, from
			// calling back into the destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
		// service after killing it unless start requests are still pending.
		String action = intent.getAction();
		if (action.equals("com.MELTEREL.AudioCache.action.START")) {

		} else if (action.equals("com.MELTEREL.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.MELTEREL.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE use currentFile when no file name is given.
			// ONLY_IF_CHANGED skips the save when isChanged is false.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
			boolean onlyIfChanged = intent.getBooleanExtra("com.MELTEREL.extra.ONLY_IF_CHANGED", false);

			if (!onlyIfChanged || isChanged()) {
				saveCache(filename);
			}

		} else if (action.equals("com.MELTEREL.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.MELTEREL.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
			startLoader(filename);

		} else if (action.equals("com.MELTEREL.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.MELTEREL.AudioCache.action.DOWNLOAD")) {
			// The OVERWRITE extra becomes download's force flag, which skips the already-cached
			// check.
			download(
				intent.getStringExtra("com.MELTEREL.extra.FROM_URI"),
				intent.getBooleanExtra("com.MELTEREL.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.MELTEREL.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.MELTEREL.extra.AUTOPLAY_INTENT"));

		} else if (action.equals("com.MELTEREL.AudioCache.action.DELETE")) {
			deleteCachedFile(intent.getStringExtra("com.MELTEREL.extra.FROM_URI"));

		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

}

package com.MELTEREL;

import android.app.PendingIntent;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for another cache file: marks KEY cached and DOWNLOADED in
 * the map of AUDIO_CACHE_FILENAME (the registered one, else the one in the file) and saves that
 * file. Answers with SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    Intent save(Intent request) {
        // The target map is named by AUDIO_CACHE_FILENAME, not FILENAME.
        String filename = request.getStringExtra("com.MELTEREL.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.MELTEREL.extra.KEY");
        String path = request.getStringExtra("com.MELTEREL.extra.PATH");
        Intent reply = new Intent("com.MELTEREL.AudioCacheUpdater.broadcast.ERROR");
        reply.putExtra("com.MELTEREL.extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A map read here is not registered, so the change reaches only the file. A missing
            // file throws FileNotFoundException, an IOException, and answers ERROR.
            if (map == null) map = AudioCacheLoader.read(this, filename);
            // Only the last path segment is kept; getFilePath looks it up in the cache directory.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // The status is set last, so the status listener sees an entry that is already cached
            // with its file name.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            write(this, filename, map);
        } catch (IOException | JSONException e) {
            // An ERROR reply carries only KEY.
            return reply;
        }
        reply.setAction("com.MELTEREL.AudioCacheUpdater.broadcast.SAVED");
        reply.putExtra("com.MELTEREL.extra.PATH", path);
        reply.putExtra("com.MELTEREL.extra.AUTOPLAY", request.getBooleanExtra("com.MELTEREL.extra.AUTOPLAY", false));
        reply.putExtra("com.MELTEREL.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.MELTEREL.extra.AUTOPLAY_INTENT"));
        return reply;
    }
}

package com.MELTEREL;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by track URL. Past its capacity the least recently used
 * entry is dropped and its cached file deleted. State changes are reported to statusListener, and
 * deletes the map starts itself to deleteListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, every entry it creates is evicted at once, so writes to EMPTY are not kept.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    private final int capacity;
    /**
     * Access order: get and put move an entry to the end, so iteration starts at the least
     * recently used. getStatus, isCached and getItem count as use; hasEntry does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The listener is called outside the lock, so it never runs while the map is held.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).progress = progress;
            item(key).state = state;
        }
        changed(key, state);
    }

    /**
     * Creates the entry when the key is new.
     */
    void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        changed(key, state);
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * @return A copy of the key's entry, or the empty item when there is none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so the caller cannot change the entry outside the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    String getDirectory() {
        Context context = AudioApplication.getContext();
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * @param keyOrName A key, whose entry's file is meant, or a file name in the cache directory.
     */
    synchronized String getFilePath(String keyOrName) {
        // A string with no entry is taken as a file name.
        CacheItem item = items.get(keyOrName);
        String name = item != null ? item.fileName : keyOrName;
        return new File(getDirectory(), name).getPath();
    }

    /**
     * @return Where the key's file is written while it downloads.
     */
    String getPartialPath(String key) {
        return getFilePath(key) + ".part";
    }

    /**
     * @return A file name for the key, unique to its URL and ending in the URL's own file name.
     */
    String createFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    synchronized void setFileName(String key, String name) {
        item(key).fileName = name;
    }

    /**
     * Copies the other map's entries into this one, replacing entries with the same key.
     */
    void mergeFrom(AudioCacheMap other) {
        // The copy is taken under the other map's lock and merged under this one's, so both locks
        // are never held together.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copy.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            // Merged keys move to the end as the most recently used. Eviction then drops this
            // map's older entries first and deletes their files.
            items.putAll(copy);
            evict();
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            entries.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("state", item.state.name())
                    .put("progress", item.progress)
                    .put("cached", item.cached)
                    .put("fileName", item.fileName));
        }
        // Entries come out least recently used first. fromJson adds them back in that order, so a
        // reload keeps the recency order.
        return new JSONObject().put("capacity", capacity).put("items", entries);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // The saved capacity is set first. A file with more entries than that loses its oldest
        // ones on load, with their cached files deleted and no listener told.
        AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
        JSONArray entries = json.getJSONArray("items");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // A key listed twice keeps the fields of its last occurrence.
            CacheItem item = map.item(entry.getString("key"));
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            item.cached = entry.getBoolean("cached");
            item.fileName = entry.getString("fileName");
        }
        return map;
    }

    /**
     * Callers hold the map's lock. A new key is added as the most recent entry and may evict
     * others.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // Evicts right after the put, so with a full map the returned item is still in it
            // unless the capacity is 0.
            evict();
        }
        return item;
    }

    /**
     * Drops the least recently used entries past the capacity and deletes their cached files.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The new entry sits at the tail, so the eldest ones go first. Removing through the
        // iterator keeps the iteration valid.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            // Only cached entries have a file to delete. The listener runs while the lock is held.
            if (eldest.getValue().cached) {
                String path = new File(getDirectory(), eldest.getValue().fileName).getPath();
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
                }
            }
        }
    }

    private void changed(String key, CacheItem.CacheState state) {
        // Read once, so a listener cleared between the check and the call cannot give a null call.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }
}

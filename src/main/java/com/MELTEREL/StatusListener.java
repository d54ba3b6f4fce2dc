package com.MELTEREL;

/**
 * Told of every state change of a cache item.
 */
public interface StatusListener {
    /**
     * Called with the item's cache key and the state it moved to.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}

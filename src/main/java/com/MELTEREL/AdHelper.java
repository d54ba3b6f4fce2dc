package com.MELTEREL;

/**
 * The cache calls that AudioCacheService offers on its current cache map.
 */
public interface AdHelper {
    /**
     * Every call names its cache entry by key.
     */
    void setProgress2(String key, int progress);

    /**
     * Sets both values in one call.
     */
    void setProgressAndStatus(String key, int progress, CacheItem.CacheState status);

    void setStatus(String key, CacheItem.CacheState status);

    void setCachedFlag(String key, boolean value);
}

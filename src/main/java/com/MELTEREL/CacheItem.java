package com.MELTEREL;

/**
 * One entry of an audio cache map: the state of a track's download or playback, how far it got,
 * whether its file is cached, and the file's name in the cache directory.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    /**
     * One instance serves every key that has no entry. Changing its fields would change them for
     * all such keys.
     */
    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    int progress;
    boolean cached;
    String fileName = "";

    CacheItem() {
    }

    /**
     * The copy has its own fields, so changing it leaves the original alone.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        progress = other.progress;
        cached = other.cached;
        fileName = other.fileName;
    }

    /**
     * The shared item for keys that have no entry.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}

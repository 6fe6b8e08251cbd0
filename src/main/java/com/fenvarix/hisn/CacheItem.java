package com.fenvarix.hisn;

/**
 * One URL's entry in an AudioCacheMap: where its file lies, its size and download state, and
 * whether it is pinned (downloaded and not deleted).
 */
public class CacheItem {

    public enum CacheState {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    String path = "";
    String tempPath = "";
    int size;
    /**
     * A new item starts READY and unpinned, with empty paths and size 0. load's fallbacks for
     * missing fields match these values.
     */
    CacheState state = CacheState.READY;
    boolean pinned;

    /**
     * The item given where there is no cache.
     */
    static CacheItem empty() {
        // Each call returns a new instance, so changing it affects nothing else.
        return new CacheItem();
    }

    /**
     * A field-by-field copy. The strings are shared because they cannot change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.tempPath = tempPath;
        item.size = size;
        item.state = state;
        item.pinned = pinned;
        return item;
    }
}

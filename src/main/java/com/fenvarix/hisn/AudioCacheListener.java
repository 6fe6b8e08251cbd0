package com.fenvarix.hisn;

/**
 * What AudioCacheService offers to a component that follows the state of its items.
 */
public interface AudioCacheListener {

    interface StatusListener {
        /**
         * AudioCacheMap calls this after storing the state, outside its lock, on the thread that
         * set the state.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setStatusListener(StatusListener listener);
}

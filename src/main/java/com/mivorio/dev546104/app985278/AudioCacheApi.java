package com.mivorio.dev546104.app985278;

/**
 * The audio cache as the pages and the cache map see it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }
}

package com.mivorio.dev546104.app985278;

/**
 * One entry of the audio cache index (AudioCacheMap), keyed there by the track's URL.
 */
public class CacheItem {
    /**
     * The download states set by AudioCacheService and the player states the pages set on top.
     * name() is sent as the STATUS extra and stored in the cache file.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Name of the cached file inside the cache folder; empty until a download is started.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * The downloaded flag, set by AudioCacheMap.setDownloaded.
     */
    public boolean cached;
    public int size;
    public int progress;

    /**
     * The shared item returned for keys that are not in the cache. It is never stored in a map.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.state = state;
        item.cached = cached;
        item.size = size;
        item.progress = progress;
        return item;
    }
}

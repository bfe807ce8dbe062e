package com.belvetra.musicayletras.baruwe;

/**
 * The public queries and requests of the download cache, keyed by track uri. AudioCacheService
 * implements it.
 */
public interface AudioCacheApi {
    boolean isCached(String key);

    /** The full path of the cached file, "" when there is none. */
    String getPath(String key);

    /** The record of key, CacheItem.empty() when it is not tracked. */
    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean delete(String key);

    boolean download(String key);
}

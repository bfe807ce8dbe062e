package com.belvetra.musicayletras.baruwe;

/**
 * Told by AudioCacheMap.setStatus when the status of a key (a track uri) changes.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.Status status);
}

package com.belvetra.musicayletras.baruwe;

/**
 * The cache record of one track, kept in an AudioCacheMap under the track's uri.
 */
public class CacheItem {
    /** The file name inside the cache directory; null until a download path is set. */
    String filename;
    boolean downloaded;
    Status status = Status.NONE;
    /** The stored play position in ms. */
    int progress;

    /** A new record with no file, not downloaded, status NONE. */
    static CacheItem empty() {
        return new CacheItem();
    }

    enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }
}

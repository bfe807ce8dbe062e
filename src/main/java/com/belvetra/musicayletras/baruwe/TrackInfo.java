package com.belvetra.musicayletras.baruwe;

/**
 * The tags of a track that TrackInfoReadyHandler reads.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}

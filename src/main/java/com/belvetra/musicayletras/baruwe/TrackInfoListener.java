package com.belvetra.musicayletras.baruwe;

/**
 * Receives the tags of a track, or null when none could be read. Only TrackInfoReadyHandler uses it.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

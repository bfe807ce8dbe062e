package com.belvetra.musicayletras.baruwe;

/**
 * The figures a SHOUTCAST server gives for its stream. empty() stands for "no figures" and is
 * recognised by identity.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    /**
     * Non-zero while the source is connected (online).
     */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /**
     * In kbit/s.
     */
    int bitrate;
    String songTitle = "";

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return this.songTitle;
    }
}

package com.belvetra.musicayletras.baruwe;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Streaming is the only player mode.
     */
    static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}

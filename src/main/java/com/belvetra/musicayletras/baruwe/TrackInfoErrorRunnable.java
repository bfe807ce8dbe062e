package com.belvetra.musicayletras.baruwe;

import android.widget.Toast;

/**
 * Removes DIALOG_GETTING_TRACK_INFO and shows a long toast. The track-info fields stay as they were.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio458308 audio;

    TrackInfoErrorRunnable(Audio458308 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio458308.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

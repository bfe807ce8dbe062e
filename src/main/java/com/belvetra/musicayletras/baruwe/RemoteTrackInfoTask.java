package com.belvetra.musicayletras.baruwe;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (http or https) file.
 */
final class RemoteTrackInfoTask extends TrackInfoTask.TagReader<String> {
    RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}

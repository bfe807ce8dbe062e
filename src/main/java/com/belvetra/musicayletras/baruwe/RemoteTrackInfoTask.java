package com.belvetra.musicayletras.baruwe;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (http or https) file.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable file reports no tags.
            e.printStackTrace();
            return new String[4];
        } finally {
            TrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        this.listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}

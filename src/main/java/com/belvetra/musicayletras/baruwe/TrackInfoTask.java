package com.belvetra.musicayletras.baruwe;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup run by the track info dialog. P is what a subclass executes with (a uri or
 * an asset file descriptor) and R what it hands from doInBackground to onPostExecute. The result
 * is reported from onPostExecute, so a task cancelled through cancel(true) reports nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    interface Listener {
        /**
         * The tags of the track, in this order. A missing tag, or a file that can't be read, gives
         * null.
         */
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year, in the order of Listener.onTrackInfoLoaded.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

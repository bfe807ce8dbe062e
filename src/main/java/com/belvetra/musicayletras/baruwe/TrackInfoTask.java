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
     * Reads the tags of one file with MediaMetadataRetriever; a subclass sets the data source.
     */
    abstract static class TagReader<P> extends TrackInfoTask<P, String[]> {
        private final Listener listener;

        TagReader(Listener listener) {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @Override
        protected final String[] doInBackground(P... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                this.setDataSource(retriever, params[0]);
                // Title, album, artist and year, in the order of Listener.onTrackInfoLoaded.
                return new String[]{
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (IOException | RuntimeException e) {
                // A file the retriever can't read reports no tags.
                e.printStackTrace();
                return new String[4];
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected final void onPostExecute(String[] tags) {
            this.listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}

package com.belvetra.musicayletras.baruwe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the SHOUTCAST (v1) server of a stream for its figures, from the page /7.html at the
 * server's root. Anything that goes wrong reports StreamMetadata.empty().
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /**
     * The page body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE; the song title may itself hold commas.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface Listener {
        void onStreamInfoLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            // For example "http://radio.example:8000/stream" gives "http://radio.example:8000/7.html".
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // A SHOUTCAST v1 server answers with the HTML page only when asked by a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != 200) {
                return StreamMetadata.empty();
            }
            return parse(read(connection.getInputStream()));
        } catch (IOException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        this.listener.onStreamInfoLoaded(metadata);
    }

    /**
     * "<html><body>3,1,10,100,2,128,Artist - Song, Part 2</body></html>" gives 3 current listeners,
     * status 1, peak 10, max 100, 2 unique listeners, 128 kbit/s and "Artist - Song, Part 2".
     */
    static StreamMetadata parse(String html) {
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return StreamMetadata.empty();
        }
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length != 7) {
            return StreamMetadata.empty();
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

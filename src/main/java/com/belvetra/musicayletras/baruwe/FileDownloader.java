package com.belvetra.musicayletras.baruwe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, and reports through
 * local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every broadcast
 * carries all the extras of its request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). A partial file is deleted on cancel or error.
 */
public class FileDownloader extends IntentService {
    /** PROGRESS is sent at most this often, and once more at the end. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Uris flagged by CANCEL. onStartCommand adds on the main thread; the worker reads. The CANCEL
     * intent itself is queued behind the downloads it may cancel, and clears its flag when the
     * worker reaches it, so a later download of the same uri runs.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here on the main thread, because the worker reaches it only after the
     * running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.belvetra.musicayletras.baruwe.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            this.cancelled.add(intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI");
        if ("com.belvetra.musicayletras.baruwe.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            this.cancelled.remove(fromUri);
            return;
        }
        if (this.cancelled.contains(fromUri)) {
            this.broadcast("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        this.broadcast("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.DOWNLOADING", intent);

        File file = new File(intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                this.broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            // The media type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.belvetra.musicayletras.baruwe.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    this.broadcastError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }

            // -1 (unknown length) is sent as 0.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean wasCancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (this.cancelled.contains(fromUri)) {
                        wasCancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= FileDownloader.PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        this.broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            if (wasCancelled) {
                file.delete();
                this.broadcast("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            this.broadcastProgress(intent, progressBytes, totalBytes);
            this.broadcast("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            file.delete();
            this.broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        this.send(this.createBroadcast("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.PROGRESS", request)
                .putExtra("com.belvetra.musicayletras.baruwe.extra.PROGRESS_BYTES", progressBytes)
                .putExtra("com.belvetra.musicayletras.baruwe.extra.TOTAL_BYTES", totalBytes));
    }

    private void broadcastError(Intent request, String message) {
        this.send(this.createBroadcast("com.belvetra.musicayletras.baruwe.FileDownloader.broadcast.ERROR", request)
                .putExtra("com.belvetra.musicayletras.baruwe.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(String action, Intent request) {
        this.send(this.createBroadcast(action, request));
    }

    private Intent createBroadcast(String action, Intent request) {
        return new Intent(action)
                .addCategory("android.intent.category.DEFAULT")
                .putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

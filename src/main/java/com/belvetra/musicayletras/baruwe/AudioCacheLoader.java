/*
 * The cache file is read off the main thread, because IntentService runs each request on its own
 * worker thread, one request at a time; the result reaches callers only through the local
 * broadcast.
 */
package com.belvetra.musicayletras.baruwe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files directory, registers the map with
 * AudioCacheService.putCache, and replies LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME");
        String action;
        // FileNotFoundException is a subclass of IOException, so its catch must come first to tell
        // a missing file apart from a read failure or bad JSON, which AudioCacheMap.read also
        // reports as IOException; try-with-resources closes the stream in every case.
        try (InputStream in = this.openFileInput(filename)) {
            // The map is registered only after it has been fully read, so a failed read registers
            // nothing and leaves the previous registration as it was.
            AudioCacheService.putCache(filename, AudioCacheMap.read(in));
            action = "com.belvetra.musicayletras.baruwe.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.belvetra.musicayletras.baruwe.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.belvetra.musicayletras.baruwe.AudioCacheLoader.broadcast.ERROR";
        }
        // Receivers get the reply after putCache has run, so a LOADED handler can already look the
        // map up by FILENAME; MERGE_AND_DELETE is echoed back as false when the request lacked it.
        Intent reply = new Intent(action)
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME", filename)
                .putExtra("com.belvetra.musicayletras.baruwe.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.belvetra.musicayletras.baruwe.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

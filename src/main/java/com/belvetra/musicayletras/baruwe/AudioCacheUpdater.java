package com.belvetra.musicayletras.baruwe;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records a finished download (KEY downloaded at PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the file AudioCacheService currently uses. The map is the
 * registered one, else the one read from the file, else a new one; it is written back to the file.
 * The reply, SAVED or ERROR, carries all the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT, ...). It is started with startForegroundService, so every start goes into the
 * foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The id of this service's foreground notification. Any value that no other notification of
     * the app uses: R.id.audio_download_notification belongs to AudioCacheService's downloads and
     * 2001 to AudioCacheSaver.
     */
    private static final int NOTIFICATION_ID = 2002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, AudioCacheUpdater.NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.belvetra.musicayletras.baruwe.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.KEY");
            String action = "com.belvetra.musicayletras.baruwe.AudioCacheUpdater.broadcast.SAVED";
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = this.readCache(filename);
                }
                cache.setCached(key, true);
                cache.setPath(key, intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.PATH"));
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = this.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    cache.write(out);
                }
            } catch (IOException e) {
                action = "com.belvetra.musicayletras.baruwe.AudioCacheUpdater.broadcast.ERROR";
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                    .addCategory("android.intent.category.DEFAULT")
                    .putExtras(intent));
        }
        this.stopForeground(true);
    }

    /** The map in the file, or a new map when there is no file. */
    private AudioCacheMap readCache(String filename) throws IOException {
        try (InputStream in = this.openFileInput(filename)) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}

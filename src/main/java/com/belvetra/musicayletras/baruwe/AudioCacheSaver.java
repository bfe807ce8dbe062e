package com.belvetra.musicayletras.baruwe;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files directory, and replies SAVED or ERROR with FILENAME. It is started with
 * startForegroundService, so every start goes into the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The id of this service's foreground notification. Any value that no other notification of
     * the app uses: R.id.audio_download_notification belongs to AudioCacheService's downloads.
     */
    private static final int NOTIFICATION_ID = 2001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, AudioCacheSaver.NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The cache services are started with startForegroundService, so each start goes into the
     * foreground at once.
     */
    static void startForeground(Service service, int notificationId) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "com.belvetra.musicayletras.baruwe.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try (OutputStream out = this.openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.write(out);
                action = "com.belvetra.musicayletras.baruwe.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Replied as ERROR.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME", filename));
        this.stopForeground(true);
    }
}

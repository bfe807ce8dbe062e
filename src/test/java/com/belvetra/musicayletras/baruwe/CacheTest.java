/*
 * Drives the audio cache service end to end through the screen's context menu, against a local
 * HTTP server with three tracks. One track stalls halfway until a latch opens, one sends a single
 * block at once, and one answers 200 with an HTML page. Each test opens the screen with launch(),
 * which seeds a three-track playlist file and waits for the playlist manager to reach SAVED. It
 * then picks menu items by group id with select() and polls statuses, files and the player through
 * Host.runUntil.
 */
package com.belvetra.musicayletras.baruwe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Downloads through the screen's track context menu, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * 32768 bytes; the slow track sends two of these (65536 in all), the song one.
     */
    private static final int CHUNK = 32768;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The slow track sends its first half, then waits here for its second half. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private String slow;
    private String song;
    private String page;
    private Host host;
    private ActivityController<Audio458308> controller;
    private Audio458308 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the track
        // urls.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length of 2 * CHUNK is the figure the first test expects as the
            // download notification's progress maximum.
            ex.sendResponseHeaders(200, 2 * CHUNK);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[CHUNK]);
                out.flush();
                // The timeout keeps the server thread from hanging if the latch never opens;
                // tearDown opens it in any case.
                this.gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[CHUNK]);
            } catch (Exception e) {
                // The client went away (cancel).
            }
        });
        this.server.createContext("/song.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, CHUNK);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[CHUNK]);
            }
        });
        // Answers 200 with an HTML body under an .mp3 path; the second test expects this download
        // to end in ERROR with no file kept.
        this.server.createContext("/page.mp3", ex -> {
            byte[] body = "<html>Moved</html>".getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
        String base = "http://127.0.0.1:" + this.server.getAddress().getPort();
        this.slow = base + "/slow.mp3";
        this.song = base + "/song.mp3";
        this.page = base + "/page.mp3";
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a handler still waiting on it finish before the server
        // stops with no grace delay.
        this.gate.countDown();
        this.server.stop(0);
    }

    @Test
    public void downloadThenDownloadAndPlay() throws Exception {
        this.launch();
        // Group 12 on row 0 starts the slow track's download, as the statuses polled below show.
        this.select(12, 0);
        NotificationManager notifications = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero can only come from the first half, since the second is held by the
        // latch, so the download is caught mid-way.
        assertTrue(this.host.runUntil(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        }));
        // 2 * CHUNK = 65536, the length the server declared for the slow track.
        assertEquals(2 * CHUNK, shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Releases the second half so the download can complete.
        this.gate.countDown();
        assertTrue(this.host.runUntil(() -> this.cache.getItem(this.slow).status == CacheItem.Status.DOWNLOADED));
        assertTrue(this.cache.isCached(this.slow));
        File file = new File(this.cache.getPath(this.slow));
        // Downloads are stored in "audio_cache" under the app's external files directory.
        assertEquals(new File(this.app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertEquals(2 * CHUNK, file.length());

        // Group 11 on row 1 is download and play for the song.
        this.select(11, 1);
        String path = this.cache.getPath(this.song);
        // Only the downloaded file is playable: the player fails on the track's url.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService player = this.host.service(AudioService.class);
        // Playing can start only once the local file exists, so this also waits for the download;
        // isStreaming being false confirms the file was used.
        assertTrue(this.host.runUntil(() -> player.isPlaying()));
        assertEquals(this.song, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        assertEquals(CHUNK, new File(path).length());
    }

    @Test
    public void cancelDownloadAgainPlayDeleteAndError() throws Exception {
        this.launch();
        this.select(12, 0);
        // The song is requested only after the slow track is downloading, so it is seen waiting as
        // QUEUED.
        assertTrue(this.host.runUntil(() -> this.cache.getItem(this.slow).status == CacheItem.Status.DOWNLOADING));
        this.select(12, 1);
        assertEquals(CacheItem.Status.QUEUED, this.cache.getItem(this.song).status);
        // Group 13 cancels: first the queued song, then the running slow download.
        this.select(13, 1);
        this.select(13, 0);
        this.host.deliver();
        // Lets the slow track's server handler finish, so the cancelled download's connection is
        // not left waiting.
        this.gate.countDown();
        assertTrue(this.host.runUntil(() -> this.cache.getItem(this.slow).status == CacheItem.Status.CANCELLED
                && this.cache.getItem(this.song).status == CacheItem.Status.CANCELLED));
        // A cancelled download leaves no file behind, not even the half already received.
        assertFalse(new File(this.cache.getPath(this.slow)).exists());
        assertFalse(new File(this.cache.getPath(this.song)).exists());
        assertFalse(this.cache.isCached(this.slow));

        // A cancel holds only until the downloader reaches it: the same track downloads again.
        this.select(12, 1);
        assertTrue(this.host.runUntil(() -> this.cache.isCached(this.song)));
        File file = new File(this.cache.getPath(this.song));
        assertTrue(file.exists());
        // Download and play of a downloaded track plays the file at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        this.select(11, 1);
        AudioService player = this.host.service(AudioService.class);
        assertTrue(this.host.runUntil(() -> player.isPlaying()));
        assertFalse(player.isStreaming());
        // Group 19 on row 1 deletes the song's downloaded file and its cached mark.
        this.select(19, 1);
        assertTrue(this.host.runUntil(() -> !file.exists() && !this.cache.isCached(this.song)));

        // Group 12 on row 2 downloads the HTML page.
        this.select(12, 2);
        assertTrue(this.host.runUntil(() -> this.cache.getItem(this.page).status == CacheItem.Status.ERROR));
        assertFalse(new File(this.cache.getPath(this.page)).exists());
        assertFalse(this.cache.isCached(this.page));
        // With nothing left to download, the download notification is gone.
        NotificationManager notifications = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void screenFileMergedAndRecordSavedAndLoaded() throws Exception {
        // The screen's own cache file (an earlier version's) records a downloaded track.
        File dir = new File(this.app.getExternalFilesDir(null), "audio_cache");
        dir.mkdirs();
        File old = new File(dir, "old.mp3");
        try (OutputStream out = new FileOutputStream(old)) {
            out.write(new byte[100]);
        }
        // A map built and written here stands for the screen's own cache record, in the format the
        // map itself writes.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setPath(this.song, old.getPath());
        own.setCached(this.song, true);
        own.setStatus(this.song, CacheItem.Status.DOWNLOADED);
        try (OutputStream out = this.app.openFileOutput(Audio458308.CACHE_FILENAME, 0)) {
            own.write(out);
        }
        this.launch();
        // The merge moves the entry into the service and removes the screen's file, so both are
        // awaited together.
        assertTrue(this.host.runUntil(() -> this.cache.isCached(this.song)
                && !this.app.getFileStreamPath(Audio458308.CACHE_FILENAME).exists()));
        // The merged entry keeps the path it had in the screen's record.
        assertEquals(old.getPath(), this.cache.getPath(this.song));

        // The service's destroy saves the record; a new process and start load it again.
        AtomicBoolean saved = new AtomicBoolean();
        IntentFilter filter = new IntentFilter("com.belvetra.musicayletras.baruwe.AudioCacheSaver.broadcast.SAVED");
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a save of "audio_cache.dat" counts, matched through the filename extra.
                saved.set("audio_cache.dat".equals(intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME")));
            }
        }, filter);
        // The screen is torn down first, then the service's onDestroy is called directly to
        // trigger the save.
        this.controller.pause().stop().destroy();
        this.cache.onDestroy();
        assertTrue(this.host.runUntil(saved::get));
        // Clearing the shared cache forces the next launch to read the record back from disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        this.launch();
        assertTrue(this.host.runUntil(() -> this.cache.isCached(this.song)));
        assertEquals(old.getPath(), this.cache.getPath(this.song));
        assertEquals(CacheItem.Status.DOWNLOADED, this.cache.getItem(this.song).status);
    }

    /**
     * Opens the screen on a fresh playlist file that names the three tracks (the format of
     * Playlist.PlaylistFileTask.write), once the playlist manager has loaded it.
     */
    private void launch() throws Exception {
        // The playlist file is written only when absent, so a second launch in the same test keeps
        // the existing one.
        if (!this.app.getFileStreamPath("Audio458308_playlist.json").exists()) {
            JSONArray items = new JSONArray();
            String[] uris = {this.slow, this.song, this.page};
            for (int i = 0; i < uris.length; i++) {
                items.put(new JSONObject().put("uri", uris[i]).put("title", "Track " + i).put("type", "REMOTE"));
            }
            JSONObject json = new JSONObject().put("id", "downloads").put("name", "Downloads").put("type", "AUTOMATIC")
                    .put("shuffleMode", "SEQUENTIAL").put("repeatMode", "OFF").put("currentIndex", -1)
                    .put("timestamp", System.currentTimeMillis()).put("items", items);
            try (OutputStream out = this.app.openFileOutput("Audio458308_playlist.json", 0)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        }
        this.host = new Host();
        this.controller = this.host.launch();
        this.screen = this.controller.get();
        RecyclerView list = (RecyclerView) this.screen.findViewById(R.id.recycler);
        // Waiting for exactly three rows and SAVED ensures the seeded playlist, not another, is on
        // screen before the service is fetched.
        assertTrue(this.host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && Audio458308_PlaylistManager.readStatus(this.screen) == PlaylistStatus.SAVED));
        this.cache = this.host.service(AudioCacheService.class);
    }

    /** Long press on the row at position, then the menu item of group. */
    private void select(int group, int position) {
        // The screen's own handler fills the menu, which stands in for a long press on the row.
        ContextMenuBuilder menu = new ContextMenuBuilder(this.screen);
        this.screen.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the group is chosen, and the screen must report it as handled.
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(this.screen.onContextItemSelected(menu.getItem(i)));
                return;
            }
        }
        // Reached only when the menu built for that row has no item of the group.
        fail("no menu item of group " + group);
    }
}

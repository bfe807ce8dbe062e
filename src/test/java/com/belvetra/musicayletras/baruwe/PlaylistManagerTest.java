/*
 * Drives the playlist manager service through its LOAD, EXPAND, SAVE and CANCEL intents, which are
 * started on the application and run by Host.deliver. Its replies are local broadcasts, and listen
 * collects them through a receiver for the five reply actions under PREFIX. A test reads the
 * outcome from a reply's STATUS extra or from readStatus. Playlist files are written with
 * PlaylistFileTask under the same file name that LOAD reads.
 */
package com.belvetra.musicayletras.baruwe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.";
    private static final String EXTRA = "com.belvetra.musicayletras.baruwe.PlaylistManager.extra.";
    private Host host;
    /**
     * Replies in order of arrival; the helpers take the index of the first new one, so earlier
     * replies do not count.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void listen() {
        // The Host must be made before the receiver is registered, because its constructor clears
        // the LocalBroadcastManager singleton; a receiver registered earlier would sit on a
        // dropped instance.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String reply : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + reply);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    @Test
    public void aSecondLaunchWithinADayTakesTheListFromTheFile() throws Exception {
        // The saved file holds one ASSET item, so a load from the file shows as size 1 with this
        // title.
        Playlist saved = template();
        saved.items = new ArrayList<>();
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = "morning_tone.wav";
        builder.title = "Kept in the file";
        builder.type = AudioItem.Type.ASSET;
        saved.items.add(builder.build());
        write(saved);

        Audio458308 screen = host.launch().get();
        assertTrue(host.runUntil(() -> Audio458308_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));
        // The first reply must be PLAYLIST_LOADED, which shows that the file was read rather than
        // the list rebuilt.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", replies.get(0).getAction());
        assertEquals(1, Audio458308_PlaylistManager.getLoadedPlaylist().size());
        assertEquals("Kept in the file", Audio458308_PlaylistManager.getLoadedPlaylist().getItem(0).title);
        assertEquals("Audio458308/playlist_885311_714959_458308", Audio458308_PlaylistManager.getLoadedPlaylist().folder);
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        // There is no file yet, so a load reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, loadStatus(0L));

        write(template());
        // Waiting 5 ms makes the file older than the 1 ms allowed next, so the load reports STALE.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, loadStatus(1L));
        // A max age of 0 loads the same file that failed with 1, so 0 switches the age check off.
        assertEquals(PlaylistStatus.FRESH, loadStatusAfterLoaded(0L));

        try (FileOutputStream out = host.app.openFileOutput("Audio458308_playlist.json", 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // A file that is no playlist ends the task in ERROR, and the status says so.
        assertEquals(PlaylistStatus.ERROR_LOADING, loadStatus(0L));
    }

    @Test
    public void expandBuildsTheArraysIntoTheTemplateAndSavesIt() throws Exception {
        Audio458308_PlaylistManager.setLoadedPlaylist(null);
        // With no loaded template, EXPAND has nothing to fill, and its only reply carries
        // ERROR_EXPANDING.
        host.app.startService(expandIntent());
        assertTrue(host.runUntil(() -> replies.size() == 1));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), replies.get(0).getStringExtra(EXTRA + "STATUS"));

        Audio458308_PlaylistManager.setLoadedPlaylist(template());
        // A PLAY of the second track that waits for this list gets the expanded one.
        host.app.startService(new Intent("com.belvetra.musicayletras.baruwe.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.belvetra.musicayletras.baruwe.extra.PLAYLIST_ID", Audio458308.class.getName())
                .putExtra("com.belvetra.musicayletras.baruwe.extra.TRACK_INDEX", 1));
        // PLAY is started before EXPAND, so the service waits for the list and then plays track 1
        // of the expanded one.
        host.app.startService(expandIntent());
        // Three replies in all: the earlier error, then EXPANDED, then SAVED, because
        // SAVE_AFTER_EXPANDING is set.
        assertTrue(host.runUntil(() -> replies.size() == 3));
        assertEquals("Evening Tone", host.service(AudioService.class).getCurrentItem().title);
        assertEquals(PlaylistStatus.SAVED, Audio458308_PlaylistManager.readStatus(host.app));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", replies.get(1).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", replies.get(2).getAction());
        Playlist expanded = Audio458308_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, expanded.size());
        // Track 3 takes its type from the track types array.
        assertEquals(AudioItem.Type.STREAM, expanded.getItem(3).type);
        assertEquals("Audio458308/playlist_885311_714959_458308", expanded.folder);
    }

    @Test
    public void cancelStopsTheNextJobAndSaveWithoutAPlaylistFails() throws Exception {
        Audio458308_PlaylistManager.setLoadedPlaylist(null);
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio458308_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio458308_playlist.json"));
        // With no loaded playlist there is nothing to save, so the only reply carries
        // ERROR_SAVING.
        assertTrue(host.runUntil(() -> replies.size() == 1));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), replies.get(0).getStringExtra(EXTRA + "STATUS"));

        write(template());
        // CANCEL is delivered before the LOAD that loadStatus sends, so that load is cancelled and
        // nothing is loaded.
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio458308_PlaylistManager.class));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, loadStatus(0L));
        assertNull(Audio458308_PlaylistManager.getLoadedPlaylist());
    }

    private Playlist template() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // The folder set here must come back unchanged from both loading and expanding.
        expander.path = "Audio458308/playlist_885311_714959_458308";
        expander.id = Audio458308.class.getName();
        return expander.build();
    }

    private void write(Playlist playlist) throws Exception {
        // Writes the file the same way the manager saves it, so a later LOAD reads it as a saved
        // list.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio458308_playlist.json", 0))) {
            new Playlist.PlaylistFileTask(playlist).write(out);
        }
    }

    private Intent expandIntent() {
        return new Intent(PREFIX + "action.EXPAND", null, host.app, Audio458308_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio458308_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio458308_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio458308_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio458308_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio458308_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Sends LOAD and returns the status that its PLAYLIST_NOT_LOADED or ERROR reply carries. */
    private PlaylistStatus loadStatus(long maxAge) throws Exception {
        int before = replies.size();
        host.app.startService(new Intent(PREFIX + "action.LOAD", null, host.app, Audio458308_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio458308_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        // Waits for the first reply after this request; its STATUS names the reason nothing was
        // loaded.
        assertTrue(host.runUntil(() -> replies.size() > before));
        return PlaylistStatus.valueOf(replies.get(before).getStringExtra(EXTRA + "STATUS"));
    }

    /** Sends LOAD, expects PLAYLIST_LOADED and returns the stored status. */
    private PlaylistStatus loadStatusAfterLoaded(long maxAge) throws Exception {
        int before = replies.size();
        // createLoadIntent gives the LOAD intent with its file name; only the age limit is added
        // here.
        host.app.startService(Audio458308_PlaylistManager.createLoadIntent(host.app, "Audio458308_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        assertTrue(host.runUntil(() -> replies.size() > before));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", replies.get(before).getAction());
        return Audio458308_PlaylistManager.readStatus(host.app);
    }
}

/*
 * Checks the Audio458308 screen's track info dialog and its share action. The first test writes
 * its own playlist, whose stream row points at a local HTTP server, and seeds the metadata
 * retriever's shadow with tags keyed by data source. It then opens the dialog for a bundled track,
 * a remote file and the stream twice, using close between opens so each open builds the dialog
 * afresh. The server counts requests, so the two stream opens see different replies. The second
 * test recreates the activity while the dialog is open and checks that its texts come back.
 */
package com.belvetra.musicayletras.baruwe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** A context menu choice as the screen's menu makes it: the row as item id, the action as group id. */
    static MenuItem menuItem(int group, int row) {
        // The constructor id becomes getItemId, which the screen reads as the row, and the group
        // picks the action; menuItem(6, 2) asks for track info on row 2.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * OK closes the dialog. Robolectric's showDialog prepares a dialog only when it creates it, so
     * the test drops it as well; on a device onPrepareDialog runs on every showDialog.
     */
    private static void close(Audio458308 screen, Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK must both dismiss the dialog and clear the screen's showingTrackInfo flag.
        assertTrue(!dialog.isShowing() && !screen.showingTrackInfo);
        // Removing the dialog makes the next showDialog create it again, so it is prepared with
        // the next track's texts.
        screen.removeDialog(Audio458308.DIALOG_SHOW_TRACK_INFO);
    }

    /** Track info of a bundled track, a remote file and a stream, and share, on the shipped list whose stream is a local stand-in. */
    @Test
    public void trackInfoAndShare() throws Exception {
        // Port 0 lets the system choose a free port; the chosen one is read back from getAddress
        // for the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger requests = new AtomicInteger();
        server.createContext("/7.html", exchange -> {
            // The first answer is a SHOUTCAST v1 page, the next ones are nonsense.
            String page = requests.getAndIncrement() == 0
                    ? "<html><body>3,1,10,100,2,128,Artist - Song, Part 2</body></html>" : "<html>busy</html>";
            // The content length sent in the headers is the byte count of the UTF-8 body written
            // after it.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            Host host = new Host();
            String[] files = host.app.getResources().getStringArray(R.array.Audio458308_track_files);
            // Index 3, the stream row, is replaced with this server's /stream URL before the list
            // is expanded.
            files[3] = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            // The expander builds the playlist from these arrays with path set to the asset
            // folder, and the result is written before launch under the file name the screen saves
            // its list to.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio458308.class.getName(), null);
            expander.path = "Audio458308/playlist_885311_714959_458308";
            expander.setTracks(files, host.app.getResources().getStringArray(R.array.Audio458308_track_titles),
                    host.app.getResources().getStringArray(R.array.Audio458308_track_descriptions),
                    host.app.getResources().getStringArray(R.array.Audio458308_track_types));
            try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio458308_playlist.json", 0))) {
                new Playlist.PlaylistFileTask(expander.expand()).write(out);
            }

            // The retriever's shadow knows an asset descriptor by its offset.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            AssetFileDescriptor afd = host.app.getAssets().openFd("Audio458308/playlist_885311_714959_458308/morning_tone.wav");
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once the key is built, since only the key is kept.
            afd.close();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Birds");
            // Row 2 is the remote file; its tags are keyed by the URL string, and it gets an album
            // but no title.
            ShadowMediaMetadataRetriever.addMetadata(files[2], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nocturnes");

            Audio458308 screen = host.launch().get();
            assertTrue(host.runUntil(() -> Audio458308_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));

            // Group 6 opens track info, and the lookup runs as a task, so the test waits until
            // pendingTask is cleared before reading the dialog.
            screen.onContextItemSelected(menuItem(6, 0));
            assertTrue(host.runUntil(() -> screen.pendingTask == null));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Dawn", text(dialog, R.id.title_text));
            assertEquals("Birds", text(dialog, R.id.artist_text));
            assertEquals("A short bundled tone", text(dialog, R.id.description_text));
            // Missing fields hide their heading and line: here artist shows while album, year and
            // stream details do not.
            assertTrue(shown(dialog, R.id.artist_heading) && !shown(dialog, R.id.album_heading)
                    && !shown(dialog, R.id.album_text) && !shown(dialog, R.id.year_line) && !shown(dialog, R.id.shoutcast_text));

            // A remote file's tags; with no title tag the playlist title shows.
            close(screen, dialog);
            screen.onContextItemSelected(menuItem(6, 2));
            assertTrue(host.runUntil(() -> screen.pendingTask == null));
            dialog = ShadowDialog.getLatestDialog();
            assertEquals("Night Walk", text(dialog, R.id.title_text));
            assertEquals("Nocturnes", text(dialog, R.id.album_text));
            assertTrue(shown(dialog, R.id.album_line) && !shown(dialog, R.id.artist_heading) && !shown(dialog, R.id.year_text));

            // The expected texts use the platform line separator that the dialog joins its lines
            // with.
            String nl = System.getProperty("line.separator");
            close(screen, dialog);
            screen.onContextItemSelected(menuItem(6, 3));
            assertTrue(host.runUntil(() -> screen.pendingTask == null));
            dialog = ShadowDialog.getLatestDialog();
            // The first reply's fields map as 3 listeners, 1 online, 10 peak, 100 max, 2 unique
            // and 128 kbps; the rest, comma included, is the song shown under the station title
            // after a blank line.
            assertEquals("Example Radio" + nl + nl + "Artist - Song, Part 2", text(dialog, R.id.title_text));
            assertEquals("Online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 10" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            assertTrue(!shown(dialog, R.id.artist_text) && !shown(dialog, R.id.year_heading));

            close(screen, dialog);
            screen.onContextItemSelected(menuItem(6, 3));
            assertTrue(host.runUntil(() -> screen.pendingTask == null));
            dialog = ShadowDialog.getLatestDialog();
            // The second reply is not a status line, so only the station title shows, and a count
            // of 2 means each stream open fetched once.
            assertEquals("Example Radio", text(dialog, R.id.title_text));
            assertTrue(!shown(dialog, R.id.shoutcast_heading) && !shown(dialog, R.id.shoutcast_text));
            assertEquals(2, requests.get());

            // Group 4 on row 0 shares, and the text names the track title.
            screen.onContextItemSelected(menuItem(4, 0));
            Intent share = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            // Stopping with delay 0 frees the port at once, also when an assertion failed.
            server.stop(0);
        }
    }

    /** An open track info dialog comes back with its texts when the screen is recreated (rotation). */
    @Test
    public void trackInfoDialogSurvivesRecreation() throws Exception {
        Host host = new Host();
        // The controller is kept because after recreate its get returns the new activity instance.
        ActivityController<Audio458308> controller = host.launch();
        assertTrue(host.runUntil(() -> Audio458308_PlaylistManager.readStatus(controller.get()) == PlaylistStatus.SAVED));
        controller.get().onContextItemSelected(menuItem(6, 1));
        // Waiting on showingTrackInfo rather than pendingTask makes sure the dialog is open before
        // recreation.
        assertTrue(host.runUntil(() -> controller.get().showingTrackInfo));

        controller.recreate();
        host.deliver();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The new instance must show the dialog again, with the flag set and the texts of row 1.
        assertTrue(dialog.isShowing() && controller.get().showingTrackInfo);
        assertEquals("Evening Tone", text(dialog, R.id.title_text));
        assertEquals("Another bundled tone", text(dialog, R.id.description_text));
    }
}

/*
 * Launches the screen, waits until its playlist is saved and runs Host.layout on it, then checks
 * what a fresh start shows: the Music title, four rows ending with the live stream, idle player
 * controls with no track and zero times, and the saved playlist file.
 */
package com.belvetra.musicayletras.baruwe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensTheScreenWithTheListAndIdleControls() throws Exception {
        Host host = new Host();
        Audio458308 screen = host.launch().get();
        assertTrue(host.runUntil(() -> Audio458308_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));
        // Layout must run before getChildAt, since a RecyclerView creates row views only while it
        // lays out.
        View root = Host.layout(screen, 800);

        assertEquals("Music", screen.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        View lastRow = list.getChildAt(3);
        assertEquals("Example Radio", text(lastRow, R.id.row_title));
        assertEquals("A live stream", text(lastRow, R.id.row_description));
        assertEquals("no track", text(root, R.id.track_title));
        assertEquals("0:00", text(root, R.id.time_current));
        assertEquals("0:00", text(root, R.id.time_total));
        assertEquals(View.VISIBLE, root.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.indicator_shuffle).getVisibility());
        // The list is saved in app-private file storage, where getFileStreamPath finds it.
        assertTrue(screen.getFileStreamPath("Audio458308_playlist.json").exists());
    }

    private static String text(View parent, int id) {
        // The cast assumes the id names a TextView inside parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

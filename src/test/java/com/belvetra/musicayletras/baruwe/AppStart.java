/*
 * Launches the screen under Robolectric, waits for the playlist to load and be saved, and prints
 * what the screen shows. The output covers the action bar title, one line per row with title and
 * description, the track title and times, the visible player buttons, and the playlist manager's
 * status.
 */
package com.belvetra.musicayletras.baruwe;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command: launches the app in Robolectric as its host and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio458308 screen = host.launch().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Both conditions are needed: rows can appear before the playlist manager reaches SAVED,
        // and the printout should show the saved list.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && Audio458308_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        View root = Host.layout(screen, 800);

        System.out.println("== " + screen.getSupportActionBar().getTitle() + " ==");
        // Only rows RecyclerView has attached as children are printed, not every item of the
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
        }
        System.out.println("title: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + "   time: " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total));
        StringBuilder buttons = new StringBuilder("buttons:");
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        for (int id : ids) {
            // Hidden or gone buttons are left out, so the line lists only the controls a user
            // would see.
            if (root.findViewById(id).getVisibility() == View.VISIBLE) {
                buttons.append(' ').append(screen.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(buttons);
        System.out.println("playlist file: " + Audio458308_PlaylistManager.readStatus(screen));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

/*
 * Drives the launcher screen and its AudioService together through Host. The screen tests call
 * start(), which waits until the list has an adapter and the playlist status reads SAVED, then
 * lays the window out so rows exist. tap and tapRow click and then call Host.deliver, so started
 * service intents and posted UI work run before the asserts; idle moves the main looper clock on,
 * which lets playback time pass. The media info provider set up before each test gives every
 * source one minute, gives BAD_URI no media info, and counts calls in sourcesSet. The last two
 * tests drive AudioService and Playlist directly, without a screen.
 */
package com.belvetra.musicayletras.baruwe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Playback through the real screen and service: controls, modes, options menu and kept state, then
 * the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The data source that gets no media info, so playing it fails; badTrackEndsInError reaches it
     * through row 2.
     */
    private static final String BAD_URI = "https://media.example.com/audio/night_walk.mp3";
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh Host, with statics
     * cleared and binders offered again.
     */
    private final Host host = new Host();
    /** Setting-data-source calls; the REMOTE track is rejected, every other track lasts a minute. */
    private int sourcesSet;
    /**
     * Kept so that stateSurvivesRestart can pause, stop and destroy the first screen before it
     * launches a second one.
     */
    private ActivityController<Audio458308> controller;
    private Audio458308 screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            this.sourcesSet++;
            // MediaInfo(60000, 0) is a 60000 ms track with no preparation delay, which is why the
            // total shows 1:00.
            return source.equals(DataSource.toDataSource(BAD_URI)) ? null : new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
    }

    private void start() throws Exception {
        this.controller = this.host.launch();
        this.screen = this.controller.get();
        this.list = (RecyclerView) this.screen.findViewById(R.id.recycler);
        // Both conditions are needed, because the adapter can be set before the playlist is saved;
        // runUntil gives up after 10 s and the assert then fails.
        assertTrue(this.host.runUntil(() -> this.list.getAdapter() != null
                && Audio458308_PlaylistManager.readStatus(this.screen) == PlaylistStatus.SAVED));
        // Without a layout pass the RecyclerView has no child views, and tapRow would get null
        // from getChildAt.
        this.layout(800);
    }

    private void layout(int height) {
        Host.layout(this.screen, height);
    }

    private void tap(int id) {
        this.screen.findViewById(id).performClick();
        // Clicks can start service intents, so they are delivered right away and later asserts see
        // the result.
        this.host.deliver();
    }

    private void tapRow(int row) {
        this.list.getChildAt(row).performClick();
        this.host.deliver();
    }

    private static void idle(long millis) {
        // Runs everything posted to the main looper within the given time, including the shadow
        // player's progress and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) this.screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return this.screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Toolbar toolbar(View view) {
        // A depth-first search that returns the first Toolbar it finds, or null; the instanceof
        // test in the loop stops the cast on leaf views.
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = this.toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private AudioService service() {
        return this.host.service(AudioService.class);
    }

    private Playlist shown() {
        // Reads the adapter's own playlist field, so the asserts check what the list shows rather
        // than what the service holds.
        return ((TrackListAdapter) this.list.getAdapter()).playlist;
    }

    @Test
    public void play() throws Exception {
        this.start();
        this.tapRow(0);
        assertEquals("Morning Tone", this.text(R.id.track_title));
        assertTrue(this.visible(R.id.pause));
        assertFalse(this.visible(R.id.play));
        // 3500 ms of play shows as 0:03 because the display drops the part of a second.
        idle(3500);
        assertEquals("0:03", this.text(R.id.time_current));
        assertEquals("1:00", this.text(R.id.time_total));
        SeekBar seekBar = (SeekBar) this.screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms seeks the
        // service and shows 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        this.host.deliver();
        assertEquals(30000, this.service().getCurrentPosition());
        assertEquals("0:30", this.text(R.id.time_current));

        this.tap(R.id.pause);
        assertTrue(this.visible(R.id.play));
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        idle(500);
        assertFalse(this.visible(R.id.time_current));
        idle(500);
        assertTrue(this.visible(R.id.time_current));

        // next from a paused state starts playback on index 1.
        this.tap(R.id.next);
        assertEquals("Evening Tone", this.text(R.id.track_title));
        assertEquals(AudioService.State.Playing, this.service().getState());
        assertEquals(1, this.shown().getCurrentIndex());

        // Repeat is off: the end of the last track stops the player.
        this.screen.onTrackClick(3);
        this.host.deliver();
        assertEquals("Example Radio", this.text(R.id.track_title));
        // 61000 ms passes the 60000 ms length of track 3, the last of four; with repeat off the
        // player stops and the time goes back to 0:00.
        idle(61000);
        assertEquals(AudioService.State.Stopped, this.service().getState());
        assertTrue(this.visible(R.id.play));
        assertEquals("0:00", this.text(R.id.time_current));
    }

    /** A track keeps its position in its cache record and starts from there; play from the beginning resets it. */
    @Test
    public void positionKeptInTheCache() throws Exception {
        this.start();
        // The URI is read first because the cache keeps progress by URI.
        String uri = this.shown().getUri(0);
        this.tapRow(0);
        idle(3000);
        // Pausing writes the current position into the cache record for this URI.
        this.tap(R.id.pause);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        int kept = cache.getProgress(uri);
        assertEquals(this.service().getCurrentPosition(), kept);
        // At least 3000 ms, because that much play time ran before the pause.
        assertTrue(kept >= 3000);

        // Moving to the next track and back checks that row 0 resumes from the kept position
        // rather than from memory.
        this.tap(R.id.next);
        this.tapRow(0);
        int resumed = this.service().getCurrentPosition();
        // The resumed position must fall within 500 ms after the kept one.
        assertTrue(resumed >= kept && resumed < kept + 500);
        // The context item plays the track from the start; after delivery the cache progress is 0
        // and the player is near the beginning.
        this.screen.onContextItemSelected(TrackInfoTest.menuItem(18, 0));
        this.host.deliver();
        assertEquals(0, cache.getProgress(uri));
        assertTrue(this.service().getCurrentPosition() < 500);
    }

    @Test
    public void shuffleAndRepeat() throws Exception {
        this.start();
        // The modes are stored in the preferences named after the activity, as enum names.
        SharedPreferences prefs = this.screen.getSharedPreferences("com.belvetra.musicayletras.baruwe.AudioActivity", 0);
        this.tap(R.id.indicator_shuffle);
        assertEquals(this.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.service().getShuffleMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.shown().shuffleMode);
        // The shuffle order holds one entry for each of the four tracks.
        assertEquals(4, this.shown().shuffleOrder.size());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Starting from OFF, each tap of the repeat indicator moves on: ONE_TRACK, then
        // ALL_TRACKS, then OFF again, with a matching toast, service mode, shown mode and stored
        // preference each time.
        for (int i = 0; i < modes.length; i++) {
            this.tap(R.id.indicator_repeat);
            assertEquals(this.screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], this.service().getRepeatMode());
            assertEquals(modes[i], this.shown().repeatMode);
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }

        // The options submenus set the same modes, without a toast.
        this.screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        this.screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        // The options menu selects the modes directly instead of cycling them, so the service and
        // the preferences show the chosen values.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, this.service().getShuffleMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void optionsMenu() throws Exception {
        this.start();
        // The refresh item is looked up before any menu action, so its expanded state can be
        // watched on the same object.
        MenuItem refresh = this.toolbar(this.screen.getWindow().getDecorView()).getMenu().findItem(R.id.refresh);
        // A track must be playing so that the share text has a title to name.
        this.tapRow(0);

        this.screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(this.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        this.screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(this.screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        this.screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        this.host.deliver();
        assertEquals(AudioService.State.Stopped, this.service().getState());
        assertTrue(this.visible(R.id.play));

        // The shipped list is expandable: refresh rebuilds it, with the spinner while it expands.
        this.screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The action view is expanded as soon as the item is selected, before anything is
        // delivered.
        assertTrue(refresh.isActionViewExpanded());
        // Wait first for the spinner to collapse, then for the rebuilt list to be saved; the list
        // again has four tracks.
        assertTrue(this.host.runUntil(() -> !refresh.isActionViewExpanded()));
        assertTrue(this.host.runUntil(() -> Audio458308_PlaylistManager.readStatus(this.screen) == PlaylistStatus.SAVED));
        assertEquals(4, this.shown().size());
    }

    @Test
    public void stateSurvivesRestart() throws Exception {
        this.start();
        // Row 1 plays, shuffle is turned on, and two repeat taps go OFF, ONE_TRACK, ALL_TRACKS.
        this.tapRow(1);
        this.tap(R.id.indicator_shuffle);
        this.tap(R.id.indicator_repeat);
        this.tap(R.id.indicator_repeat);
        // Layout, scroll, then layout again: the scroll only takes effect on the next layout pass,
        // which makes position 2 the first visible row, stored as listIndex.
        this.layout(400);
        ((LinearLayoutManager) this.list.getLayoutManager()).scrollToPositionWithOffset(2, 0);
        this.layout(400);
        // Pausing writes the screen state to the activity's own preferences: first visible row 2,
        // current track 1, player Playing.
        this.controller.pause();
        SharedPreferences state = this.screen.getPreferences(0);
        assertEquals(2, state.getInt("listIndex", -1));
        assertEquals(1, state.getInt("currentTrack", -1));
        assertEquals("Playing", state.getString("playerState", null));
        this.controller.stop().destroy();

        // The same Host keeps its service instances, so the second screen finds the service and
        // the stored modes.
        this.start();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.shown().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, this.shown().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.service().getRepeatMode());
    }

    @Test
    public void badTrackEndsInError() throws Exception {
        this.start();
        // The counter is reset after start, so only the data-source calls made by this tap are
        // counted.
        this.sourcesSet = 0;
        this.tapRow(2);
        String message = this.screen.getString(R.string.error_unable_to_play, "Night Walk");
        assertEquals(message, this.text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, this.service().getState());
        // The screen turns auto-resume off: one try only.
        assertEquals(1, this.sourcesSet);

        // With auto-resume on, the service tries a failing track three more times.
        this.sourcesSet = 0;
        this.service().setAutoResume(true);
        this.tap(R.id.play);
        // One first try plus three retries makes 4 data-source calls, and the error title stays.
        assertEquals(4, this.sourcesSet);
        assertEquals(message, this.text(R.id.track_title));
    }

    /**
     * Builds an expanded list of REMOTE tracks with loopback URIs, used as URIs, titles and
     * descriptions; none is BAD_URI, so each lasts a minute.
     */
    private static Playlist playlist(int size) {
        String[] uris = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            uris[i] = "http://127.0.0.1/" + i;
            types[i] = "REMOTE";
        }
        return new Playlist.PlaylistExpander("test", "test").setTracks(uris, uris, uris, types).expand();
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // No screen is launched; the service comes from Host, which creates it once.
        AudioService service = this.host.service(AudioService.class);
        Playlist playlist = playlist(2);
        service.setPlaylist(playlist);
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        // Each mode is expected to end differently when track 1 of 2 ends: OFF stops on 1,
        // ONE_TRACK plays 1 again, ALL_TRACKS wraps to 0.
        int[] after = {1, 1, 0};
        AudioService.State[] states = {AudioService.State.Stopped, AudioService.State.Playing, AudioService.State.Playing};
        for (int i = 0; i < modes.length; i++) {
            service.setRepeatMode(modes[i]);
            service.onStartCommand(new Intent(service.getPlayAction()).putExtra(
                    "com.belvetra.musicayletras.baruwe.extra.TRACK_INDEX", 1), 0, i);
            // idle(0) runs the posts that are already due, so the player reaches Playing before
            // time moves on.
            idle(0);
            assertEquals(AudioService.State.Playing, service.getState());
            // 60000 ms is exactly one track length.
            idle(60000);
            assertEquals(modes[i].name(), states[i], service.getState());
            assertEquals(modes[i].name(), after[i], playlist.getCurrentIndex());
            // Stopping between modes makes each round start again from PLAY.
            service.onStartCommand(new Intent(service.getStopAction()), 0, i);
        }
        // A track in the middle goes on to the next one even with repeat off.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(0);
        // An automatic advance from 0 to 1 succeeds, because only the last track is held by repeat
        // off.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleOrder() {
        Playlist playlist = playlist(4);
        playlist.shuffle();
        Integer[] order = playlist.shuffleOrder.toArray(new Integer[0]);
        // After sorting, the shuffle order must be a permutation of 0 to 3.
        Arrays.sort(order);
        assertArrayEquals(new Integer[] {0, 1, 2, 3}, order);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A fixed order is used so the steps can be checked: from index 2, the first entry, manual
        // next goes 0, 3, 1 and then wraps back to 2.
        playlist.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        playlist.setCurrentIndex(2);
        int[] expected = {0, 3, 1, 2};
        for (int index : expected) {
            assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
            assertEquals(index, playlist.getCurrentIndex());
        }
        // previous from 2, the first entry, wraps to 1, the last entry in the order.
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        // The end of the shuffled order, not of the list, is where repeat-off stops.
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
    }
}

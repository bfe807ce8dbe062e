/*
 * Activity that lists one playlist of audio tracks, plays them through a bound AudioService and
 * tracks downloads through a bound AudioCacheService. onStart binds both services and registers
 * three local broadcast receivers, and onStop releases all of them. Tracks come either straight
 * from four parallel resource arrays or, when the playlist is expandable, from
 * Audio458308_PlaylistManager, which loads, expands and saves a JSON file and reports back by
 * broadcast. The receiver for those broadcasts swaps in the new playlist and reconciles it with
 * the one the player service holds. Per-track context menu entries lead to
 * ringtone/notification/alarm saving behind permission prompts, sharing, a track-info dialog
 * filled by background tasks, download control and playback commands. Shuffle and repeat modes
 * live in shared preferences and are copied into both the local and the service playlist.
 */
package com.belvetra.musicayletras.baruwe;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every transport and indicator button, and as both
 * TrackListAdapter listeners; updateAdapter passes this activity three times when it builds the
 * adapter.
 */
public class Audio458308 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextMenuListener {
    private static boolean defaultEnabled;
    /**
     * Shared by all instances; isParentReachable passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Managed dialog id for the track-info dialog; onPrepareDialog refills it through
     * applyTrackInfo on every show.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Managed dialog id for the indeterminate progress dialog; onPrepareDialog for this id starts
     * the metadata fetch for pendingTrack.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Per-activity cache file that the cache connection merges into the shared cache file and then
     * deletes, using the MERGE_AND_DELETE extra.
     */
    static final String CACHE_FILENAME = "Audio458308_cache.dat";
    /**
     * Background colour taken from the toolbar swatch and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance state, and several branches
     * compare it with the no_track string to decide whether to replace the title.
     */
    private String statusText;
    /**
     * Player service taken from the binder; null until onServiceConnected runs, and set back to
     * null in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and cacheStarted pair up the same way as serviceBound and serviceStarted: started
     * is set when the bind is requested and bound when the connection arrives.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache statuses; created on each cache connection and
     * cancelled in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated body of the track-info dialog; applyTrackInfo fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved and restored with the instance state
     * so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog's content; they are saved in the instance state so a
     * recreated dialog shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is active, and saved
     * as a parcelable so a recreated activity knows a fetch was pending.
     */
    AudioItem pendingTrack;
    /**
     * Background info task for pendingTrack; cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream URI equal to this value skips the metadata request in onPrepareDialog and gets
     * empty metadata instead; saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoplay index is set, the first track is played once the service
     * and the playlist are both available.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration-change instance is being retained and cleared again in the next
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only when needRefresh is true; its action view is expanded as the
     * refresh spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it later; saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog should be on screen; the dialog buttons clear it and it is
     * saved so the content can be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi pendingCacheCheck;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name used in share text; -1 means it has not been looked up
     * yet.
     */
    int appNameResId;
    /**
     * pendingRequestCode holds the request type (1 ringtone, 2 notification, 3 alarm) and
     * pendingSoundType holds the playlist position; -1 in either means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingSoundType;
    /**
     * Player mode read from PodcastPreferences on every onStart; STREAM until then.
     */
    private PlayerMode playerMode;
    /**
     * Single Toast reused by showToast so a new message replaces the text of the previous one.
     */
    private Toast toast;
    /**
     * primaryTint colours the transport buttons, title and times, and secondaryTint colours the
     * shuffle and repeat indicators; applyThemeColors replaces both initial values during
     * onCreate.
     */
    private int primaryTint;
    private int secondaryTint;
    /**
     * serviceStarted marks a bind request still waiting for its connection, while serviceBound
     * marks a live connection; onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * These flags gate the matching context menu entries and their handlers; all start true in the
     * constructor.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Visibility the next blink tick will apply to the current-time label.
     */
    private boolean blinkVisible;
    /**
     * Handler of the thread that constructs the activity; dialog changes from info-task callbacks
     * are posted through it.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; it is consumed at most once
     * and reset to -1 after use.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    static {
        defaultEnabled = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the defaults that onCreate and the lifecycle callbacks depend on: -1 marks ids and
     * indexes as unset, and every menu option starts enabled.
     */
    public Audio458308() {
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
        this.playerMode = PlayerMode.STREAM;
        this.toast = null;
        // Initial tint used until applyThemeColors replaces it, which onCreate always calls.
        this.primaryTint = -536870913;
        this.secondaryTint = -536870913;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrackIndex = -1;
        // Connection to the player service: it adopts or pushes the playlist, refreshes the
        // controls and performs any autoplay that was waiting for the service.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is expected to be a ServiceBinder; serviceRef.get() may yield null,
                // so later steps check audioService before using it.
                Audio458308.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio458308.this.serviceBound = true;
                // The controls are refreshed first, so the seek bar and buttons match the
                // service's current state before any playlist change.
                Audio458308.this.updatePlaybackDisplay();
                // A service paused on this screen's playlist makes the current time blink, showing
                // the paused state as soon as the screen reconnects.
                if (Audio458308.this.audioService != null && Audio458308.this.isPlayingCurrent()
                        && Audio458308.this.audioService.getState() == AudioService.State.Paused) {
                    Audio458308.this.startBlinking();
                }

                // Reconciles playlists. A non-empty service playlist equal to ours replaces the
                // local instance, so the running track and order are shown. An empty or missing
                // one receives ours. A different non-empty one leaves both untouched.
                if (Audio458308.this.playlist != null && Audio458308.this.audioService != null) {
                    Playlist srvPlaylist = Audio458308.this.audioService.getPlaylist();
                    if (srvPlaylist != null && srvPlaylist.size() != 0) {
                        if (Audio458308.this.playlist.isSamePlaylist(srvPlaylist)) {
                            Audio458308.this.playlist = srvPlaylist;
                            // Each time the service takes a playlist from this screen, its retry
                            // counter is reset and auto-resume is turned off.
                            Audio458308.this.audioService.retryCount = 0;
                            Audio458308.this.audioService.setAutoResume(false);
                            TrackListAdapter trackListAdapter = (TrackListAdapter) Audio458308.this.recyclerView.getAdapter();
                            if (trackListAdapter != null) {
                                trackListAdapter.setPlaylist(srvPlaylist);
                            }
                        }
                    } else {
                        Audio458308.this.audioService.setPlaylist(Audio458308.this.playlist);
                        Audio458308.this.audioService.retryCount = 0;
                        Audio458308.this.audioService.setAutoResume(false);
                    }

                    // An explicit index from the intent wins over autoPlayPending, and both are
                    // cleared once used; for example, AutoPlayTrack=2 plays track 2, then the
                    // index returns to -1.
                    if (Audio458308.this.autoPlayTrackIndex >= 0) {
                        Audio458308.this.playTrackAt(Audio458308.this.autoPlayTrackIndex);
                        Audio458308.this.autoPlayTrackIndex = -1;
                        Audio458308.this.autoPlayPending = false;
                    } else if (Audio458308.this.autoPlayPending) {
                        Audio458308.this.playTrackAt(0);
                        Audio458308.this.autoPlayPending = false;
                    }
                }

                // Shuffle and repeat indicators are redrawn last, after the playlist and playback
                // state have settled.
                Audio458308.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only serviceBound is cleared; serviceStarted stays true, so onStart does not
                // bind again until onStop resets both flags.
                Audio458308.this.serviceBound = false;
            }
        };
        // Connection to the cache service. On connect it points the service at the shared cache
        // file, merges this activity's own cache file into it, then starts a status pass.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio458308.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio458308.this.cacheBound = true;
                // Switch the service to the shared cache file, saving the one it used before.
                AudioCacheService cacheSrv = Audio458308.this.cacheService;
                // The shared file name. If the service has no cache loaded, it simply switches. If
                // it has a cache but no file name, it switches with the second argument true.
                // Otherwise it stores and saves the cache under the old name, then switches.
                String fileName = "audio_cache.dat";
                if (fileName.length() > 0) {
                    if (cacheSrv.cache != null) {
                        if (!fileName.equals(cacheSrv.currentFilename)) {
                            if (cacheSrv.currentFilename == null || cacheSrv.currentFilename.length() <= 0) {
                                cacheSrv.setCurrentFilename(fileName, true);
                            } else {
                                AudioCacheService.putCache(cacheSrv.currentFilename, cacheSrv.cache);
                                cacheSrv.saveCache(cacheSrv.currentFilename);
                                cacheSrv.setCurrentFilename(fileName, false);
                            }
                        }
                    } else {
                        cacheSrv.setCurrentFilename(fileName, false);
                    }
                }

                // Merge this activity's own cache file into the shared one.
                cacheSrv = Audio458308.this.cacheService;
                fileName = Audio458308.CACHE_FILENAME;
                // The merge is skipped when the service has recorded this file as not found, or
                // when the file is already the current one. AudioCacheLoader is told to merge the
                // file and then delete it.
                if (fileName.length() > 0 && !AudioCacheService.wasNotFound(cacheSrv, fileName)
                        && !fileName.equals(cacheSrv.currentFilename)) {
                    Intent loadIntent = new Intent(cacheSrv, AudioCacheLoader.class);
                    loadIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.FILENAME", fileName);
                    loadIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.MERGE_AND_DELETE", true);
                    cacheSrv.startService(loadIntent);
                }

                // owner is set before execute because doInBackground reads all of its state
                // through owner.
                Audio458308.this.cacheStatusTask = new CacheStatusTask();
                Audio458308.this.cacheStatusTask.owner = Audio458308.this;
                Audio458308.this.cacheStatusTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // After a disconnect, cacheStarted stays set, so onStop still unbinds.
                Audio458308.this.cacheBound = false;
                Audio458308.this.pendingCacheCheck = null;
            }
        };
        // The runnable only toggles the label; BlinkTimer decides when it runs, and startBlinking
        // and stopBlinking post and remove it.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // currentTimeView is resolved lazily by setCurrentTimeText, so a tick before that
                // point does nothing.
                if (Audio458308.this.currentTimeView != null) {
                    // This toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the
                    // layout space, so the controls do not shift while the time blinks.
                    if (Audio458308.this.blinkVisible) {
                        Audio458308.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio458308.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // Flipped after each tick, so successive ticks alternate between hiding and
                    // showing the label.
                    Audio458308.this.blinkVisible = !Audio458308.this.blinkVisible;
                }
            }
        });
        // Progress loop: each run copies the service position into the seek bar and time label,
        // then reposts itself after 1000 ms while the service reports playing.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // The loop ends on its own once audioService is null (after onDestroy) or seekBar
                // is null (after onStop), because neither branch reposts then.
                if (Audio458308.this.audioService != null) {
                    if (Audio458308.this.seekBar != null) {
                        int currentPosition = Audio458308.this.audioService.getCurrentPosition();
                        // -1 means the service has no position. The seek bar receives -1, which
                        // ProgressBar clamps to its minimum, and the label shows "0:00".
                        if (currentPosition != -1) {
                            Audio458308.this.seekBar.setProgress(currentPosition);
                            Audio458308.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            Audio458308.this.seekBar.setProgress(currentPosition);
                            Audio458308.this.setCurrentTimeText("0:00");
                        }

                        if (Audio458308.this.audioService.isPlaying()) {
                            // Posting through the seek bar runs the next tick on the UI thread;
                            // the chain stops as soon as isPlaying returns false.
                            Audio458308.this.seekBar.postDelayed(Audio458308.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names listed in a string array resource, used by the base activity for its parent
        // navigation.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the "material" key whether a parent screen can be reached
        // from this one.
        return Audio458308.parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio458308_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // false leaves window colouring to the theme, not to the base activity.
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundSwatchColor, int textSwatchColor) {
        // -1 means no background swatch, so the controls keep their layout colour. The text swatch
        // always goes to applyThemeColors, where -1 again means use the theme.
        if (backgroundSwatchColor != -1) {
            this.toolbarColor = backgroundSwatchColor;
            LinearLayout music_controls = this.findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textSwatchColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into the content ad container once the base class signals that delayed ad
        // loading may start.
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Order matters here: the views and the RecyclerView are set up before any playlist is built,
     * because updateAdapter needs recyclerView and layoutManager.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio458308_activity_title);
        // The controls bar is a ViewStub, inflated here with the music_controls layout before any
        // control button is looked up.
        ViewStub controlsStub = this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id set in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            // If nothing was inflated, the stub is hidden.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been resolved, so they are looked up only when null. Each
        // null check lets layouts without a given button work.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes never resize the list view itself, so
        // playlist swaps do not trigger a layout of the parent.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The app name resource is looked up only once; describeTrack and the share actions use it
        // as a fallback.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the saved state shows the info dialog was visible or a fetch was
        // pending; it then selects a max age of 0 for the playlist load.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A pending fetch counts as restoring track info even when the dialog itself was not
            // yet visible.
            this.pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The last status text is written back to the title view, so a restored screen shows
            // what it showed before.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no autoplay request; the value is used once, by the service connection or
            // by updateAdapter.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.autoPlayPending = false;
        // When the playlist manager is already loading or expanding, nothing new is started; the
        // broadcast receiver picks up the result.
        if (!Audio458308_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The load gets a max age of 86400000 ms (24 hours) on a fresh start, and 0 when a
                // track-info dialog is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the bundled resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path and id that expandPlaylist uses, so both routes produce playlists
                // with matching identity fields.
                expander.path = "Audio458308/playlist_885311_714959_458308";
                expander.state = Playlist.PlaylistExpander.State.RUNNING;
                Resources resources = this.getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio458308_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio458308_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio458308_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio458308_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.State.RUNNING;
                buildItems:
                {
                    // The four arrays are parallel and must all have the same length. For example,
                    // 5 files with 4 titles leaves items null, and the playlist is built with no
                    // items. Each type string must name an AudioItem.Type constant, or valueOf
                    // throws.
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
                            && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypes.length) {
                        expander.items = new ArrayList<>(trackFiles.length);
                        int length = trackFiles.length;
                        for (int index = 0; index < length; index++) {
                            // A cancelled expander leaves the labelled block early, which skips
                            // the timestamp and the DONE state.
                            if (expander.state == Playlist.PlaylistExpander.State.CANCELLED) {
                                break buildItems;
                            }

                            String file = trackFiles[index];
                            AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[index]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = file;
                            itemBuilder.title = trackTitles[index];
                            itemBuilder.description = trackDescriptions[index];
                            itemBuilder.type = type;
                            AudioItem audioItem = itemBuilder.build();
                            expander.items.add(audioItem);
                        }
                    }

                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.State.DONE;
                }

                // The stored shuffle and repeat modes are applied before build, so the new
                // playlist starts in the user's chosen modes.
                expander.type = Playlist.Type.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                // The fully qualified class name serves as the playlist id, as in expandPlaylist.
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                // Attaches the new playlist to the list and runs any pending autoplay if the
                // service is already connected.
                this.updateAdapter();
            }
        } else {
            // Only a fresh start derives these flags; a recreated activity keeps the values
            // restored from the bundle.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this);
            }

            // An expansion already running shows the refresh spinner now, or later once the menu
            // exists.
            if (Audio458308_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // The volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, this.findViewById(R.id.contentAdLayout));
        // Context.WINDOW_SERVICE; the rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme, since no swatch
        // has arrived yet.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The framework keeps each one until removeDialog, so
     * onPrepareDialog does the per-show work.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // The view is kept in a field so applyTrackInfo and onSaveInstanceState can reach
                // it for as long as this dialog instance exists.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
                return builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save does not
                        // restore a dialog the user closed.
                        Audio458308.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio458308.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the progress dialog stops the running fetch and drops the dialog, so
                // the next request builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, the cancel only dismisses the dialog.
                        if (Audio458308.this.pendingTask != null) {
                            Audio458308.this.pendingTask.cancel(true);
                            Audio458308.this.pendingTask = null;
                            Audio458308.this.pendingTrack = null;
                            Audio458308.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the progress dialog this picks a fetch path. Streams use StreamInfoTask unless the URI
     * matches lastBadHtml; local assets read tags from a file descriptor; anything else uses
     * RemoteTrackInfoTask. Each path ends by showing the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // The info dialog is refilled on every show, because the managed dialog and its view
            // are reused.
            this.applyTrackInfo();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // Stream items get station metadata, not file tags.
                if (track.type.isStream()) {
                    if (this.hasNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfoLoaded(StreamMetadata metadata) {
                                Audio458308.this.showStreamTrackInfo(track, metadata);
                            }
                        });
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(track.uri);
                        return;
                    }
                    // StreamMetadata.empty() is recognised by identity in setStreamTrackInfo and
                    // produces a dialog with only the title and description.
                    this.showStreamTrackInfo(track, StreamMetadata.empty());
                    return;
                }

                this.pendingTrack = track;
                // Shared by the asset and remote paths. It clears the pending state at once, then
                // posts the dialog swap through the handler.
                TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist,
                                                  final String year) {
                        Audio458308.this.pendingTask = null;
                        Audio458308.this.pendingTrack = null;
                        if (Audio458308.this.handler != null) {
                            Audio458308.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio458308.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // A null or empty tag title falls back to the playlist title;
                                    // for example, a file with no title tag shows track.title.
                                    Audio458308.this.trackInfoTitle = title != null && title.length() > 0
                                            ? title : track.title;
                                    Audio458308.this.trackInfoAlbum = album;
                                    Audio458308.this.trackInfoArtist = artist;
                                    Audio458308.this.trackInfoYear = year;
                                    // An empty shoutcast field hides that section, because
                                    // applyTrackInfo hides empty fields.
                                    Audio458308.this.trackInfoShoutcast = "";
                                    Audio458308.this.trackInfoDescription = track.description;
                                    Audio458308.this.trackInfoScrollY = 0;
                                    Audio458308.this.showingTrackInfo = true;
                                    Audio458308.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset paths are resolved against the playlist folder; for example, folder
                // "music" and uri "a.mp3" give "music/a.mp3", and an empty or null folder leaves
                // "a.mp3".
                if (track.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
                    this.pendingTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio458308.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Audio458308.this.setStreamTrackInfo(track, null);
                                    Audio458308.this.trackInfoScrollY = 0;
                                    Audio458308.this.showingTrackInfo = true;
                                    Audio458308.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // The remaining items are read from their URI in the background.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(tagListener);
                this.pendingTask = remoteTask;
                remoteTask.execute(track.uri);
                return;
            }

            // With no pending track, for example after a restore that had none, the progress
            // dialog is removed as soon as the current show finishes.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio458308.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Puts the track-info fields into the dialog's views.
     */
    void applyTrackInfo() {
        // Every optional field follows one rule: null or empty hides its heading, divider line
        // and text (GONE), and otherwise all three are shown (VISIBLE).
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // Runs only while showingTrackInfo is true and the dialog view exists; a null or empty
            // title shows the track_has_no_title string.
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is reapplied only when a description is present,
                    // because only that branch looks up the scroll view.
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the scroll position saved with the instance state.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                // The offset is read when the posted runnable runs, after layout,
                                // so scrollTo works on measured content.
                                scrollView.scrollTo(0, Audio458308.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
    }

    /**
     * Fills the dialog fields for streams. Null or empty metadata gives just the title. Otherwise
     * the song title is added after two line separators, for example the item title, a blank line,
     * then the song. A status block with listener and bitrate lines goes into the shoutcast field.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves the item title alone, without trailing blank lines.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        this.trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked, so their sections stay hidden for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    void finishTrackInfoRequest() {
        // Clears both pending fields, as the info listeners do before they show a result.
        this.pendingTask = null;
        this.pendingTrack = null;
    }

    void prepareTrackInfoDialog() {
        // Resets the dialog scroll to the top for the next display.
        this.trackInfoScrollY = 0;
    }

    /**
     * Nothing is read from a download result here.
     */
    void handleDownloadResult(AudioItem item, DownloadResult downloadResult) {
    }

    private void showStreamTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Pending state is cleared at once, so a save before the posted runnable runs does not
        // restart the fetch.
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio458308.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio458308.this.setStreamTrackInfo(item, metadata);
                    Audio458308.this.trackInfoScrollY = 0;
                    Audio458308.this.showingTrackInfo = true;
                    Audio458308.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    /**
     * requestType selects ringtone (1), notification (2) or alarm (3), and position is the playlist
     * position. Both are stored so the permission and settings callbacks can resume the request,
     * and every exit path resets them to -1.
     */
    private void saveSoundWithPermission(int requestType, int position) {
        // Stored first, so both the system permission callback and the rationale dialog's OK
        // button can resume with the same type and position.
        this.pendingRequestCode = requestType;
        this.pendingSoundType = position;
        // The request type doubles as the permission request code, so onRequestPermissionsResult
        // can map the answer back to ringtone, notification or alarm.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat
                    .shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            } else {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Anything but positive abandons the request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode, not the captured requestType;
                                        // the two match unless another request overwrote the field
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio458308.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio458308.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio458308.this.pendingRequestCode = -1;
                                        Audio458308.this.pendingSoundType = -1;
                                        break;
                                    default:
                                        Audio458308.this.pendingRequestCode = -1;
                                        Audio458308.this.pendingSoundType = -1;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio458308.this.pendingRequestCode = -1;
                                Audio458308.this.pendingSoundType = -1;
                            }
                        });
            }
        } else {
            // Request type 3 maps to the alarm type. getSoundTypeName throws for 3.
            switch (requestType) {
                // Request types 1 and 2 map to the RingtoneManager types of the same number.
                case 1:
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
            }

            // Cleared after the action, so a late permission or settings callback finds nothing to
            // resume.
            this.pendingRequestCode = -1;
            this.pendingSoundType = -1;
        }

    }

    /**
     * soundType is a RingtoneManager type: ringtone, notification or alarm. The method needs
     * external storage mounted, a playlist, a valid position and a non-stream item. Each failure
     * shows its own long toast.
     */
    private void setAsSound(int position, int soundType) {
        // Needs external storage in the "mounted" state; the failure toast names the sound type
        // through getSoundTypeName.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range position leaves audioItem null and leads to the
                // could-not-get-item toast.
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }

                if (audioItem != null) {
                    // Live streams cannot become a sound; the toast names the requested type.
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type. SetRingtoneReceiver listens for RINGTONE_SET and
                        // ERROR actions under that service's prefix.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belvetra.musicayletras.baruwe.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.belvetra.musicayletras.baruwe.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.belvetra.musicayletras.baruwe.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A missing TelephonyManager counts as having telephony, so the ringtone
     * option stays available.
     */
    private boolean hasTelephony() {
        // "phone" is the telephony service; only PHONE_TYPE_NONE counts as no telephony.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // The WRITE_SETTINGS runtime check exists only from API 23; earlier versions always report
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position and player state are saved on every pause, so updateAdapter can scroll
        // back after a restart.
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; the next onPause clears the mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. An expanded status expands again; a saved
        // status reloads the file with a 24-hour max age; any other status changes nothing.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio458308_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 86400000L;
                this.loadPlaylist(maxAgeMilliseconds);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player mode is re-read on every start, so a change made elsewhere takes effect when
        // the screen returns.
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        IntentFilter intentFilter;
        // serviceStarted covers the gap until onServiceConnected sets serviceBound, so a second
        // onStart before the connection arrives does not bind twice.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent startIntent = new Intent("com.belvetra.musicayletras.baruwe.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so a download outlives this screen.
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            this.startService(new Intent("com.belvetra.musicayletras.baruwe.AudioCache.action.START", null, this,
                    AudioCacheService.class));
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations stay paired.
        if (this.audioReceiver == null) {
            intentFilter = new IntentFilter("com.belvetra.musicayletras.baruwe.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belvetra.musicayletras.baruwe.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belvetra.musicayletras.baruwe.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belvetra.musicayletras.baruwe.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belvetra.musicayletras.baruwe.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.belvetra.musicayletras.baruwe.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belvetra.musicayletras.baruwe.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Controls are refreshed from whatever the service state is now; the connection callback
        // refreshes them again once binding finishes.
        this.updatePlaybackDisplay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop, unless the manager is already saving or expanding, since
        // that work writes the file itself.
        if (this.playlistExpandable && !Audio458308_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        // The status pass is cancelled, so its onPostExecute does not touch the list after stop.
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }

        // A bind still waiting for its connection, or whose service disconnected, is released too.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.cacheBound || this.cacheStarted) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping seekBar ends the progress loop, and titleView is looked up again on next use;
        // stopRefreshProgress also clears any deferred spinner request.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // An info fetch still running is cancelled, so its callback does not post dialogs for a
        // destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the ones onCreate reads. The scroll offset is saved only while the info
        // dialog is showing, so otherwise onCreate's default of 0 applies.
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    private boolean hasNewHtml(String uri) {
        // A null URI also returns false, which leads to the empty-metadata path.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share becomes an always-visible action when enabled. Refresh is kept only when
        // needRefresh is true, and a spinner requested earlier starts now that the item exists.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class overload that takes the inflater, passing false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode; SEQUENTIAL maps to off, and any
        // other value to on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any unlisted mode map to the off entry.
                Playlist.RepeatMode mode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent shareIntent;
        // Only handled cases return true directly; the shuffle cases change the mode but fall
        // through to the superclass's result.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position and player state before the playlist is rebuilt from
                // resources.
                this.savePlaybackState();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries act only when a playlist exists; otherwise the superclass
                // decides.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareTitle = "";
                // With a prepared service, the share text is the listening_to string with the
                // now-playing text, followed by a space and the item URI for remote items. Without
                // one, the current playlist item is described.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string adds no title, so the
                    // fallback below may apply.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying
                            .equals(this.getString(R.string.no_track))) {
                        shareTitle = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem shareItem = this.audioService.getCurrentItem();
                    if (shareItem != null && shareItem.isRemote()) {
                        if (shareTitle.length() > 0) {
                            shareTitle = shareTitle + " ";
                        }

                        shareTitle = shareTitle + shareItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareTitle = this.describeTrack(this.playlist.getCurrentItem());
                }

                String shareDescription = shareTitle;
                // Empty share text falls back to the listening_to string with the app name.
                if (shareTitle.length() == 0) {
                    shareDescription = this.getString(R.string.listening_to,
                            AppInfo.getAppName(this, this.appNameResId));
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareDescription);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop goes through the service's own stop action, as an intent to its class.
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if (!handled && !super.onOptionsItemSelected(item)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position given to menu.add, and the group id picks the
        // action; -1 is left to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // With settings write access, the storage permission flow starts at once.
                // Otherwise the system settings screen comes first, and onActivityResult resumes
                // from there.
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveSoundWithPermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                // The entry counts as handled even when its option is disabled.
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveSoundWithPermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveSoundWithPermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (this.shareMenuEnabled) {
                    // The share text comes from describeTrack, with the app name as a fallback; a
                    // missing playlist or item gets an error toast instead.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = this.describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to,
                                        AppInfo.getAppName(this, this.appNameResId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingTrack is set before showDialog, because onPrepareDialog reads it
                        // to choose the fetch path.
                        this.pendingTrack = audioItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Download-and-play builds a PLAY intent for the player service, wrapped
                        // in a PendingIntent, and hands it to the download. Each PendingIntent
                        // gets its own IdGenerator request code, so the two stay distinct.
                        int pendingIntentId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String autoPlayTitle = audioItem.title;
                        Intent autoPlayIntent = new Intent(
                                "com.belvetra.musicayletras.baruwe.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.PLAYLIST_ID", playlist.id);
                        }

                        // The manager action prefix and a PendingIntent that reloads the playlist
                        // JSON travel with the play intent.
                        autoPlayIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.PLAYLIST_MANAGER_PREFIX", Audio458308_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.TITLE", autoPlayTitle);
                        }

                        Intent loadIntent = Audio458308_PlaylistManager.createLoadIntent(this, "Audio458308_playlist.json");
                        autoPlayIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, autoPlayIntent, 0);
                        // A null PendingIntent gets the unable-to-start toast.
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true reaches it through startService.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.belvetra.musicayletras.baruwe.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }

                            return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }

                return true;
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Plain download: a direct call when bound, otherwise a DOWNLOAD intent
                        // with AUTOPLAY false.
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.belvetra.musicayletras.baruwe.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }

                return true;
            case 13:
                // Cancelling needs a bound cache service and acts only on items whose cache status
                // is QUEUED or DOWNLOADING. The cancel intent to FileDownloader carries the URI,
                // the current time and the service's cache file name.
                if (this.playlist != null && this.cacheService != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        AudioCacheService cacheService = this.cacheService;
                        String fromUri = audioItem.uri;
                        if (cacheService.cache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status status = cacheService.cache.getStatus(fromUri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.belvetra.musicayletras.baruwe.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }

                return true;
            case 14:
            case 15:
                // Groups 14 and 15 both play the track at the position.
                this.playTrackAt(position);
                return true;
            case 16:
                // Pause acts only when the position is the current track of the same playlist the
                // service holds; otherwise nothing happens.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrent(position)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }

                return true;
            case 17:
                // Stop follows the same rule as pause.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrent(position)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }

                return true;
            case 18:
                // Play-from-beginning on the current track seeks the service to 0 and zeroes the
                // saved progress. On any other track it only zeroes the saved progress, which
                // needs the cache service.
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        progressReset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        progressReset = true;
                    }

                    // The list is redrawn only after progress was actually reset, so its progress
                    // display updates.
                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                return true;
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Delete uses the bound cache service directly, otherwise a DELETE intent.
                        if (this.cacheService != null) {
                            this.cacheService.delete(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.belvetra.musicayletras.baruwe.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void requestWriteSettingsPermission(int requestType, int position) {
        // Stores the pending request first; OK opens the system write-settings screen, and Cancel
        // or back clears the pending fields.
        this.pendingRequestCode = requestType;
        this.pendingSoundType = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the settings screen for this app only;
                                // request code 50 routes the result to onActivityResult.
                                intent.setData(Uri.parse("package:com.belvetra.musicayletras.baruwe"));
                                Audio458308.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio458308.this.pendingRequestCode = -1;
                                Audio458308.this.pendingSoundType = -1;
                                break;
                            default:
                                Audio458308.this.pendingRequestCode = -1;
                                Audio458308.this.pendingSoundType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio458308.this.pendingRequestCode = -1;
                        Audio458308.this.pendingSoundType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the permission is checked again. If granted, the
        // stored request continues into the storage permission flow; if not, it is dropped.
        if (requestCode == 50) {
            boolean canWrite = this.canWriteSettings();
            if (!canWrite) {
                this.pendingRequestCode = -1;
                this.pendingSoundType = -1;
            } else if (this.pendingRequestCode != -1 && this.pendingSoundType != -1) {
                this.saveSoundWithPermission(this.pendingRequestCode, this.pendingSoundType);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array is treated as not granted. Type 3 maps to the alarm type as in
        // saveSoundWithPermission. The pending fields are cleared
        // whatever the outcome, even for unrelated codes.
        switch (requestCode) {
            // pendingSoundType holds the playlist position stored before the request, not a sound
            // type.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
    }

    private String getSoundTypeName(int soundType) {
        int stringResId;
        // Accepts the ringtone, notification and alarm types. Anything else, including 3, throws
        // IllegalArgumentException.
        switch (soundType) {
            // The returned name is inserted into the no-storage and live-stream toasts.
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
        }

        return this.getString(stringResId);
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example in an empty list. It is stored as 0 so
            // a restore scrolls to the top.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // getPreferences opens a file private to this activity, separate from the mode
            // preferences in getPrefs.
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // The player state name and current track index are saved only when a
                        // playlist exists; the list index is saved in every case.
                        editor.putString("playerState", this.playlist.playerState.name());
                        int trackIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }

        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it as
     * JSON. The skeleton playlist is handed over through a static setter before the service
     * starts. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio458308_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio458308/playlist_885311_714959_458308";
        expander.type = Playlist.Type.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Audio458308_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
        expandIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILES_RES_ID", R.array.Audio458308_track_files);
        expandIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio458308_track_titles);
        expandIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio458308_track_descriptions);
        expandIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio458308_track_types);
        expandIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILENAME", "Audio458308_playlist.json");
        expandIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // The spinner starts now if the menu exists, or later in onCreateOptionsMenu.
        this.startRefreshProgress();
    }

    private boolean isPlayingCurrent() {
        // True only when the service exists and holds a playlist that isSamePlaylist matches with
        // this screen's.
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        Intent loadIntent = new Intent("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.action.LOAD", null, this, Audio458308_PlaylistManager.class);
        loadIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILENAME", "Audio458308_playlist.json");
        loadIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(loadIntent);
    }

    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.action.SAVE", null, this, Audio458308_PlaylistManager.class);
        saveIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILENAME", "Audio458308_playlist.json");
        // The playlist is handed over before the service starts, so the SAVE action finds it.
        Audio458308_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards. It then scrolls to the saved row and runs any pending autoplay.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The row saved by savePlaybackState is restored, with 0 when none was saved.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist.
                // For example, a service paused on this same playlist is left paused, and the
                // index is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrackAt(this.autoPlayTrackIndex);
                }

                this.autoPlayTrackIndex = -1;
            } else {
                // With no autoplay request pending, the method ends here, before the flag reset
                // below.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrackAt(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the per-track menu. Every entry uses the position as its item id and a group id
        // that onContextItemSelected maps to an action.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_beginning);
            // Download entries appear only for downloadable, non-stream items, matching the checks
            // in the handlers.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }

            // The ringtone entry also needs telephony, which hides it on devices with no phone.
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text as the title followed by the artist, album and genre that are present, in
     * brackets and separated by commas, then the URI for remote items. A missing title uses the
     * URI instead. The result is always wrapped in listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDesc = "";
        if (audioItem != null) {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String audioArtist = audioItem.artist;
                String audioAlbum = audioItem.album;
                String audioGenre = audioItem.genre;
                boolean hasArtist = false;
                if (audioArtist != null && audioArtist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasAlbum = false;
                if (audioAlbum != null && audioAlbum.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasGenre = false;
                if (audioGenre != null && audioGenre.length() > 0) {
                    hasGenre = true;
                }

                // For example, title "T", artist "A" and genre "G" with no album give "T (A, G)";
                // a title alone gives "T".
                if (hasArtist || hasAlbum || hasGenre) {
                    trackDesc = trackDesc + audioTitle + " (";
                    if (hasArtist) {
                        trackDesc = trackDesc + audioArtist;
                        if (hasAlbum) {
                            trackDesc = trackDesc + ", " + audioAlbum;
                        }

                        if (hasGenre) {
                            trackDesc = trackDesc + ", " + audioGenre;
                        }
                    } else if (hasAlbum) {
                        trackDesc = trackDesc + audioAlbum;
                        if (hasGenre) {
                            trackDesc = trackDesc + ", " + audioGenre;
                        }
                    } else if (hasGenre) {
                        trackDesc = trackDesc + audioGenre;
                    }

                    trackDesc = trackDesc + ")";
                } else {
                    trackDesc = trackDesc + audioTitle;
                }

                // Remote items add the URI after a space, so the shared text points at the source.
                if (audioItem.isRemote()) {
                    if (trackDesc.length() > 0) {
                        trackDesc = trackDesc + " ";
                    }

                    trackDesc = trackDesc + audioItem.uri;
                }
            } else {
                audioTitle = audioItem.uri;
                if (audioTitle != null && audioTitle.length() > 0) {
                    trackDesc = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackDesc);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text survives until a view
        // exists or the state is saved.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }

    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }

    }

    private void updatePlaybackDisplay() {
        boolean isCurrent = false;
        // The seek bar is looked up again on every call, because onStop sets it to null.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrent()) {
                isCurrent = true;
            }

            // When the service plays this playlist, the seek bar is enabled and synced to it.
            // Otherwise every control returns to the idle state: disabled, zeroed, play shown,
            // no_track title.
            if (isCurrent) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view has been resolved yet, nothing was
                    // set, or it shows no_track, so text set by broadcasts stays.
                    if (this.titleView == null || this.statusText == null || this.statusText
                            .equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String timeString = null;
                    int currentPosition = this.audioService.getCurrentPosition();
                    // -1 means no position or duration; both labels then show "0:00".
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    this.setCurrentTimeText(timeString);
                    int totalDuration = this.audioService.getDuration();
                    if (totalDuration != -1) {
                        timeString = TimeFormatter.format(totalDuration);
                    } else {
                        timeString = "0:00";
                    }

                    this.setTotalTimeText(timeString);
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progress loop while playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: they seek the service when it plays this playlist,
                        // and update the time label either way.
                        if (fromUser && Audio458308.this.audioService != null) {
                            if (Audio458308.this.isPlayingCurrent()) {
                                Audio458308.this.audioService.seekTo(progress);
                            }

                            Audio458308.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Exactly one of play and pause becomes visible, according to the service's
                // playing state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // The list is redrawn so rows drop any now-playing marking.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    private void resetProgress() {
        // Resolves the seek bar when needed, then zeroes it and the current time label.
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        // The running flag keeps a second call from posting the blink task twice.
        if (this.blinkTimer != null) {
            BlinkTimer timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.delayMillis);
                timer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Needs the time label; it is made visible again so blinking never leaves it hidden.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            BlinkTimer timer = this.blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private boolean cacheFileExists(String fileName) {
        // False without a cache service or for a null or empty name; otherwise it checks on disk
        // the path the service gives for that name.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // This compares the local playlist with the service's field by field. Callers pass
        // this.playlist as newPlaylist, so the index search below runs only when the two differ
        // and isSamePlaylist still matches them.
        if (this.audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepareCompare();
                Playlist current = this.playlist;
                boolean samePlaylist = true;
                if (current != svcPlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(svcPlaylist.path, current.path)
                                || !ObjectUtils.equal(svcPlaylist.id, current.id)
                                || !ObjectUtils.equal(svcPlaylist.type, current.type)
                                || !ObjectUtils.equal(svcPlaylist.folder, current.folder)
                                || !ObjectUtils.equal(svcPlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(svcPlaylist.name, current.name)
                                || !ObjectUtils.equal(svcPlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(svcPlaylist.timestamp, current.timestamp)
                                || !ObjectUtils.equal(svcPlaylist.items, current.items)
                                || !ObjectUtils.equal(svcPlaylist.shuffleOrder, current.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }

                if (!samePlaylist) {
                    // A service playlist that is not the same playlist is left alone; the service
                    // keeps playing its own list.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int ix = svcPlaylist.getCurrentIndex();
                    // The service's own index is kept when its item still matches the playing
                    // item. Otherwise the new list is searched by equals, then by URI ignoring
                    // case; for example, a playing "Song.MP3" matches "song.mp3" at index 3.
                    if (ix == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(ix), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        ix = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int max = newPlaylist.items.size();
                                for (int i = 0; i < max; ++i) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        ix = i;
                                        break;
                                    }
                                }
                            }

                            if (ix == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int max = newPlaylist.items.size();
                                    for (int i = 0; i < max; ++i) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            ix = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index that was not found, -1, leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(ix)) {
                        newPlaylist.setCurrentIndex(ix);
                    }
                }

                // The service's state is copied onto the new playlist, so the list shows the right
                // play or pause status.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    private void startRefreshProgress() {
        // With a menu item, its action view expands now; otherwise progressWhenReady records the
        // request for onCreateOptionsMenu.
        boolean flag = false;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            flag = true;
        }

        this.progressWhenReady = flag;
    }

    private void stopRefreshProgress() {
        // Collapses the spinner and clears any deferred request.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    private void playTrackAt(int position) {
        if (this.playlist != null) {
            // The local current index moves even when nothing can play, so the list shows the
            // selection.
            this.playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        // The item is read from the adapter's playlist; a missing adapter, playlist or item means
        // nothing is sent to the service.
        AudioItem audioItem = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            // The service receives the full playlist and the index, so next and previous work
            // within this list.
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            playIntent.putExtra("com.belvetra.musicayletras.baruwe.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Clearing titleView makes updatePlaybackDisplay fill the title from the service's
            // now-playing text.
            this.titleView = null;
            // Without a live connection, a bind is requested with the same intent, and
            // onServiceConnected refreshes the display.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlaybackDisplay();
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrackAt(position);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Playing counts only for this
        // screen's playlist.
        boolean isPlaying = playing && this.isPlayingCurrent();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onClick(View view) {
        // Play sends the current index, 0 without a playlist. Prev and next go through the service
        // when it plays this playlist; otherwise they only move the local index and redraw the
        // list.
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The service gets this screen's playlist before every play, so play always
                    // applies to the list shown here.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.belvetra.musicayletras.baruwe.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.belvetra.musicayletras.baruwe.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingCurrent()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrent()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
        // preference; a null or empty message shows no toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // The stored preference wins, with OFF as its default; the playlist or service fallback
        // applies only when no preferences object is returned. The stored string must name a
        // RepeatMode constant, or valueOf throws.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // One listener serves both buttons, so it tells them apart by its which argument;
        // dismissing with back calls onCancel instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat icon with the secondary tint. ONE_TRACK uses the repeat-one
        // icon and ALL_TRACKS the plain icon, both ending with the primary tint.
        ImageView repeatImageView = this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryTint;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryTint;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = this.primaryTint;
                    break;
                default:
                    repeatImageView.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // SRC_IN replaces the icon's colour with the chosen tint while keeping its shape.
            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; any code that opens
        // the same name sees the same values.
        return this.getSharedPreferences("com.belvetra.musicayletras.baruwe.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Shuffling updates the local playlist first, then the service's. The service reuses the
        // local order when the sizes match or its list is empty, and shuffles itself otherwise.
        // For example, 10 local entries against 12 service items means the service reshuffles.
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean samePlaylist = false;
                if (this.playlist != null) {
                    // Reuse this activity's shuffle order when it fits the service's playlist.
                    if (this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items
                            .size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        samePlaylist = true;
                        // The order is copied into a new list, so later changes to one playlist's
                        // order do not affect the other.
                        servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    }
                }

                if (!samePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // Same lookup as getRepeatMode: the preference decides, with SEQUENTIAL as its default,
        // and the stored string must name a ShuffleMode constant.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the icon and uses the secondary tint; SHUFFLE keeps the current icon
        // and only switches to the primary tint.
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryTint;
                    break;
                case SHUFFLE:
                    color = this.primaryTint;
                    break;
                default:
                    button.setImageDrawable(this.getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused, so rapid messages replace each
            // other instead of queueing.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void applyThemeColors(int accentColor) {
        // -1 means take the primary colour from the toolbar theme style. If that style is missing,
        // the earlier primary tint stays.
        if (accentColor == -1) {
            int foregroundStyle = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
            if (foregroundStyle != 0) {
                int themeColors = ThemeUtils.getStyleColors(this, foregroundStyle);
                accentColor = ThemeUtils.getPrimaryColor(themeColors);
                this.primaryTint = accentColor;
            }
        } else {
            this.primaryTint = accentColor;
        }

        // The secondary tint equals the primary unless the theme style supplies one; the primary
        // is passed as the fallback.
        this.secondaryTint = this.primaryTint;
        int foregroundStyle = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
        if (foregroundStyle != 0) {
            int themeColors = ThemeUtils.getStyleColors(this, foregroundStyle);
            this.secondaryTint = ThemeUtils.getSecondaryColor(themeColors, this.primaryTint);
        }

        // Transport buttons, title and time labels take the primary tint, while the shuffle and
        // repeat indicators take the secondary.
        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryTint);
        }

        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryTint);
        }

        imageView = this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryTint);
        }

    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither RINGTONE_SET nor ERROR changes this screen.
        }
    }

    /**
     * Handles playlist manager results. Loaded or expanded playlists replace the local one and are
     * reconciled with the service. Not-loaded results trigger an expansion. Errors can stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isCurrent is computed before the playlist is replaced, because it compares
                // against the old one. It is false without a service, and true when the service
                // has no playlist or the same one.
                boolean isCurrent = true;
                if (Audio458308.this.audioService == null || Audio458308.this.audioService.getPlaylist() != null
                        && !Audio458308.this.audioService.getPlaylist().isSamePlaylist(Audio458308.this.playlist)) {
                    isCurrent = false;
                }

                // The stored modes are applied to the loaded playlist, so a file saved in another
                // mode follows the user's current choice.
                Playlist.RepeatMode currentRepeatMode = Audio458308.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audio458308.this.getShuffleMode();
                Playlist loadedPlaylist = Audio458308_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio458308.this.playlist = loadedPlaylist;
                    Audio458308.this.playlist.repeatMode = currentRepeatMode;
                    Audio458308.this.playlist.shuffleMode = currentShuffleMode;
                    Audio458308.this.syncServicePlaylist(Audio458308.this.playlist);
                    Audio458308.this.updateAdapter();
                    Audio458308.this.updateModeIndicators();
                    // The loaded playlist is written back at once, so the file carries the modes
                    // just applied.
                    Audio458308.this.savePlaylistToFile();
                    // A service that was playing this playlist, or had none, gets the new instance
                    // directly.
                    if (isCurrent) {
                        Audio458308.this.audioService.setPlaylist(Audio458308.this.playlist);
                        Audio458308.this.audioService.retryCount = 0;
                    }

                    Audio458308.this.updatePlaybackDisplay();
                    if (Audio458308.this.audioService != null && Audio458308.this.isPlayingCurrent()
                            && Audio458308.this.audioService.getState() == AudioService.State.Paused) {
                        // A service paused on this playlist makes the time label blink again after
                        // the reload.
                        Audio458308.this.startBlinking();
                    }
                }
                return;
            }

            if ("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file, the playlist is rebuilt from resources.
                Audio458308.this.expandPlaylist();
                return;
            }

            // Expansion is handled like a load without the save step, and the spinner stops even
            // when no playlist came back.
            if ("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrent = true;
                if (Audio458308.this.audioService == null || Audio458308.this.audioService.getPlaylist() != null
                        && !Audio458308.this.audioService.getPlaylist().isSamePlaylist(Audio458308.this.playlist)) {
                    isCurrent = false;
                }

                Playlist.RepeatMode currentRepeatMode = Audio458308.this.getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = Audio458308.this.getShuffleMode();
                Playlist loadedPlaylist = Audio458308_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio458308.this.playlist = loadedPlaylist;
                    Audio458308.this.playlist.repeatMode = currentRepeatMode;
                    Audio458308.this.playlist.shuffleMode = currentShuffleMode;
                    Audio458308.this.syncServicePlaylist(Audio458308.this.playlist);
                    Audio458308.this.updateAdapter();
                    Audio458308.this.updateModeIndicators();
                    if (isCurrent) {
                        Audio458308.this.audioService.setPlaylist(Audio458308.this.playlist);
                        Audio458308.this.audioService.retryCount = 0;
                    }
                }

                Audio458308.this.stopRefreshProgress();
                return;
            }

            // Only the ERROR action reads a status. ERROR_EXPANDING stops the spinner, and the
            // other statuses change nothing. The STATUS string must name a PlaylistStatus
            // constant.
            if (!"com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio458308.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player service broadcasts, but only while the service plays this
     * screen's playlist; anything else is ignored at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio458308.this.isPlayingCurrent()) {
                return;
            }

            if ("com.belvetra.musicayletras.baruwe.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.STATE");
                // The state extra must name an AudioService.State constant. Preparing shows pause
                // and zeroes the progress; Stopped resets and blanks a real title; Playing
                // refreshes everything; Paused shows play and blinks.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing:
                        if (Audio458308.this.audioService != null) {
                            Audio458308.this.setTrackTitle(Audio458308.this.audioService.getNowPlayingText());
                        }

                        Audio458308.this.updatePlayPauseButtons(true);
                        Audio458308.this.stopBlinking();
                        if (Audio458308.this.seekBar != null) {
                            Audio458308.this.seekBar.setProgress(0);
                        }

                        Audio458308.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio458308.this.resetProgress();
                        Audio458308.this.updatePlayPauseButtons(false);
                        Audio458308.this.stopBlinking();
                        // A stop clears the title only when it shows a real track, leaving the
                        // no_track text in place.
                        if (Audio458308.this.statusText != null
                                && !Audio458308.this.statusText.equals(Audio458308.this.getString(R.string.no_track))) {
                            Audio458308.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio458308.this.updatePlaybackDisplay();
                        Audio458308.this.updatePlayPauseButtons(true);
                        Audio458308.this.stopBlinking();
                        break;
                    case Paused:
                        Audio458308.this.updatePlayPauseButtons(false);
                        Audio458308.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // After any state change the list is redrawn, so row status icons follow the
                // player.
                RecyclerView.Adapter adapter = Audio458308.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.belvetra.musicayletras.baruwe.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio458308.this.seekBar != null) {
                    // A missing extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.belvetra.musicayletras.baruwe.extra.SEEK_POSITION", 0);
                    Audio458308.this.seekBar.setProgress(seekPosition);
                    Audio458308.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.belvetra.musicayletras.baruwe.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped and a real title is
                // shown, new text blanks it instead.
                if (newText == null || newText.length() == 0) {
                    newText = Audio458308.this.getString(R.string.no_track);
                } else if (Audio458308.this.audioService != null
                        && Audio458308.this.audioService.getState() == AudioService.State.Stopped
                        && Audio458308.this.statusText != null
                        && !Audio458308.this.statusText.equals(Audio458308.this.getString(R.string.no_track))) {
                    newText = "";
                }

                Audio458308.this.setTrackTitle(newText);
                return;
            }

            // Error messages replace the title; TRACK_CHANGED changes nothing here.
            if (!"com.belvetra.musicayletras.baruwe.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belvetra.musicayletras.baruwe.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio458308.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with what the player is doing. It returns whether any record changed, so the list is redrawn
     * only then.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        Audio458308 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean forceNotifyDataSetChanged = false;
            Playlist playlist = this.owner.playlist;
            if (playlist != null && this.owner.cacheService != null) {
                boolean audioCacheMounted;
                String extStorageState = Environment.getExternalStorageState();
                // Storage counts as usable when mounted, read-write or read-only.
                if (!"mounted".equals(extStorageState) && !"mounted_ro".equals(extStorageState)) {
                    audioCacheMounted = false;
                } else {
                    audioCacheMounted = true;
                }

                boolean wifiConnected = ConnectivityUtil.isWifiConnected();
                if (this.owner.audioService != null) {
                    // The playing item is taken from the service only when it plays this playlist;
                    // otherwise the empty item matches nothing by URI.
                    boolean isCurrent = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrent) {
                        currentItem = this.owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = this.owner.playlist.size();
                    forceNotifyDataSetChanged = false;
                    // Checking isCancelled on every item lets onStop end a long pass early.
                    for (int ix = 0; ix < trackCount && !this.isCancelled(); ++ix) {
                        AudioItem audioItem = this.owner.playlist.getItem(ix);
                        if (audioItem != null) {
                            String file = audioItem.uri;
                            boolean isCurrentTrack;
                            // Tracks match by normalized URI, ignoring case.
                            if (currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                isCurrentTrack = AudioItem.normalizeUri(audioItem.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentTrack = false;
                            }

                            if (this.owner.cacheService.isTracked(file)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(file);
                                // A downloaded record whose file is gone or unreadable is
                                // unpinned. A DOWNLOADED status without the downloaded flag is
                                // pinned if the file exists, or reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(audioCacheMounted && this.owner.cacheFileExists(cacheItem.filename))) {
                                        this.owner.cacheService.setPinned(file, false);
                                        forceNotifyDataSetChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (audioCacheMounted && this.owner.cacheFileExists(cacheItem.filename)) {
                                        this.owner.cacheService.setPinned(file, true);
                                    } else {
                                        this.owner.cacheService.setStatus(file, CacheItem.Status.NONE);
                                    }

                                    forceNotifyDataSetChanged = true;
                                }

                                CacheItem.Status cacheStatus = cacheItem.status;
                                // Queued items start downloading only on Wi-Fi, and only
                                // downloadable non-stream items.
                                if (wifiConnected && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        this.owner.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    this.owner.cacheService.setStatus(file, CacheItem.Status.STOPPED);
                                    forceNotifyDataSetChanged = true;
                                }
                            }

                            // The playing track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves it
                            // unchanged.
                            if (isCurrent && isCurrentTrack) {
                                CacheItem.Status newStatus;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }

                                this.owner.cacheService.setStatus(file, newStatus);
                                forceNotifyDataSetChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the disk checks run; play statuses are left
                    // alone.
                    int trackCount = this.owner.playlist.size();
                    forceNotifyDataSetChanged = false;
                    for (int ix = 0; ix < trackCount && !this.isCancelled(); ++ix) {
                        AudioItem audioItem = this.owner.playlist.getItem(ix);
                        if (audioItem != null) {
                            String file = audioItem.uri;
                            if (this.owner.cacheService.isTracked(file)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(file);
                                if (cacheItem.downloaded) {
                                    if (audioCacheMounted && this.owner.cacheFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setPinned(file, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (audioCacheMounted && this.owner.cacheFileExists(cacheItem.filename)) {
                                        this.owner.cacheService.setPinned(file, true);
                                    } else {
                                        this.owner.cacheService.setStatus(file, CacheItem.Status.NONE);
                                    }
                                }

                                forceNotifyDataSetChanged = true;
                            }
                        }
                    }
                }
            }

            return forceNotifyDataSetChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean forceNotifyDataSetChanged) {
            // Runs on the UI thread; a cancelled pass or one with no changes leaves the list
            // alone.
            if (!this.isCancelled() && forceNotifyDataSetChanged && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}

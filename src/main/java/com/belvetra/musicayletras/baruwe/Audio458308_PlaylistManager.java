/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread, for a
 * playlist held in a static field shared with the rest of the app. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static readers can
 * report progress to other components. Outcomes go out as local broadcasts, and loaded or expanded
 * playlists are also handed to AudioService. CANCEL is caught on the main thread in
 * onStartCommand, which flags the current file or expander task; the worker checks those flags
 * after each long step. onDestroy does the same cancelling for any task still pending or running.
 */
package com.belvetra.musicayletras.baruwe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio458308_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance. LOAD and EXPAND replace it, SAVE and
     * EXPAND read it, and setLoadedPlaylist and getLoadedPlaylist expose it to other code.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
     * thread read it and change its state.
     */
    private volatile Playlist.PlaylistFileTask playlistFileTask;
    private volatile Playlist.PlaylistExpander playlistExpanderTask;
    /**
     * Only ever set to true, by CANCEL, so it stays set for the rest of this service instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to saveStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so the status must be saved before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio458308_PlaylistManager() {
        super("Audio458308_PlaylistManager");
    }

    /**
     * Puts a maximum age of 0, which turns off the staleness check in loadPlaylist. The 24-hour
     * default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.action.LOAD",
                null, context, Audio458308_PlaylistManager.class);
        intent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, error, a stale file, a missing file or an IO failure. An early
     * return for a cancelled task saves no status: the caller then saves CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
        // A new task replaces the field on each load, so a CANCEL arriving now flags this load
        // rather than an earlier one.
        playlistFileTask = new Playlist.PlaylistFileTask();
        if (playlistFileTask != null) {
            boolean fileNotFound = false;
            try {
                // Now is taken before the load, so time spent reading the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFileTask.load(this, filename);
                // On an ERROR state the status is saved here and null is returned. Unless a cancel
                // is seen, the caller then broadcasts PLAYLIST_NOT_LOADED with ERROR_LOADING.
                if (playlistFileTask.state == Playlist.PlaylistFileTask.TaskState.ERROR) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistFileTask.isCancelled()
                        || playlistFileTask.state == Playlist.PlaylistFileTask.TaskState.ERROR) {
                    return null;    // Loading was cancelled or failed
                }
                // Age is measured against the timestamp the task read from the file. With the
                // default 86400000 ms, a file written an hour ago passes, while a timestamp in the
                // future gives a negative age and counts as stale.
                long age = now - playlistFileTask.timestamp;
                if (maxFileAgeMillis > 0 && (age < 0 || age > maxFileAgeMillis)) {
                    saveStatus(PlaylistStatus.STALE);
                    return null;    // The file is too old
                }
                Playlist loadedPlaylist = new Playlist(
                        playlistFileTask,
                        this
                );

                saveStatus(PlaylistStatus.FRESH);
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                fileNotFound = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only through one of the two catch blocks.
            saveStatus(fileNotFound ? PlaylistStatus.NOT_FOUND : PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. It uses the same preferences name and
     * key as saveStatus, so it sees the last committed value.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.
                getSharedPreferences("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString(
                                "STATUS",
                                PlaylistStatus.UNKNOWN.name()
                        )
                );
            }
        }

        return status;
    }
    
    /**
     * The action and broadcast names used in this class begin with this prefix; the extra keys use
     * a different one.
     */
    public static String getActionPrefix() {
        return "com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist directly, with no status change, no broadcast and no
     * AudioService call.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        currentPlaylist = loadedPlaylist;
    }

    /**
     * Validates the inputs, marks SAVING, writes the playlist to a private app file, then marks
     * SAVED and broadcasts PLAYLIST_SAVED. Any IOException becomes ERROR_SAVING plus an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // The status is saved before broadcastError, so the ERROR broadcast's STATUS extra carries
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the file task's state alone.
        saveStatus(PlaylistStatus.SAVING);

        playlistFileTask = new Playlist.PlaylistFileTask(playlist);
        if (playlistFileTask == null) {
            return;
        }

        try {
            playlistFileTask.state = Playlist.PlaylistFileTask.TaskState.RUNNING;

            DataOutputStream out = null;
            try {
                out = new DataOutputStream(
                        new BufferedOutputStream(
                                openFileOutput(filename, MODE_PRIVATE)
                        )
                );
                playlistFileTask.write(out);
                playlistFileTask.state = Playlist.PlaylistFileTask.TaskState.DONE;
            } catch (IOException e) {
                playlistFileTask.state = Playlist.PlaylistFileTask.TaskState.ERROR;
                // The exception is rethrown after marking the task, so the outer catch does the
                // status change and broadcast once.
                throw e;
            } finally {
                // Nested finally blocks make close run even when flush throws; an exception from
                // either reaches the outer catch.
                if (out != null) {
                    try {
                        out.flush();
                    } finally {
                        out.close();
                    }
                }
            }

            saveStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, then the status is committed synchronously. The worker thread
     * waits for the disk write, so readStatus in other components sees the new value once this
     * returns.
     */
    private void saveStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", newStatus.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers save the matching status first.
     * Null name or id extras are left out rather than put as null.
     */
    private void broadcastError(String fileOrPlaylistName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.STATUS", status.name());
        if (fileOrPlaylistName != null) {
            broadcastIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILENAME",
                    fileOrPlaylistName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These statuses are saved at the start of an action and stay until the next saveStatus, so
     * the check reflects the last recorded step, not a live task.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread after a CANCEL's stopSelf, or when the service stops. A pending or
     * running file task is marked CANCELLED unless a save is under way, and a pending or running
     * expander is cancelled.
     */
    @Override
    public void onDestroy() {
        PlaylistStatus currentStatus = status;
        if (currentStatus != PlaylistStatus.SAVING) {
            if (playlistFileTask != null &&
                    (playlistFileTask.state == Playlist.PlaylistFileTask.TaskState.PENDING ||
                     playlistFileTask.state == Playlist.PlaylistFileTask.TaskState.RUNNING)) {
                playlistFileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
            }
        }
        if (playlistExpanderTask != null &&
                (playlistExpanderTask.state == Playlist.PlaylistExpander.State.PENDING ||
                 playlistExpanderTask.state == Playlist.PlaylistExpander.State.RUNNING)) {
            playlistExpanderTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time, and dispatches on the action
     * string.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is saved before the filename is checked, so isLoadingOrExpanding already
                // reports true during validation.
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILENAME");
                long maxFileAgeMillis = intent.getLongExtra(
                        "com.belvetra.musicayletras.baruwe.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                );
                // A null or empty filename ends the load with ERROR_LOADING and an ERROR
                // broadcast, without touching the file task.
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxFileAgeMillis);

                // Cancellation wins over a successful load. The playlist is then not published,
                // neither to AudioService nor through currentPlaylist.
                if (cancelled || (playlistFileTask != null && playlistFileTask.isCancelled()) ||
                        (playlistExpanderTask != null && playlistExpanderTask.isCancelled())) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // currentPlaylist is set before AudioService is told and before the broadcast is
                // sent, so receivers calling getLoadedPlaylist see the new playlist.
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = loadedPlaylist;
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    broadcastIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastIntent.putExtra(
                            "com.belvetra.musicayletras.baruwe.PlaylistManager.extra.PLAYLIST_ID",
                            loadedPlaylist.id
                    );
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                // The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status read here was saved by loadPlaylist: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.STATUS",
                        status.name());
                broadcastIntent.putExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            // Builds a new playlist from currentPlaylist's metadata plus four string-array
            // resources named by id in the intent.
            if ("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured before expansion and used in the cancel and error broadcasts.
                String newPlaylistId = playlistToExpand.id;
                // Callers must pass all four resource ids; an absent extra yields 0.
                int filesResId = intent.getIntExtra(
                        "com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILES_RES_ID",
                        0
                );
                int titlesResId = intent.getIntExtra(
                        "com.belvetra.musicayletras.baruwe.PlaylistManager.extra.TITLES_RES_ID",
                        0
                );

                int descriptionsResId = intent.getIntExtra(
                        "com.belvetra.musicayletras.baruwe.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0
                );

                int trackTypesResId = intent.getIntExtra(
                        "com.belvetra.musicayletras.baruwe.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0
                );

                String filename = intent.getStringExtra("com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILENAME");
                // A null filename passes this check and can enable saving, in which case
                // savePlaylist then records ERROR_SAVING. An empty filename never saves.
                boolean saveAfterExpanding = false;
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            "com.belvetra.musicayletras.baruwe.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false
                    );
                }
                Playlist playlist = null;
                if (cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so that a CANCEL or onDestroy on the main thread can
                        // reach it while expand runs.
                        playlistExpanderTask = new Playlist.PlaylistExpander(
                                playlistToExpand.id,
                                playlistToExpand.name
                        );
                        if (playlistExpanderTask != null) {
                            String[] files = resources.getStringArray(
                                    filesResId
                            );

                            String[] titles = resources.getStringArray(
                                    titlesResId
                            );

                            String[] descriptions = resources.getStringArray(
                                    descriptionsResId
                            );

                            String[] trackTypes = resources.getStringArray(
                                    trackTypesResId
                            );

                            // Metadata, with the template's path, type and modes, is copied onto the
                            // expander before setTracks and expand build the new playlist.
                            Playlist.PlaylistExpander expander = playlistExpanderTask;
                            expander.path = playlistToExpand.path;
                            expander.type = playlistToExpand.type;
                            expander.shuffleMode = playlistToExpand.shuffleMode;
                            expander.repeatMode = playlistToExpand.repeatMode;
                            expander.description = playlistToExpand.description;
                            expander.author = playlistToExpand.author;
                            expander.coverArt = playlistToExpand.coverArt;
                            expander.category = playlistToExpand.category;

                            // setTracks returns the expander itself for chaining, and expand
                            // returns the new playlist, or null when expansion produced none.
                            playlist = expander
                                    .setTracks(files, titles, descriptions, trackTypes)
                                    .expand();
                        }
                    }
                }
                // A cancel during expansion wins even if expand returned a playlist, which is then
                // dropped.
                if (playlistExpanderTask != null && playlistExpanderTask.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, newPlaylistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is recorded before any save, so a following savePlaylist moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    saveStatus(PlaylistStatus.EXPANDED);
                    // AudioService, currentPlaylist and the broadcast all receive the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(
                            "com.belvetra.musicayletras.baruwe.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id
                    );
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // The save runs after the broadcast, so PLAYLIST_EXPANDED always goes out
                    // before PLAYLIST_SAVED or the ERROR broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                }
                // Reached when expand returned null or when getResources returned null.
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, newPlaylistId);
                return;
            }
            // Saves whatever currentPlaylist holds; a null playlist or filename ends as
            // ERROR_SAVING with an ERROR broadcast.
            if ("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.action.SAVE".equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.belvetra.musicayletras.baruwe.PlaylistManager.extra.FILENAME"
                );
                savePlaylist(currentPlaylist, filename);
                return;
            }
            // CANCEL is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy. The intent is still passed to super and queued, where onHandleIntent matches no
     * branch for it. stopSelf leads to onDestroy, which cancels any still pending or running task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.belvetra.musicayletras.baruwe.Audio458308.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFileTask != null) {
                    playlistFileTask.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
                }
                if (playlistExpanderTask != null) {
                    playlistExpanderTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

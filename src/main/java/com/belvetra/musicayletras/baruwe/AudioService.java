/*
 * Plays a playlist's tracks one after another and reports state, track, now-playing text, seeks
 * and errors as local broadcasts. A PLAY for a playlist the service does not hold is parked until
 * the playlist manager reports that playlist through the static callbacks, which hop to the main
 * thread via the running instance. Each track goes through releaseTrack, setDataSource and
 * prepareAsync, and onPrepared starts it; completion advances the playlist, and errors retry up to
 * MAX_RETRIES. Positions are stored per uri in the shared cache map so a track goes on where it
 * stopped.
 */
package com.belvetra.musicayletras.baruwe;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a single MediaPlayer. It is driven by intents (the
 * actions below) and through its binder, and reports its state with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped leads to Preparing when a track starts, and Preparing to Playing once prepared; a
     * pause while Preparing gives Paused, and the prepared player is then left unstarted.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    // How often a failing track is tried again while auto-resume is on.
    private static final int MAX_RETRIES = 3;

    // The running service, for the playlist manager's static callbacks.
    private static volatile AudioService instance;

    /**
     * Attempts made for the current track; it is reset to 0 only when a different track starts or
     * a parked PLAY is served.
     */
    int retryCount;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next reset, completion or error; position, duration and
     * seek are answered only while it holds.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * On by default, so a failing track is retried before an error is broadcast.
     */
    private boolean autoResume = true;
    private AudioItem currentItem;
    private String nowPlayingText;
    // A PLAY intent waiting for its playlist to be reported by the playlist manager.
    private Intent pendingPlayIntent;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.offerPlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.offerPlaylist(playlist);
    }

    // Called on the manager's worker thread: the playlist is handed over on the main thread.
    private static void offerPlaylist(final Playlist playlist) {
        // The volatile field is read once, so the posted task keeps this same service even if
        // onDestroy clears the field meanwhile; with no running service the playlist is dropped.
        final AudioService service = AudioService.instance;
        if (service != null && playlist != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePendingPlaylist(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        // Published only after the player and its listeners are set up.
        AudioService.instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a bare START changes no playback state.
        String action = intent != null ? intent.getAction() : null;
        if (action == null || "com.belvetra.musicayletras.baruwe.audio.action.START".equals(action)) {
            return START_NOT_STICKY;
        }

        // Any new command replaces a PLAY that still waits for its playlist.
        this.pendingPlayIntent = null;
        if ("com.belvetra.musicayletras.baruwe.audio.action.PLAY".equals(action)) {
            this.handlePlay(intent);
        } else if ("com.belvetra.musicayletras.baruwe.audio.action.PAUSE".equals(action)) {
            this.pause();
        } else if ("com.belvetra.musicayletras.baruwe.audio.action.STOP".equals(action)) {
            this.stopPlayback();
        } else if ("com.belvetra.musicayletras.baruwe.audio.action.NEXT".equals(action)) {
            // NEXT advances in MANUAL mode; when next returns false, nothing changes and the
            // current track keeps its state.
            if (this.playlist != null && this.playlist.next(Playlist.AdvanceMode.MANUAL)) {
                this.playTrack(this.playlist.getCurrentIndex());
            }
        } else if ("com.belvetra.musicayletras.baruwe.audio.action.PREVIOUS".equals(action)) {
            if (this.playlist != null && this.playlist.previous()) {
                this.playTrack(this.playlist.getCurrentIndex());
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so it never wipes a newer instance that has
        // already set itself.
        if (AudioService.instance == this) {
            AudioService.instance = null;
        }

        // Drops any takePendingPlaylist task still queued on this handler, so none runs against a
        // released player.
        this.mainHandler.removeCallbacksAndMessages(null);
        // Stopping first stores the last position and broadcasts Stopped; the player must not be
        // used after release.
        this.stopPlayback();
        this.player.release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.belvetra.musicayletras.baruwe.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.belvetra.musicayletras.baruwe.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.belvetra.musicayletras.baruwe.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.belvetra.musicayletras.baruwe.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.belvetra.musicayletras.baruwe.audio.action.PREVIOUS";
    }

    public State getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == State.Playing;
    }

    public boolean isPaused() {
        return this.state == State.Paused;
    }

    public boolean isStopped() {
        return this.state == State.Stopped;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    // True when the current track is played from its URL rather than a bundled or cached file.
    public boolean isStreaming() {
        return this.streaming;
    }

    public int getCurrentPosition() {
        // -1 means there is no prepared track, which callers can tell apart from position 0.
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    /**
     * A seek before preparation is ignored and broadcasts nothing; onPrepared applies the stored
     * position instead.
     */
    public void seekTo(int ms) {
        if (this.prepared) {
            this.player.seekTo(ms);
            Intent intent = new Intent("com.belvetra.musicayletras.baruwe.broadcast.POSITION_CHANGED");
            intent.putExtra("com.belvetra.musicayletras.baruwe.extra.SEEK_POSITION", ms);
            this.broadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingText() {
        if (this.currentItem != null && this.currentItem.title != null) {
            return this.currentItem.title;
        }

        return this.getString(R.string.no_track);
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * The new playlist takes the current state at once; setState keeps it in step afterwards.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = this.state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Falls back to OFF when there is no playlist or its mode is unset, as getShuffleMode falls
     * back to SEQUENTIAL.
     */
    public Playlist.RepeatMode getRepeatMode() {
        if (this.playlist != null && this.playlist.repeatMode != null) {
            return this.playlist.repeatMode;
        }

        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (this.playlist != null && this.playlist.shuffleMode != null) {
            return this.playlist.shuffleMode;
        }

        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        // A track played before goes on where it was left.
        AudioCacheMap cache = AudioService.sharedCache();
        if (cache != null && this.hasProgress()) {
            // Only a stored position above 0 is sought to; onCompletion stores 0, so a finished
            // track starts again from the beginning.
            int progress = cache.getProgress(this.currentItem.uri);
            if (progress > 0) {
                this.player.seekTo(progress);
            }
        }

        // A pause that came while preparing keeps the track paused.
        if (this.state == State.Preparing) {
            this.player.start();
            this.setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The track is done: its stored position goes back to the start.
        this.prepared = false;
        this.storeProgress(0);
        // The AUTOMATIC advance may refuse, and playback then stops.
        if (this.playlist != null && this.playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            this.playTrack(this.playlist.getCurrentIndex());
        } else {
            this.stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.prepared = false;
        this.handleTrackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void handlePlay(Intent intent) {
        String playlistId = intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.PLAYLIST_ID");
        // For example, when playlist "b" is held and PLAY asks for "a", the PLAY is parked; a PLAY
        // without a playlist id uses the held playlist.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            // The playlist is not here: the manager is asked to load it, and the PLAY waits.
            this.pendingPlayIntent = intent;
            PendingIntent loadIntent = intent.getParcelableExtra(
                    "com.belvetra.musicayletras.baruwe.extra.PLAYLIST_LOAD_INTENT");
            // With no load intent the PLAY still stays parked, until a later report of that
            // playlist or any other command clears it.
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load can never report back, so the parked PLAY is dropped.
                    this.pendingPlayIntent = null;
                }
            }
            return;
        }

        if (this.playlist == null) {
            return;
        }

        // Without TRACK_INDEX the current index is used; a negative index, e.g. -1, becomes 0, the
        // first track.
        int index = intent.getIntExtra("com.belvetra.musicayletras.baruwe.extra.TRACK_INDEX",
                this.playlist.getCurrentIndex());
        if (index < 0) {
            index = 0;
        }

        AudioItem item = this.playlist.getItem(index);
        // Only in Paused does resume act; a Playing or Preparing track just goes on, and a Stopped
        // service replays the track from scratch through playTrack.
        if (item != null && this.state != State.Stopped && this.currentItem != null
                && AudioItem.isSameTrack(item, this.currentItem)) {
            // The same track: a paused one resumes, a running one goes on.
            this.playlist.setCurrentIndex(index);
            this.resume();
            return;
        }

        this.playTrack(index);
    }

    // Takes a playlist reported by the manager if a waiting PLAY asked for it.
    private void takePendingPlaylist(Playlist loaded) {
        Intent intent = this.pendingPlayIntent;
        // Reports for another playlist, or with no PLAY waiting, are ignored; the parked PLAY
        // stays, so a later matching report can still serve it.
        if (intent == null || loaded.id == null
                || !loaded.id.equals(intent.getStringExtra("com.belvetra.musicayletras.baruwe.extra.PLAYLIST_ID"))) {
            return;
        }

        int index = intent.getIntExtra("com.belvetra.musicayletras.baruwe.extra.TRACK_INDEX",
                loaded.getCurrentIndex());
        // A list that does not hold the track: keep waiting.
        if (!loaded.isValidIndex(index)) {
            return;
        }

        this.pendingPlayIntent = null;
        this.setPlaylist(loaded);
        // A fresh request starts with a full set of retries.
        this.retryCount = 0;
        this.playTrack(index);
    }

    private void playTrack(int index) {
        // A missing item, from an index out of range or no playlist, stops playback instead of
        // leaving the old track in the player.
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item == null) {
            this.stopPlayback();
            return;
        }

        // This must run before currentItem changes, so the outgoing track's position is stored
        // under its own uri; reset also returns the player to the idle state that setDataSource
        // requires.
        this.releaseTrack();
        this.playlist.setCurrentIndex(index);
        // A retry of the same track keeps retryCount and sends no TRACK_CHANGED, so
        // handleTrackError's count grows across retries.
        boolean changed = this.currentItem == null || !AudioItem.isSameTrack(item, this.currentItem);
        this.currentItem = item;
        if (changed) {
            this.retryCount = 0;
            this.broadcast(new Intent("com.belvetra.musicayletras.baruwe.broadcast.TRACK_CHANGED"));
        }

        this.updateNowPlayingText();
        // Set before prepareAsync, so onPrepared starts the track unless a pause arrives first.
        this.setState(State.Preparing);
        try {
            this.setDataSource(item);
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            this.handleTrackError();
        }
    }

    // A bundled file from assets, a downloaded file from the cache, anything else from its URL.
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = this.playlist.folder;
            // With folder "music" and uri "a.mp3" the asset path is "music/a.mp3"; with no folder
            // the uri is used as it is.
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = this.getAssets().openFd(path);
            // The descriptor may be closed as soon as setDataSource returns; the finally block
            // closes it even when that call throws.
            try {
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            this.streaming = false;
            return;
        }

        String cachedPath = null;
        AudioCacheMap cache = AudioService.sharedCache();
        // The cached file is used only when the record is marked cached, has a path and the file
        // still exists; a file removed from disk falls back to streaming the uri.
        if (cache != null && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            if (path != null && !path.isEmpty() && new File(path).exists()) {
                cachedPath = path;
            }
        }

        this.streaming = cachedPath == null;
        this.player.setDataSource(this.streaming ? item.uri : cachedPath);
    }

    private void resume() {
        if (this.state != State.Paused) {
            return;
        }

        // A track that is not yet prepared goes back to Preparing, so onPrepared starts it.
        if (this.prepared) {
            this.player.start();
            this.setState(State.Playing);
        } else {
            // Still preparing: onPrepared starts it.
            this.setState(State.Preparing);
        }
    }

    private void pause() {
        if (this.state == State.Playing) {
            this.player.pause();
            // Pausing stores the position, so it survives even if the service is destroyed before
            // resuming.
            this.storeProgress(this.player.getCurrentPosition());
            this.setState(State.Paused);
        } else if (this.state == State.Preparing) {
            this.setState(State.Paused);
        }
    }

    private void stopPlayback() {
        this.releaseTrack();
        this.setState(State.Stopped);
    }

    // Stores the position of a prepared track and resets the player.
    private void releaseTrack() {
        // Only a prepared player has a position worth storing.
        if (this.prepared) {
            this.storeProgress(this.player.getCurrentPosition());
        }

        this.player.reset();
        this.prepared = false;
    }

    // Retries the track while auto-resume is on, else stops and reports the error.
    private void handleTrackError() {
        // With MAX_RETRIES 3 a track gets at most four attempts, the first plus three retries,
        // before the error broadcast.
        if (this.autoResume && this.retryCount < MAX_RETRIES && this.playlist != null) {
            this.retryCount++;
            this.playTrack(this.playlist.getCurrentIndex());
            return;
        }

        String message = this.getString(R.string.error_unable_to_play, this.getNowPlayingText());
        this.stopPlayback();
        Intent intent = new Intent("com.belvetra.musicayletras.baruwe.broadcast.ERROR");
        intent.putExtra("com.belvetra.musicayletras.baruwe.extra.ERROR_MESSAGE", message);
        this.broadcast(intent);
    }

    private static AudioCacheMap sharedCache() {
        // Callers treat a null map as no cache, and positions are then neither restored nor
        // stored.
        return AudioCacheService.getCache("audio_cache.dat");
    }

    // Live streams have no position worth keeping.
    private boolean hasProgress() {
        return this.currentItem != null && this.currentItem.type != AudioItem.Type.STREAM;
    }

    private void storeProgress(int ms) {
        AudioCacheMap cache = AudioService.sharedCache();
        if (cache != null && this.hasProgress()) {
            cache.setProgress(this.currentItem.uri, ms);
        }
    }

    private void setState(State state) {
        // The playlist mirrors every state set, even an unchanged one, while the broadcast goes
        // out only on a change.
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }

        if (this.state != state) {
            this.state = state;
            Intent intent = new Intent("com.belvetra.musicayletras.baruwe.broadcast.STATE_CHANGED");
            intent.putExtra("com.belvetra.musicayletras.baruwe.extra.STATE", state.name());
            intent.putExtra("com.belvetra.musicayletras.baruwe.extra.PLAYER_TYPE", 0);
            this.broadcast(intent);
        }
    }

    private void updateNowPlayingText() {
        String text = this.getNowPlayingText();
        // Sent only when the text differs; the first call always sends, because nowPlayingText
        // starts as null.
        if (!text.equals(this.nowPlayingText)) {
            this.nowPlayingText = text;
            Intent intent = new Intent("com.belvetra.musicayletras.baruwe.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra("com.belvetra.musicayletras.baruwe.extra.NOW_PLAYING_TEXT", text);
            this.broadcast(intent);
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the DEFAULT category, as the cache services' replies do.
        intent.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

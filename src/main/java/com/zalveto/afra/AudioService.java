/*
 * Owns a single MediaPlayer and the Playlist being played. Commands arrive through onStartCommand.
 * PLAY either plays an index of the held playlist or, for a different playlist id, fires the
 * client's load intent and waits for onPlaylistLoaded. Each track start releases the old player,
 * builds a new one from an asset, a downloaded cache file or the address, and prepares it
 * asynchronously; onPrepared seeks to resumePosition and starts playback. State changes are
 * mirrored into the playlist and broadcast locally, and the positions of remote files are stored
 * in the audio_cache.dat map held by AudioCacheService so they resume later.
 */
package com.zalveto.afra;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Clients bind to it for its state and start it with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; what happens is sent as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Stopped, Preparing, Playing, Paused}

    static final String ACTION_PLAY = "com.zalveto.afra.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.zalveto.afra.audio.action.PAUSE";
    static final String ACTION_STOP = "com.zalveto.afra.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.zalveto.afra.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.zalveto.afra.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.zalveto.afra.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.zalveto.afra.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.zalveto.afra.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zalveto.afra.extra.PLAYLIST_LOAD_INTENT";
    /** The cache file whose downloads are played instead of their addresses. */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist manager's static notifications. */
    private static volatile AudioService instance;

    /** Where the next started track begins, in milliseconds. */
    int resumePosition;
    /**
     * Set by pause and by clients; it lets a PLAY of the current index resume the paused player
     * instead of starting over.
     */
    private boolean continuePlayback;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; it guards every call that needs a
     * prepared player.
     */
    private boolean playerReady;
    /**
     * True when the current track plays from its address rather than from an asset or a cached
     * file.
     */
    private boolean streaming;
    private AudioItem currentItem;
    /**
     * Track index and playlist id of a PLAY that waits for its playlist; a null pendingPlaylistId
     * means nothing is waiting.
     */
    private int pendingTrack = -1;
    private String pendingPlaylistId;
    /**
     * Main-thread handler, so onPlaylistLoaded changes the service on the thread where
     * onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance registered in the meantime is
        // kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is accepted and does nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The track restarts only when the playlist reports that it moved; at either end
            // nothing happens.
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated to replay
        // commands.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for a playlist this service does not hold asks for that playlist with the load
     * intent it carries, and plays once onPlaylistLoaded hands it over.
     */
    private void handlePlay(Intent intent) {
        // Without a TRACK_INDEX extra the current index is used, or 0 when no playlist is held.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY with no playlist id, or with the held list's id, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingTrack = index;
            pendingPlaylistId = playlistId;
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (loadIntent != null) {
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent clears the waiting id, so a later onPlaylistLoaded for
                // that list is ignored. With no load intent, the request simply waits.
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    /**
     * Resumes the paused current track when playback is to continue; otherwise starts the track
     * at index from resumePosition.
     */
    private void play(int index) {
        // A missing playlist or an invalid index does nothing and leaves the state as it was.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resuming needs all four conditions: paused, continuation allowed, the same index and a
        // prepared player. Otherwise the track starts over from resumePosition.
        if (state == State.Paused && continuePlayback && playlist.isCurrentIndex(index) && playerReady) {
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        // The old player is released first, so only one MediaPlayer exists at a time and
        // playerReady stays false while preparing.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        setState(State.Preparing);
        // Both broadcasts go out before preparation, as soon as the track is chosen.
        broadcaster.sendBroadcast(new Intent("com.zalveto.afra.broadcast.TRACK_CHANGED"));
        broadcaster.sendBroadcast(new Intent("com.zalveto.afra.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.zalveto.afra.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                final String folder = playlist.folder;
                // Example: folder music and address a.mp3 open music/a.mp3; without a folder, the
                // address is the asset name.
                final String name = folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri;
                final AssetFileDescriptor file = getAssets().openFd(name);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                streaming = false;
            } else {
                final AudioCacheMap map = AudioCacheService.getCacheMap(AUDIO_CACHE_FILE);
                final CacheItem stored = map != null ? map.getItem(currentItem.uri) : null;
                // A stored position is used only when nothing else has set resumePosition, such as
                // seekTo before preparation, and only for REMOTE_FILE items.
                if (resumePosition == 0 && stored != null && currentItem.isCacheable()) {
                    resumePosition = stored.position;
                }
                // The downloaded file of a kept cache entry plays instead of the address.
                final String cached = stored != null && stored.saved ? map.getCachedPath(currentItem.uri) : null;
                // A kept entry whose file is gone from disk falls back to streaming the address.
                streaming = cached == null || !new File(cached).exists();
                player.setDataSource(streaming ? currentItem.uri : cached);
            }
            // Preparation ends in onPrepared or onError, and nothing plays before then.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void fail() {
        // The message uses the track's title or address, or an empty string when there is no
        // current item.
        final String title = currentItem != null ? getNowPlayingText() : "";
        releasePlayer();
        setState(State.Stopped);
        broadcaster.sendBroadcast(new Intent("com.zalveto.afra.broadcast.ERROR")
                .putExtra("com.zalveto.afra.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playerReady = true;
        // Example: with resumePosition at 90000 the track starts 90 seconds in. The reset makes
        // later tracks start at the beginning.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /**
     * Moves on as the playlist's repeat and shuffle modes say, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track's stored position goes back to 0, so a remote file starts from the
        // beginning next time.
        storePosition(0);
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void pause() {
        if (state == State.Playing && player != null) {
            player.pause();
            // The paused position is stored, so the file resumes there later.
            storePosition(player.getCurrentPosition());
            continuePlayback = true;
            setState(State.Paused);
        }
    }

    private void stop() {
        // The position is read only from a prepared player that is not already stopped.
        if (playerReady && state != State.Stopped) {
            storePosition(player.getCurrentPosition());
        }
        releasePlayer();
        // Clearing resumePosition makes the next start use the stored position, if there is one.
        resumePosition = 0;
        setState(State.Stopped);
    }

    /**
     * Keeps where a remote file stopped in its cache entry; it starts there the next time.
     */
    private void storePosition(int position) {
        final AudioCacheMap map = AudioCacheService.getCacheMap(AUDIO_CACHE_FILE);
        // Only REMOTE_FILE items keep a position. Assets, streams and feeds are skipped, and
        // nothing is stored while no cache map is registered.
        if (map != null && currentItem != null && currentItem.isCacheable()) {
            map.setPosition(currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        playerReady = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist before the broadcast goes out.
            playlist.playerState = newState;
        }
        // Every call broadcasts, even when the state is unchanged; the player type sent is always
        // 0.
        broadcaster.sendBroadcast(new Intent("com.zalveto.afra.broadcast.STATE_CHANGED")
                .putExtra("com.zalveto.afra.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    /**
     * Hands the service the playlist a PLAY was waiting for.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main thread, where the pending fields and the player are changed. A
            // playlist with no id, or one that is not the awaited list, is ignored.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrack);
                    }
                }
            });
        }
    }

    /**
     * The manager is about to replace old with its expanded form. The service keeps playing the
     * list it holds until a client hands it the new one, and a PLAY waiting for a saved list
     * keeps waiting, so nothing changes here.
     */
    static void onPlaylistExpanded(Playlist old) {
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        // A stopped service never reports streaming, whatever the last track was.
        return streaming && state != State.Stopped;
    }

    public boolean isPlayerReady() {
        return playerReady;
    }

    public int getCurrentPosition() {
        // -1 means no prepared player, for example while preparing or after stop.
        return playerReady ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return playerReady ? player.getDuration() : -1;
    }

    /**
     * Seeks the playing track, or sets where the next one starts when none is ready.
     */
    public void seekTo(int position) {
        // Example: seekTo(30000) while preparing sets resumePosition, and onPrepared then starts
        // 30 seconds in. A seek on a prepared player is broadcast as POSITION_CHANGED.
        if (playerReady) {
            player.seekTo(position);
            broadcaster.sendBroadcast(new Intent("com.zalveto.afra.broadcast.POSITION_CHANGED")
                    .putExtra("com.zalveto.afra.extra.SEEK_POSITION", position));
        } else {
            resumePosition = position;
        }
    }

    /**
     * The current track's title, or its address when it has none; no_track without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty title counts as missing, so the address is shown instead.
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}

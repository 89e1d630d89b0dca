/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts and recorded as a PlaylistStatus in shared
 * preferences, which other components read through getStatus and its helpers. A load reads a
 * Playlist.PlaylistFile, checks its age and publishes the result as the static current playlist.
 * An expand builds a new playlist from that current one plus tracks named by string-array
 * resources, and may then save it; a save writes the current playlist to an app-private file.
 * Cancel requests arrive through onStartCommand on the main thread and set volatile flags and
 * states that the worker checks between steps.
 */
package com.zalveto.afra;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio465437_PlaylistManager
extends IntentService {
    /**
     * Request actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand, before
     * the request is queued.
     */
    private static final String ACTION_LOAD = "com.zalveto.afra.Audio465437.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zalveto.afra.Audio465437.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zalveto.afra.Audio465437.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zalveto.afra.Audio465437.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through the local broadcaster; ERROR carries the status at the time
     * of failure plus any known filename or playlist ID.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.zalveto.afra.Audio465437.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zalveto.afra.Audio465437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.zalveto.afra.Audio465437.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.zalveto.afra.Audio465437.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.zalveto.afra.Audio465437.PlaylistManager.broadcast.ERROR";
    /**
     * The status is persisted under STATUS in this preferences file, so the static getters can
     * read it from any context, not just this service instance.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.zalveto.afra.Audio465437.PlaylistManager";
    private static final String SHARED_PREFERENCE_KEY_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.zalveto.afra.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.zalveto.afra.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalveto.afra.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zalveto.afra.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalveto.afra.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalveto.afra.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalveto.afra.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalveto.afra.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.zalveto.afra.PlaylistManager.extra.STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives each service instance; set after a successful load or expand, and read
     * by expand and save, so either of those finds null until a load has succeeded.
     */
    private static Playlist currentPlaylist;
    /**
     * The file being loaded or saved; volatile because onStartCommand and onDestroy change its
     * state on the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Builder for the expand in progress, kept in a field so a cancel request can reach it.
     */
    private volatile Playlist.Builder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return "com.zalveto.afra.Audio465437.PlaylistManager.";
    }

    public Audio465437_PlaylistManager() {
        super("Audio465437_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whose test needs max_age > 0.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio465437_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException for
     * a stored name that is not a PlaylistStatus constant, but setStatus only ever writes
     * s.name().
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(SHARED_PREFERENCE_KEY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audio465437_PlaylistManager.getStatus(ctx);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audio465437_PlaylistManager.getStatus(ctx);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return Audio465437_PlaylistManager.getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the in-memory copy used in broadcasts, then commits synchronously so the static
     * getters see the new value before the worker takes its next step.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences sp = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCE_KEY_STATUS, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failure status first, since the broadcast carries this.status and receivers
     * use it to tell a cancel from an error.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        this.broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it must exist before onHandleIntent runs.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending load is marked cancelled, but a save in progress is left to finish when the
        // status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.State.LOADING || this.playlistFile.state == Playlist.PlaylistFile.State.SAVING)) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.Builder.State.CREATED || this.expander.state == Playlist.Builder.State.BUILDING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist = null;
            if (ACTION_LOAD.equals(action)) {
                Intent broadcast;
                // LOADING is written before validation so that any failure status below replaces
                // it.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day; createLoadIntent always sends 0.
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                playlist = this.loadPlaylist(filename, max_age);
                // Any of the three cancel signals wins, even if a playlist was loaded; in that
                // case loadPlaylist has already notified AudioService and set FRESH, which
                // CANCELLED_LOADING now overwrites.
                if (this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                } else {
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Published before the broadcast so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        Audio465437_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                        return;
                    }
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                }
            }
            if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a loaded playlist; without one the request ends at
                // ERROR_EXPANDING with no playlist ID.
                Playlist oldPlaylist = Audio465437_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    String playlistID = oldPlaylist.id;
                    // Callers must supply all four IDs: 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The new playlist keeps the old ID, title, description, artwork,
                            // author and category, with the resource tracks added through the
                            // builder.
                            this.expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                this.expander.description = oldPlaylist.description;
                                this.expander.artwork = oldPlaylist.artwork;
                                this.expander.author = oldPlaylist.author;
                                this.expander.category = oldPlaylist.category;
                                playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled while building turns the result into
                    // CANCELLED_EXPANDING, whether or not build returned a playlist.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (playlist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the old playlist, before the current playlist
                            // is replaced.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            Audio465437_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                            // Saving runs after the EXPANDED broadcast, so the status moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                this.savePlaylist(playlist, filename);
                            }
                            return;
                        }
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistID);
                        return;
                    }
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistID);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded this is null, and savePlaylist reports ERROR_SAVING.
                Playlist thisPlaylist = Audio465437_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(thisPlaylist, filename);
                return;
            }
            // The cancel intent is still queued by super.onStartCommand, so it reaches here and
            // does nothing.
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while the worker may be mid-request; the worker
                // sees the flag and the cancelled file or builder at its next check.
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever builder is still
                // unfinished.
                this.stopSelf();
            }
        }
        // The parent queues the intent for onHandleIntent, including a cancel intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is cancelled, ends in its error state, or is stale, missing or
     * unreadable. Status is set for all but a cancelled file.
     */
    private Playlist loadPlaylist(String filePath, long max_age) {
        // Each load uses a fresh PlaylistFile in the shared field, so a cancel request reaches the
        // file being read.
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile == null) {
            return null;
        }
        try {
            // The time is taken before reading, so the time spent loading is not counted as age.
            long loadTime = System.currentTimeMillis();
            this.playlistFile.load(this, filePath);
            // A cancelled file returns null without a status change; the caller detects the cancel
            // and sets CANCELLED_LOADING.
            if (this.playlistFile.isCancelled() || this.playlistFile.state == Playlist.PlaylistFile.State.ERROR) {
                if (this.playlistFile.state == Playlist.PlaylistFile.State.ERROR) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = loadTime - this.playlistFile.timestamp;
            // Example: with max_age 86,400,000 (one day) and a timestamp 90,000,000 ms before
            // loadTime, age exceeds max_age and the result is STALE. A timestamp later than
            // loadTime gives a negative age and is also STALE, while max_age 0 skips the check.
            if (max_age > 0L && (age < 0L || age > max_age)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService is notified here, before the caller's cancel check, so it can see a
            // playlist that the caller then reports as cancelled.
            playlist = new Playlist(this.playlistFile, this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfe) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filePath) {
        // Rejects a missing playlist or file name before any status change, so receivers get
        // ERROR_SAVING without a SAVING step.
        if (playlist == null || filePath == null || "".equals(filePath)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filePath, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the shared field lets onDestroy and cancel requests see this save's state
        // instead of an earlier load's.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.state = Playlist.PlaylistFile.State.SAVING;
            DataOutputStream dos = null;
            try {
                // MODE_PRIVATE opens an app-private file and replaces its contents. filePath must
                // be a plain name, as openFileOutput rejects path separators.
                dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filePath, Context.MODE_PRIVATE)));
                this.playlistFile.write(dos);
                this.playlistFile.state = Playlist.PlaylistFile.State.COMPLETE;
            }
            catch (IOException e) {
                // The file state is marked and the exception rethrown, so the finally block closes
                // the stream before the outer catch reports ERROR_SAVING.
                this.playlistFile.state = Playlist.PlaylistFile.State.ERROR;
                throw e;
            }
            finally {
                if (dos != null) {
                    try {
                        // The nested finally makes close run even if flush throws; either failure
                        // reaches the outer catch, so the result is ERROR_SAVING even after the
                        // state became COMPLETE.
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
            // SAVED is set only after the stream is flushed and closed, so it means the bytes
            // reached the file.
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra(EXTRA_FILENAME, filePath);
            this.broadcaster.sendBroadcast(broadcast);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filePath, null);
        }
    }
}

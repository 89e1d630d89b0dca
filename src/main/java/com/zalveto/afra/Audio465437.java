/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService and caching through a bound
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers;
 * onStop saves the playlist and the cache, cancels the cache sync, unbinds and unregisters, so the
 * two calls must stay paired. When the cache service connects, CacheSyncTask reconciles each
 * item's cache entry with the files on external storage and with the service's current track.
 * Expandable playlists are loaded or expanded by Audio465437_PlaylistManager, whose broadcasts
 * replace the playlist field and pass it to the audio service. Setting a track as ringtone,
 * notification or alarm sound runs a write-settings then storage permission chain held in
 * pendingRequestCode and pendingTrackIndex.
 */
package com.zalveto.afra;

import android.Manifest;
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
 * Serves as click listener for the transport buttons and as the adapter's track-select and
 * track-menu listener, which is why refreshPlaylistView passes this activity to PlaylistAdapter
 * three times besides the playlist.
 */
public class Audio465437 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabledFlag = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key and this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reconciles the cache entry of every playlist item off the main thread. The creator must set
     * activity before execute(), as the cache connection does, because doInBackground dereferences
     * it without a check. The Boolean result tells whether any entry was changed, so onPostExecute
     * can refresh the whole list once instead of once per item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Read on the background thread while the activity's fields may still change on the main
         * thread; the loop re-reads playlist and services through it on every access.
         */
        Audio465437 activity;

        @Override
        protected Boolean doInBackground( Object ... params ) {
            // Becomes true on any setKeep or setStatus call that alters what the list shows; it is
            // returned as the task result.
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to reconcile, and the task
            // returns false so no redraw follows.
            if (activity.playlist != null && activity.audioCacheService != null) {
                final String state = Environment.getExternalStorageState();
                // Read-only mounted storage counts as available because this step only checks
                // whether cached files still exist; it never writes to them.
                final boolean externalStorageAvailable =
                    Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Read once per run, so a change to the auto-caching setting during the loop
                // applies only from the next sync.
                final boolean autoCaching = CacheSettings.isAutoCachingEnabled();
                final AudioItem currentItem;
                boolean isPlayingThisPlaylist = false;

                // With the audio service bound, items are also matched against the service's
                // current track to correct playing, streaming, paused and stopped marks; without
                // it only the file checks in the else branch run.
                if (activity.audioService != null) {
                    isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.none() takes the place of the
                    // current item, and isPlayingThisPlaylist stays false, which alone keeps every
                    // status update below from firing.
                    currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

                    final int nPlaylist = activity.playlist.size();

                    for (int i = 0; i < nPlaylist; ++i) {
                        // Checked before each item so that cancel(true) from onStop or from a
                        // newer connection stops the loop at the next item instead of running to
                        // the end.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean isCurrentlyPlaying = false;
                            final String fromUri = item.uri;

                            // Both uris go through normalizeUri and are compared ignoring case, so
                            // two spellings that differ only in letter case count as the same
                            // track; a null uri on either side leaves isCurrentlyPlaying false.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                final String s1 = AudioItem.normalizeUri(item.uri);
                                final String s2 = AudioItem.normalizeUri(currentItem.uri);
                                isCurrentlyPlaying = s1.equalsIgnoreCase(s2);
                            }

                            // Entries whose files are no longer on storage are reset.
                            if (activity.audioCacheService.isCached(fromUri)) {
                                // getItem is only reached after isCached returned true for the
                                // same uri, so cacheItem is used without a null check.
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A saved entry keeps its flag while its file exists; when storage
                                // is unmounted, the filename is empty, or the file is gone, the
                                // keep flag is removed and the list must be redrawn.
                                if (cacheItem.saved) {
                                    boolean isOnExternalStorage = false;
                                    // The path is built only when storage is mounted and a
                                    // non-empty filename is recorded; in every other case the file
                                    // counts as absent.
                                    if (externalStorageAvailable && activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        final File f = new File(activity.audioCacheService.getFilePath(cacheItem.filename));
                                        isOnExternalStorage = f.exists();
                                    }
                                    if (!isOnExternalStorage) {
                                        activity.audioCacheService.setKeep(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isOnExternalStorage = false;
                                    if (externalStorageAvailable && activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        final File f = new File(activity.audioCacheService.getFilePath(cacheItem.filename));
                                        isOnExternalStorage = f.exists();
                                    }
                                    if (isOnExternalStorage) {
                                        activity.audioCacheService.setKeep(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // With auto caching on, a QUEUED entry for a cacheable, non-live
                                // item is handed to download(); otherwise a PLAYING or STREAMING
                                // mark left on an item that is no longer current is replaced
                                // below.
                                final CacheItem.Status status = cacheItem.status;
                                if (autoCaching && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }

                                } else {
                                    if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                        // What matters is whether it's still the current item.
                                        if (!isPlayingThisPlaylist || !isCurrentlyPlaying) {
                                            // For example, item 3 still marked PLAYING while the
                                            // service plays item 5 of this list, or plays another
                                            // list, is set to STOPPED.
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current item of the playing list gets its live mark: STREAMING
                            // or PLAYING while playing, PAUSED while paused; a stopped service
                            // leaves the mark alone. This runs whether or not the item has a cache
                            // entry.
                            if (isPlayingThisPlaylist && isCurrentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(fromUri,
                                        activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Same storage checks as the branch above but with no playback marks, since
                    // without the audio service there is no current track to compare with.
                    final int nPlaylist = activity.playlist.size();
                    for (int i = 0; i < nPlaylist; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;

                            // Entries whose files are no longer on storage are reset.
                            if (activity.audioCacheService.isCached(fromUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.saved) {
                                    boolean isOnExternalStorage = false;
                                    if (externalStorageAvailable && activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        final File f = new File(activity.audioCacheService.getFilePath(cacheItem.filename));
                                        isOnExternalStorage = f.exists();
                                    }
                                    if (!isOnExternalStorage) {
                                        activity.audioCacheService.setKeep(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isOnExternalStorage = false;
                                    if (externalStorageAvailable && activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                        final File f = new File(activity.audioCacheService.getFilePath(cacheItem.filename));
                                        isOnExternalStorage = f.exists();
                                    }
                                    if (isOnExternalStorage) {
                                        activity.audioCacheService.setKeep(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // False when the playlist or cache service was missing, when nothing needed changing,
            // or when cancellation came before any change.
            return changed;
        }

        @Override
        protected void onPostExecute( Boolean dirty ) {
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Position of this class in R.array.activity_000_classes, computed once in onCreate; -1 when
     * no entry matches. TitleResolver uses it for the fallback share text.
     */
    int activityIndex = -1;

    /**
     * Vibrant toolbar color from onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Set when the binder connects and cleared in onDestroy; binding is asynchronous, so nearly
     * every caller checks it for null and falls back to intents or does nothing.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; while it is null, download and delete requests are sent
     * as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are non-null exactly while registered with localBroadcastManager;
     * onStart creates and registers them, onStop unregisters and clears them so the next onStart
     * registers fresh ones.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog;
     * onSaveInstanceState also reads its scroll position.
     */
    private View trackInfoView;
    /**
     * REQUEST_SET_* code of the sound request awaiting a permission answer; -1 means none. It is
     * always set and cleared together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * The track index of the pending sound request; -1 means none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; saved in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog, reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six strings below fill the track info dialog; a null or empty value hides that field's
     * heading, divider and text. All are kept across restarts through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means the progress dialog is showing. It is
     * parceled on save so onCreate can tell that a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch in flight for the info dialog; cleared by the callbacks, cancelled by the progress
     * dialog's cancel listener and by onDestroy.
     */
    InfoTask infoTask;
    /**
     * At most one sync runs per activity: a new connection cancels the previous task, and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Maximum age in milliseconds passed to the playlist loader, so a saved playlist file of up to
     * one day is reused instead of expanded again.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming one loses
     * that value across a restart.
     */
    private static final String STATE_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String STATE_GETTINGTRACKINFO = "GettingTrackInfo";
    private static final String STATE_LASTBAD7HTML = "LastBad7Html";
    private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three codes are also the runtime-permission request codes passed by
     * ensureStoragePermission, which is why onRequestPermissionsResult switches on them.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; kept apart from the sound codes so
     * onActivityResult can recognise its result.
     */
    private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Shared cache file the cache service is switched to on connect; the per-activity cache file
     * is merged into it separately.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * File name under which the playlist manager saves and loads this activity's expandable
     * playlist.
     */
    private static final String PLAYLIST_FILE = "Audio465437_playlist.json";
    /**
     * Context menu group ids tell onContextItemSelected which action was chosen; the menu item id
     * carries the track position.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_GET_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_QUEUED_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_NEW = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;
    /**
     * True while the track info dialog is meant to be visible; cleared by the dialog's OK and
     * cancel, saved across restarts.
     */
    boolean showingTrackInfo;

    /**
     * Cleared in onCreate and after use; when true and nothing else plays, a service connection or
     * playlist refresh starts track 0.
     */
    private boolean refreshPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. The service
     * connection plays it unconditionally once a playlist exists; refreshPlaylistView plays it
     * only when the service is stopped or paused on another list. Either path resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text as the title followed, in parentheses, by whichever of album, artist
     * and composer are non-empty, plus the uri for URL items. Example: title T, no album, artist
     * A, composer C gives T (A, C). Without a title the uri alone is used; a null item gives an
     * empty argument. The result is always passed through R.string.listening_to.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            final String title = item.title;

            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String composer = item.composer;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasComposer = (composer != null && composer.length() > 0);
                nowPlaying = title;

                // Parentheses are added only if at least one of the three parts exists, so a bare
                // title stays bare; album with composer but no artist gives "(album, composer)".
                if (hasAlbum || hasArtist || hasComposer) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;

                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasComposer) {
                            nowPlaying += ", " + composer;
                        }

                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasComposer) {
                            nowPlaying += ", " + composer;
                        }
                    } else if (hasComposer) {
                        nowPlaying += composer;
                    }

                    nowPlaying += ")";
                }

                // URL items get their address appended after one space, so a stream titled R with
                // address U reads "R U" before formatting.
                if (item.isUrl()) {
                    if (!nowPlaying.isEmpty()) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the uri stands in; a null or empty uri leaves nowPlaying empty.
                final String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * The list shown by the adapter; replaced by lists loaded or expanded by the manager, or by
     * the service's own instance when the connection finds both are the same list.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist comes from the playlist manager (file or expansion) rather than from
     * the resource arrays in onCreate; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Set when a refresh animation was requested before the menu item existed; onCreateOptionsMenu
     * starts the animation and clears it through startRefreshAnimation.
     */
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    /**
     * True from bindService until onStop; with serviceBound it keeps onStart from binding a second
     * time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * cacheBound and cacheBinding play the same roles for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Non-null only while needRefresh keeps the refresh item in the menu; the animation helpers
     * act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Compared by hasNewHtml against a live stream's uri to decide whether remote info must be
     * fetched; saved and restored across restarts.
     */
    volatile String lastHtml;

    /**
     * Last text passed to setTrackTitle, even when no title view exists; saved across restarts and
     * compared with R.string.no_track to decide whether the title may be replaced.
     */
    private String statusText;

    private AudioCacheControl pendingTask;
    /**
     * View references looked up lazily by the setters; onStop clears trackTitleView and seekBar so
     * they are found again after the layout returns.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Player type from PodcastPreferences, read on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private int accentColor = -536870913;
    /**
     * One Toast is reused so quick messages replace each other instead of queueing up.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility to apply on the blinker's next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the main thread along with the activity; fetch callbacks post their dialog and
     * field changes through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Display rotation captured in onCreate, -1 until a display is found.
     */
    private int displayRotation = -1;
    private boolean serviceBound = false;

    /**
     * On connect, takes the service from the binder, refreshes the controls, and reconciles
     * playlists: an empty service list receives this one, while a list isSameAs this one replaces
     * the activity's instance so both share index and state. A pending autoplay or refresh start
     * then runs, and the mode icons are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName p1, IBinder binder ) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.reference.get();
            serviceBound = true;
            Audio465437.this.updatePlayerUi();

            // A paused track of this list makes the current time flash, matching what the
            // STATE_CHANGED broadcast does for Paused.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceListData = audioService.getPlaylist();
                // An empty or missing service list adopts this one, starting without a resume
                // position and without continuing playback on its own.
                if (serviceListData == null || serviceListData.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                } else {
                    // When the service holds a list isSameAs this one, its instance becomes the
                    // activity's and the adapter is switched to it, so the rows show the service's
                    // current index and state.
                    if (playlist.isSameAs(serviceListData)) {
                        playlist = serviceListData;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceListData);
                        }
                    }
                }
                // autoPlayTrack wins over refreshPending and both are cleared, so
                // refreshPlaylistView does not start the same request again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // Runs even when no playlist exists yet, so the icons match the stored modes as soon
            // as the service is there.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at AUDIO_CACHE_FILE, asks AudioCacheLoader to merge
     * this activity's own cache file, then starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName p1, IBinder binder ) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.reference.get();
            cacheBound = true;

            AudioCacheService cacheService = audioCacheService;

            if (AUDIO_CACHE_FILE.length() > 0) {
                // When the service already holds a map for another file, that map is stored under
                // its name and saved before switching, so those entries are kept; setCurrentFile
                // gets true only when the service had no file name yet, and false otherwise.
                if (cacheService.cacheMap != null) {
                    if (!AUDIO_CACHE_FILE.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.setCurrentFile(AUDIO_CACHE_FILE, true);
                        } else {
                            AudioCacheService.putCacheMap
                                (cacheService.currentFile, cacheService.cacheMap);
                            cacheService.saveFile(cacheService.currentFile);
                            cacheService.setCurrentFile(AUDIO_CACHE_FILE, false);
                        }
                    }
                } else {
                    // Without any map in memory the service is simply switched to the shared file.
                    cacheService.setCurrentFile(AUDIO_CACHE_FILE, false);
                }
            }

            // Merge this activity's own cache file into the shared one.
            if ("Audio465437_cache.dat".length() > 0) {
                // The loader is started only when this activity's cache file is neither loaded nor
                // the service's current file; the request carries the file name and
                // MERGE_AND_DELETE set to true.
                boolean loaded = AudioCacheService.isFileLoaded(cacheService, "Audio465437_cache.dat");
                if (!loaded) {
                    if (!("Audio465437_cache.dat".equals(cacheService.currentFile))) {
                        Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                        intent.putExtra("com.zalveto.afra.extra.FILENAME", "Audio465437_cache.dat");
                        intent.putExtra("com.zalveto.afra.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(intent);
                    }
                }
            }

            // Reconciles the list's cache entries now that the cache service is here.
            if (cacheSyncTask != null) {
                // The task from an earlier connection is cancelled before a new one starts, so the
                // newest connection drives the reconciliation.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The activity must be assigned before execute(), since doInBackground reads it at
            // once.
            cacheSyncTask.activity = Audio465437.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name ) {
            // pendingTask is dropped together with the binding flag, while audioCacheService keeps
            // its last value.
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Makes the current time flash while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been looked up; each tick shows or hides it and
            // flips blinkVisible for the next tick.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing; it reschedules itself only while
     * isPlaying() is true, so a pause ends the polling and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00; the bar itself receives -1, which SeekBar
                    // clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio465437.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    @Override
    public final void onTrackSelected( int position ) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        Audio465437.getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    public final void onCreateTrackMenu( ContextMenu menu, int position ) {
        if (playlist != null) {
            // An invalid position adds nothing, so the menu stays empty.
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_GROUP_GET_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone setting needs a phone radio; setTrackAsSound repeats this check before
                // acting.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
                // Each choice is offered only where its handler in onContextItemSelected acts.
                final CacheItem cacheItem = item != null && audioCacheService != null && audioCacheService.isCached(item.uri)
                        ? audioCacheService.getItem(item.uri) : null;
                // queued covers both QUEUED and DOWNLOADING, so a running download offers cancel
                // rather than a second download.
                final boolean queued = cacheItem != null
                        && (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING);
                final boolean saved = cacheItem != null && cacheItem.saved;
                // Download choices need a cacheable, non-live item that is neither queued nor
                // already saved.
                if (item != null && item.isCacheable() && !item.type.isLiveStream() && !queued && !saved) {
                    menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    menu.add(CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD, position, 0, R.string.audio_context_menu_queue_download);
                }
                if (queued) {
                    menu.add(CONTEXT_MENU_GROUP_CANCEL_QUEUED_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // current is true only when the service plays this list and the position is its
                // current index; isPlayingThisPlaylist checks audioService for null, so the calls
                // on it below are reached only with a bound service.
                final boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                // The current track while playing offers pause; every other case offers play.
                if (current && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                } else {
                    menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                // Reset is offered for the current track, or for any track with a stored position
                // above 0, for example one left at 1200 in an earlier session.
                if (current || (audioService != null && cacheItem != null && cacheItem.position > 0)) {
                    menu.add(CONTEXT_MENU_GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
                }
                if (saved) {
                    menu.add(CONTEXT_MENU_GROUP_DELETE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_from_cache);
                }
            }
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if (requestCode == ACTIVITY_REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continues only when both pending values were recorded by
                // requestWriteSettingsPermission.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio465437_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick( View v ) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and starts at the list's current index (0
                // without a list) with player type 0; without a bound service the tap does
                // nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.zalveto.afra.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zalveto.afra.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio465437.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Not playing this list: previous and next only move the highlighted track,
                    // without starting playback.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        switch (group) {
            case CONTEXT_MENU_GROUP_SHARE:
                // Sharing sends plain text built by buildNowPlayingText through ACTION_SEND; a
                // missing list or item shows a toast instead.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String audioUrl = buildNowPlayingText(audioItem);
                            // An empty result falls back to the listening text with this
                            // activity's title.
                            if (audioUrl.length() == 0) {
                                audioUrl = getString(R.string.listening_to, TitleResolver.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, audioUrl);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_DOWNLOAD:
                // Download now creates a PendingIntent that starts playback of this track once the
                // cache holds it; the play intent carries the position, playlist id, manager
                // prefix, optional title and a second PendingIntent that reloads PLAYLIST_FILE.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents that differ only in extras are matched by request code,
                        // so fresh codes from RequestCodeGenerator keep each request's extras from
                        // being replaced by an earlier one's under flags 0.
                        final int requestCodeLocal = RequestCodeGenerator.next();
                        final String title = audioItem.title;
                        // Intent that starts playback once the download is complete.
                        final Intent playIntent = new Intent("com.zalveto.afra.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zalveto.afra.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.zalveto.afra.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.zalveto.afra.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.zalveto.afra.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio465437_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zalveto.afra.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio465437_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.zalveto.afra.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntentLocal = PendingIntent.getService(this, requestCodeLocal, playIntent, 0);
                        if (pendingIntentLocal != null) {
                            // A bound cache service receives the call directly; otherwise an
                            // intent with the uri, AUTOPLAY true and the PendingIntent is sent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntentLocal);
                            } else {
                                Intent intent3 = new Intent("com.zalveto.afra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.zalveto.afra.extra.FROM_URI", audioItem.uri);
                                intent3.putExtra("com.zalveto.afra.extra.AUTOPLAY", true);
                                intent3.putExtra("com.zalveto.afra.extra.AUTOPLAY_INTENT", pendingIntentLocal);
                                startService(intent3);
                            }
                            Audio465437.getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD:
                // Queueing only adds the download without autoplay; live streams and uncacheable
                // items are ignored.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent intent3 = new Intent("com.zalveto.afra.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.zalveto.afra.extra.FROM_URI", audioItem.uri);
                            intent3.putExtra("com.zalveto.afra.extra.AUTOPLAY", false);
                            startService(intent3);
                            return true;
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_CANCEL_QUEUED_DOWNLOAD:
                // Cancelling needs the bound cache service and acts only on entries that are
                // QUEUED or DOWNLOADING; FileDownloader receives the uri, the current time and the
                // service's cache file name.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        final AudioCacheService service = audioCacheService;
                        final String fromUri = audioItem.uri;
                        if (service.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                            final CacheItem.Status status = service.cacheMap.getStatus(fromUri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.zalveto.afra.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.zalveto.afra.extra.FROM_URI", fromUri);
                                cancelIntent.putExtra("com.zalveto.afra.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.zalveto.afra.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_PLAY:
            // Both play groups start the chosen track through playTrack.
            case CONTEXT_MENU_GROUP_PLAY_NEW:
                this.playTrack(trackIndex);
                Audio465437.getEventName();
                this.getActivityTitleForAnalytics();
                return true;

            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop act only on the current track of the list the service is playing,
                // and drop the resume position first.
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            final Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent2);
                            return true;
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setContinuePlayback(false);
                            final Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent2);
                            return true;
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_RESET_POSITION:
                // Both paths need the audio service, even the one that only clears a stored
                // position.
                if (audioService == null || this.playlist == null) {
                    return true;
                }
                boolean changed = false;
                // For the current track of the playing list the player seeks to 0 and the stored
                // position is cleared; for any other track only the cache position is cleared. The
                // rows redraw only when something changed.
                if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                // Deletion goes directly to a bound cache service, otherwise as a DELETE intent
                // with the uri.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                            return true;
                        }
                        Intent intent4 = new Intent("com.zalveto.afra.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.zalveto.afra.extra.FROM_URI", audioItem.uri);
                        startService(intent4);
                        return true;
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_GET_INFO:
                // Records the item and shows the progress dialog; onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO then starts the actual fetch.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;

            // Setting a sound is a chain: write-settings permission (API 23 and above), then
            // storage permission, then setTrackAsSound. Each step resumes from pendingRequestCode
            // and pendingTrackIndex.
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                // Each sound choice starts the chain at the storage step when settings are already
                // writable, otherwise at the write-settings step.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }


    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio465437_activity_title);

        // The controls are inflated from a stub; if inflation gives nothing, the stub is hidden.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are cached for updatePlayPauseVisibility; the other controls are only
        // wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip relayout of itself when the adapter's items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Example: with the array holding A then Audio465437, and a package name matching this
        // class's package, the second entry matches and the index is 1; no match leaves -1.
        if (activityIndex == -1) {
            final String[] activityClasses = this.getResources().getStringArray(R.array.activity_000_classes);
            final String thisClassName = this.getClass().getName();
            final String appPrefix = this.getPackageName() + '.';
            int index = -1;
            int i = 0;
            for (final String activityClass : activityClasses) {
                final String fullActivityClassName = appPrefix + activityClass;
                if (thisClassName.equals(fullActivityClassName)) {
                    index = i;
                    break;
                }
                ++i;
            }
            activityIndex = index;
        }

        boolean showInfo = false;
        // A restored trackInfoItem means a fetch was running when the state was saved, so showInfo
        // becomes true even without a visible dialog; that later shortens the playlist cache age
        // to 0.
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACKINFO);
            showingTrackInfo = showInfo;
            lastHtml = savedInstanceState.getString(STATE_LASTBAD7HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTINGTRACKINFO);
            if (trackInfoItem != null) {
                showInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        final Intent intent = this.getIntent();
        // The requested autoplay track is consumed by the service connection or by
        // refreshPlaylistView, whichever finds both a list and a service first.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list, and the refresh animation is resumed if it is expanding.
        if (!Audio465437_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Expandable lists keep the refresh item in the options menu.
                needRefresh = true;

                // A cached playlist may be used for up to one day, unless track info is being restored.
                long maxAge = (!showingTrackInfo && !showInfo) ? MILLISECONDS_PER_DAY : 0;
                loadPlaylistFile(maxAge);
            } else {
                // A fixed list is built from four parallel resource arrays with the stored shuffle
                // and repeat modes and shown at once; the services pick it up when they connect.
                final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio465437/playlist_892959_367906_465437";
                playlistBuilder.source = Playlist.Builder.Source.LOCAL;
                final Resources res = this.getResources();
                final String[] items = res.getStringArray(R.array.Audio465437_track_files);
                final String[] titles = res.getStringArray(R.array.Audio465437_track_titles);
                final String[] descriptions = res.getStringArray(R.array.Audio465437_track_descriptions);
                final String[] types = res.getStringArray(R.array.Audio465437_track_types);
                playlistBuilder.setTracks(items, titles, descriptions, types);
                playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a running load the expandable flag is read again; after a
            // restore the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            if (Audio465437_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);

        AdManager.loadAds();

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the primary color from the toolbar theme.
        applyThemeColors(-1);

    }


    @Override
    protected Dialog onCreateDialog( int id ) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialog, int which ) {
                        // Both ways of closing clear showingTrackInfo, so a restart does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        // The task is cancelled and the dialog removed rather than dismissed, so
                        // the next showDialog builds and prepares it again and starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }


    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);

        AdManager.loadAds();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            final InfoTask infoTaskLocal = infoTask;
            infoTask = null;
            infoTaskLocal.cancel(true);
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Shows a fixed no-current-track message in every case.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and player state are saved before asking the manager to
                // expand again.
                savePlaybackState();
                expandPlaylist();
                Audio465437.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share: {
                // Prefers the service's now-playing text, skipping the R.string.no_track
                // placeholder, and appends the address of a URL item. With the player not ready it
                // falls back to this list's current item, then to the listening text with the
                // activity title.
                String audioUrl = "";
                if (audioService != null && audioService.isPlayerReady()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        audioUrl = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUrl()) {
                        if (audioUrl.length() > 0) {
                            audioUrl += " ";
                        }
                        audioUrl += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioUrl = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (audioUrl.length() == 0) {
                    audioUrl = getString(R.string.listening_to, TitleResolver.getTitle(this, activityIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioUrl);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so refreshPlaylistView can scroll back to the same row.
        savePlaybackState();

        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Only filled while showingTrackInfo is set; an empty title shows
                // track_has_no_title, and each other field shows its heading, divider and text
                // only when non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        final String title;
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = trackInfoTitle;
                        }
                        textView.setText(title);
                    }

                    final View heading = trackInfoView.findViewById(R.id.artist_heading);
                    final View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View heading2 = trackInfoView.findViewById(R.id.album_heading);
                    final View line2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading2 != null)
                            heading2.setVisibility(View.VISIBLE);
                        if (line2 != null)
                            line2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading2 != null)
                            heading2.setVisibility(View.GONE);
                        if (line2 != null)
                            line2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View heading3 = trackInfoView.findViewById(R.id.year_heading);
                    final View line3 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading3 != null)
                            heading3.setVisibility(View.VISIBLE);
                        if (line3 != null)
                            line3.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading3 != null)
                            heading3.setVisibility(View.GONE);
                        if (line3 != null)
                            line3.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading4 != null)
                            heading4.setVisibility(View.VISIBLE);
                        if (line4 != null)
                            line4.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading4 != null)
                            heading4.setVisibility(View.GONE);
                        if (line4 != null)
                            line4.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    final View heading5 = trackInfoView.findViewById(R.id.description_heading);
                    final View line5 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading5 != null)
                            heading5.setVisibility(View.VISIBLE);
                        if (line5 != null)
                            line5.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, once the ScrollView
                                // knows how tall its content is.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading5 != null)
                            heading5.setVisibility(View.GONE);
                        if (line5 != null)
                            line5.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Chooses the fetch by item kind: live streams use RemoteInfoTask only when the
                // uri differs from lastHtml, assets read a file descriptor through AssetInfoTask,
                // and all others go to TrackInfoFetchTask. Every path ends by removing this dialog
                // and showing DIALOG_TRACK_INFO or an error toast.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // An unchanged stream uri skips the network and shows the dialog with
                        // ShoutcastInfo.none().
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            // Results are posted through handler so dialog and field changes run
                            // on the main thread, whichever thread calls back.
                            RemoteInfoTask.Callback callback = new RemoteInfoTask.Callback() {
                                @Override
                                public final void onComplete( ShoutcastInfo result ) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public final void onFailure() {
                                    infoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                showToast(getString(R.string.error_unable_to_get_track_info));
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };

                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.none());
                        }
                        return;
                    }
                    trackInfoItem = item;
                    final TrackInfoFetchTask.Callback callback = new TrackInfoFetchTask.Callback() {
                        @Override
                        public final void onComplete( final AudioTrackInfo result ) {
                            // The task and item are cleared first, so a cancel arriving later
                            // finds nothing to cancel.
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        if (result != null) {
                                            trackInfoTitle = result.getTitle();
                                            trackInfoAlbum = result.getAlbum();
                                            trackInfoArtist = result.getArtist();
                                            trackInfoYear = result.getYear();
                                        } else {
                                            // Without a result the item's own title stands in and
                                            // the other tag fields are blanked.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onFailure() {
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showToast(getString(R.string.error_unable_to_get_track_info));
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        try {
                            final String fileName = item.uri;
                            // After a restore the playlist may still be loading.
                            final String folder = playlist != null ? playlist.folder : null;
                            String filenameInAssetFolder;
                            // Example: folder music and uri a.mp3 open music/a.mp3; a null or
                            // empty folder opens the uri as given.
                            if (folder == null || "".equals(folder)) {
                                filenameInAssetFolder = fileName;
                            } else {
                                filenameInAssetFolder = folder + "/" + fileName;
                            }
                            // openFd throws when the asset is missing or stored compressed; the
                            // catch reports the error and removes the dialog.
                            assetTask.execute(getAssets().openFd(filenameInAssetFolder));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showToast(getString(R.string.error_unable_to_get_track_info));
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    TrackInfoFetchTask infoFetch = new TrackInfoFetchTask(callback);
                    infoTask = infoFetch;
                    infoFetch.execute(item.uri);
                    return;
                }
                // Reached when no item is recorded, for example after a cancel: the dialog is
                // removed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            showToast(getString(R.string.error_unable_to_get_track_info));
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                break;
            }

            default:
                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        final MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleMode = shuffleModeMenuItem.getSubMenu();
            if (shuffleMode != null) {
                MenuItem item = shuffleMode.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatMode = repeatModeMenuItem.getSubMenu();
            if (repeatMode != null) {
                int id = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatModeEnum = getRepeatMode();
                switch (repeatModeEnum) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMode.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio465437_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(MILLISECONDS_PER_DAY);
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTINGTRACKINFO, trackInfoItem);
        }
        outState.putString(STATE_LASTBAD7HTML, lastHtml);
        outState.putBoolean(STATE_SHOWING_TRACKINFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // Player type 0 is sent with the bind request, as with the play intents.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent audioServiceIntent = new Intent("com.zalveto.afra.audio.action.START", null, this,
                    AudioService.class);
            audioServiceIntent.putExtra("com.zalveto.afra.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            // cacheBinding is set before binding so a second onStart before the connection does
            // not bind again.
            cacheBinding = true;
            final Intent cacheServiceIntent = new Intent("com.zalveto.afra.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // Started as well as bound, so that a running download outlives the screen's onStop.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track changes and errors
            // all reach AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.zalveto.afra.broadcast.STATE_CHANGED");
            filter.addAction("com.zalveto.afra.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalveto.afra.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalveto.afra.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalveto.afra.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalveto.afra.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalveto.afra.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from this activity's playlist
            // manager reach PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.zalveto.afra.Audio465437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalveto.afra.Audio465437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalveto.afra.Audio465437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalveto.afra.Audio465437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalveto.afra.Audio465437.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio465437_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Writes the cache, stored positions among it, in case the process ends before the service.
        startService(new Intent("com.zalveto.afra.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class)
                .putExtra("com.zalveto.afra.extra.ONLY_IF_CHANGED", true));
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding that has not connected yet, or whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next onStart and updatePlayerUi look them up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears any deferred start, so a returning screen does not
        // resume a stale animation.
        stopRefreshAnimation();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady( int vibrantColor, int primaryColor ) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout mediaControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlsView != null) {
                mediaControlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(primaryColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands a newly loaded list to the audio service while keeping its current track. If the
     * activity's list differs from the service's and the service's list is not isSameAs the new
     * one, nothing changes. Otherwise the new list's index is set to where the service's current
     * item sits, and the list takes over the player state.
     */
    private void applyPlaylistSwitch( Playlist newPlaylist ) {
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceListData = audioService.getPlaylist();
            if (serviceListData != null) {
                Playlist.ensureLoaded();
                final Playlist current = playlist;
                boolean isSameList = true;
                // Same instance counts as the same list without comparing fields; a null activity
                // list counts as different.
                if (current != serviceListData) {
                    if (current != null) {
                        // Different instances count as the same only when name, id, path, folder,
                        // modes, timestamp, items and shuffle order all match.
                        isSameList = ObjectUtils.areEqual(serviceListData.name, current.name)
                                && ObjectUtils.areEqual(serviceListData.id, current.id)
                                && ObjectUtils.areEqual(serviceListData.path, current.path)
                                && ObjectUtils.areEqual(serviceListData.folder, current.folder)
                                && ObjectUtils.areEqual(serviceListData.shuffleMode, current.shuffleMode)
                                && ObjectUtils.areEqual(serviceListData.updateMode, current.updateMode)
                                && ObjectUtils.areEqual(serviceListData.repeatMode, current.repeatMode)
                                && ObjectUtils.areEqual(serviceListData.timestamp, current.timestamp)
                                && ObjectUtils.areEqual(serviceListData.items, current.items)
                                && ObjectUtils.areEqual(serviceListData.shuffleOrder, current.shuffleOrder);
                    } else {
                        isSameList = false;
                    }
                }

                if (!isSameList) {
                    if (!serviceListData.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackIdx = serviceListData.getCurrentIndex();
                    // The index is searched again when the service list has no current index, or
                    // its item there is not the service's current item.
                    if (currentTrackIdx == -1
                            || !AudioItem.areSame(serviceListData.getItem(currentTrackIdx), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist, first by item, then by URI.
                        final AudioItem currentItem = audioService.getCurrentItem();
                        currentTrackIdx = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                final int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        currentTrackIdx = i;
                                        break;
                                    }
                                }
                            }
                            if (currentTrackIdx == -1) {
                                final String currentUri = currentItem.uri;
                                if (newPlaylist.items != null && currentUri != null) {
                                    final int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            currentTrackIdx = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    final boolean selectTrack = newPlaylist.isValidIndex(currentTrackIdx);
                    if (selectTrack) {
                        newPlaylist.setCurrentIndex(currentTrackIdx);
                    }

                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list at all, in which case the new list is
            // handed over without the matching above.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Resets every info dialog field and the scroll offset.
     */
    void clearTrackInfo() {
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clearing the field lets the next onStart register a fresh receiver.
     */
    void unregisterAudioServiceListener() {
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
    }

    void updateOptionsMenu() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, disables ringtone choices.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 means take the text color of the toolbar theme; any other value is used directly.
     * accentColor comes from the theme's secondary color when a toolbar theme exists, otherwise it
     * equals primaryColor. Play, pause, prev, next and the texts get primaryColor; shuffle and
     * repeat get accentColor.
     */
    private void applyThemeColors( int newPrimaryColor ) {
        int defaultTheme;

        if (newPrimaryColor == -1) {
            // With no toolbar theme attribute and -1 given, primaryColor keeps its previous value.
            defaultTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                newPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, defaultTheme));
                this.primaryColor = newPrimaryColor;
            }
        } else {
            this.primaryColor = newPrimaryColor;
        }

        accentColor = primaryColor;
        defaultTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (defaultTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, defaultTheme), primaryColor);
        }

        {
            ImageView view;

            view = (ImageView) findViewById(R.id.play);
            if (view != null) {
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.pause);
            if (view != null) {
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }

            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }

            textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }

            view = (ImageView) findViewById(R.id.prev);
            if (view != null) {
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.next);
            if (view != null) {
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.indicator_shuffle);
            if (view != null) {
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.indicator_repeat);
            if (view != null) {
                view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(primaryColor);
            }
        }
    }

    /**
     * Stores the request before prompting, because the answer arrives later in
     * onRequestPermissionsResult. When the permission is already granted, the sound is set at once
     * and both pending values are cleared.
     */
    private void ensureStoragePermission( int requestCode, int trackIndex ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, as after an earlier denial, an explanation
            // comes first; OK requests with pendingRequestCode, any other button or a cancel drops
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialog, int which ) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio465437.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                final String dialogText = getString(R.string.file_save_permission_request);
                showPermissionDialog(dialogText, listener, cancelListener);
            } else {
                // requestCode equals pendingRequestCode here, so onRequestPermissionsResult
                // receives the sound type back as its code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the sound is set at once, with the track index given rather than
            // the stored one.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains, then opens the system write-settings screen for this package; the answer comes
     * back to onActivityResult under ACTIVITY_REQUEST_CODE_WRITE_SETTINGS. Declining or cancelling
     * the explanation clears the pending request.
     */
    private void requestWriteSettingsPermission( int requestCode, int trackIndex ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick( DialogInterface dialog, int which ) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package data limits the settings screen to this app's own switch.
                        intent.setData(Uri.parse("package:com.zalveto.afra"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel( DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One listener serves OK and Cancel, telling them apart by which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE); the cancel listener covers closing with back or outside touch.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener ) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: storage mounted for writing, a playlist, a valid index, not a live stream,
     * and telephony when a ringtone is asked for; each failure shows its own toast. Then
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound( int trackIndex, int soundType ) {
        // Read-only mounted storage fails this check, unlike in CacheSyncTask, because setting a
        // sound needs write access.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zalveto.afra.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zalveto.afra.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.zalveto.afra.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException; callers
     * pass only those three RingtoneManager constants.
     */
    private String getSoundTypeName( int soundType ) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Asks the manager to load PLAYLIST_FILE if it is not older than maxCacheTime; the answer
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistFile( final long maxCacheTime ) {
        final Intent intent = new Intent("com.zalveto.afra.Audio465437.PlaylistManager.action.LOAD", null, this,
                Audio465437_PlaylistManager.class);
        intent.putExtra("com.zalveto.afra.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.zalveto.afra.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheTime);
        this.startService(intent);
    }

    /**
     * Registers an empty list with this activity's playlist id and current modes as the manager's
     * current list, then sends the four resource array ids and PLAYLIST_FILE with saving after
     * expansion; PLAYLIST_EXPANDED brings the result back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zalveto.afra.Audio465437.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio465437_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audio465437/playlist_892959_367906_465437";
        playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio465437_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.zalveto.afra.PlaylistManager.extra.FILES_RES_ID", R.array.Audio465437_track_files);
        intent.putExtra("com.zalveto.afra.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio465437_track_titles);
        intent.putExtra("com.zalveto.afra.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio465437_track_descriptions);
        intent.putExtra("com.zalveto.afra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio465437_track_types);
        intent.putExtra("com.zalveto.afra.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.zalveto.afra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zalveto.afra.Audio465437.PlaylistManager.action.SAVE", null, this,
                Audio465437_PlaylistManager.class);
        intent.putExtra("com.zalveto.afra.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The list is placed with the manager first because the save intent names only the file.
        Audio465437_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the current index, then starts the play action for that position only when the
     * adapter's list has an item there and the service is bound; the title view is dropped so
     * setTrackTitle looks it up again.
     */
    private void playTrack( int position ) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Assumes recyclerView exists, which onCreate ensures before any track can be chosen.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selected = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalveto.afra.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // Without a live binding the play intent is also used to bind; the connection callback
            // then refreshes the controls, so this path returns early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current list, scrolls to the saved
     * listIndex, then handles a pending autoplay or refresh only while the service is stopped or
     * paused on another list. Example: autoPlayTrack 2 while the service plays this list leaves
     * playback alone but still clears autoPlayTrack.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                final boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending, refreshPending is left as it is.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zalveto.afra.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws IllegalArgumentException for a stored
     * name that is not a constant. The playlist and service fallbacks run only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, in this activity's
     * preferences, plus the player state and current index when a list exists; commit writes
     * synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service whose list isSameAs this one; most playback-dependent UI
     * checks go through it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * SEQUENTIAL is drawn in accentColor and SHUFFLE in primaryColor; SHUFFLE keeps whatever
     * drawable the button already has.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode mode ) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF ends in accentColor, ONE_TRACK and
     * ALL_TRACKS end in primaryColor.
     */
    private void updateRepeatIcon( Playlist.RepeatMode mode ) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to this list and the service's list, reshuffling on SHUFFLE, then redraws
     * the icon, stores PLAYLIST_MODE and toasts a non-empty message.
     */
    private void applyShuffleMode( Playlist.ShuffleMode mode, String message ) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse this playlist's shuffle order when it fits the service's playlist.
                boolean copied = false;
                if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // Copied when the sizes match, for example a 12-entry order for a 12-item
                    // service list, or when the service list is empty; a new ArrayList keeps the
                    // two orders independent afterwards.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and this list, redraws the icon, stores REPEAT_MODE and toasts
     * a non-empty message; a null message, as from the options menu, shows nothing.
     */
    private void applyRepeatMode( Playlist.RepeatMode mode, String message ) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause shows only while playing and the service plays this list; exactly one of the two
     * buttons is visible afterwards.
     */
    private void updatePlayPauseVisibility( boolean playing ) {
        final boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the controls from the service. For this list's playback it sets the range,
     * position, times and title, and restarts the one-second updater while playing; otherwise it
     * disables the bar, resets times to 0:00, shows the no_track title and stops blinking. Without
     * a seekbar in the layout nothing happens.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPlayerReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text was set, or the
                    // placeholder is showing, so an error message set earlier survives.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
                        // Only user drags seek, and only while this list is playing; the time text
                        // follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar bar ) {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar bar ) {
                    }
                });
                // The early return skips the reset below, which is meant for a service playing
                // another list or none.
                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the bar and time text without disabling the bar, as on a Stopped broadcast.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText( String text ) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText( String text ) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no title view exists, so a later lookup or a restore can
     * still show it.
     */
    private void setTrackTitle( String text ) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The running flag keeps repeated Paused events from posting the blink callback twice.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Needs the time view looked up; it cancels the pending tick and leaves the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty or null messages are ignored; the shared Toast has its text replaced and is shown
     * again.
     */
    private void showToast( String msg ) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null string that differs from lastHtml; with lastHtml null every non-null
     * string counts as new.
     */
    private boolean hasNewHtml( String html ) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Posts to the main thread: removes the progress dialog, appends the stream's song title after
     * two line separators when present, builds the status and listener lines, blanks artist, album
     * and year, then shows the info dialog. Example: item title R and song S give R, two
     * separators, then S.
     */
    void showTrackInfo( final AudioItem item, final ShoutcastInfo info ) {

        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String br = System.getProperty("line.separator");
                    String shoutcastInfo = "";
                    // ShoutcastInfo.none() is recognised by identity and treated like a missing
                    // result: only the item title is shown.
                    if (info != null && info != ShoutcastInfo.none()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status shows as online, 0 as offline.
                        final String statusStr = info.status != 0 ? Audio465437.this.getString(R.string.metadata_status_online) : Audio465437.this.getString(R.string.metadata_status_offline);
                        shoutcastInfo = statusStr + br + Audio465437.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br + Audio465437.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + br + Audio465437.this.getString(R.string.metadata_max_listeners, info.maxListeners) + br + Audio465437.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ignores every broadcast while the service plays another list. STATE_CHANGED adjusts buttons,
     * blinking and progress per state and redraws the rows; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zalveto.afra.broadcast.STATE_CHANGED".equals(action)) {
                final String serviceStateStr = intent.getStringExtra("com.zalveto.afra.extra.STATE");
                intent.getIntExtra("com.zalveto.afra.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a State name.
                final AudioService.State serviceState = AudioService.State.valueOf(serviceStateStr);
                switch (serviceState) {
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // A stopped track blanks a real title but leaves the no_track placeholder
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;

            } else if ("com.zalveto.afra.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int currentPosition = intent.getIntExtra("com.zalveto.afra.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                return;

            } else if ("com.zalveto.afra.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlaying = intent.getStringExtra("com.zalveto.afra.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    setTrackTitle(getString(R.string.no_track));
                } else {
                    // While stopped, a real title already shown is blanked instead of replaced, so
                    // a late text update does not bring back a track that ended.
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                            return;
                        }
                    }
                    setTrackTitle(nowPlaying);
                }
                return;

            } else if ("com.zalveto.afra.broadcast.TRACK_CHANGED".equals(action)) {
                return;

            } else if ("com.zalveto.afra.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.zalveto.afra.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;

            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED replace the list with the manager's, keep the stored modes, pass it
     * through applyPlaylistSwitch, refresh the rows and icons, and hand it to the service when the
     * service had no list or the previous one. LOADED also saves the list and refreshes the
     * player; EXPANDED stops the animation. NOT_LOADED starts an expansion; ERROR_EXPANDING stops
     * the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean updatePlayer = false;

            if ("com.zalveto.afra.Audio465437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list shown until now.
                updatePlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio465437_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored modes override those in the loaded file, so choices made since
                    // the last save win.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistSwitch(playlist);
                    refreshPlaylistView();

                    updateModeIcons();
                    // Saved right away so the next loadPlaylistFile finds a fresh file.
                    savePlaylist();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    // A paused service on this list makes the time flash again after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
                return;

            } else if ("com.zalveto.afra.Audio465437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;

            } else if ("com.zalveto.afra.Audio465437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updatePlayer = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio465437_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistSwitch(playlist);
                    refreshPlaylistView();

                    updateModeIcons();

                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;

            } else if ("com.zalveto.afra.Audio465437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zalveto.afra.Audio465437.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.zalveto.afra.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the status is not a PlaylistStatus name; a missing
                    // status is skipped by the check above.
                    final PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;

                        default:
                            return;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalveto.afra.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zalveto.afra.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }

}

/*
 * Android service that keeps the in-memory audio cache map for one named cache file and drives the
 * loader, saver, downloader and updater services that act on it. Requests arrive as start intents
 * or as direct calls through the binder. Each piece of work is handed to another service by
 * intent, and its outcome comes back as a local broadcast to one of four inner receivers. Those
 * receivers update the map and the in-flight markers (loadingFile, savingFile, pendingDownloads,
 * activeDownloads), then re-broadcast an AudioCache event to the rest of the app. A static
 * registry maps cache file names to maps; the saver is given only a file name, and the map is
 * registered under that name just before it starts. onCreate must run before anything broadcasts,
 * because it sets the broadcast manager and the storage directory.
 */
package com.zalveto.afra;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
	/**
	 * Name of the cache file whose map is held in cacheMap; empty means none. Receivers compare
	 * result file names against it to decide whether a result belongs to the map in use.
	 */
	String currentFile = "";
	
	/**
	 * Name of the file whose load is in flight. loadFile refuses to start a second load of the
	 * same name, and the loader results clear it. It is null until onCreate sets it to empty.
	 */
	private String loadingFile;
	/**
	 * Name of the file whose save is in flight. startSaving drops a second request for the same
	 * name rather than queueing it. Saver results clear it.
	 */
	private String savingFile;
	/**
	 * When non-empty, the saver receiver loads this file once the running save ends, whatever the
	 * outcome. loadFile clears it when it starts loading the same name.
	 */
	private String queuedFile = "";
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Number of downloads holding the foreground notification. downloadFile raises it, and the
	 * receivers lower it and clamp it at zero. At zero they save if dirty and remove the
	 * notification.
	 */
	private int activeDownloads;
	/**
	 * Keys whose download is under way. The set is created on first use and reset to null whenever
	 * it empties, so every reader goes through the null-safe isPendingDownload.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Wall-clock milliseconds compared by isDirty: the last change to the map, and the last save
	 * that reported SAVED.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;
	
	@Nullable 
	private NotificationManager notificationManager;
	
	@Nullable 
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Shared by every instance of the service and created lazily on the first put. A
	 * ConcurrentHashMap is used because other components reach it through the static accessors.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;
	
	/**
	 * Maps report the outcome of deleting a cached file here. The outcome is turned into a DELETED
	 * broadcast on success, or an ERROR broadcast carrying the path on failure.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDelete(final String key, final String path, final boolean success) {
			if (success) {
				sendDeletedBroadcast(key, path);
			} else {
				sendErrorBroadcast(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Declared after deleteListener so that field is already set when this initializer runs. The
	 * status listener is attached later, in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	
	/**
	 * Optional outside listener. statusChangeListener calls it after broadcasting, when it is
	 * non-null.
	 */
	private AudioCacheControl.StatusListener statusListener;
	
	/**
	 * Installed on every map this service adopts. It stamps lastUpdateTime so that isDirty sees
	 * the change, then broadcasts STATUS_CHANGE with the status name.
	 */
	private AudioCacheControl.StatusListener statusChangeListener = new AudioCacheControl.StatusListener() {
		@Override
		public final void onStatusChanged(@NonNull String key, @NonNull CacheItem.Status status) {
			AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
			AudioCacheService.this.sendStatusChangeBroadcast(key, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Returns null for a null or empty name, and before anything has been registered.
	 */
	@Nullable
	public static AudioCacheMap getCacheMap(@Nullable String file) {
		if (file != null && file.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(file);
		}
		return null;
	}
	
	/**
	 * A null map removes the entry instead of storing it, which matters because ConcurrentHashMap
	 * rejects null values. A null or empty name is ignored.
	 */
	public static void putCacheMap(@Nullable String file, @Nullable AudioCacheMap map) {
		if (file == null || file.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
		}
		if (cacheMaps != null) {
			if (map != null) {
				cacheMaps.put(file, map);
			} else {
				cacheMaps.remove(file);
			}
		}
	}
	
	/**
	 * Saves the current file only when isDirty reports a change since the last successful save.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			startSaving(currentFile, cacheMap);
		}
	}
	
	/**
	 * Saves without checking isDirty.
	 */
	final void saveFile(@Nullable String file) {
		startSaving(file, cacheMap);
	}
	
	/**
	 * Does nothing for a null or empty name, a null map, or a save of the same file that is
	 * already running.
	 */
	private void startSaving(@Nullable String file, @Nullable AudioCacheMap cacheMap) {
		if (file == null || file.length() <= 0 || cacheMap == null
                || file.equals(savingFile)) {
			return;
		}

		final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is registered under that name before
        // the saver starts.
        putCacheMap(file, cacheMap);

		saverIntent.putExtra("com.zalveto.afra.extra.FILENAME", file);
			
		// Set before starting the saver so that the SAVED, CANCELLED or ERROR result can be
		// matched against it.
		savingFile = file;
		// On Android O and later, a service started this way must call startForeground soon after
		// it starts.
		ContextCompat.startForegroundService(this, saverIntent);
	}
	
	/**
	 * Persists a "notfound_" flag for the file name in private preferences. apply writes it
	 * asynchronously. A null or empty name is ignored.
	 */
	private static void markNotFound(@NonNull Context context, @Nullable String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the same "notfound_" key that markNotFound writes.
	 */
	static boolean isNotFound(@NonNull Context context, @NonNull String file) {
		// False when never set or when the file name is empty.
		boolean notFound = false;
		if (file.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				notFound = sp.getBoolean("notfound_" + file, false);
			}
		}
		return notFound;
	}
	
	// The map changed after it was last saved
	private boolean isDirty() {
		// lastUpdateTime is stamped on every status change and load, the map's positionTime on
		// every stored position, and lastSaveTime only when the tracked save reports SAVED. For
		// example, an update at 1000 ms and a save at 900 ms count as dirty. Both stamped in the
		// same millisecond do not, because the test is strict.
		return (Math.max(lastUpdateTime, cacheMap != null ? cacheMap.positionTime : 0) > lastSaveTime);
	}

	/**
	 * Starts the loader unless the name is null, empty or already loading. The loader answers with
	 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, which AudioCacheLoaderReceiver matches against
	 * loadingFile.
	 */
	final void loadFile(@Nullable String file) {
		if (file == null || file.length() <= 0 || file.equals(loadingFile)) {
			return;
		}

		final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.zalveto.afra.extra.FILENAME", file);
		loadingFile = file;
		
		startService(loaderIntent);
		
		if (file.equals(queuedFile)) {
			queuedFile = "";
		}
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance, so clients call its methods
	 * directly.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * The order matters here. The broadcast manager must exist before the receivers register, and
	 * the cache directory must be set before any map resolves paths.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final File externalFiles = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable. In that case the
        // cache lives under internal storage.
        AudioCacheMap.setDirectory(new File(externalFiles != null ? externalFiles : getFilesDir(), "audio_cache"));

        // Android O and later require a channel for notifications. Its id "audio_cache" must match
        // the one used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Prevents display of dots on app icon in launcher
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder with a fresh one, so the status
        // listener is never attached to the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
        	cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusChangeListener;

		// Each receiver is registered only while its field is null. onDestroy unregisters it and
		// nulls the field.
		if (downloaderReceiver == null) {
			final IntentFilter downloaderIntentFilter = new IntentFilter("com.zalveto.afra.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.zalveto.afra.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.zalveto.afra.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.zalveto.afra.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.zalveto.afra.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}
		
		if (saverReceiver == null) {
			final IntentFilter saverIntentFilter = new IntentFilter("com.zalveto.afra.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.zalveto.afra.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.zalveto.afra.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// Starts with no save in flight, so a stale result is not matched.
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			final IntentFilter loaderIntentFilter = new IntentFilter("com.zalveto.afra.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.zalveto.afra.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.zalveto.afra.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.zalveto.afra.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFile = "";
			}
		}
		
		if (updaterReceiver == null) {
			final IntentFilter updaterIntentFilter = new IntentFilter("com.zalveto.afra.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.zalveto.afra.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.zalveto.afra.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so that no result can reach the service while it is being
	 * torn down.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Must run before cacheMap is nulled below, because saveIfChanged reads the map and hands
		// it to the saver.
		saveIfChanged();
		
		// Detaches the listeners so that a map still held in the static registry no longer calls
		// back into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		
		cacheMap = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
	 * file name is given. DOWNLOAD and DELETE take the URL in FROM_URI.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int startFlags, final int startId) {
		final String intentAction = intent.getAction();
		
		if (intentAction.equals("com.zalveto.afra.AudioCache.action.START")) {
		} else if (intentAction.equals("com.zalveto.afra.AudioCache.action.SAVE_CACHE")) {
			String saveFile = intent.getStringExtra("com.zalveto.afra.extra.FILENAME");
			if ((saveFile == null || saveFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
				saveFile = currentFile;
			}
			// ONLY_IF_CHANGED defaults to false, so by default a save runs even when nothing
			// changed.
			boolean onlyIfChanged = intent.getBooleanExtra("com.zalveto.afra.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isDirty()) {
				saveFile(saveFile);
			}
			
		} else if (intentAction.equals("com.zalveto.afra.AudioCache.action.LOAD_CACHE")) {
			String loadFile = intent.getStringExtra("com.zalveto.afra.extra.FILENAME");
			if ((loadFile == null || loadFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
				loadFile = currentFile;
			}
			loadFile(loadFile);
		} else if (intentAction.equals("com.zalveto.afra.AudioCache.action.SET_ITEM")) {
		} else if (intentAction.equals("com.zalveto.afra.AudioCache.action.DOWNLOAD")) {
			String afraUrl = intent.getStringExtra("com.zalveto.afra.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.zalveto.afra.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.zalveto.afra.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalveto.afra.extra.AUTOPLAY_INTENT");
			
			downloadFile(afraUrl, overwrite, autoplay, autoplayIntent);
		} else if (intentAction.equals("com.zalveto.afra.AudioCache.action.DELETE")) {
			String afraUrl = intent.getStringExtra("com.zalveto.afra.extra.FROM_URI");
			delete(afraUrl);
		}

		// The system will not recreate the service after killing it unless new start intents are
		// pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again later.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}
	
	/**
	 * With no registered map for the name, it registers an empty map for that file and starts
	 * loading it. With a registered map, it adopts that map. When setQueued is true and the
	 * registered map differs from the one in use, entries from the map in use are merged into it
	 * first.
	 */
	final void setCurrentFile(@NonNull String file, boolean setQueued) {
		AudioCacheMap map = getCacheMap(file);
		if (map == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusChangeListener;
			putCacheMap(file, cacheMap);
			loadFile(file);
		} else {
			map.deleteListener = deleteListener;
			map.statusListener = statusChangeListener;
			
			// Skips the merge when both references are the same map, so a map is never merged into
			// itself.
			if (setQueued && cacheMap != null && map != cacheMap) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		
		currentFile = file;
	}

	/**
	 * These setters forward to the current map and do nothing once onDestroy has nulled it.
	 */
	public final void setProgress(@NonNull String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setStatus(@NonNull String key, @NonNull CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}
	
	public final void setPosition(@NonNull String key, int position) {
		if (cacheMap != null) {
			cacheMap.setPosition(key, position);
		}
	}

	public final void setKeep(@NonNull String key, boolean keep) {
		if (cacheMap != null) {
			cacheMap.setKeep(key, keep);
		}
	}
	
    /**
     * Null-safe: it returns false for a null key and while the set is null.
     */
    final boolean isPendingDownload(@Nullable String key) {
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}
	
	private void addPendingDownload(@NonNull String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Downloads without overwrite, autoplay or an autoplay intent.
	 */
	public final boolean download(@NonNull String key) {
		return downloadFile(key, false, false, null);
	}
	
	/**
	 * Returns true when the key is already pending, when the cached file already exists on disk,
	 * or when a new download was started. Returns false with no map, with an empty key, or while
	 * caching is disabled.
	 */
	public final boolean downloadFile(@Nullable String key, boolean overWrite, boolean autoplay, @Nullable PendingIntent autoplayIntent) {
		if (isPendingDownload(key)) {
			return true;
		}

		if (cacheMap == null || key == null || key.length() <= 0) {
			return false;
		}
		
		// A cached entry whose file is missing on disk falls through and is downloaded again.
		if (!overWrite && cacheMap.isCachedFile(key)) {
			String path = cacheMap.getCachedPath(key);
			File file = new File(path);
			if (file.exists()) {
				cacheMap.setStatus(key, CacheItem.Status.READY);
				
				final Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.zalveto.afra.AudioCache.broadcast.ALREADY_IN_CACHE");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadedIntent.putExtra("com.zalveto.afra.extra.FROM_URI", key);
				downloadedIntent.putExtra("com.zalveto.afra.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(downloadedIntent);
				return true;
			}
		}
		if (!CacheSettings.isEnabled()) {
			return false;
		}
		
		// The builder is shared across downloads, so the text left over from the previous file's
		// progress is cleared here.
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Every call that queues a download raises activeDownloads. The receivers lower it on
		// DOWNLOADED, CANCELLED or ERROR and drop the notification at zero.
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
		
		cacheMap.setStatus(key, CacheItem.Status.QUEUED);
		
		// The result of mkdirs is ignored; the directory may already exist.
		File dir = new File(cacheMap.getDirectory());
		dir.mkdirs();
		
		// The entry gets a temporary path first. The destination sent to the downloader is
		// whatever getCachedPath returns for the key after that.
		String to = cacheMap.createTempPath(key);
		cacheMap.setPath(key, to);
		
		final Intent downloaderIntent = new Intent(this, FileDownloader.class);
		downloaderIntent.putExtra("com.zalveto.afra.extra.FROM_URI", key);
		downloaderIntent.putExtra("com.zalveto.afra.extra.TO_PATH", cacheMap.getCachedPath(key));
		downloaderIntent.putExtra("com.zalveto.afra.extra.ACCEPT_HEADER", "audio/*");
		downloaderIntent.putExtra("com.zalveto.afra.extra.AUTOPLAY", autoplay);
		// Lets the receivers tell whether the result belongs to the map in use, or must be
		// recorded in another cache file through the updater.
		downloaderIntent.putExtra("com.zalveto.afra.extra.AUDIO_CACHE_FILENAME", currentFile);
		downloaderIntent.putExtra("com.zalveto.afra.extra.TIMESTAMP", System.currentTimeMillis());
		
		if (autoplayIntent != null) {
			downloaderIntent.putExtra("com.zalveto.afra.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		
		downloaderIntent.putExtra("com.zalveto.afra.extra.OVERWRITE", false);
		
		// The downloader is told to reject HTML responses.
		ArrayList<String> unacceptable_mime_types = new ArrayList<>();
		unacceptable_mime_types.add("text/html");
		downloaderIntent.putStringArrayListExtra("com.zalveto.afra.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
        
        startService(downloaderIntent);
		
		addPendingDownload(key);
		
		return true;
	}
	
	/**
	 * Returns false with no map, with an empty key, while caching is disabled, or when the key is
	 * not a cached file. When the file exists, deletion runs in DeleteFileTask and the entry is
	 * reset only on success. When the file is already gone, the entry is reset at once and no
	 * broadcast is sent.
	 */
	public final boolean delete(@Nullable String key) {
		if (cacheMap == null || key == null || key.length() <= 0) {
			return false;
		}
		
		if (CacheSettings.isEnabled() && cacheMap.isCachedFile(key)) {
			final String toPath = cacheMap.getCachedPath(key);
			
			if (toPath != null && toPath.length() > 0) {
				File toFile = new File(toPath);
				if (toFile.exists()) {
					new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
						@Override
						public final void onResult(boolean status) {
							if (status) {
								cacheMap.setKeep(key, false);
								cacheMap.setStatus(key, CacheItem.Status.READY);
		                        sendDeletedBroadcast(key, toPath);
							} else {
								sendErrorBroadcast(key, getString(R.string.unable_to_delete_file, toPath));
							}
						}
					}).execute(toPath);
				} else {
					cacheMap.setKeep(key, false);
					cacheMap.setStatus(key, CacheItem.Status.READY);
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The query methods below return false or an empty result when the map has been nulled by
	 * onDestroy.
	 */
	public final boolean isCached(@NonNull String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		} else {
			return false;
		}
	}

	public final boolean isCachedFile(String url) {
		if (cacheMap != null) {
			return cacheMap.isCachedFile(url);
		} else {
			return false;
		}
	}

	@Nullable
	public final CacheItem getItem(@NonNull String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		} else {
			// Returns an empty item instead of null when there is no map.
			return CacheItem.empty();
		}
	}
	
	/**
	 * The path of a file named in a cache entry, in the cache directory.
	 */
	public final String getFilePath(@NonNull String filename) {
		// Joins the name onto the static cache directory that onCreate sets.
		return new File(AudioCacheMap.getDirectory(), filename).getAbsolutePath();
	}

	/**
	 * A file counts as loaded when a map is registered under its name, or when it was merged
	 * away or never found.
	 */
	static boolean isFileLoaded(@NonNull AudioCacheService service, @NonNull String file) {
		return getCacheMap(file) != null || isNotFound(service, file);
	}

	/**
	 * Returns an empty string when there is no map.
	 */
	public final String getCachedPath(@NonNull String url) {
		if (cacheMap != null) {
			return cacheMap.getCachedPath(url);
		} else {
			return "";
		}
	}
	
	/**
	 * Built lazily and reused for every download notification. setOnlyAlertOnce keeps the frequent
	 * progress updates from alerting again.
	 */
	@NonNull
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = 	new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
		    .setContentTitle(getString(R.string.status_downloading))
		    .setCategory(Notification.CATEGORY_SERVICE)
		    .setSmallIcon(android.R.drawable.stat_sys_download)
		    .setTicker("")
		    .setOnlyAlertOnce(true)
		    .setOngoing(true)
		    .setShowWhen(false);
		}
		return notificationBuilder;
	}
	

	/**
	 * A download result is applied to the map in use when the download was started for the current
	 * file, or when its key is already in the current map. Each intent has one action, so only one
	 * of the separate blocks below runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String intentAction = intent.getAction();

			final String audioCacheFile = intent.getStringExtra("com.zalveto.afra.extra.AUDIO_CACHE_FILENAME");
			// Compares the file name that downloadFile put in the intent with the current file.
			final boolean isCurrentCache = (audioCacheFile != null && audioCacheFile.equals(currentFile));
			
			if ("com.zalveto.afra.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
				final String key = intent.getStringExtra("com.zalveto.afra.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (!isCurrentCache && !cacheMap.isCached(key)) {
					return;
				}
				final String to = intent.getStringExtra("com.zalveto.afra.extra.TO_PATH");

				cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
				
				// Also records keys that are downloading but were started elsewhere, so their
				// DOWNLOADED, CANCELLED or ERROR result takes the pending-download path.
				addPendingDownload(key);

				final Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.zalveto.afra.AudioCache.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("com.zalveto.afra.extra.FROM_URI", key);
				downloadingIntent.putExtra("com.zalveto.afra.extra.TO_PATH", to);
				broadcastManager.sendBroadcast(downloadingIntent);
			}
			
			if ("com.zalveto.afra.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
				final String key = intent.getStringExtra("com.zalveto.afra.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (isCurrentCache || cacheMap.isCached(key)) {
					final String to = intent.getStringExtra("com.zalveto.afra.extra.TO_PATH");
					
					cacheMap.setKeep(key, true);
					cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
					
					// The autoplay intent fires only after the entry is marked DOWNLOADED. A
					// cancelled PendingIntent is ignored.
					if (intent.getBooleanExtra("com.zalveto.afra.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalveto.afra.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					
					// Decided before the key is removed below, because removing it would make
					// isPendingDownload return false.
					boolean decrementDownloads = (isCurrentCache || isPendingDownload(key));
					
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					
					sendDownloadedBroadcast(key, to);
					
					if (decrementDownloads) {
						--activeDownloads;
						// At zero, it saves if dirty, and stopForeground(true) removes the
						// download notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;

		                    saveIfChanged();
		                    stopForeground(true);
						}
					}
				}
				
				// Downloads for another cache file go to AudioCacheUpdater with the original
				// extras plus KEY and PATH. Its SAVED, CANCELLED or ERROR result returns to
				// AudioCacheUpdaterReceiver. A key that is also in the current map takes both
				// paths.
				if (!isCurrentCache) {
					// The download belongs to another cache file: let the updater record it there
					String saveFile = intent.getStringExtra("com.zalveto.afra.extra.AUDIO_CACHE_FILENAME");
					String from = intent.getStringExtra("com.zalveto.afra.extra.FROM_URI");
					String to = intent.getStringExtra("com.zalveto.afra.extra.TO_PATH");
					
					if (saveFile != null && !saveFile.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
				        Intent updaterIntent = new Intent("com.zalveto.afra.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
				        if (intent != null) {
				            updaterIntent.putExtras(intent.getExtras());
				        }
						updaterIntent.putExtra("com.zalveto.afra.extra.AUDIO_CACHE_FILENAME", saveFile);
						updaterIntent.putExtra("com.zalveto.afra.extra.KEY", from);
						updaterIntent.putExtra("com.zalveto.afra.extra.PATH", to);
					    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
				
			}
			
			if ("com.zalveto.afra.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
				final String key = intent.getStringExtra("com.zalveto.afra.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				if (!isCurrentCache && !cacheMap.isCached(key)) {
					return;
				}
				long progressBytes = intent.getLongExtra("com.zalveto.afra.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.zalveto.afra.extra.TOTAL_BYTES", 0);
				final String to = intent.getStringExtra("com.zalveto.afra.extra.TO_PATH");

				// Show only the file name, without its directory
				String filename = "";
				if (to != null) {
					filename = to;
					// Keeps only the part after the last separator. A backslash is used only when
					// there is no slash, so "/a/b/c.mp3" gives "c.mp3" and "x\\y.mp3" gives
					// "y.mp3".
					int index = filename.lastIndexOf('/');
					if (index < 0) {
						index = filename.lastIndexOf('\\');
					}
					if (index >= 0) {
						filename = filename.substring(index + 1);
					}
				}
				
				Notification notification =  getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			
			if ("com.zalveto.afra.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
				final String key = intent.getStringExtra("com.zalveto.afra.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				// A pending download of another cache file still ends here.
				if (!isCurrentCache && !cacheMap.isCached(key) && !isPendingDownload(key)) {
					return;
				}
				// The status is written only for entries of the current map, but the download
				// counters below still come down for a pending key.
				if (isCurrentCache || cacheMap.isCached(key)) {
					cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
				}
				
				if (isCurrentCache || isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

	                    saveIfChanged();
	                    stopForeground(true);
					}
				}
			}
			
			if ("com.zalveto.afra.FileDownloader.broadcast.ERROR".equals(intentAction)) {
				final String key = intent.getStringExtra("com.zalveto.afra.extra.FROM_URI");
				if (key == null || key.length() <= 0) {
					return;
				}
				// A pending download of another cache file still ends here.
				if (!isCurrentCache && !cacheMap.isCached(key) && !isPendingDownload(key)) {
					return;
				}
				
				if (isCurrentCache || cacheMap.isCached(key)) {
					cacheMap.setStatus(key, CacheItem.Status.ERROR);
				}
				
				String errorMessage = intent.getStringExtra("com.zalveto.afra.extra.ERROR_MESSAGE");

				// A non-empty message from the downloader is passed on; otherwise the generic
				// error broadcast is sent.
				if (errorMessage != null && errorMessage.length() > 0) {
					sendErrorBroadcast(errorMessage);
				} else {
					sendErrorBroadcast();
				}
				
				if (isCurrentCache || isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

	                    saveIfChanged();
	                    stopForeground(true);
					}
				}
			}
		}
	}
	
	/**
	 * Handles loader results. A LOADED intent with MERGE_AND_DELETE folds another file's map into
	 * the current one. A plain LOADED intent installs the map of the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String intentAction = intent.getAction();

			if ("com.zalveto.afra.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
				final String loadedFile = intent.getStringExtra("com.zalveto.afra.extra.FILENAME");
				if (loadedFile == null || loadedFile.length() <= 0) {
					return;
				}
				if (intent.getBooleanExtra("com.zalveto.afra.extra.MERGE_AND_DELETE", false)) {
					// Merging the current file into itself would delete its own stored file, so
					// that case is skipped.
					if (loadedFile == null || loadedFile.length() <= 0 || loadedFile.equals(currentFile)) {
						return;
					}
					final AudioCacheMap loadedMap = getCacheMap(loadedFile);
					if (loadedMap == null) {
						return;
					}
					loadedMap.deleteListener = deleteListener;
					loadedMap.statusListener = statusChangeListener;
					
					// Entries of the map in use are merged into the loaded map, which then becomes
					// the current map and is registered under the current file name.
					if (loadedMap != cacheMap && cacheMap != null) {
						loadedMap.mergeFrom(cacheMap);
					}
					
					cacheMap = loadedMap;
					
					putCacheMap(currentFile, cacheMap);
					
					// The merged file is looked up by name in the app's private files directory
					// and deleted in the background; the result is not used.
					File toFile = getFileStreamPath(loadedFile);
					final String toPath = toFile.getAbsolutePath();
					if (toFile.exists()) {
						new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
							@Override
							public final void onResult(boolean status) {
								// nothing to do once the merged file is deleted
							}
						}).execute(toPath);
					}
					
					// The flag makes isFileLoaded report the merged-away file as loaded, even
					// though it is removed from the registry just below.
					markNotFound(AudioCacheService.this, loadedFile);
					
					if (loadedFile != null && loadedFile.length() > 0 && cacheMaps != null) {
						cacheMaps.remove(loadedFile);
					}

					// The stamp makes isDirty true, so the merged map is saved on the next
					// save-if-changed.
					lastUpdateTime = System.currentTimeMillis();
					sendLoadedBroadcast(loadedFile);
					
					return;
				}
				// A load for a file that is no longer current is discarded. Only the in-flight
				// marker is cleared, and only when the names match.
				if (loadedFile.equals(currentFile)) {
					// With setQueued true, entries recorded in the map in use while the load ran
					// are merged into the loaded map, when that map is a different one.
					setCurrentFile(loadedFile, true);
					
					if (loadedFile.equals(queuedFile)) {
						queuedFile = "";
					}

					// The stamp makes the freshly loaded map count as dirty until the next
					// successful save.
					lastUpdateTime = System.currentTimeMillis();
					sendLoadedBroadcast(loadedFile);
					
					loadingFile = "";
				} else if (loadedFile.equals(loadingFile)) {
					loadingFile = "";
				}
			}
			// Only a cancellation of the load in flight is reported; stale results are ignored.
			if ("com.zalveto.afra.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
				String loadedFile = intent.getStringExtra("com.zalveto.afra.extra.FILENAME");
				if (loadedFile != null && loadedFile.equals(loadingFile)) {
					sendCancelledBroadcast(loadedFile);
					loadingFile = "";
				}
			}
			if ("com.zalveto.afra.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
				String loadedFile = intent.getStringExtra("com.zalveto.afra.extra.FILENAME");
				// For a merge, the missing file is only flagged as not found, with no error
				// broadcast. For a plain load of the file in flight, a generic error is sent.
				if (intent.getBooleanExtra("com.zalveto.afra.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, loadedFile);
				} else if (loadedFile != null && loadedFile.equals(loadingFile)) {
					sendErrorBroadcast();
					loadingFile = "";
				}
			}
			if ("com.zalveto.afra.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
				String loadedFile = intent.getStringExtra("com.zalveto.afra.extra.FILENAME");
				if (!intent.getBooleanExtra("com.zalveto.afra.extra.MERGE_AND_DELETE", false)
						&& loadedFile != null && loadedFile.equals(loadingFile)) {
					sendErrorBroadcast();
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * Saver results are acted on only when they name the file in savingFile, so results of earlier
	 * saves are ignored. Every outcome clears the marker and starts loading queuedFile when one is
	 * set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String intentAction = intent.getAction();

			if ("com.zalveto.afra.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
				String savedFile = intent.getStringExtra("com.zalveto.afra.extra.FILENAME");
				if (savedFile != null && savedFile.equals(savingFile)) {
					// Moving lastSaveTime forward makes isDirty false until the next status change
					// or position update.
					lastSaveTime = System.currentTimeMillis();
					
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.zalveto.afra.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.zalveto.afra.extra.FILENAME", savedFile);
					broadcastManager.sendBroadcast(savedIntent);
					
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			if ("com.zalveto.afra.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
				String savedFile = intent.getStringExtra("com.zalveto.afra.extra.FILENAME");
				if (savedFile != null && savedFile.equals(savingFile)) {
					sendCancelledBroadcast(savedFile);
					
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
			if ("com.zalveto.afra.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
				String savedFile = intent.getStringExtra("com.zalveto.afra.extra.FILENAME");
				if (savedFile != null && savedFile.equals(savingFile)) {
					sendErrorBroadcast();
					
					savingFile = "";

					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Receives AudioCacheUpdater results for downloads that belonged to another cache file. SAVED
	 * counts as that download finishing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String intentAction = intent.getAction();

			if ("com.zalveto.afra.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
				
				String key = intent.getStringExtra("com.zalveto.afra.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				final String toPath = intent.getStringExtra("com.zalveto.afra.extra.PATH");
				
				if (intent.getBooleanExtra("com.zalveto.afra.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalveto.afra.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {}
					}
				}
				
				// Only a pending key lowers the download counters. Either way a DOWNLOADED
				// broadcast is sent.
				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					
					sendDownloadedBroadcast(key, toPath);
					
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
	                    
	                    saveIfChanged();
	                    stopForeground(true);
					}
				} else {
					sendDownloadedBroadcast(key, toPath);
				}
				
			}
			else if ("com.zalveto.afra.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
				String key = intent.getStringExtra("com.zalveto.afra.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				
				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
	                    
	                    saveIfChanged();
	                    stopForeground(true);
					}
				}
			}
			if ("com.zalveto.afra.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
				String key = intent.getStringExtra("com.zalveto.afra.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				
				if (isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
	                    
	                    saveIfChanged();
	                    stopForeground(true);
					}
				}
			}
		}
	}
	
    /**
     * The methods below send the service's outgoing AudioCache events through the local broadcast
     * manager.
     */
    final void sendDownloadedBroadcast(@NonNull String key, @Nullable String to) {
		final Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.zalveto.afra.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.zalveto.afra.extra.FROM_URI", key);
		downloadedIntent.putExtra("com.zalveto.afra.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(downloadedIntent);
    }
	
    /**
     * The status is sent by its enum name, and the key travels in the FILE extra.
     */
    void sendStatusChangeBroadcast(@NonNull String key, @NonNull CacheItem.Status status) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction("com.zalveto.afra.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.zalveto.afra.extra.STATUS", status.name());
		statusIntent.putExtra("com.zalveto.afra.extra.FILE", key);
		broadcastManager.sendBroadcast(statusIntent);
    }
	
    final void sendErrorBroadcast(@NonNull String key, @NonNull String msg) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.zalveto.afra.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.zalveto.afra.extra.ERROR_MESSAGE", msg);
		errorIntent.putExtra("com.zalveto.afra.extra.FILE", key);
		broadcastManager.sendBroadcast(errorIntent);
    }
	
    /**
     * Sends an ERROR broadcast with no message and an empty FILE extra.
     */
    final void sendErrorBroadcast() {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.zalveto.afra.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.zalveto.afra.extra.FILE", "");
		broadcastManager.sendBroadcast(errorIntent);
    }
	
    void sendErrorBroadcast(@NonNull String key) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.zalveto.afra.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.zalveto.afra.extra.FILE", key);
		broadcastManager.sendBroadcast(errorIntent);
    }

    final void sendDeletedBroadcast(@NonNull String key, @NonNull String path) {
		final Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.zalveto.afra.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.zalveto.afra.extra.FROM_URI", key);
		deletedIntent.putExtra("com.zalveto.afra.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * The key is sent in the FILENAME extra, the same extra that the LOADED and SAVED broadcasts
     * use.
     */
    final void sendCancelledBroadcast(@NonNull String key) {
		final Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.zalveto.afra.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.zalveto.afra.extra.FILENAME", key);
		broadcastManager.sendBroadcast(cancelledIntent);
    }
	
    final void sendLoadedBroadcast(@NonNull String key) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.zalveto.afra.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.zalveto.afra.extra.FILENAME", key);
        broadcastManager.sendBroadcast(loadedIntent);
    }

	/**
	 * Set in onCreate. Every register, unregister and send call goes through it, so none of them
	 * can run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
}

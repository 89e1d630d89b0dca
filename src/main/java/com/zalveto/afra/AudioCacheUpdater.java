/*
 * Runs on a foreground IntentService worker and handles one request at a time. A map registered
 * with AudioCacheService is changed in place, so the finished download also shows in memory, and
 * that map's status listener hears of it. A map read from disk or made new has no listener and
 * lasts only for this request.
 */
package com.zalveto.afra;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not the current one. The
 * map is the one registered under AUDIO_CACHE_FILENAME, else the file's own, else a new one; KEY
 * gets PATH, is kept and marked DOWNLOADED, and the file is written. SAVED or ERROR carries back
 * every extra of the request.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra("com.zalveto.afra.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.zalveto.afra.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                try {
                    // Only a missing file starts an empty map; any other read failure goes to
                    // ERROR without writing.
                    map = AudioCacheLoader.read(this, file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.zalveto.afra.extra.PATH"));
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is rewritten, so the file's other entries are kept.
            AudioCacheSaver.write(this, file, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.zalveto.afra.AudioCacheUpdater.broadcast." + result);
        // Every extra of the request goes back on the reply, so the receiver gets KEY, PATH and
        // the cache file name again.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

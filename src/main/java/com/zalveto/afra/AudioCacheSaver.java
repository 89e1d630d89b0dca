/*
 * Writes one registered cache map to disk: the FILENAME extra names both the map in
 * AudioCacheService and the private file it is written to, replacing what the file held. It runs
 * as a foreground IntentService that handles requests one at a time and answers with a local
 * broadcast whose action ends in SAVED or ERROR.
 */
package com.zalveto.afra;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME into that file of the app's
 * files, and reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it shows the cache notification while it works.
     */
    static void startForeground(android.app.Service service) {
        // Uses the audio_cache channel and the download notification id, which AudioCacheUpdater
        // shares by calling this same method.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    static void write(Context context, String file, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's previous contents, and the stream is closed even when
        // writing fails.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs when the service is created, before any request is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra("com.zalveto.afra.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String result = "SAVED";
        try {
            // A missing map becomes an IOException, so it takes the same ERROR path as a failed
            // write and nothing is written.
            if (map == null) {
                throw new IOException("No cache map for " + file);
            }
            write(this, file, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.zalveto.afra.AudioCacheSaver.broadcast." + result);
        // Unlike the loader and the updater, only FILENAME is copied onto the reply.
        broadcast.putExtra("com.zalveto.afra.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

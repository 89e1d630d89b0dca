/*
 * Runs on an IntentService worker thread, one request at a time. It parses the file named by the
 * FILENAME extra with AudioCacheMap.read and hands the result to AudioCacheService, so the map is
 * registered before any LOADED broadcast goes out. A missing file and a read or format error are
 * reported apart, and both leave nothing registered.
 */
package com.zalveto.afra;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a map, registers it with AudioCacheService under
 * the file's name and reports LOADED, FILE_NOT_FOUND or ERROR, carrying back FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The result word is appended, so listeners register for this prefix plus LOADED,
     * FILE_NOT_FOUND or ERROR.
     */
    static final String BROADCAST_PREFIX = "com.zalveto.afra.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the cache map in file of the app's files. */
    static AudioCacheMap read(Context context, String file) throws IOException {
        // The stream is closed whether parsing ends normally or throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)))) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra("com.zalveto.afra.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(file, read(this, file));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        // Every extra of the request is copied onto the broadcast, not only FILENAME, so the
        // receiver gets back whatever it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

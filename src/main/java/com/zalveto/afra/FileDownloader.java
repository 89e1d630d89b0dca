/*
 * Runs HTTP downloads as an IntentService, so requests are handled one at a time on a worker
 * thread in arrival order. A CANCEL is recorded in the shared cancelled set as soon as it arrives
 * on the main thread. Both the queued check and the copy loop in onHandleIntent therefore see it
 * before the CANCEL intent reaches the front of the queue. Each outcome goes out as a local
 * broadcast whose action is the prefix plus the outcome name.
 */
package com.zalveto.afra;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, one request at a time. Each broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries back the extras of its request.
 * CANCEL drops a queued download of FROM_URI or stops a running one.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.zalveto.afra.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.zalveto.afra.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MS = 500L;

    /**
     * Holds URIs with a pending cancel. It is concurrent because the main thread adds to it while
     * the worker thread reads and removes.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is busy with the download it targets.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.zalveto.afra.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void send(Intent request, String what, String errorMessage) {
        final Intent broadcast = new Intent(BROADCAST_PREFIX + what);
        // Copying the request's extras lets receivers match each broadcast to its request, for
        // example by FROM_URI or TO_PATH.
        broadcast.putExtras(request);
        if (errorMessage != null) {
            broadcast.putExtra("com.zalveto.afra.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String from = intent.getStringExtra("com.zalveto.afra.extra.FROM_URI");
        // When the CANCEL intent is handled, every request queued ahead of it has already run.
        // Clearing the flag here lets a later request for the same URI start fresh.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(from);
            return;
        }
        // A download queued before the cancel arrived is dropped without connecting. Its flag
        // stays set until the CANCEL intent clears it.
        if (cancelled.contains(from)) {
            send(intent, "CANCELLED", null);
            return;
        }
        final File to = new File(intent.getStringExtra("com.zalveto.afra.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final String accept = intent.getStringExtra("com.zalveto.afra.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                send(intent, "ERROR", getString(R.string.error_download, "HTTP " + code));
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra("com.zalveto.afra.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "audio/mpeg; charset=x" becomes "audio/mpeg". The
            // refused list must therefore hold lowercase types without parameters.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                send(intent, "ERROR", getString(R.string.error_download, type));
                return;
            }
            send(intent, "DOWNLOADING", null);
            // getContentLength gives -1 when the length is unknown, and then the done == total
            // report never fires.
            final long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            to.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                final byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after each read, so the chunk just read is discarded and the partial
                    // file is deleted below.
                    if (cancelled.contains(from)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    final long now = System.currentTimeMillis();
                    // Progress is sent at most every 500 ms, plus once when the last byte of a
                    // known length arrives. Because lastReport starts at 0, the first chunk always
                    // reports.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS || done == total) {
                        lastReport = now;
                        // Sent as a copy so the progress extras don't appear in the later
                        // broadcasts built from the request.
                        final Intent progress = new Intent(intent);
                        progress.putExtra("com.zalveto.afra.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.zalveto.afra.extra.TOTAL_BYTES", total);
                        send(progress, "PROGRESS", null);
                    }
                }
            }
            // remove both tests and clears the flag, so the CANCEL intent still in the queue finds
            // nothing left to clear.
            if (cancelled.remove(from)) {
                to.delete();
                send(intent, "CANCELLED", null);
            } else {
                send(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            // Removes any partial file left by the failed transfer.
            to.delete();
            send(intent, "ERROR", getString(R.string.error_download, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

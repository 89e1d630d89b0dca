/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads the track,
 * its asset folder and the sound type from extras, opens the track's bytes through open, writes
 * them to shared storage by way of the media store and makes the result the default for that type.
 * Any IOException or RuntimeException along the way becomes a single ERROR broadcast, and success
 * ends with RINGTONE_SET; both go through LocalBroadcastManager.
 */
package com.zalveto.afra;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it into the
 * shared folder of that kind, adds it to the media store with the matching flag and makes it the
 * default. Reports RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.zalveto.afra.SetRingtoneService.";
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to TYPE_RINGTONE. Any value other than alarm or notification
        // goes to the ringtones folder, though only TYPE_RINGTONE itself sets IS_RINGTONE below.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final Intent result;
        try {
            final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The file takes the last segment of the track's address as its name, and that name's
            // extension drives the MIME guess; with no recognised extension the type falls back to
            // audio/mpeg.
            final String name = Uri.parse(item.uri).getLastPathSegment();
            final String mimeType = URLConnection.guessContentTypeFromName(name);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For each of the three known types exactly one sound flag is true, and IS_MUSIC is
            // always false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file in the shared folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is inserted first and the bytes are then written through its URI. When
                // insert returns null, nothing is copied and the check below reports the failure.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(open(item, folder), getContentResolver().openOutputStream(uri));
                }
            } else {
                // Older versions copy first: the file is written into the public folder and then
                // registered by its absolute path in DATA. If the folder can't be made,
                // FileOutputStream throws and the error path runs.
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                final File file = new File(dir, name);
                dir.mkdirs();
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            // Only reached with a media store URI, so the default never points at a row that
            // failed to insert.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            report(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE",
                    getString(R.string.error_setting_sound, String.valueOf(e.getMessage()))));
            // Returning here makes the ERROR broadcast the only report for a failed request.
            return;
        }
        report(result);
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        // Both streams are closed when copying ends or throws, so callers hand over the streams
        // they pass in.
        try (InputStream in = from; OutputStream out = to) {
            final byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    private void report(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The track's bytes: from the assets, the cache's downloaded file, or its address. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset tracks are looked up under the folder when one is given: folder "sounds" and
            // uri "bell.mp3" open "sounds/bell.mp3".
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        final AudioCacheMap map = AudioCacheService.getCacheMap(AUDIO_CACHE_FILE);
        // The cached copy is used only if the map lists it and the file still exists; otherwise
        // the track is downloaded again from its address.
        if (map != null && map.isCachedFile(item.uri) && new File(map.getCachedPath(item.uri)).exists()) {
            return new FileInputStream(map.getCachedPath(item.uri));
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // Any status other than 200 becomes an IOException such as "HTTP 404", which
        // onHandleIntent turns into the ERROR broadcast.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }
}

/*
 * Exercises the audio cache both through the app and directly. The tests cover downloading,
 * queueing and cancelling from a row's context menu, deleting, resetting positions, and saving the
 * cache to a file and reading it back after the process ends. They also cover the service's intent
 * actions and error paths, and AudioCacheMap's merging, change reports and serialization. Tests
 * treat list row 2 as the track served at remote().
 */
package com.zalveto.afra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CacheTest extends AppTest {
    private static final String BROADCAST = "com.zalveto.afra.AudioCache.broadcast.";

    private String remote() {
        return host.base + "/media/harbour_bells.wav";
    }

    @Override
    void launch() throws Exception {
        // Marks external storage as mounted before the activity starts, so the cache sees it as
        // available from the first launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        super.launch();
    }

    private CacheItem item() {
        // Looked up afresh on each call, so asserts see the service's current item.
        return cacheService().getItem(remote());
    }

    @Test
    public void downloadingFetchesTheTrackAndPlaysItFromTheCache() throws Exception {
        launch();
        choose(2, "Download");
        // Download queues the track at once. The fetch itself only runs in host.run, after which
        // the track plays from the downloaded file rather than the stream.
        assertEquals(CacheItem.Status.QUEUED, item().status);
        host.run();
        assertEquals(CacheItem.Status.DOWNLOADED, item().status);
        assertTrue(item().saved);
        assertArrayEquals(Files.readAllBytes(Host.MEDIA.resolve("harbour_bells.wav")),
                Files.readAllBytes(new File(cacheService().getCachedPath(remote())).toPath()));
        assertEquals(AudioService.State.Playing, audioService().getState());
        assertEquals("Harbour Bells", audioService().getCurrentItem().title);
        assertFalse(audioService().isStreaming());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() throws Exception {
        launch();
        choose(2, "Queue download");
        assertEquals(CacheItem.Status.QUEUED, item().status);
        // Cancelling before host.run means the download never starts, so no file is written and
        // nothing plays.
        choose(2, "Cancel download");
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, item().status);
        assertFalse(new File(cacheService().getCachedPath(remote())).exists());
        assertEquals(AudioService.State.Stopped, audioService().getState());
    }

    @Test
    public void deletingRemovesTheFileAndItsSavedMark() throws Exception {
        launch();
        choose(2, "Queue download");
        host.run();
        final File file = new File(cacheService().getCachedPath(remote()));
        assertTrue(file.exists());
        choose(2, "Delete from cache");
        host.run();
        assertFalse(file.exists());
        assertFalse(item().saved);
        // Deleting puts the item back to READY and clears saved, besides removing the file.
        assertEquals(CacheItem.Status.READY, item().status);
    }

    @Test
    public void resetPositionClearsTheStoredPosition() throws Exception {
        launch();
        row(2).performClick();
        host.run();
        // Advancing the main looper's clock by 1500 ms lets playback move on before pause stores
        // the position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        click(R.id.pause);
        assertTrue(item().position >= 1500);
        choose(2, "Reset position");
        shadowOf(Looper.getMainLooper()).idle();
        // Reset clears both the stored position and the service's playing position.
        assertEquals(0, item().position);
        assertEquals(0, audioService().getCurrentPosition());
    }

    /**
     * Ends the app's process after the screen stops: its services go without their onDestroy, and
     * with them what they held in memory.
     */
    private void endProcess() {
        // The screen is paused and stopped but never destroyed. A new Host gives the next launch
        // fresh services, while the server field keeps the running server for it.
        controller.pause().stop();
        host.run();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        host = new Host();
    }

    @Test
    public void theCacheIsSavedAndReadBackOnTheNextStart() throws Exception {
        launch();
        // The cache file named after Audio465437 is loaded at start, and audio_cache.dat exists
        // once a download has finished.
        assertTrue(AudioCacheService.isFileLoaded(cacheService(), "Audio465437_cache.dat"));
        choose(2, "Queue download");
        host.run();
        assertTrue(activity.getFileStreamPath("audio_cache.dat").exists());
        final File file = new File(cacheService().getCachedPath(remote()));
        row(2).performClick();
        host.run();
        // Playing for 700 ms and then pausing stores a position that must survive the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        click(R.id.pause);
        final int position = item().position;
        assertTrue(position >= 700);
        endProcess();

        launch();
        // After the restart the item is read back as saved, downloaded and at the same position,
        // and playback resumes there or later.
        assertTrue(item().saved);
        assertEquals(CacheItem.Status.DOWNLOADED, item().status);
        assertEquals(position, item().position);
        row(2).performClick();
        host.run();
        assertTrue(audioService().getCurrentPosition() >= position);
        assertTrue(file.delete());
        // With the file gone, stopping and restarting the screen makes the cache drop the saved
        // mark.
        controller.stop().start();
        host.run();
        assertFalse(item().saved);
    }

    @Test
    public void theScreenStartsTheCacheServiceSoThatItOutlivesTheScreen() throws Exception {
        // Builds the screen without launch, so no server runs; only the start intents matter here.
        controller = Robolectric.buildActivity(Audio465437.class).setup();
        int starts = 0;
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            if ("com.zalveto.afra.AudioCache.action.START".equals(intent.getAction())) {
                starts++;
            }
        }
        // Robolectric lists the bound intent among the started ones too.
        assertEquals(2, starts);
    }

    @Test
    public void theCacheServiceIntentsDoTheirWork() throws Exception {
        launch();
        listen(BROADCAST + "DOWNLOADED", BROADCAST + "SAVED", BROADCAST + "DELETED", BROADCAST + "LOADED",
                BROADCAST + "ALREADY_IN_CACHE");
        final String prefix = "com.zalveto.afra.AudioCache.action.";
        // Asks twice for the same download: the first request fetches the file, and the second
        // finds it and answers ALREADY_IN_CACHE.
        for (int i = 0; i < 2; i++) {
            host.app.startService(new Intent(prefix + "DOWNLOAD", null, host.app, AudioCacheService.class)
                    .putExtra("com.zalveto.afra.extra.FROM_URI", remote()));
            host.run();
        }
        // The second request finds the file and leaves no download notification behind.
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
        host.app.startService(new Intent(prefix + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.run();
        host.app.startService(new Intent(prefix + "DELETE", null, host.app, AudioCacheService.class)
                .putExtra("com.zalveto.afra.extra.FROM_URI", remote()));
        host.run();
        host.app.startService(new Intent(prefix + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.run();
        // Only the first action is pinned to DOWNLOADED; the others are checked only for presence.
        final List<String> actions = broadcastActions();
        assertEquals("DOWNLOADED", actions.get(0));
        assertTrue(actions.toString(), actions.contains("ALREADY_IN_CACHE") && actions.contains("SAVED")
                && actions.contains("DELETED") && actions.contains("LOADED"));
        // DELETE removed the file, and LOAD_CACHE doesn't bring it back.
        assertFalse(new File(cacheService().getCachedPath(remote())).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        launch();
        listen(BROADCAST + "DOWNLOADED");
        // Poses as the downloader's finished broadcast, naming other.dat as the cache file. The
        // service writes the entry into that file, taking the file name from TO_PATH. It sends its
        // own DOWNLOADED once and leaves the current map without the entry.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.zalveto.afra.FileDownloader.broadcast.DOWNLOADED")
                .putExtra("com.zalveto.afra.extra.FROM_URI", remote()).putExtra("com.zalveto.afra.extra.TO_PATH", "/x/bells.wav")
                .putExtra("com.zalveto.afra.extra.AUDIO_CACHE_FILENAME", "other.dat"));
        host.run();
        final AudioCacheMap other = AudioCacheMap.read(new DataInputStream(host.app.openFileInput("other.dat")));
        assertTrue(other.getItem(remote()).saved);
        assertEquals("bells.wav", other.getItem(remote()).filename);
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(remote()));
        assertEquals(Arrays.asList("DOWNLOADED"), broadcastActions());
        assertFalse(cacheService().isCached(remote()));

        // A download that fails after the current file changed is no longer pending, and its notification goes.
        final String missing = host.base + "/media/missing.wav";
        // The download is queued, and the current file switches before it runs and fails on the
        // missing file.
        cacheService().download(missing);
        cacheService().setCurrentFile("other.dat", false);
        host.run();
        assertFalse(cacheService().isPendingDownload(missing));
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
    }

    @Test
    public void refusedTypesServerErrorsAndMissingFilesEndInErrors() throws Exception {
        launch();
        listen("com.zalveto.afra.FileDownloader.broadcast.ERROR");
        // The HTML page is refused for its content type and the missing file for its 404 status;
        // the broadcasts arrive in that order.
        cacheService().downloadFile(host.base + "/7.html", false, false, null);
        cacheService().downloadFile(host.base + "/media/missing.wav", false, false, null);
        host.run();
        assertEquals(CacheItem.Status.ERROR, cacheService().getItem(host.base + "/7.html").status);
        assertEquals(CacheItem.Status.ERROR, cacheService().getItem(host.base + "/media/missing.wav").status);
        assertEquals("Download failed: text/html", broadcasts.get(0).getStringExtra("com.zalveto.afra.extra.ERROR_MESSAGE"));
        assertEquals("Download failed: HTTP 404", broadcasts.get(1).getStringExtra("com.zalveto.afra.extra.ERROR_MESSAGE"));

        listen(BROADCAST + "ERROR");
        // onStartCommand is called directly with a cache file that doesn't exist.
        cacheService().onStartCommand(new Intent("com.zalveto.afra.AudioCache.action.LOAD_CACHE")
                .putExtra("com.zalveto.afra.extra.FILENAME", "absent.dat"), 0, 1);
        host.run();
        // Two downloader errors and one cache error all read as ERROR once broadcastActions strips
        // the prefixes.
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), broadcastActions());
        assertNull(AudioCacheService.getCacheMap("absent.dat"));
    }

    @Test
    public void mapsMergeKeepFilesAndReportStatusChanges() throws Exception {
        final List<String> changes = new ArrayList<String>();
        final AudioCacheMap map = new AudioCacheMap(null);
        // A map test with no app running; the listener records each status change as key=status.
        map.statusListener = (key, status) -> changes.add(key + "=" + status);
        map.setPath("a", "/x/a.wav");
        map.setKeep("a", true);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        // Setting the same status twice reports only once.
        assertEquals(1, changes.size());
        assertTrue(map.isCachedFile("a"));
        assertFalse(map.isCached("b"));
        // An unknown key is not cached and reads as NONE rather than null.
        assertEquals(CacheItem.Status.NONE, map.getStatus("b"));

        final AudioCacheMap newer = new AudioCacheMap(null);
        newer.setStatus("a", CacheItem.Status.PLAYING);
        newer.setStatus("b", CacheItem.Status.QUEUED);
        // Merging takes the newer map's statuses and new keys but keeps this map's saved mark and
        // file name. The name is the last part of the path set earlier, so "/x/a.wav" gives
        // "a.wav".
        map.mergeFrom(newer);
        assertEquals(CacheItem.Status.PLAYING, map.getStatus("a"));
        assertTrue(map.getItem("a").saved);
        assertEquals("a.wav", map.getItem("a").filename);
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("b"));

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.write(new DataOutputStream(bytes));
        // A write and read round trip must keep paths, saved marks and statuses.
        final AudioCacheMap read = AudioCacheMap.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(map.getCachedPath("a"), read.getCachedPath("a"));
        assertTrue(read.getItem("a").saved);
        assertEquals(CacheItem.Status.QUEUED, read.getStatus("b"));
    }
}

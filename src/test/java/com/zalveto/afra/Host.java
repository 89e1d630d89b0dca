/*
 * Sets up a Robolectric world for the app: one cached instance per service class, AudioService and
 * AudioCacheService wired so that bindService reaches those same instances, and the media shadows
 * fed durations and tags read from the WAV files themselves. Tests call run() after any action
 * that starts a service. It alternates between idling the main looper, delivering started intents
 * and draining each IntentService's paused worker looper, until no start is left. Sources are
 * matched to files in both directions: registerMedia keys metadata by asset path or by base plus
 * "/media/" and a name, and file() and identify() turn player sources and descriptors back into
 * those keys.
 */
package com.zalveto.afra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.zalveto.afra.stubs.StubServer;
import com.zalveto.afra.stubs.WavFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part, for the start and the tests: builds the app's services, connects the bound
 * ones, delivers started intents and runs posted work, and tells Robolectric's media shadows what
 * the shipped tracks are, from the files themselves.
 */
final class Host {
    /**
     * Both paths are relative, so the tests must run with the module directory as the working
     * directory.
     */
    static final Path ASSETS = Paths.get("src", "main", "assets");
    static final Path MEDIA = Paths.get("stubs", "media");

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    final String base;
    /**
     * Counts up across every delivery made by run(), so each onStartCommand gets a fresh id.
     */
    private int startId;

    Host() {
        final Uri remote = Uri.parse(app.getResources().getStringArray(R.array.Audio465437_track_files)[2]);
        base = remote.getScheme() + "://" + remote.getAuthority();
        // AsyncTask work then runs at once on the calling thread instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        registerMedia();
        // bindService for AudioService hands back the binder of the cached instance, the same
        // object tests reach through service().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        // This binding is matched by this exact intent, action included, so a bind connects only
        // if it uses the same action and component.
        final Intent cacheIntent = new Intent("com.zalveto.afra.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
    }

    StubServer startServer() throws IOException {
        // Uri.getPort gives -1 when base has no explicit port.
        return StubServer.start(Uri.parse(base).getPort());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // One instance per class for the Host's lifetime, so state left by one delivery is seen by
        // the next.
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            if (service instanceof IntentService) {
                // The worker takes its queue only when run() lets it, as a busy device's would.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).pause();
            }
        }
        // The unchecked cast holds because each instance is stored under its own class.
        return (T) service;
    }

    /**
     * Delivers every started intent, then lets the intent services work through their queues and
     * runs the posted work, until nothing is left.
     */
    void run() {
        // Each round idles, delivers and drains; the loop is capped at 1000 rounds, and if work
        // keeps starting services past that, run returns without having drained them.
        for (int round = 0; round < 1000; round++) {
            // Idling first lets posted main-thread work, which may itself start services, run
            // before the check; work posted by the last drain is therefore run in the following
            // round.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Takes every intent started so far, including any started by these onStartCommand
            // calls themselves.
            for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
                try {
                    // The target class comes from the intent's component; service() builds and
                    // caches it on first use, and flags are always 0.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // An IntentService's onStartCommand only queues onto its paused worker looper; idling
            // that looper here handles the queue, and whatever the handlers start is picked up in
            // the next round.
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
        }
    }

    /** The file behind a data source: a path, or an address on the stand-in server. */
    Path file(String source) {
        if (source.startsWith(base + "/media/")) {
            return MEDIA.resolve(source.substring(base.length() + "/media/".length()));
        }
        // The live address is read from radio.wav, so it gets that file's duration.
        if (source.equals(base + "/live")) {
            return MEDIA.resolve("radio.wav");
        }
        final Path path = Paths.get(source);
        // Any other source counts only if it names an existing regular file; null tells the media
        // info provider there is no info.
        return Files.isRegularFile(path) ? path : null;
    }

    /**
     * Turns IOException unchecked so that lambdas such as the media info provider can call this.
     */
    static WavFile wav(Path path) {
        try {
            return WavFile.read(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An asset's descriptor stands for the asset file whose bytes it holds at its offset. */
    private static String identify(java.io.FileDescriptor fd, long offset) {
        try {
            // At most 4096 bytes are compared: the descriptor's bytes from offset against each
            // asset's leading min(length, 4096) bytes, and the first asset whose prefix equals
            // what was read wins.
            final ByteBuffer head = ByteBuffer.allocate(4096);
            // A positional read, which leaves the channel's own position unchanged.
            new FileInputStream(fd).getChannel().read(head, offset);
            for (File asset : ASSETS.toFile().listFiles()) {
                final byte[] bytes = Files.readAllBytes(asset.toPath());
                if (Arrays.equals(Arrays.copyOf(bytes, Math.min(bytes.length, 4096)), Arrays.copyOf(head.array(), head.position()))) {
                    // The absolute path is the same key addTags used for assets, so a descriptor
                    // source finds that asset's metadata.
                    return asset.getAbsolutePath();
                }
            }
        } catch (IOException ignored) {
        }
        // On a read failure or no match, this string is registered nowhere, so no tags are found
        // for it.
        return fd + "@" + offset;
    }

    private void registerMedia() {
        // Robolectric then names descriptor sources through identify.
        DataSource.setFileDescriptorTransform(Host::identify);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The DataSource's private dataSource string is read reflectively, and file() maps it
            // back to a file.
            final Path path = file(ReflectionHelpers.getField(source, "dataSource"));
            // Duration comes from the WAV file, with no preparation delay.
            return path == null ? null : new ShadowMediaPlayer.MediaInfo(wav(path).durationMillis(), 0);
        });
        for (File asset : ASSETS.toFile().listFiles()) {
            // Assets are keyed by absolute path, as identify returns them.
            addTags(asset.getAbsolutePath(), asset.toPath());
        }
        for (File media : MEDIA.toFile().listFiles((dir, name) -> name.endsWith(".wav"))) {
            // Media files are keyed by remote address, base + "/media/" + name, the form file()
            // maps back.
            addTags(base + "/media/" + media.getName(), media.toPath());
        }
    }

    private static void addTags(String source, Path path) {
        final WavFile wav = wav(path);
        final DataSource dataSource = DataSource.toDataSource(source);
        final int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        // Tag ids are paired by index with the keys above: INAM with title, IART with artist, IPRD
        // with album, ICRD with year.
        final String[] tags = {"INAM", "IART", "IPRD", "ICRD"};
        for (int i = 0; i < keys.length; i++) {
            // A missing tag adds no entry for its key.
            if (wav.tag(tags[i]) != null) {
                ShadowMediaMetadataRetriever.addMetadata(dataSource, keys[i], wav.tag(tags[i]));
            }
        }
        // Duration is always added, as milliseconds in text, from the same durationMillis the
        // player's media info uses.
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(wav.durationMillis()));
    }
}

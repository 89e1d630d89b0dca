/*
 * Holds one cache file's entries in a concurrent map keyed by address, creating a default
 * CacheItem the first time any setter touches an address. The setters record the file name, keep
 * flag, status, download progress and playback position. Status changes go to the status listener,
 * and position changes stamp positionTime. write and read give the binary form that
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater move to and from the app's files, and
 * mergeFrom folds another map in.
 */
package com.zalveto.afra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by address, and their form in that file.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * A shared map with no entries and no delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Written first by write and checked first by read; a file that starts with any other number
     * is rejected with an IOException.
     */
    private static final int FORMAT_VERSION = 1;

    /** Set by AudioCacheService from the app's external files folder. */
    private static volatile File directory = new File("audio_cache");

    AudioCacheControl.StatusListener statusListener;
    DeleteListener deleteListener;
    /** When a stored position last changed. */
    volatile long positionTime;
    /**
     * ConcurrentHashMap rejects null keys, so the setters, getItem and getStatus need a non-null
     * address; isCached and isCachedFile check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(File dir) {
        directory = dir;
    }

    static String getDirectory() {
        return directory.getAbsolutePath();
    }

    /**
     * Any setter therefore adds an entry, after which isCached reports the address as cached even
     * when it has no file.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the entry names a file in the cache directory. */
    boolean isCachedFile(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // read stores a missing name as the empty string, so an empty name counts the same as null
        // here.
        return item != null && item.filename != null && item.filename.length() > 0;
    }

    CacheItem getItem(String key) {
        return items.get(key);
    }

    CacheItem.Status getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    String getCachedPath(String key) {
        // Builds the path from the stored bare file name and the current directory, so entries
        // follow a later setDirectory. Without a file it returns the empty string.
        return isCachedFile(key) ? new File(directory, items.get(key).filename).getAbsolutePath() : "";
    }

    /**
     * A path in the cache directory for the address: its hash, with the address's extension.
     */
    String createTempPath(String key) {
        final String name = key.substring(key.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        // Characters other than letters, digits and dots are stripped, so a name of ep1.mp3?x=1
        // gives the extension .mp3x1.
        final String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        // Integer.toHexString prints negative hashes as unsigned, so a hash of -1 becomes
        // ffffffff.
        return new File(directory, Integer.toHexString(key.hashCode()) + extension).getAbsolutePath();
    }

    void setPath(String key, String path) {
        // Only the file name is kept; the directory part of path is dropped and supplied again by
        // getCachedPath.
        entry(key).filename = new File(path).getName();
    }

    /** Changes the status, and tells the listener when it differs from the one held. */
    void setStatus(String key, CacheItem.Status status) {
        final CacheItem item = entry(key);
        // Setting the same status again sends nothing, so listeners see only real changes.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    void setKeep(String key, boolean keep) {
        entry(key).saved = keep;
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /** Stamps a stored position that differs from the one held: a change for AudioCacheService.isDirty. */
    void setPosition(String key, int position) {
        final CacheItem item = entry(key);
        if (item.position != position) {
            item.position = position;
            positionTime = System.currentTimeMillis();
        }
    }

    /**
     * Takes in the newer entries of other: they replace the ones held, except that an entry of
     * other with no file leaves a file this map holds, and whether it is kept, in place.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            final CacheItem mine = items.get(e.getKey());
            final CacheItem theirs = e.getValue().copy();
            // Example: this map holds ep1 with file a.mp3 and kept true, while other holds ep1
            // with position 5000 and no file. The result has position 5000, file a.mp3 and kept
            // true.
            if (mine != null && (theirs.filename == null || theirs.filename.length() == 0)) {
                theirs.filename = mine.filename;
                theirs.saved = mine.saved;
            }
            // Addresses found only in this map stay; merging never removes an entry.
            items.put(e.getKey(), theirs);
        }
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        // For each entry the order is key, file name, keep flag, status name, progress and
        // position; read must consume them in the same order.
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.filename != null ? item.filename : "");
            out.writeBoolean(item.saved);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.position);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache file format");
        }
        // The map read here has no delete or status listener; the caller attaches any it needs.
        final AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less reads no entries and yields an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = new CacheItem();
            final String key = in.readUTF();
            item.filename = in.readUTF();
            item.saved = in.readBoolean();
            try {
                // An unknown status name becomes an IOException, so AudioCacheLoader reports ERROR
                // for it.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.position = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}

/*
 * Declares how changes to a cache entry's status are reported, keyed by the entry's address.
 */
package com.zalveto.afra;

/**
 * What controls the audio cache; AudioCacheService is the one that does.
 */
public interface AudioCacheControl {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}

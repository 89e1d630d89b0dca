/*
 * Two static flags read through package-level getters. Nothing in this class changes them, so both
 * getters return true.
 */
package com.zalveto.afra;

/**
 * Settings of the audio cache: caching is on, and queued downloads are resumed.
 */
final class CacheSettings {
    private static boolean enabled = true;
    private static boolean autoCaching = true;

    private CacheSettings() {
    }

    static boolean isEnabled() {
        return enabled;
    }

    static boolean isAutoCachingEnabled() {
        return autoCaching;
    }
}

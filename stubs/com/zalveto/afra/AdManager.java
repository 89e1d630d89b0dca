package com.zalveto.afra;

/**
 * Stand-in for the ad service, which can't be had here: it loads and shows no ads.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadAds() {
    }

    static void refresh() {
    }
}

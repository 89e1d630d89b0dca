/*
 * Only a namespace for Listener; the private constructor keeps it from being instantiated.
 */
package com.zalveto.afra;

final class TrackInfoFetcher {
    private TrackInfoFetcher() {
    }

    /**
     * Receives a stream's details, or an error code with the page that caused it.
     */
    interface Listener {
        void onInfo(TrackData trackData);

        void onError(String html, int errorID);
    }
}

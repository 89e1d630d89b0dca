package com.zalveto.afra;

/**
 * The stream details that TrackInfoFetcher.Listener receives: ShoutcastInfo under its other name.
 */
public class TrackData extends ShoutcastInfo {
}

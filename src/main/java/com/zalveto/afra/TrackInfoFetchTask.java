/*
 * doInBackground points a MediaMetadataRetriever at the address on a background thread, and read
 * then takes four tags and releases the retriever, giving null on any failure.
 */
package com.zalveto.afra;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its address.
 */
class TrackInfoFetchTask extends InfoTask<String, AudioTrackInfo> {

    interface Callback extends InfoTask.Callback<AudioTrackInfo> {
    }

    TrackInfoFetchTask(Callback callback) {
        super(callback);
    }

    /**
     * Reads title, album, artist and year once the retriever has its source; null when the
     * source can't be read.
     */
    static AudioTrackInfo read(MediaMetadataRetriever retriever) {
        // read always releases the retriever in finally, so a retriever passed in can't be used
        // afterwards; tags the file lacks come back as null.
        try {
            return new AudioTrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Failures of release are swallowed, so they can't replace the tags already read or
            // the null result.
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected AudioTrackInfo doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends no extra request headers with the fetch.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // read won't run on this path, so the retriever is released here instead.
            release(retriever);
            return null;
        }
        return read(retriever);
    }
}

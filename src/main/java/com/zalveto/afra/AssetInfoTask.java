/*
 * Looks up the tags of one packaged audio file off the main thread. It hands the file's descriptor
 * to a MediaMetadataRetriever and lets TrackInfoFetchTask turn the retriever into an
 * AudioTrackInfo for the callback.
 */
package com.zalveto.afra;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets.
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, AudioTrackInfo> {
    AssetInfoTask(TrackInfoFetchTask.Callback callback) {
        super(callback);
    }

    @Override
    protected AudioTrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others are ignored.
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A descriptor the retriever rejects releases the retriever and yields null; the finally
        // block closes the descriptor on both paths.
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            TrackInfoFetchTask.release(retriever);
            return null;
        } finally {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
        return TrackInfoFetchTask.read(retriever);
    }
}

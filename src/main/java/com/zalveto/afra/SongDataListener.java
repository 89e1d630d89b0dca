/*
 * Callback through which a finished load hands over its SongData.
 */
package com.zalveto.afra;

interface SongDataListener {
    /** songData is null when nothing could be read. */
    void onLoadComplete(SongData songData);
}

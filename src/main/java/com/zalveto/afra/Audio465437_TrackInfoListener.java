/*
 * Connects a TrackInfoFetcher for one AudioItem to the Audio465437 screen. Found data goes to
 * showTrackInfo together with that item, and some errors keep the returned page in lastHtml.
 */
package com.zalveto.afra;

final class Audio465437_TrackInfoListener implements TrackInfoFetcher.Listener {
    final Audio465437 audio;
    final AudioItem item;

    Audio465437_TrackInfoListener(Audio465437 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackData trackData) {
        this.audio.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onError(String html, int errorID) {
        // Only error codes -3 and -1 store the returned HTML in lastHtml; any other code is
        // ignored.
        switch (errorID) {
            case -3:
            case -1:
                this.audio.lastHtml = html;
            default:
                return;
        }
    }
}

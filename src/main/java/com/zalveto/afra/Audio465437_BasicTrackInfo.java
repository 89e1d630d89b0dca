/*
 * Fills the Audio465437 screen's track-info fields from an AudioItem alone and opens the info
 * dialog. The fields are all set before showDialog, so the dialog reads this track's values.
 */
package com.zalveto.afra;

final class Audio465437_BasicTrackInfo implements Runnable {
    final Audio465437 audio;
    final AudioItem item;

    Audio465437_BasicTrackInfo(Audio465437 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Opens the track info dialog with only the item's title and description. Artist, album, year
     * and shoutcast are set empty.
     */
    @Override
    public final void run() {
        // The progress dialog is removed and earlier info cleared before the fields are refilled.
        this.audio.removeDialog(Audio465437.DIALOG_GETTING_TRACK_INFO);
        this.audio.clearTrackInfo();
        this.audio.updateOptionsMenu();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.unregisterAudioServiceListener();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio465437.DIALOG_TRACK_INFO);
    }
}

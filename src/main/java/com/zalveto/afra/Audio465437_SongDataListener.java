/*
 * Turns the result of a song-data lookup for one AudioItem into the Audio465437 screen's
 * track-info fields, then opens the info dialog. Title and description always come from the item;
 * artist, album and year come from the song data.
 */
package com.zalveto.afra;

final class Audio465437_SongDataListener implements SongDataListener {
    final Audio465437 audio;
    final AudioItem item;

    Audio465437_SongDataListener(Audio465437 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Null song data still opens the track info dialog. Artist, album and year are then set empty,
     * so nothing from an earlier track is shown.
     */
    @Override
    public final void onLoadComplete(SongData songData) {
        this.audio.removeDialog(Audio465437.DIALOG_GETTING_TRACK_INFO);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (songData != null) {
            this.audio.trackInfoArtist = songData.artist;
            this.audio.trackInfoAlbum = songData.album;
            this.audio.trackInfoYear = songData.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.unregisterAudioServiceListener();
        this.audio.showingTrackInfo = true;
        this.audio.updateOptionsMenu();
        // showDialog comes last, so the dialog is built from the fields just set, after the menu
        // has been updated for showingTrackInfo.
        this.audio.showDialog(Audio465437.DIALOG_TRACK_INFO);
    }
}

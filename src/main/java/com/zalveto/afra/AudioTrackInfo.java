/*
 * Immutable holder of four tag strings that are set once in the constructor and read through
 * getters. The year is kept as a string, and the constructor accepts null for any tag.
 */
package com.zalveto.afra;

/**
 * The tags of an audio file.
 */
public class AudioTrackInfo {
    private final String title;
    private final String album;
    private final String artist;
    private final String year;

    public AudioTrackInfo(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }
}

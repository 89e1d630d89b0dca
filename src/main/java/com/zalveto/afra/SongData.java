/*
 * A plain holder of three strings, each null until set, with no methods.
 */
package com.zalveto.afra;

/**
 * Artist, album and year of a song.
 */
class SongData {
    String artist;
    String album;
    String year;
}

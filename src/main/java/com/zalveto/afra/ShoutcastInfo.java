/*
 * Holds the counts and song title read from a stream server's statistics page. parse builds a
 * fresh instance, while none returns the one shared instance with zero counts and an empty title.
 */
package com.zalveto.afra;

/**
 * What a stream server reports on its statistics page 7.html: one line of current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo NONE = new ShoutcastInfo();

    public int currentListeners;
    /** Nonzero while the stream is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts empty, and parse always sets a trimmed string, so getSongTitle never returns null.
     */
    private String songTitle = "";

    /**
     * The one placeholder for "no details asked for"; callers compare it by reference.
     */
    public static ShoutcastInfo none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page: the text of its body, split on commas; the song title is all that
     * follows the sixth comma, commas included.
     */
    static ShoutcastInfo parse(String page) throws NumberFormatException {
        String body = page;
        final int start = page.toLowerCase().indexOf("<body>");
        final int end = page.toLowerCase().indexOf("</body>");
        // The tag search ignores case. Without both tags in that order the whole page is parsed,
        // so a bare "3,1,10,100,5,128,Song" response also works.
        if (start >= 0 && end > start) {
            body = page.substring(start + "<body>".length(), end);
        }
        // The limit of 7 keeps commas inside the title: "<body>3,1,10,100,5,128,Song, Live</body>"
        // gives the title "Song, Live".
        final String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            throw new NumberFormatException("Expected 7 fields, found " + fields.length);
        }
        final ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }
}

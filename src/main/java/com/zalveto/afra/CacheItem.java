/*
 * Mutable record of one cached download, with public fields that callers read and write directly.
 * copy gives a separate snapshot of it.
 */
package com.zalveto.afra;

/**
 * One entry of the audio cache: the downloaded file of an address, whether it is kept, and what
 * is happening to it.
 */
public class CacheItem {

    /**
     * Covers both the download states and the playback states of the item.
     */
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** True while the downloaded file is kept in the cache. */
    public boolean saved;
    /** Name of the file in the cache directory; empty when there is none. */
    public String filename = "";
    public Status status = Status.NONE;
    public int progress;
    /** Stored playback position in milliseconds. */
    public int position;

    /**
     * Same as a new instance: not saved, empty filename, status NONE, and zero progress and
     * position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field, so a later change to either object leaves the other unchanged.
     */
    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.saved = saved;
        item.filename = filename;
        item.status = status;
        item.progress = progress;
        item.position = position;
        return item;
    }
}

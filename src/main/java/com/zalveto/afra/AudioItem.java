/*
 * Describes one playable track by its address, display texts and Type, and passes between
 * components as a Parcelable. The Type decides how the track is played: assets come from the app's
 * packaged files, every other type goes by its address, and only REMOTE_FILE items qualify for the
 * download cache. areSame gives the loose track identity used to match items, while equals needs
 * every field to match.
 */
package com.zalveto.afra;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type comes from the word in the track types array.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /** A file shipped in the app's assets. */
        ASSET,
        /** An audio file at a remote address; it can be downloaded into the cache. */
        REMOTE_FILE,
        /** A live stream, played from its address only. */
        LIVE_STREAM,
        /** A podcast feed, expanded into one REMOTE_FILE item per episode. */
        FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A single shared instance with a null address, empty title and empty description.
     */
    private static final AudioItem NONE = new AudioItem(null, "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String composer;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The placeholder for "no item": no address, so it matches no track.
     */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isUrl() {
        // Live streams, feeds and remote files all count as addresses.
        return type != Type.ASSET;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * Trims the address and drops a trailing slash, so "http://a/b/ " and "http://a/b" compare
     * alike.
     */
    public static String normalizeUri(String uri) {
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Two items are the same track when both are null or their normalized addresses match,
     * ignoring case.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // An item with a null address matches only another item with a null address.
        if (a.uri == null || b.uri == null) {
            return a.uri == b.uri;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(composer, other.composer)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the address keeps equal items hashing alike, because equals also compares
        // the address; items that differ only in other fields share a hash.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in CREATOR, so adding a field means changing both
        // together.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(composer);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take the address, title
            // and description in the order they were written.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.composer = in.readString();
            // type is read last, matching writeToParcel, and is rebuilt from its name with
            // valueOf.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

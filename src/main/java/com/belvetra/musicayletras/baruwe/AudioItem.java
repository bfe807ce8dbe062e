/*
 * Carries one track's metadata and parcels it field by field, with the type sent as its enum name
 * or null. The type predicates group the kinds: isRemote covers REMOTE and STREAM, while only
 * REMOTE is downloadable. isSameTrack compares tracks by trimmed uri and ignores case, which is
 * looser than equals, which compares all seven fields.
 */
package com.belvetra.musicayletras.baruwe;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. ASSET items are files bundled under the playlist folder in assets,
 * REMOTE items are http(s) files that can be downloaded, and STREAM items are live streams.
 */
public class AudioItem implements Parcelable {
    /**
     * Fields must be read in exactly the order writeToParcel writes them: uri, title, description,
     * type name, artist, album, genre; changing one side requires the same change on the other.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            String type = in.readString();
            // A null type string, written for an item with no type, comes back as null instead of
            // reaching Enum.valueOf, which throws on null.
            item.type = type != null ? Type.valueOf(type) : null;
            item.artist = in.readString();
            item.album = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String genre;

    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Two items are the same track when both exist and their normalised uris match, ignoring case.
     */
    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        return first != null && second != null && first.uri != null && second.uri != null
                && normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
    }

    /**
     * Only surrounding whitespace is removed, so "a.mp3 " and "A.MP3" count as the same track in
     * isSameTrack; null becomes "", although isSameTrack rejects null uris before calling this.
     */
    public static String normalizeUri(String uri) {
        return uri != null ? uri.trim() : "";
    }

    public boolean isAsset() {
        return this.type == Type.ASSET;
    }

    /**
     * Streams count as remote here, but isDownloadable leaves them out.
     */
    public boolean isRemote() {
        return this.type == Type.REMOTE || this.type == Type.STREAM;
    }

    public boolean isDownloadable() {
        return this.type == Type.REMOTE;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(this.uri, item.uri) && ObjectUtils.equal(this.title, item.title)
                && ObjectUtils.equal(this.description, item.description) && this.type == item.type
                && ObjectUtils.equal(this.artist, item.artist) && ObjectUtils.equal(this.album, item.album)
                && ObjectUtils.equal(this.genre, item.genre);
    }

    @Override
    public int hashCode() {
        // Hashes only the uri, which equals also compares, so equal items always have equal
        // hashes; items differing only in other fields share a hash.
        return this.uri != null ? this.uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        // The type goes out as its name so createFromParcel can restore it with valueOf.
        out.writeString(this.type != null ? this.type.name() : null);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.genre);
    }

    /**
     * Fills only uri, title, description and type; artist, album and genre stay null on the built
     * item.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = this.uri;
            item.title = this.title;
            item.description = this.description;
            item.type = this.type;
            return item;
        }
    }
}

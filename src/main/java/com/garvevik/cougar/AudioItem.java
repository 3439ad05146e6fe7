package com.garvevik.cougar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET,          // a file bundled in assets/
        REMOTE_FILE,    // a web file, downloaded into the cache
        LIVE_STREAM,    // a web stream, never downloaded
        PLAYLIST;       // an .m3u or .pls file, expanded into its tracks

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        final String typeName = in.readString();
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isWebUrl() {
        if (uri == null) {
            return false;
        }
        final String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isDownloadable() {
        return isWebUrl() && type != Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The form in which two URIs are compared: trimmed, and "" for null.
     */
    public static String normalizeUri(String uri) {
        return (uri == null) ? "" : uri.trim();
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return StringUtils.areEqual(a, b);
    }

    /**
     * Two items are equal when they name the same track: uri, title, description and type.
     * The metadata (artist, album, year) is filled in later and does not count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return StringUtils.areEqual(uri, other.uri)
                && StringUtils.areEqual(title, other.title)
                && StringUtils.areEqual(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

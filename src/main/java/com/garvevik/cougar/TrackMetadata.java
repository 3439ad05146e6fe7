package com.garvevik.cougar;

/**
 * The figures of a SHOUTcast-style status page (/7.html), or the embedded title and bitrate of a
 * file.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /**
     * In kbps.
     */
    public int bitrate;
    String songTitle = "";

    /**
     * The one shared "no metadata" instance, which callers compare by reference.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}

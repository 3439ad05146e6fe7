package com.garvevik.cougar;

/**
 * One entry of an {@link AudioCacheMap}: the cached file's name in the cache directory, whether it
 * is downloaded, its status and its priority (the lowest priority is evicted first).
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public String fileName = "";
    public Status status = Status.NONE;
    int priority;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

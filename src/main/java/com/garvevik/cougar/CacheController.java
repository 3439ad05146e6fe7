package com.garvevik.cougar;

/**
 * Implemented by {@link AudioCacheService}; its listener is told each status change of a cached item.
 */
public interface CacheController {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}

package com.garvevik.cougar;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded title and bitrate of a track given its URI: from the downloaded copy when the
 * cache holds one, else from the URI itself.
 */
class CacheFetchTask extends TrackInfoLoader<String> {

    CacheFetchTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        final String uri = uris[0];
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (cacheMap != null && cacheMap.isDownloaded(uri)) {
                retriever.setDataSource(cacheMap.getPath(uri));
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            release(retriever);
        }
    }
}

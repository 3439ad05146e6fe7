/*
 * Runs off the main thread: the retriever reads only the asset's slice of its packaged file, the
 * tags go through the shared readTags, and the base class hands the result to the callback.
 */
package com.garvevik.cougar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title and bitrate of a bundled asset, given its opened descriptor, which it
 * closes.
 */
class TrackInfoFetchTask extends TrackInfoLoader<AssetFileDescriptor> {

    TrackInfoFetchTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        final AssetFileDescriptor descriptor = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            // The retriever is released and the descriptor closed on the success path and on the
            // failure path.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

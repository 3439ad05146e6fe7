package com.garvevik.cougar;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the track-info tasks: hands the result to the callback. A cancelled task does not
 * call it.
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackMetadata> {

    private final TrackInfoTaskCallback callback;

    TrackInfoLoader(TrackInfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfoTaskComplete(metadata);
    }

    /**
     * The embedded title and bitrate of the retriever's file. A file with neither gives
     * TrackMetadata.empty().
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if ((title == null || title.length() == 0) && bitrate == null) {
            return TrackMetadata.empty();
        }
        final TrackMetadata metadata = new TrackMetadata();
        if (title != null) {
            metadata.songTitle = title;
        }
        if (bitrate != null) {
            // Bits per second to kbps, the unit of the stream pages.
            metadata.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

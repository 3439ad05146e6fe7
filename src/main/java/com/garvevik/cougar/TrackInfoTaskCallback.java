package com.garvevik.cougar;

public interface TrackInfoTaskCallback {

    /**
     * Called on the main thread, unless the task was cancelled.
     */
    void onTrackInfoTaskComplete(TrackMetadata metadata);
}

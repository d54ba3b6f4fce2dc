package com.MELTEREL;

/**
 * Receives the tags of a track file on the main thread.
 */
interface TrackInfoCallback {

    /**
     * @param info The tags, or null when the file could not be read.
     */
    void onTrackInfo(TrackInfo info);

    /**
     * Called instead of onTrackInfo when the task was cancelled.
     */
    default void onTaskCancelled() {
    }
}

package com.MELTEREL;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A task that fetches the info of one track off the main thread. Its result reaches its listener
 * on the main thread, and none does after cancel(true).
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Swallows what release() throws, so it can run in a finally block without replacing the
     * result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing is left to free
        }
    }
}

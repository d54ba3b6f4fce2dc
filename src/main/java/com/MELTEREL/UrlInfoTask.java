/*
 * Reads the tags of one file off the main thread and hands them to the callback. doInBackground
 * opens a retriever on the first argument, builds a TrackInfo from it and releases the retriever
 * on every path. onPostExecute passes that result on, or null when the read failed, while a
 * cancelled task reports only onTaskCancelled.
 */
package com.MELTEREL;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a server (http or https) or in a local path.
 */
class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    UrlInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String url = urls[0];
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    @Override
    protected void onCancelled(TrackInfo info) {
        callback.onTaskCancelled();
    }
}

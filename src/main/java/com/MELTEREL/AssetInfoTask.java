/*
 * Reads the tags of an asset audio file on a background thread and hands the resulting TrackInfo,
 * or null when reading fails, to the callback on the main thread. Cancelling the task calls
 * onTaskCancelled on the callback instead.
 */
package com.MELTEREL;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file shipped as an asset. The task closes the descriptor.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read; try-with-resources closes it on success and on
        // failure.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        } catch (IOException | RuntimeException e) {
            // Any read or tag failure reaches the callback as a null info.
            return null;
        } finally {
            // The retriever is released on every path, including the failing ones.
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

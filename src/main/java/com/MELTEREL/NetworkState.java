package com.MELTEREL;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The conditions the cache works under: a network connection, readable cache storage, and
 * whether queued downloads may start.
 */
final class NetworkState {

    private NetworkState() {
    }

    /**
     * @return True when the device has a connected network.
     */
    static boolean isAvailable() {
        Context context = AudioApplication.getContext();
        // A null context or service counts as no network rather than failing.
        ConnectivityManager manager = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * @return True when the cache directory can be read, so cached files can be played.
     */
    static boolean isStorageAvailable() {
        File directory = new File(AudioCacheMap.EMPTY.getDirectory());
        // The directory is created if missing. Only readability is checked, not writability.
        return (directory.isDirectory() || directory.mkdirs()) && directory.canRead();
    }

    /**
     * @return True when queued downloads may start.
     */
    static boolean isDownloadAllowed() {
        // Downloads need both a connection and a readable cache directory.
        return isAvailable() && isStorageAvailable();
    }
}

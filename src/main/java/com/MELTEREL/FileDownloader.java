/*
 * Queues download requests from start commands on the main thread, and one worker thread drains
 * the queue under the same monitor. The worker takes each request as current, clears the cancel
 * flag, and then downloads outside the lock. A CANCEL drops matching queued requests and flags a
 * matching current one. When the queue runs dry, the worker stops the service. Replies go out
 * through LocalBroadcastManager as BROADCAST plus a state name.
 */
package com.MELTEREL;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on a worker thread. Each request
 * ends with exactly one DOWNLOADED, CANCELLED or ERROR broadcast. A CANCEL is handled as it
 * arrives, so it can stop the download that is running.
 */
public class FileDownloader extends Service {

    /**
     * Reply actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
     */
    private static final String BROADCAST = "com.MELTEREL.FileDownloader.broadcast.";
    private static final String FROM_URI = "com.MELTEREL.extra.FROM_URI";
    private static final String TO_PATH = "com.MELTEREL.extra.TO_PATH";
    private static final String AUDIO_CACHE_FILENAME = "com.MELTEREL.extra.AUDIO_CACHE_FILENAME";
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * The queue, worker, current and lastStartId are read and written only while holding this
     * service's monitor.
     */
    private final LinkedList<Intent> queue = new LinkedList<>();
    /**
     * Non-null while a worker thread is draining the queue, so at most one such thread runs at a
     * time.
     */
    private Thread worker;
    private Intent current;
    /**
     * Volatile, because the main thread sets it while the worker's read loop is polling it.
     */
    private volatile boolean cancelled;
    /**
     * The newest start id, passed to stopSelf when the worker finds the queue empty.
     */
    private int lastStartId;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A CANCEL matches requests by FROM_URI alone. A CANCEL with no URI matches nothing.
        if ("com.MELTEREL.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uri = intent.getStringExtra(FROM_URI);
            for (Iterator<Intent> iterator = queue.iterator(); iterator.hasNext(); ) {
                Intent request = iterator.next();
                if (uri != null && uri.equals(request.getStringExtra(FROM_URI))) {
                    iterator.remove();
                    broadcastManager.sendBroadcast(reply("CANCELLED", request));
                }
            }
            // The running download is not interrupted here; the worker sees the flag before its
            // next read.
            if (current != null && uri != null && uri.equals(current.getStringExtra(FROM_URI))) {
                cancelled = true;
            }
            // With no worker running, nothing else would stop the service that this command
            // started.
            if (worker == null) stopSelf(startId);
        } else {
            // Any action other than CANCEL counts as a download request.
            queue.add(intent);
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        work();
                    }
                }, "FileDownloader");
                worker.start();
            }
        }
        return START_NOT_STICKY;
    }

    private void work() {
        while (true) {
            Intent request;
            // Taking the next request and setting current under one lock means a CANCEL finds each
            // request either queued or current. Clearing worker in the same block lets a request
            // that arrives later start a fresh thread.
            synchronized (this) {
                current = null;
                request = queue.poll();
                if (request == null) {
                    worker = null;
                    stopSelf(lastStartId);
                    return;
                }
                current = request;
                // Cleared so that a cancel of the previous download does not carry over to this
                // one.
                cancelled = false;
            }
            // Runs outside the lock, so CANCEL and new requests are not blocked during network
            // I/O.
            download(request);
        }
    }

    private void download(Intent request) {
        File target = new File(request.getStringExtra(TO_PATH));
        // An existing target without OVERWRITE is reported as downloaded at once, with no network
        // access.
        if (target.exists() && !request.getBooleanExtra("com.MELTEREL.extra.OVERWRITE", false)) {
            broadcastDownloaded(request);
            return;
        }
        // Bytes go to e.g. song.mp3.part, which is renamed to song.mp3 only after a complete read.
        File partial = new File(target.getPath() + ".part");

        Intent downloading = reply("DOWNLOADING", request);
        downloading.putExtra(TO_PATH, target.getPath());
        broadcastManager.sendBroadcast(downloading);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(FROM_URI)).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.MELTEREL.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing header becomes "",
            // which is still checked against the list.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.MELTEREL.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // An unknown length (-1) is reported as TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLength(), 0);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0, lastProgress = 0;
                int count;
                // The flag is checked before each read, so a cancel takes effect after the current
                // read returns.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.elapsedRealtime();
                    // Because lastProgress starts at 0, the first chunk is reported right away,
                    // and later chunks only after at least 500 ms more.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = reply("PROGRESS", request);
                        progress.putExtra(TO_PATH, target.getPath());
                        progress.putExtra("com.MELTEREL.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.MELTEREL.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                partial.delete();
                broadcastManager.sendBroadcast(reply("CANCELLED", request));
            } else if (partial.renameTo(target)) {
                broadcastDownloaded(request);
            } else {
                // A failed rename falls into the catch below, so it is reported like any other I/O
                // failure.
                throw new IOException("Unable to rename " + partial + " to " + target);
            }
        } catch (IOException e) {
            // Any failure in connecting, status, content type, reading or renaming removes the
            // partial file. If the cancel flag is set by then, the failure is reported as
            // CANCELLED instead of ERROR.
            partial.delete();
            if (cancelled) {
                broadcastManager.sendBroadcast(reply("CANCELLED", request));
            } else {
                Intent error = reply("ERROR", request);
                error.putExtra("com.MELTEREL.extra.ERROR_MESSAGE", e.getMessage());
                broadcastManager.sendBroadcast(error);
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastDownloaded(Intent request) {
        Intent downloaded = reply("DOWNLOADED", request);
        // Copies every request extra onto the reply, so receivers get TO_PATH and the other
        // request extras back.
        downloaded.putExtras(request);
        broadcastManager.sendBroadcast(downloaded);
    }

    /**
     * @return A broadcast of the given name that carries the request's URI and cache file name.
     */
    private static Intent reply(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, request.getStringExtra(FROM_URI));
        intent.putExtra(AUDIO_CACHE_FILENAME, request.getStringExtra(AUDIO_CACHE_FILENAME));
        return intent;
    }
}

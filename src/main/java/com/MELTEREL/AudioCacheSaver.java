package com.MELTEREL;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the map registered under FILENAME to that file in the app's private files, and answers
 * with SAVED or ERROR. It is started as a foreground service and leaves the foreground when no
 * request is left.
 */
public class AudioCacheSaver extends Service {

    /**
     * Same bookkeeping as AudioCacheLoader: the last request to finish stops the service.
     */
    private int running, lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the channel is created once and then reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Every request calls startForeground before its task starts, so a save never runs outside
        // the foreground. The fixed id updates the one notification.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build());
        ++running;
        lastStartId = startId;

        new AsyncTask<Void, Void, Intent>() {
            @Override
            protected Intent doInBackground(Void... params) {
                // Runs on the AsyncTask worker thread; save and its overrides must not touch the
                // UI.
                return save(intent);
            }

            @Override
            protected void onPostExecute(Intent reply) {
                // The category is added here so the replies of AudioCacheUpdater get it too.
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(reply);
                if (--running == 0) {
                    stopForeground(true);
                    stopSelf(lastStartId);
                }
            }
        }.execute();
        return START_NOT_STICKY;
    }

    /**
     * Does the request's work off the main thread.
     *
     * @return The broadcast that answers the request.
     */
    Intent save(Intent request) {
        String filename = request.getStringExtra("com.MELTEREL.extra.FILENAME");
        Intent reply = new Intent("com.MELTEREL.AudioCacheSaver.broadcast.ERROR");
        reply.putExtra("com.MELTEREL.extra.FILENAME", filename);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A name with no registered map answers ERROR and leaves the file as it is.
        if (map == null) return reply;
        try {
            write(this, filename, map);
            reply.setAction("com.MELTEREL.AudioCacheSaver.broadcast.SAVED");
        } catch (IOException | JSONException e) {
            // answered with ERROR
        }
        return reply;
    }

    /**
     * Writes the map's JSON form to the private file. One write runs at a time, so the saver and
     * the updater do not interleave on one file.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // Serialized before the file is opened. openFileOutput truncates the file, so a
        // JSONException here leaves the old file whole.
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }
}

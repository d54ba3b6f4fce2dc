/*
 * Each start request reads the named private file on a background thread and parses its JSON into
 * an AudioCacheMap. Back on the main thread, it registers the map with AudioCacheService under the
 * file name and sends the reply as a local broadcast. The reply is built before the work starts
 * and its action is changed as the result becomes known. A counter of unfinished requests stops
 * the service after the last one.
 */
package com.MELTEREL;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the map saved in the private file FILENAME, registers it with AudioCacheService under
 * that name, and answers with LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {

    /**
     * running counts requests whose task has not posted its result; lastStartId is the newest
     * start id.
     */
    private int running, lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String filename = intent.getStringExtra("com.MELTEREL.extra.FILENAME");
        // The reply starts as ERROR, so any failure not mapped to another action below is answered
        // with ERROR.
        final Intent reply = new Intent("com.MELTEREL.AudioCacheLoader.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.MELTEREL.extra.FILENAME", filename);
        reply.putExtra("com.MELTEREL.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.MELTEREL.extra.MERGE_AND_DELETE", false));
        ++running;
        lastStartId = startId;

        new AsyncTask<Void, Void, AudioCacheMap>() {
            @Override
            protected AudioCacheMap doInBackground(Void... params) {
                try {
                    return read(AudioCacheLoader.this, filename);
                } catch (FileNotFoundException e) {
                    // The action is changed on the worker thread, but the reply is only sent
                    // later, in onPostExecute.
                    reply.setAction("com.MELTEREL.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                } catch (IOException | JSONException e) {
                    // answered with ERROR
                }
                return null;
            }

            @Override
            protected void onPostExecute(AudioCacheMap map) {
                if (map != null) {
                    // The map is registered before LOADED is sent, so a receiver of LOADED can
                    // already find it.
                    AudioCacheService.registerCache(filename, map);
                    reply.setAction("com.MELTEREL.AudioCacheLoader.broadcast.LOADED");
                }
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(reply);
                // With starts 1 and 2 both running, the first result leaves running at 1, and the
                // second stops the service with id 2.
                if (--running == 0) stopSelf(lastStartId);
            }
        }.execute();
        return START_NOT_STICKY;
    }

    /**
     * @throws FileNotFoundException When no such file was saved.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // openFileInput throws FileNotFoundException for a missing file, which the caller answers
        // with FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
        } finally {
            // The stream is closed even when reading or parsing throws.
            in.close();
        }
    }
}

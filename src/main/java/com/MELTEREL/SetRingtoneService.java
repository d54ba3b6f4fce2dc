/*
 * Runs each request on the service's worker thread: onHandleIntent reads the track, source folder
 * and sound type from the intent, picks the public folder, then calls copy, register and
 * RingtoneManager in that order. copy takes the first source that applies: an asset, then the file
 * the audio cache reports as downloaded, and otherwise an HTTP download. getCachedPath binds to
 * AudioCacheService and blocks until the connection arrives. The outcome goes out as a local
 * broadcast, so only receivers in this app see it.
 */
package com.MELTEREL;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its audio (an asset, the
 * cached download or the remote file) to the matching public folder, adds the copy to the media
 * store and makes it the default sound of that type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The item extra is required; the folder extra is read only for asset items, as the prefix of
     * the asset path.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.MELTEREL.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.MELTEREL.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.MELTEREL.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When no type is given, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and becomes RINGTONE_SET only after the default sound is set, so a
        // failed copy or a null media store address both answer ERROR.
        String action = "com.MELTEREL.SetRingtoneService.ERROR";
        // Notification and alarm types get their own folders; every other type value lands in
        // Ringtones.
        File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        try {
            // The result is ignored; a folder that could not be made makes the FileOutputStream in
            // copy throw, which lands in the catch below.
            directory.mkdirs();
            String mimeType = copy(item, folder, file);
            Uri uri = register(file, item, mimeType, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.MELTEREL.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | InterruptedException e) {
            // Removes a partly written copy so no broken sound is left in the public folder.
            file.delete();
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the item's audio to the file.
     *
     * @return The audio's MIME type.
     */
    private String copy(AudioItem item, String folder, File file) throws IOException, InterruptedException {
        if (item.isAsset()) {
            // An empty folder means the asset sits at the root; folder "sounds" and uri "a.mp3"
            // open "sounds/a.mp3".
            copy(getAssets().open(folder.length() == 0 ? item.uri : folder + "/" + item.uri), file);
            // Assets and cached files carry no content type, so it is guessed from the extension
            // and can be null when the extension is unknown.
            return URLConnection.guessContentTypeFromName(file.getName());
        }
        String cachedPath = getCachedPath(item.uri);
        if (cachedPath != null) {
            copy(new FileInputStream(cachedPath), file);
            return URLConnection.guessContentTypeFromName(file.getName());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setRequestProperty("Accept", "audio/*");
        try {
            // Any status other than 200 aborts before the file is written; the caller's catch then
            // deletes the empty target.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(item.uri);
            // A page, such as a server's error page, is not audio
            String mimeType = connection.getContentType();
            if (mimeType != null && mimeType.startsWith("text/html")) throw new IOException(item.uri);
            copy(connection.getInputStream(), file);
            // The server's own Content-Type, which may be null.
            return mimeType;
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * @return The path of the key's downloaded file in the audio cache, or null when it has none.
     */
    private String getCachedPath(String key) throws InterruptedException {
        // The connection callback runs on the main thread while this runs on the worker thread, so
        // the latch lets the worker wait for it without blocking the callback.
        final CountDownLatch connected = new CountDownLatch(1);
        // A one-element array, because the anonymous connection cannot assign a local variable.
        final AudioCacheService[] cacheService = new AudioCacheService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The weak reference can already be cleared; the null check below turns that into
                // "not cached".
                cacheService[0] = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        try {
            if (!bindService(new Intent("com.MELTEREL.AudioCache.action.START", null, this, AudioCacheService.class), connection, BIND_AUTO_CREATE)) {
                return null;
            }
            // Waits with no timeout, until onServiceConnected counts the latch down.
            connected.await();
            return cacheService[0] != null && cacheService[0].isCached(key) ? cacheService[0].getFilePath(key) : null;
        } finally {
            // Runs on every path, including interruption of the wait.
            unbindService(connection);
        }
    }

    /**
     * Adds the file to the media store as a sound of the type, in place of an earlier copy.
     *
     * @return The file's media store address, or null when it was not added.
     */
    private Uri register(File file, AudioItem item, String mimeType, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Read after the copy, so it is the size of the finished file.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The same path is reused when a track is set again, so the old row is removed first to
        // keep one row per file.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}

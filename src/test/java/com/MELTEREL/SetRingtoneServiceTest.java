/*
 * Checks that the ringtone service copies a bundled asset track to the public ringtones folder,
 * records it in the media store and makes it the default ringtone. An in-memory provider
 * registered under the media authority keeps every inserted row in a list so the test can read
 * them back. A local broadcast receiver collects the action of each answer the service sends. The
 * service's handler is called directly on the test thread, then the main looper is idled so queued
 * broadcasts reach the receiver before the assertions run.
 */
package com.MELTEREL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The device's media store: it keeps the rows added to it.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows in insertion order; a row's id is its position plus one, matching the ids insert
         * hands out.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids start at 1: the first insert adds a row, size becomes 1 and the returned uri
            // ends in /1, which is why the test expects id 1 as the default ringtone.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Turns the 1-based id back into a list index, so an id of 1 reads rows.get(0); an id
            // with no row throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns no cursor; the test reads rows straight from the list instead of querying.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void setsAnAssetTrackAsTheRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering under the media authority routes MediaStore uris, such as the external audio
        // uri, to this provider.
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        final List<String> answers = new ArrayList<>();
        // Both the success and the error action are listened for, so a failed run shows up as an
        // unexpected entry in answers rather than as silence.
        IntentFilter filter = new IntentFilter("com.MELTEREL.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.MELTEREL.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        AudioItem item = new AudioItem("tone1.wav", "Tone", "A short tone", AudioItem.TrackType.ASSET);
        // Calls the handler directly instead of starting the service, so the work runs
        // synchronously on the test thread; the extras name the track, the asset folder it lives
        // in and which ringtone type to set.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(new Intent(app, SetRingtoneService.class)
                .putExtra("com.MELTEREL.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.MELTEREL.SetRingtoneService.AUDIO_FOLDER", "audio")
                .putExtra("com.MELTEREL.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        // LocalBroadcastManager delivers through a main-thread handler, so without idling the
        // looper answers would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone1.wav");
        // Equal sizes show the whole asset was copied; the asset path is the folder extra joined
        // to the file name.
        assertEquals(app.getAssets().openFd("audio/tone1.wav").getLength(), copy.length());
        ContentValues row = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // TYPE_RINGTONE should mark the row as a ringtone only, not as an alarm.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Exactly one answer is expected: the success action, with no error.
        assertEquals(Collections.singletonList("com.MELTEREL.SetRingtoneService.RINGTONE_SET"), answers);
    }
}

/*
 * Checks the playlist model on its own: building it from a screen's resource arrays, saving it to
 * a file and loading it back, and the failure when the file is missing.
 */
package com.MELTEREL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();


    /**
     * Advances manually twice the playlist's length and records the index after each step, e.g. 16
     * indexes for 8 tracks, so the order both before and after wrapping is compared.
     */
    private static int[] playOrder(Playlist playlist) {
        int[] order = new int[playlist.size() * 2];
        for (int i = 0; i < order.length; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            order[i] = playlist.getCurrentIndex();
        }
        return order;
    }

    @Test
    public void builtFromResourceArraysItHasTheTracksInOrderWithTheirTypes() {
        // Uses the Audio443554 arrays, which the assertions expect to hold three tracks: an asset,
        // a remote file and a live stream.
        Playlist playlist = new Playlist.PlaylistExpander(context).addTracks(context, R.array.Audio443554_track_files,
                R.array.Audio443554_track_titles, R.array.Audio443554_track_descriptions, R.array.Audio443554_track_types).build();
        assertEquals(3, playlist.size());
        assertEquals("tone1.wav", playlist.getUri(0));
        assertEquals("443554 Download", playlist.getItem(1).title);
        assertEquals("A live stream", playlist.getItem(2).description);
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(0).type);
        assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(1).type);
        assertEquals(AudioItem.TrackType.LIVE_STREAM, playlist.getItem(2).type);
        // isExpandable takes the types array before the files array; the Audio443561 arrays must
        // not count as expandable.
        assertTrue(Playlist.isExpandable(context, R.array.Audio443554_track_types, R.array.Audio443554_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio443561_track_types, R.array.Audio443561_track_files));
    }

    @Test
    public void savedAndLoadedBackItIsTheSamePlaylist() throws Exception {
        // Eight tracks, so the shuffled order is all but surely not the sequential one
        String[] files = {"a", "b", "c", "d", "e", "f", "http://127.0.0.1:18089/audio/g.wav", "h"};
        // This expander is built without a context, from a key and an owner class name given
        // directly.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio443554/playlist", "com.MELTEREL.Audio443554");
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The file names double as titles and descriptions. Only the last track's type is
        // "stream"; the others are blank.
        Playlist saved = expander.expand(files, files, files, new String[]{"", "", "", "", "", "", "", "stream"}).build();
        // Author and year are set after building, so the save must keep changes made to a built
        // playlist, not only the expander's fields.
        saved.author = "Ann";
        saved.getItem(1).year = "2001";
        // Index 1 must survive the round trip; playOrder then starts from it on both playlists.
        saved.setCurrentIndex(1);
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.getPlaylist(context);
        // The loader must read back the same timestamp the saver wrote.
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.name, loaded.name);
        assertEquals(saved.folder, loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Ann", loaded.author);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(8, loaded.size());
        for (int i = 0; i < saved.size(); i++) assertTrue(loaded.getItem(i).isSameAs(saved.getItem(i)));
        assertEquals("2001", loaded.getItem(1).year);
        // Equal orders show that the shuffle order itself is stored, not just the mode.
        assertArrayEquals(playOrder(saved), playOrder(loaded));
    }

    @Test
    public void aMissingFileIsNotFound() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // load must throw FileNotFoundException and still leave the loader marked as failed.
            loader.load(context, "missing_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
    }
}

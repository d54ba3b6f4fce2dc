/*
 * Drives AudioService under Robolectric with a four-track playlist: a remote file marked as
 * cached, a stream and two asset tones, each given a length through ShadowMediaPlayer. send
 * delivers an action and a track index straight to onStartCommand and idles the main looper, and
 * idle(millis) advances the looper clock so that tracks play to their end. Each test checks the
 * service's getters and the ordered list of state names and error messages that the receiver
 * records. The AudioCacheService instance is bound in, so the remote track's file path comes from
 * the cache.
 */
package com.MELTEREL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PLAY = "com.MELTEREL.audio.action.PLAY";
    private static final String LOAD = "com.MELTEREL.Audio445443.PlaylistManager.action.LOAD";
    /**
     * No server listens here; each player gets its media info from ShadowMediaPlayer, keyed by
     * data source.
     */
    private static final String REMOTE = "http://127.0.0.1:18089/audio/Audio445443.wav";
    private static final String STREAM = "http://127.0.0.1:18089/stream/Audio445443";

    private final Application app = RuntimeEnvironment.getApplication();
    // The STATE of each state broadcast and the message of each error broadcast, in order
    private final List<String> events = new ArrayList<>();
    private AudioCacheService cache;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bind to AudioCacheService gets this instance's binder, so the service and the test
        // share one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        cache.setCachedFlag(REMOTE, true);
        // The media info is keyed by the cache file's path rather than the URL, so the remote
        // track plays only if the service opens the cached file; it lasts 3000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(REMOTE)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (String asset : new String[]{"audio/tone1.wav", "audio/tone2.wav"}) {
            // Each tone lasts 1000 ms and is keyed by its asset file descriptor.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getAssets().openFd(asset)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter("com.MELTEREL.broadcast.STATE_CHANGED");
        filter.addAction("com.MELTEREL.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.MELTEREL.extra.STATE");
                // State broadcasts carry STATE; error broadcasts carry ERROR_MESSAGE instead.
                events.add(state != null ? state : intent.getStringExtra("com.MELTEREL.extra.ERROR_MESSAGE"));
            }
        }, filter);

        // The indices are 0 Download (remote), 1 Radio (stream), 2 Tone and 3 Second tone
        // (assets).
        String[] files = {REMOTE, STREAM, "tone1.wav", "tone2.wav"};
        playlist = new Playlist.PlaylistExpander("Audio445443/playlist_23", "com.MELTEREL.Audio445443")
                .expand(files, new String[]{"Download", "Radio", "Tone", "Second tone"}, files, new String[]{"remote", "stream", "asset", "asset"})
                .build();
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Runs the work that creation posted before any test starts.
        idle(0);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void send(String action, int index) {
        // Every call uses start id 1; actions that name no track pass -1 as the index.
        service.onStartCommand(new Intent("com.MELTEREL.audio.action." + action).putExtra("com.MELTEREL.extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    @Test
    public void playsAnAssetAndAStreamPausesAndGoesToNextAndPrevious() {
        service.setPlaylist(playlist);
        send("PLAY", 2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("Tone", service.getNowPlayingText());
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        send("PLAY", 2);
        send("NEXT", -1);
        assertEquals("Second tone", service.getCurrentItem().title);
        send("PREVIOUS", -1);
        assertEquals(2, playlist.getCurrentIndex());
        send("PLAY", 1);
        assertTrue(service.isStreaming());
        // The stream reports -1 although its media info gives it 60000 ms.
        assertEquals(-1, service.getDuration());
        // The downloaded file plays from the cache
        send("PLAY", 0);
        assertFalse(service.isStreaming());
        assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem(REMOTE).state);
        // Twelve events: PLAY 2 adds Preparing and Playing, PAUSE adds Paused, the second PLAY 2
        // resumes with only Playing, and NEXT, PREVIOUS, PLAY 1 and PLAY 0 each add Preparing and
        // Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Preparing", "Playing"), events);
    }

    @Test
    public void atTheEndItStopsRepeatsTheTrackOrWrapsByTheRepeatMode() {
        service.setPlaylist(playlist);
        send("PLAY", 3);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent must open the activity named by the playlist and flag
        // that it came from the notification.
        Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.MELTEREL.Audio445443", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
        // Track 3 lasts 1000 ms, so this runs it to its end; as last track with the repeat mode
        // left unset, it stops playback and the foreground.
        idle(1000);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 3);
        idle(1000);
        assertEquals(3, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the end of track 3 wraps around to track 0 and keeps playing.
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Nine events: Preparing, Playing, Stopped for the first run, then Preparing and Playing
        // for the new PLAY, the repeat of track 3 and the wrap to track 0.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "Preparing", "Playing", "Preparing", "Playing",
                "Preparing", "Playing"), events);
    }

    @Test
    public void aPlayerErrorIsReportedAndStopsPlayback() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // This replaces the stream's media info with one that raises an error 500 ms in.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), broken);
        service.setPlaylist(playlist);
        send("PLAY", 1);
        idle(500);
        // The error message names the track's title, and Stopped follows it.
        assertEquals(Arrays.asList("Preparing", "Playing", "Unable to play Radio", "Stopped"), events);
    }

    @Test
    public void aDownloadsPlayRequestWaitsUntilItsPlaylistIsLoaded() {
        shadowOf(app).clearStartedServices();
        PendingIntent load = PendingIntent.getService(app, 0,
                new Intent(LOAD).setClassName(app, "com.MELTEREL.Audio445443_PlaylistManager"), PendingIntent.FLAG_IMMUTABLE);
        // The request names a playlist id the service has not been given, together with the intent
        // that loads it.
        service.onStartCommand(new Intent(PLAY).putExtra("com.MELTEREL.extra.TRACK_INDEX", 2)
                .putExtra("com.MELTEREL.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.MELTEREL.extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
        // The service starts the load intent at once instead of playing.
        assertEquals(LOAD, shadowOf(app).getNextStartedService().getAction());
        // Rebuilt from its resources, the playlist is asked for once more
        AudioService.onPlaylistExpanded(new Playlist.PlaylistExpander(playlist.id, playlist.name).build());
        idle(0);
        assertEquals(LOAD, shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Only the loaded playlist carries out the waiting request: the service takes it, selects
        // index 2 and plays.
        AudioService.onPlaylistLoaded(playlist);
        idle(0);
        assertSame(playlist, service.getPlaylist());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}

/*
 * Drives AudioCacheService under Robolectric against a local HttpServer. send calls onStartCommand
 * directly with one action and one extra. run passes each service the app starts to an instance it
 * keeps, then idles the main looper until a condition holds or ten seconds pass. Results come from
 * the broadcast names the receiver records, the service's cache items and the cache directory. The
 * server answers every path with the AUDIO bytes, typed text/html for .html paths, and holds /slow
 * paths open until the release latch opens.
 */
package com.MELTEREL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE = "com.MELTEREL.AudioCache.";
    /**
     * The cached file is compared byte for byte with this array, so any fixed content serves.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * It holds a /slow response after its first chunk; tearDown counts it down so that a held
     * handler ends along with the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> received = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are CACHE + "broadcast." + name, and "broadcast." is ten characters, so this
            // keeps only the name, such as "DOWNLOADED".
            received.add(intent.getAction().substring(CACHE.length() + 10));
        }
    };
    private HttpServer server;
    private AudioCacheService service;
    /**
     * It is incremented before each onStartCommand from send or run, so every start gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 has the system pick a free port; url reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
            // A length of 0 sends a chunked body of unknown size, so the /slow path can write more
            // after its first flush.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO);
            body.flush();
            // The client has the first chunk and the download is under way while this handler
            // waits on the latch.
            if (path.startsWith("/slow")) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // end the body
                }
                body.write(AUDIO);
            }
            body.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // These five names are exactly what the receiver's substring leaves of each action.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // It is only created and never started, so the tests call its methods directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test: take this test's receivers off it.
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Frees any handler still waiting on a /slow body before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String extra, String value) {
        // The extra's key is "com.MELTEREL.extra." plus the given name, for example FROM_URI or
        // FILENAME.
        service.onStartCommand(new Intent(CACHE + "action." + action).putExtra("com.MELTEREL.extra." + extra, value), 0, ++startId);
    }

    /** Hands started services to their instances and runs the main looper until done holds. */
    private void run(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for up to ten seconds; a failure lists the broadcasts received so far.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                // Each class name gets one instance that later intents reuse, so its state carries
                // over as in a running service.
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                services.get(name).onStartCommand(next, 0, ++startId);
            }
            // Runs the work posted to the main looper before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out; received " + received);
    }

    private String download() throws Exception {
        String url = url("/track.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        run(() -> received.contains("DOWNLOADED"));
        return url;
    }

    private void assertStateAndNoFile(String url, CacheItem.CacheState state) {
        assertEquals(state, service.getCacheItem(url).state);
        // An empty listing shows that the failed or cancelled download left no file behind.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadCachesTheFileAndTheNotificationComesDownAlsoWhenAlreadyCached() throws Exception {
        String url = download();
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        File file = new File(service.getFilePath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URL must answer ALREADY_IN_CACHE and still take the
        // foreground notification down.
        send("DOWNLOAD", "FROM_URI", url);
        run(() -> received.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorAndLeavesNoFile() throws Exception {
        String url = url("/track.html");
        send("DOWNLOAD", "FROM_URI", url);
        // A text/html answer to a .mp3 request must end the item in ERROR.
        run(() -> service.getCacheItem(url).state == CacheItem.CacheState.ERROR);
        assertStateAndNoFile(url, CacheItem.CacheState.ERROR);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // The /slow body keeps the item in DOWNLOADING until the latch opens.
        run(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        // This waits until every service the cancel started has had its intent, so the cancel is
        // in place before the held body is let go.
        run(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        run(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        assertStateAndNoFile(url, CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void deleteRemovesTheCachedFileAndResetsTheItem() throws Exception {
        String url = download();
        // Offline by now: the file is deleted all the same
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("DELETE", "FROM_URI", url);
        run(() -> received.contains("DELETED"));
        assertFalse(service.isCached(url));
        // After a delete the item goes back to READY rather than keeping its download state.
        assertStateAndNoFile(url, CacheItem.CacheState.READY);
    }

    @Test
    public void savedMapIsLoadedBackWithTheSameItems() throws Exception {
        String url = url("/saved.mp3"), filename = "saved_cache.dat";
        // The state, cached flag and progress are set directly, giving three distinct values to
        // find again after loading.
        service.setStatus(url, CacheItem.CacheState.PAUSED);
        service.setCachedFlag(url, true);
        service.setProgress2(url, 42);
        // SAVE_CACHE reaches AudioCacheSaver as a started service, which run creates; its
        // foreground notification is checked next.
        send("SAVE_CACHE", "FILENAME", filename);
        run(() -> received.contains("SAVED"));
        ShadowService saver = shadowOf(services.get(AudioCacheSaver.class.getName()));
        assertEquals(R.id.audio_cache_save_notification, saver.getLastForegroundNotificationId());
        assertTrue(saver.isForegroundStopped());

        AudioCacheService.registerCache(filename, null);
        // A fresh instance, so the item checked below does not come from the instance that set
        // these values.
        AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
        loaded.switchCache(filename);
        run(() -> received.contains("LOADED"));
        CacheItem item = loaded.getCacheItem(url);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertTrue(item.cached);
        assertEquals(42, item.progress);
        // tearDown destroys only the first service, so this one is destroyed here.
        loaded.onDestroy();
        AudioCacheService.registerCache(filename, null);
    }
}

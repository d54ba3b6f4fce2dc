/*
 * Runs RemoteInfoTask against a local HTTP server on port 18089 and records what its listener
 * hears. Only the /7.html path gets the page body, so a stream URL under /stream/ yields data only
 * if the task requests that page from the stream's host. AsyncTask work runs inline, and draining
 * the main looper delivers the listener calls.
 */
package com.MELTEREL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads page and status, which the test thread
     * sets.
     */
    private volatile String page;
    private volatile int status;
    /**
     * Callback arguments in call order: a StreamInfo from onResult, or the html and then the code
     * from onError.
     */
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        server.createContext("/", exchange -> {
            // Any other path gets an empty body with the same status.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html") ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // From here on, background work runs on the calling thread, inside execute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void fetch(String streamUrl) {
        new RemoteInfoTask(new RemoteInfoTask.ResultListener() {
            @Override
            public void onResult(StreamInfo info) {
                heard.add(info);
            }

            @Override
            public void onError(String html, int code) {
                heard.add(html);
                heard.add(code);
            }
        }).execute(streamUrl);
        // Delivers the listener calls posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() {
        status = 200;
        // The assertions map the comma-separated fields as 12 current, 1 status, 30 peak, 100 max,
        // 9 unique listeners and 128 bitrate, with the rest, commas included, as the song title.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Band - Song, live</body></html>";
        fetch("http://127.0.0.1:18089/stream/live");
        StreamInfo info = (StreamInfo) heard.get(0);
        assertEquals(1, heard.size());
        assertEquals(1, info.status);
        assertEquals(12, info.currentListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void reportsAFailureAsTheEmptyStreamInfo() {
        status = 404;
        page = "<html><body>Not here</body></html>";
        fetch("http://127.0.0.1:18089/stream/live");
        // A 404 reaches onError with the page and the code, then onResult with the shared empty
        // StreamInfo, so three entries are heard.
        assertEquals(page, heard.get(0));
        assertEquals(404, heard.get(1));
        assertSame(StreamInfo.empty(), heard.get(2));

        heard.clear();
        status = 200;
        fetch("http://127.0.0.1:18089/stream/live");
        // A 200 page without the comma-separated fields is reported as code -3, again followed by
        // the empty StreamInfo.
        assertEquals(-3, heard.get(1));
        assertSame(StreamInfo.empty(), heard.get(2));
    }
}

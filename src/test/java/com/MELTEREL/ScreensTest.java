/*
 * Opens each screen of the app in Robolectric, by its class name, and checks it as a user would
 * see it. The checks cover reaching it from the start list, its track rows, playback through the
 * service, shuffle and repeat modes kept across restarts, the track-info dialog and error toasts.
 * A Host object supplies the application and opens, runs and closes the screens; host.run is
 * called after each step whose outcome is then checked. Track rows are read from a laid-out
 * RecyclerView, and their context menus are built and chosen by group id. For screens with a live
 * stream, a local HTTP server on port 18089 serves the status page.
 */
package com.MELTEREL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Each screen in the build, opened from the start as a user would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio443554"},
                {"Audio443561"},
                {"Audio443571"},
                {"Audio445084"},
                {"Audio445087"},
                {"Audio445092"},
                {"Audio445095"},
                {"Audio445104"},
                {"Audio445111"},
                {"Audio445112"},
                {"Audio445113"},
                {"Audio445117"},
                {"Audio445119"},
                {"Audio445124"},
                {"Audio445127"},
                {"Audio445398"},
                {"Audio445403"},
                {"Audio445411"},
                {"Audio445418"},
                {"Audio445425"},
                {"Audio445429"},
                {"Audio445435"},
                {"Audio445443"},
                {"Audio445446"},
                {"Audio445448"},
                {"Audio445451"},
                {"Audio445454"},
                {"Audio445460"},
                {"Audio445470"},
                {"Audio445479"},
                {"Audio445503"},
                {"Audio445761"},
                {"Audio445771"},
        });
    }

    /**
     * Screen class name such as "Audio443554"; resource names and the activity class are derived
     * from it.
     */
    private final String name;
    private Host host;
    private String[] titles;
    private String[] types;

    public ScreensTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() {
        host = new Host();
        // Titles and types are read before each test from the screen's own arrays, e.g.
        // Audio443554_track_titles.
        titles = host.app.getResources().getStringArray(resource("array", name + "_track_titles"));
        types = host.app.getResources().getStringArray(resource("array", name + "_track_types"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private int resource(String type, String entry) {
        // Returns 0 for a name with no resource of that type.
        return host.app.getResources().getIdentifier(entry, type, host.app.getPackageName());
    }

    private Intent screen() {
        // Targets the screen activity directly, bypassing the start list.
        return new Intent().setClassName(host.app, "com.MELTEREL." + name);
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 1000 by 2000 pixels makes the layout manager create row
        // views; findViewByPosition returns null for a row that was not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ContextMenuBuilder contextMenu(View row) {
        // createContextMenu fills the builder through the row's context-menu listener, as a long
        // press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        return menu;
    }

    private static void choose(Activity screen, Menu menu, int group) {
        // Hands the first item of the given group to the screen; if no item has that group, the
        // test fails.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /**
     * @return The track-info dialog of a screen opened for it (Robolectric prepares a dialog only
     * when it is first shown). The lookup has ended by then: a recreated screen does not start it again.
     */
    private View trackInfo(int position) throws Exception {
        ActivityController<Activity> screen = host.open(screen());
        choose(screen.get(), contextMenu(row(screen.get(), position)), 6);
        host.run();
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        assertNull(state.getParcelable("GettingTrackInfo"));
        screen.pause().stop().destroy();
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void startOpensTheScreenAndUpReturnsToIt() throws Exception {
        Activity start = host.start();
        ListView sections = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        String title = host.app.getString(resource("string", name + "_activity_title"));
        // The start list must contain the screen's title; its position is passed as both the item
        // position and the id.
        int position = Arrays.asList(host.app.getResources().getStringArray(R.array.start_titles)).indexOf(title);
        sections.performItemClick(null, position, position);

        // Robolectric only records the started intent, so the screen is opened explicitly through
        // host.
        Intent opened = shadowOf(start).getNextStartedActivity();
        Activity screen = host.open(opened).get();
        assertEquals(title, screen.getTitle().toString());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up must start MainActivity and finish the screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listShowsTheTracksAndATapPlaysOneThroughTheService() throws Exception {
        // The cache still holds the last track as playing, from a run that ended
        int last = titles.length - 1;
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setStatus(host.app.getResources().getStringArray(resource("array", name + "_track_files"))[last], CacheItem.CacheState.PLAYING);
        // Registered under the cache file name before the screen opens, so the screen finds it
        // when it starts.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        Activity screen = host.open(screen()).get();
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(screen, i), R.id.row_title));
        }
        // The leftover PLAYING entry must not show as playing: the last row reads stopped.
        assertEquals(host.app.getString(R.string.status_stopped), text(row(screen, last), R.id.row_status));

        // Tapping the first row starts playback; host.run lets the result reach the screen before
        // the checks.
        row(screen, 0).performClick();
        host.run();
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(text(screen.getWindow().getDecorView(), R.id.track_title).contains(titles[0]));
        assertEquals(host.app.getString(R.string.status_playing), text(row(screen, 0), R.id.row_status));

        // The row's group-16 item is expected to pause, which shows the play button again and sets
        // the row status to paused.
        choose(screen, contextMenu(row(screen, 0)), 16);
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(host.app.getString(R.string.status_paused), text(row(screen, 0), R.id.row_status));
    }

    @Test
    public void shuffleAndRepeatModesSurviveARestart() throws Exception {
        ActivityController<Activity> screen = host.open(screen());
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_single);
        // The screen is destroyed before reopening, so the modes must be stored, not only kept in
        // the activity.
        screen.pause().stop().destroy();

        Activity restarted = host.open(screen()).get();
        Menu menu = shadowOf(restarted).getOptionsMenu();
        // onPrepareOptionsMenu is called so the checked states reflect the restored modes.
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        ImageView repeat = restarted.findViewById(R.id.indicator_repeat);
        // With single-track repeat, the repeat indicator must show the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoShowsTheTagsAndTheStatusOfALiveStream() throws Exception {
        // The retriever is given a title and artist for the data source named asset, which the
        // first track's info dialog must then show.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, titles[0]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        View info = trackInfo(0);
        assertEquals(titles[0], text(info, R.id.title_text));
        assertEquals("The Artist", text(info, R.id.artist_text));
        assertEquals(host.app.getResources().getStringArray(resource("array", name + "_track_descriptions"))[0], text(info, R.id.description_text));

        // Screens without a track of type stream end the test here.
        int stream = Arrays.asList(types).indexOf("stream");
        if (stream < 0) return;
        // Bound to port 18089, the same port RemoteInfoTaskTest uses; only /7.html is served.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            info = trackInfo(stream);
        } finally {
            server.stop(0);
        }
        // The title line must join the track title and the song from the status page.
        assertTrue(text(info, R.id.title_text).startsWith(titles[stream]));
        assertTrue(text(info, R.id.title_text).endsWith("Band - Song, live"));
        // The listener line is formatted from the same string resource, with 12 current and 9
        // unique listeners.
        assertTrue(text(info, R.id.shoutcast_text).contains(host.app.getString(R.string.metadata_current_listeners, 12, 9)));
    }

    @Test
    public void aScreenRecreatedWhileAnAssetsInfoLoadsPreparesItsProgressAgain() throws Exception {
        ActivityController<Activity> screen = host.open(screen());
        // Asks for row 0's info, then recreates the screen before host.run, so the lookup is still
        // pending across the recreation.
        choose(screen.get(), contextMenu(row(screen.get(), 0)), 6);
        // Android prepares the restored progress dialog before the manager delivers the playlist
        screen.recreate();
        screen.get().showDialog(3);
        host.run();
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        // Once the lookup has finished in the recreated screen, no pending lookup may be saved in
        // its state.
        assertNull(state.getParcelable("GettingTrackInfo"));
    }

    @Test
    public void missingOrEmptyPlaylistShowsItsErrorToast() throws Exception {
        Activity screen = host.launch(screen()).get();
        // Only screens whose arrays are expandable check the early tap on next.
        if (Playlist.isExpandable(host.app, resource("array", name + "_track_types"), resource("array", name + "_track_files"))) {
            // Its manager has not delivered the playlist yet
            screen.findViewById(R.id.next).performClick();
            assertEquals(host.app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        }
        host.run();
        // The menu is built now, while row 0 still has its track, and an item is chosen from it
        // only after the reload.
        Menu menu = contextMenu(row(screen, 0));

        // The playlist is reloaded without tracks while the row's menu is open
        Playlist.PlaylistLoader empty = new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(name, name).build());
        // An expander with no tracks builds an empty playlist, which is saved over the screen's
        // playlist file.
        empty.save(host.app, name + "_playlist.json");
        // Sends LOAD straight to the screen's manager service, by class name, naming the file just
        // written.
        host.app.startService(new Intent(host.app.getPackageName() + "." + name + ".PlaylistManager.action.LOAD").setClassName(host.app, "com.MELTEREL." + name + "_PlaylistManager")
                .putExtra("com.MELTEREL.PlaylistManager.extra.FILENAME", name + "_playlist.json"));
        host.run();
        // Choosing from the menu built before the reload must find no track for the row and show
        // the could-not-get-item toast.
        choose(screen, menu, 4);
        assertEquals(host.app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}

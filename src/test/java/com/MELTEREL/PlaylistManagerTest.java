/*
 * Drives every screen's playlist-manager service directly, feeding it LOAD, EXPAND and CANCEL
 * intents and checking what it broadcasts and what status it stores. ManagerCase builds the
 * service and registers a local receiver that turns each broadcast into a short "NAME detail"
 * string. Its handle method runs one intent on the calling thread, drains the main looper, and
 * compares those strings and the stored STATUS preference. EachManager runs, for every manager
 * class, one full load, expand, save and reload cycle, and also a cancel sent before expanding.
 * CancelDuringExpansion sends the cancel from inside the expansion itself. The playlist a manager
 * expands is handed to it beforehand through that class's static setter.
 */
package com.MELTEREL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each screen's playlist manager loads, expands and saves its playlist, answering with local
 * broadcasts and keeping its status in preferences.
 */
@RunWith(Enclosed.class)
public class PlaylistManagerTest {

    /**
     * Common prefix of every extra key. Unlike the action prefix, it does not carry the screen
     * name, so it is the same for all managers.
     */
    private static final String EXTRA = "com.MELTEREL.PlaylistManager.extra.";

    /** A manager built as Android starts it, whose broadcasts are recorded. */
    public abstract static class ManagerCase {
        final Application context = RuntimeEnvironment.getApplication();
        final String screen;
        /**
         * Action prefix, e.g. "com.MELTEREL.Audio443554.PlaylistManager." for number 443554;
         * action and broadcast names are appended to it.
         */
        final String prefix;
        /**
         * Robolectric has run onCreate on it; the tests then call its methods themselves.
         */
        final IntentService manager;
        /**
         * Receiver output in arrival order. It is cleared after each handle call, so each check
         * sees only the broadcasts of one intent.
         */
        final List<String> broadcasts = new ArrayList<>();

        /**
         * Number is the six-digit part of the screen name. The receiver is registered here, before
         * any test intent is handled, so no broadcast from the manager is missed.
         */
        ManagerCase(Class<? extends IntentService> managerClass, String number) {
            screen = "Audio" + number;
            prefix = "com.MELTEREL." + screen + ".PlaylistManager.";
            manager = Robolectric.buildService(managerClass).create().get();
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Only these five broadcast actions are recorded; any other action the manager sends
            // does not reach the assertions.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // The detail prefers the STATUS extra, then PLAYLIST_ID, then FILENAME, so a
                    // broadcast carrying several shows only the first one present; with none of
                    // them, concatenation gives "null".
                    String detail = intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS")
                            : intent.hasExtra(EXTRA + "PLAYLIST_ID") ? intent.getStringExtra(EXTRA + "PLAYLIST_ID") : intent.getStringExtra(EXTRA + "FILENAME");
                    // Strips the prefix plus the 10 characters of "broadcast.", so
                    // "com.MELTEREL.Audio443554.PlaylistManager.broadcast.PLAYLIST_SAVED" becomes
                    // "PLAYLIST_SAVED".
                    broadcasts.add(intent.getAction().substring(prefix.length() + 10) + " " + detail);
                }
            }, filter);
        }

        /** Handles the intent as the worker thread would, then checks the broadcasts and the stored status. */
        void handle(Intent intent, String status, String... expected) throws Exception {
            // onHandleIntent is protected and declared on IntentService, so it is reached by
            // reflection. Invoking the base-class Method still dispatches to the manager's
            // override, which runs synchronously on the test thread.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(manager, intent);
            // LocalBroadcastManager delivers sent broadcasts through a main-looper handler, so the
            // looper is drained before the list is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The whole list is compared, so an extra, missing or reordered broadcast fails.
            assertEquals(Arrays.asList(expected), broadcasts);
            // Mode 0 is MODE_PRIVATE. getString yields null if the manager stored no STATUS, which
            // fails against any expected status.
            assertEquals(status, context.getSharedPreferences("com.MELTEREL." + screen + ".PlaylistManager", 0).getString("STATUS", null));
            broadcasts.clear();
        }

        /**
         * Builds a LOAD request for one file name; a test adds MAX_AGE_MILLISECS to it when it
         * wants an age check.
         */
        Intent load(String filename) {
            return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", filename);
        }

        /** The template a screen hands over when its saved playlist cannot be loaded. */
        Playlist.PlaylistExpander template() {
            Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
            // Key and owner come from the screen, e.g. "Audio443554/playlist". The key is what the
            // EXPANDED and LOADED broadcasts are expected to report.
            template.key = screen + "/playlist";
            template.ownerClassName = "com.MELTEREL." + screen;
            return template;
        }

        int array(String suffix) {
            // Looks a resource array up by name, e.g. "Audio443554_track_files"; getIdentifier
            // yields 0 when no such array exists.
            return context.getResources().getIdentifier(screen + suffix, "array", context.getPackageName());
        }

        Intent expandAndSave() {
            // The expanded playlist is saved to a per-screen file such as
            // "Audio443554_playlist.json", which a later LOAD reads back.
            Intent expand = new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            // The two arrays are parallel: extras[i] carries the id of the array named screen +
            // arrays[i].
            String[] extras = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
            String[] arrays = {"_track_files", "_track_titles", "_track_descriptions", "_track_types"};
            for (int i = 0; i < 4; i++) {
                expand.putExtra(EXTRA + extras[i], array(arrays[i]));
            }
            return expand;
        }
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class EachManager extends ManagerCase {

        /**
         * Test names show only the screen number, as produced by row.
         */
        @Parameters(name = "{0}")
        public static List<Object[]> managers() {
            // Each row pairs a manager class with the static setter and getter it uses for the
            // playlist being expanded. Most use the current playlist; the others use the shared or
            // the loaded one.
            return Arrays.asList(new Object[][] {
                row(Audio443554_PlaylistManager.class, Audio443554_PlaylistManager::setCurrentPlaylist, Audio443554_PlaylistManager::getCurrentPlaylist),
                row(Audio443561_PlaylistManager.class, Audio443561_PlaylistManager::setCurrentPlaylist, Audio443561_PlaylistManager::getCurrentPlaylist),
                row(Audio443571_PlaylistManager.class, Audio443571_PlaylistManager::setCurrentPlaylist, Audio443571_PlaylistManager::getCurrentPlaylist),
                row(Audio445084_PlaylistManager.class, Audio445084_PlaylistManager::setSharedPlaylist, Audio445084_PlaylistManager::getSharedPlaylist),
                row(Audio445087_PlaylistManager.class, Audio445087_PlaylistManager::setCurrentPlaylist, Audio445087_PlaylistManager::getCurrentPlaylist),
                row(Audio445092_PlaylistManager.class, Audio445092_PlaylistManager::setCurrentPlaylist, Audio445092_PlaylistManager::getCurrentPlaylist),
                row(Audio445095_PlaylistManager.class, Audio445095_PlaylistManager::setCurrentPlaylist, Audio445095_PlaylistManager::getCurrentPlaylist),
                row(Audio445104_PlaylistManager.class, Audio445104_PlaylistManager::setCurrentPlaylist, Audio445104_PlaylistManager::getCurrentPlaylist),
                row(Audio445111_PlaylistManager.class, Audio445111_PlaylistManager::setCurrentPlaylist, Audio445111_PlaylistManager::getCurrentPlaylist),
                row(Audio445112_PlaylistManager.class, Audio445112_PlaylistManager::setLoadedPlaylist, Audio445112_PlaylistManager::getLoadedPlaylist),
                row(Audio445113_PlaylistManager.class, Audio445113_PlaylistManager::setCurrentPlaylist, Audio445113_PlaylistManager::getCurrentPlaylist),
                row(Audio445117_PlaylistManager.class, Audio445117_PlaylistManager::setCurrentPlaylist, Audio445117_PlaylistManager::getCurrentPlaylist),
                row(Audio445119_PlaylistManager.class, Audio445119_PlaylistManager::setCurrentPlaylist, Audio445119_PlaylistManager::getCurrentPlaylist),
                row(Audio445124_PlaylistManager.class, Audio445124_PlaylistManager::setCurrentPlaylist, Audio445124_PlaylistManager::getCurrentPlaylist),
                row(Audio445127_PlaylistManager.class, Audio445127_PlaylistManager::setCurrentPlaylist, Audio445127_PlaylistManager::getCurrentPlaylist),
                row(Audio445398_PlaylistManager.class, Audio445398_PlaylistManager::setCurrentPlaylist, Audio445398_PlaylistManager::getCurrentPlaylist),
                row(Audio445403_PlaylistManager.class, Audio445403_PlaylistManager::setCurrentPlaylist, Audio445403_PlaylistManager::getCurrentPlaylist),
                row(Audio445411_PlaylistManager.class, Audio445411_PlaylistManager::setSharedPlaylist, Audio445411_PlaylistManager::getSharedPlaylist),
                row(Audio445418_PlaylistManager.class, Audio445418_PlaylistManager::setSharedPlaylist, Audio445418_PlaylistManager::getSharedPlaylist),
                row(Audio445425_PlaylistManager.class, Audio445425_PlaylistManager::setCurrentPlaylist, Audio445425_PlaylistManager::getCurrentPlaylist),
                row(Audio445429_PlaylistManager.class, Audio445429_PlaylistManager::setCurrentPlaylist, Audio445429_PlaylistManager::getCurrentPlaylist),
                row(Audio445435_PlaylistManager.class, Audio445435_PlaylistManager::setCurrentPlaylist, Audio445435_PlaylistManager::getCurrentPlaylist),
                row(Audio445443_PlaylistManager.class, Audio445443_PlaylistManager::setLoadedPlaylist, Audio445443_PlaylistManager::getLoadedPlaylist),
                row(Audio445446_PlaylistManager.class, Audio445446_PlaylistManager::setCurrentPlaylist, Audio445446_PlaylistManager::getCurrentPlaylist),
                row(Audio445448_PlaylistManager.class, Audio445448_PlaylistManager::setCurrentPlaylist, Audio445448_PlaylistManager::getCurrentPlaylist),
                row(Audio445451_PlaylistManager.class, Audio445451_PlaylistManager::setCurrentPlaylist, Audio445451_PlaylistManager::getCurrentPlaylist),
                row(Audio445454_PlaylistManager.class, Audio445454_PlaylistManager::setCurrentPlaylist, Audio445454_PlaylistManager::getCurrentPlaylist),
                row(Audio445460_PlaylistManager.class, Audio445460_PlaylistManager::setCurrentPlaylist, Audio445460_PlaylistManager::getCurrentPlaylist),
                row(Audio445470_PlaylistManager.class, Audio445470_PlaylistManager::setLoadedPlaylist, Audio445470_PlaylistManager::getLoadedPlaylist),
                row(Audio445479_PlaylistManager.class, Audio445479_PlaylistManager::setCurrentPlaylist, Audio445479_PlaylistManager::getCurrentPlaylist),
                row(Audio445503_PlaylistManager.class, Audio445503_PlaylistManager::setCurrentPlaylist, Audio445503_PlaylistManager::getCurrentPlaylist),
                row(Audio445761_PlaylistManager.class, Audio445761_PlaylistManager::setCurrentPlaylist, Audio445761_PlaylistManager::getCurrentPlaylist),
                row(Audio445771_PlaylistManager.class, Audio445771_PlaylistManager::setCurrentPlaylist, Audio445771_PlaylistManager::getCurrentPlaylist),
            });
        }

        private static Object[] row(Class<? extends IntentService> manager, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
            // Characters 5 to 10 of the simple name are the number, e.g.
            // "Audio443554_PlaylistManager" gives "443554". The element order matches the
            // constructor's parameters.
            return new Object[] {manager.getSimpleName().substring(5, 11), manager, setPlaylist, getPlaylist};
        }

        private final Consumer<Playlist> setPlaylist;
        private final Supplier<Playlist> getPlaylist;

        public EachManager(String number, Class<? extends IntentService> manager, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
            super(manager, number);
            this.setPlaylist = setPlaylist;
            this.getPlaylist = getPlaylist;
        }

        /**
         * These are the six fields compared for carry-over, turned into strings so one loop can
         * check them all; the two modes are compared by enum name.
         */
        private static String[] metadata(Playlist p) {
            return new String[] {p.author, p.category, p.description, p.artwork, p.shuffleMode.name(), p.repeatMode.name()};
        }

        @Test
        public void loadsExpandsSavesAndReloadsItsPlaylist() throws Exception {
            // A missing file must produce both the NOT_FOUND broadcast and the NOT_FOUND stored
            // status.
            handle(load("missing.json"), "NOT_FOUND", "PLAYLIST_NOT_LOADED NOT_FOUND");

            // The metadata and modes set here are what the carry-over check below looks for after
            // expansion.
            Playlist.PlaylistExpander template = template();
            template.author = "author";
            template.category = "category";
            template.description = "description";
            template.artwork = "artwork";
            template.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            Playlist loaded = template.build();
            // The manager expands whatever its static setter was given, so this call must come
            // before the EXPAND intent.
            setPlaylist.accept(loaded);
            // Expected order is EXPANDED with the playlist key, then SAVED with the file name,
            // leaving status SAVED.
            handle(expandAndSave(), "SAVED", "PLAYLIST_EXPANDED " + template.key, "PLAYLIST_SAVED " + screen + "_playlist.json");

            Playlist expanded = getPlaylist.get();
            String[] files = context.getResources().getStringArray(array("_track_files"));
            String[] titles = context.getResources().getStringArray(array("_track_titles"));
            assertEquals(files.length, expanded.size());
            // Expansion must keep the resource arrays' order: item i has file i as its uri and
            // title i as its title.
            for (int i = 0; i < files.length; i++) {
                assertEquals(files[i], expanded.getItem(i).uri);
                assertEquals(titles[i], expanded.getItem(i).title);
            }
            // Each manager carries some of the loaded playlist's metadata and modes over, each to its own field
            String[] before = metadata(loaded), after = metadata(expanded), none = metadata(new Playlist());
            int carried = 0;
            for (int i = 0; i < before.length; i++) {
                // Each field must match either the loaded playlist or a new Playlist's default;
                // any third value fails, with that value as the message.
                assertTrue(after[i], after[i].equals(before[i]) || after[i].equals(none[i]));
                if (after[i].equals(before[i])) carried++;
            }
            // At least two of the six fields must be carried over; which ones is left to each
            // manager.
            assertTrue(carried >= 2);

            // Reloading the file just saved, with no age limit, is expected to give FRESH, and the
            // LOADED broadcast reports the template's key.
            handle(load(screen + "_playlist.json"), "FRESH", "PLAYLIST_LOADED " + template.key);
            assertEquals(files.length, getPlaylist.get().size());

            // The 5 ms pause makes the file older than the 1 ms limit, so the same load now ends
            // STALE and nothing is loaded.
            Thread.sleep(5);
            handle(load(screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "STALE", "PLAYLIST_NOT_LOADED STALE");
        }

        @Test
        public void anExpandAfterACancelEndsAsOneCancellation() throws Exception {
            // Gives the manager a playlist to expand, so only the CANCEL can stop the expansion.
            setPlaylist.accept(template().build());
            // CANCEL goes through onStartCommand with start id 1, as Android would deliver it,
            // before the EXPAND is handled.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
            // List equality requires exactly one ERROR broadcast, with no EXPANDED or SAVED
            // broadcast around it.
            handle(expandAndSave(), "CANCELLED_EXPANDING", "ERROR CANCELLED_EXPANDING");
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class CancelDuringExpansion extends ManagerCase {

        /** A manager that is sent CANCEL while its expansion reads the track arrays. */
        public static class Cancelled extends Audio445443_PlaylistManager {
            @Override
            public Resources getResources() {
                // The wrapper reuses the real resources' assets, metrics and configuration, so
                // lookups other than string arrays behave as before.
                Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Every array read first sends CANCEL with start id 2, so the cancel
                        // arrives while the expansion is under way.
                        onStartCommand(new Intent(getActionPrefix() + "action.CANCEL"), 0, 2);
                        return base.getStringArray(id);
                    }
                };
            }
        }

        public CancelDuringExpansion() {
            // Uses the parent manager's number, so the action prefix and the preferences name are
            // those of Audio445443.
            super(Cancelled.class, "445443");
        }

        @Test
        public void endsCancelledWithoutSaving() throws Exception {
            // Audio445443's manager takes its playlist through setLoadedPlaylist, as in its
            // EachManager row.
            Audio445443_PlaylistManager.setLoadedPlaylist(template().build());
            handle(expandAndSave(), "CANCELLED_EXPANDING", "ERROR CANCELLED_EXPANDING");
            // Cancelling mid-expansion must also skip the save: no playlist file may appear in the
            // app's files directory.
            assertFalse(context.getFileStreamPath(screen + "_playlist.json").exists());
        }
    }
}

/*
 * Drives the app end to end under Robolectric and prints the resulting screen instead of asserting
 * on it. It starts the launcher activity through Host, clicks the first section, opens the
 * activity that click started and clicks the first track row. It then lets Host run, lays the list
 * out again and prints the title, each row's texts and the player bar.
 */
package com.MELTEREL;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app run as Android runs it: starts it from its launcher, opens the first section, plays its
 * first track and prints what the screen shows. mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity start = host.start();
        ListView sections = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        sections.performItemClick(null, 0, 0);
        // The click only records an intent; opening it through host is what creates the section
        // screen.
        Activity screen = host.open(shadowOf(start).getNextStartedActivity()).get();

        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView has no child rows until it is measured and laid out, so getChildAt(0)
        // would be null without this.
        layOut(list);
        list.getChildAt(0).performClick();
        host.run();

        // Laid out again so the printed rows reflect the state after the track click.
        layOut(list);
        System.out.println(screen.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description) + " | " + text(row, R.id.row_status));
        }
        System.out.println(text(screen.getWindow().getDecorView(), R.id.track_title) + "  " + text(screen.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(screen.getWindow().getDecorView(), R.id.time_total) + "  "
                + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "[pause]" : "[play]"));
    }

    private static void layOut(View view) {
        // A spec of 0 is unspecified mode, letting the view pick its own size before the fixed
        // 1000 by 2000 layout.
        view.measure(0, 0);
        view.layout(0, 0, 1000, 2000);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}

package com.MELTEREL;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the section screens: it sets the screen's layout through the setContentView() hook,
 * sets up the action bar, and takes Up back to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can go Up to a parent screen.
     */
    public static class ParentChecker {

        /**
         * @param context The activity asking; only an AndromoActivity has parents.
         * @param style   The navigation style; the screens always pass "material", which goes Up
         *                through the action bar.
         * @return True when a parent screen of the activity is an activity of this app.
         */
        boolean isReachable(Context context, String style) {
            // The style argument is not read; any context that is not an AndromoActivity is never
            // reachable.
            return context instanceof AndromoActivity && ((AndromoActivity) context).getParentIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens look up their views right after this returns, so the layout is set here.
        setContentView();
        // The action bar is absent under a theme without one; then no Up arrow is set.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            // The arrow shows only when the subclass reports its parent reachable.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Sets the screen's layout; a screen without one has none.
     */
    protected void setContentView() {
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Takes the colours of the toolbar image; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int vibrantColor, int invertedColor);

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return The class names of the screens Up may return to, the first one that exists first.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called when ads may load; the ad service is not rebuilt (see AdLoader).
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Completes a screen's options menu after the screen has inflated its own items.
     *
     * @param inflater The inflater the screen used.
     * @param menu     The menu.
     * @param flag     Passed as false by every screen; the base adds no items of its own.
     * @return True, so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Home item, with a reachable parent that resolves to an activity, leads to a
        // parent; every other item falls through to the base handling.
        Intent parent = item.getItemId() == android.R.id.home && isParentReachable() ? getParentIntent() : null;
        if (parent != null) {
            // The parent is brought back to the top of its task rather than opened again.
            parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(parent);
            // Finishing removes this screen even when the parent was not already in the task.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @return An intent for the first parent class that is an activity of this app, or null.
     */
    private Intent getParentIntent() {
        String[] names = getParentClassNamesArray();
        // A null array means the screen has no parent.
        if (names == null) return null;
        for (String name : names) {
            // Passing this context confines the lookup to this app's own package.
            Intent intent = new Intent().setClassName(this, name);
            // Names are tried in order; one naming this screen's own class is skipped, so Up never
            // reopens the same screen.
            if (intent.resolveActivityInfo(getPackageManager(), 0) != null && !name.equals(getClass().getName())) {
                return intent;
            }
        }
        // Reached for an empty array or when no name resolves.
        return null;
    }
}

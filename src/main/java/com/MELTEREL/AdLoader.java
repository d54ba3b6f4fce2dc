package com.MELTEREL;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt: the screens call it where ads were loaded,
 * and it shows nothing.
 */
final class AdLoader {

    /**
     * Holds no state, so load and reset may be called in any order and any number of times.
     */
    private AdLoader() {
    }

    /**
     * Would load an ad into the layout (which may be null); does nothing.
     */
    static void load(Activity activity, LinearLayout layout) {
    }

    /**
     * Would let the ads load again when a screen restarts; does nothing.
     */
    static void reset() {
    }
}

package com.MELTEREL;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from themes, for the screens that tint their playback controls
 * with the toolbar theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return The resource id the context's theme gives the attribute, or 0 when it gives none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The references are resolved; resourceId is 0 when the theme gives a literal value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return The context with the theme laid over its own.
     */
    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return The primary text colour of the context's theme.
     */
    static int getPrimaryColor(Context themed) {
        // Black when the theme does not define the attribute.
        return textColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * @return The secondary text colour of the context's theme, or the fallback when it has none.
     */
    static int getSecondaryColor(Context themed, int fallback) {
        return textColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * @return The colour the context's theme gives the attribute, or 0 when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // A literal colour is in data; otherwise the referenced resource is read.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data;
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }

    /**
     * @return Black or white, whichever reads better on the colour.
     */
    static int getContrastColor(int color) {
        // Weighted brightness from 0 to 255. Red (255,0,0) gives 76.2, so white; yellow
        // (255,255,0) gives 225.9, so black.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    private static int textColor(Context themed, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(attr, value, true)) return fallback;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data;
        // For a colour state list, the colour of its default state.
        return value.resourceId != 0 ? ContextCompat.getColorStateList(themed, value.resourceId).getDefaultColor() : fallback;
    }
}

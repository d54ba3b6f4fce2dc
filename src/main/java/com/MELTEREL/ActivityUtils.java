package com.MELTEREL;

import android.content.Context;

/**
 * What the screens read about the app itself.
 */
final class ActivityUtils {

    /**
     * Only static helpers; this class is never instantiated.
     */
    private ActivityUtils() {
    }

    /**
     * @return The primary colour of the context's theme.
     */
    static int getThemeColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * @return The app's name as the launcher shows it. The screens pass the value getThemeColor
     * gave them; the name does not depend on it.
     */
    static String getAppName(Context context, int themeColor) {
        // The themeColor argument is not read; the label comes from the package manager.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

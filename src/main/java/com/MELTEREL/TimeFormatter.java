package com.MELTEREL;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param milliseconds A time in milliseconds.
     * @return The time as minutes and seconds, "M:SS"; "0:00" for zero, negative or unknown times.
     */
    static String format(int milliseconds) {
        // Truncates to whole seconds, so 61999 ms gives "1:01". Minutes do not roll over into
        // hours: 3600000 gives "60:00".
        int seconds = milliseconds > 0 ? milliseconds / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

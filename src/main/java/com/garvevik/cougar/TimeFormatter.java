package com.garvevik.cougar;

import java.util.Locale;

/**
 * Formats a playback position for the time label.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss", for example 65000 gives "1:05".
     */
    static String format(int millis) {
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

package com.garvevik.cougar;

import android.content.Context;

/**
 * Screen titles, parallel to R.array.activity_000_classes.
 */
final class ActivityTitles {
    private static final int[] TITLES = { R.string.Audio71102_activity_title };

    private ActivityTitles() {
    }

    /**
     * The title of the screen at that index of activity_000_classes; "" for an index not listed,
     * such as the -1 of a screen that is missing from the array.
     */
    static String get(Context context, int index) {
        return index >= 0 && index < TITLES.length ? context.getString(TITLES[index]) : "";
    }
}

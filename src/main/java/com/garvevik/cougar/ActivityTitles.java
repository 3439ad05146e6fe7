package com.garvevik.cougar;

import android.content.Context;

/**
 * Screen titles: R.array.activity_000_titles, parallel to R.array.activity_000_classes.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the screen at that index of activity_000_classes; "" for an index not listed,
     * such as the -1 of a screen that is missing from the array.
     */
    static String get(Context context, int index) {
        final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}

package com.garvevik.cougar;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default shared preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored "player_type" name, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        final String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}

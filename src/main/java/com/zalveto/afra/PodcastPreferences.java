/*
 * Reads the chosen player type from the app's private preferences and falls back to STREAM when
 * none is stored; a stored name that matches no PlayerType makes valueOf throw
 * IllegalArgumentException.
 */
package com.zalveto.afra;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        final String name = context.getSharedPreferences("com.zalveto.afra.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}

package com.MELTEREL;

import android.content.Context;

/**
 * The playback settings a user can choose; streaming unless one was saved.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String type = context.getSharedPreferences("com.MELTEREL.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the saved name is no PlayerType constant.
        return PlayerType.valueOf(type);
    }
}

package com.ixlelix.laguslankoffline;

import android.content.Context;

/**
 * Player preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type saved under PLAYER_TYPE, STREAM when none is saved.
     */
    static PlayerType getPlayerType(Context context) {
        String type = context.getSharedPreferences("com.ixlelix.laguslankoffline.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(type);
    }
}

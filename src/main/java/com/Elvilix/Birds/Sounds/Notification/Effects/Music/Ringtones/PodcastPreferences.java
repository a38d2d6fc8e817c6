/*
 * Reads the player type stored under player_type in the private PodcastPreferences store, with
 * STREAM as the default.
 */
package com.Elvilix.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return PlayerType.valueOf(name);
    }
}

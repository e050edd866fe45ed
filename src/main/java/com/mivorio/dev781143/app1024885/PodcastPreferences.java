/*
 * Reads the chosen player type from the private "PodcastPreferences" file, STREAM when unset; an
 * unknown stored name makes valueOf throw.
 */
package com.mivorio.dev781143.app1024885;

import android.content.Context;

public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}

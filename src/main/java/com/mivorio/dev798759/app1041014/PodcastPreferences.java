/*
 * Gives the player settings as fixed values: getPlayerType ignores its context and always returns
 * STREAM.
 */
package com.mivorio.dev798759.app1041014;

import android.content.Context;

/**
 * The player settings; this app has one player type, and no setting chooses another.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

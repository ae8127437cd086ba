package com.mivorio.dev546104.app985278;

import android.content.Context;

/**
 * The app's playback preferences. Every page streams its tracks, so the player type is always
 * STREAM (the pages send it to AudioService as 0).
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

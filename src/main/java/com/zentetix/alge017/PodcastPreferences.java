package com.zentetix.alge017;

import android.content.Context;

/**
 * The screens' playing preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /** @return how the screens play their items: as streams, the one mode there is */
    public static PlayerType getPlayMode(Context context)
    {
        // The context is never read, so every caller gets STREAM whatever it passes.
        return PlayerType.STREAM;
    }
}

package com.zentetix.alge017;

import java.util.Locale;

/**
 * Writes a playing position for the screens.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /** @return the position in ms as m:ss, or h:mm:ss from an hour on */
    public static String format(int position)
    {
        // Negative positions show as 0:00. ROOT keeps the digits ASCII. For example, 3725000 ms is
        // 3725 s, printed 1:02:05.
        int seconds = Math.max(position, 0) / 1000;
        if (seconds < 3600) {
            return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}

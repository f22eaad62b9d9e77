package com.fenvotor.game.sdklibrary.tools.ad.waterfallad.util;

/**
 * Wall-clock time for the waterfall's timestamps.
 */
public final class TimeUtil {
    private TimeUtil() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}

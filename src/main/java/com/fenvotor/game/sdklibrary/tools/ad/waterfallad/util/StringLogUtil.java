package com.fenvotor.game.sdklibrary.tools.ad.waterfallad.util;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

/**
 * Logs a prefix followed by a string value.
 */
public final class StringLogUtil {
    private StringLogUtil() {
    }

    public static void log(String prefix, String value, String tag) {
        ToolsLogUtils.i(tag, prefix + value);
    }
}

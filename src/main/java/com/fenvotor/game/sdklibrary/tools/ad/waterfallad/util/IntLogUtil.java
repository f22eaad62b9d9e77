package com.fenvotor.game.sdklibrary.tools.ad.waterfallad.util;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

/**
 * Logs a prefix followed by an int value.
 */
public final class IntLogUtil {
    private IntLogUtil() {
    }

    public static void log(StringBuilder prefix, int value, String tag) {
        ToolsLogUtils.i(tag, prefix.append(value).toString());
    }
}

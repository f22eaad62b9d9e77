/*
 * Wraps android.util.Log for the tools SDK. Each level method, with or without a Throwable, calls
 * the same Log method and returns its result only while mDebugMode is on, and otherwise returns 0
 * and prints nothing.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.util.Log;

/**
 * Log helper of the tools SDK: prints only while debug mode is on (set by setDebugMode).
 */
public final class ToolsLogUtils {
    /**
     * Starts false, so every level, errors included, stays silent until setDebugMode(true) is
     * called.
     */
    public static boolean mDebugMode = false;

    private ToolsLogUtils() {
    }

    public static void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return mDebugMode;
    }

    public static int d(String tag, String msg) {
        return mDebugMode ? Log.d(tag, msg) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return mDebugMode ? Log.d(tag, msg, tr) : 0;
    }

    public static int i(String tag, String msg) {
        return mDebugMode ? Log.i(tag, msg) : 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return mDebugMode ? Log.i(tag, msg, tr) : 0;
    }

    public static int w(String tag, String msg) {
        return mDebugMode ? Log.w(tag, msg) : 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return mDebugMode ? Log.w(tag, msg, tr) : 0;
    }

    public static int e(String tag, String msg) {
        return mDebugMode ? Log.e(tag, msg) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return mDebugMode ? Log.e(tag, msg, tr) : 0;
    }
}

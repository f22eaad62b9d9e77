/*
 * Routes login SDK logging to android.util.Log behind one static flag: d, e and i each forward to
 * the matching Log call and return its result only while mDebugMode is true, and otherwise print
 * nothing and return 0.
 */
package com.fenvotor.game.sdklibrary.login.util;

import android.util.Log;

/*
 * 登录SDK内部使用的Log工具类
 * 全局开关 mDebugMode 为 false 时不打印log (由 LoginSdk.setDebugMode 设置)
 */
public final class LoginLogUtils {
    /**
     * Every method below reads this one flag, and it starts false, so even error logs stay silent
     * until debug mode is turned on.
     */
    public static boolean mDebugMode = false;

    private LoginLogUtils() {
    }

    public static void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    public static int d(String tag, String msg) {
        if (mDebugMode) {
            return Log.d(tag, msg);
        }
        return 0;
    }

    public static int e(String tag, String msg) {
        if (mDebugMode) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (mDebugMode) {
            return Log.e(tag, msg, tr);
        }
        return 0;
    }

    public static int i(String tag, String msg) {
        if (mDebugMode) {
            return Log.i(tag, msg);
        }
        return 0;
    }
}

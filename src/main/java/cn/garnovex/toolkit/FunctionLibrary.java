/*
 * Keeps the debug flag passed to initData in a static field and hands the activity to FunctionMgr
 * as its application context. isDebugMode reports false until initData sets it, and the lookups
 * below delegate to FunctionMgr unchanged.
 */
package cn.garnovex.toolkit;

import com.DordaLio.garnovex.AppActivity;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;

/**
 * App-side helpers the game and the toolkit call; prefs and versions come from FunctionMgr.
 */
public class FunctionLibrary {
    private static final String TAG = "FunctionLibrary";
    private static boolean mIsDebugMode = false;

    public static void initData(AppActivity activity, boolean isDebugMode) {
        FenvoTorLog.i(TAG, "initData isDebugMode=" + isDebugMode);
        mIsDebugMode = isDebugMode;
        FunctionMgr.setApplicationContext(activity);
    }

    public static boolean isDebugMode() {
        return mIsDebugMode;
    }

    public static String getStringForKey(String key, String defaultValue) {
        return FunctionMgr.getStringForKey(key, defaultValue);
    }

    public static String getCurVersionName() {
        return FunctionMgr.getAppVersionName();
    }
}

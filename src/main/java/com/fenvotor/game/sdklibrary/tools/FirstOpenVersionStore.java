/*
 * Stores the version of the app's first open in SharedPreferences and caches it in static fields.
 * Until initialize runs, the getters return -1 and "". Only the presence of the name key decides
 * whether this is the first run, so a later call with a newer version leaves the stored pair
 * unchanged.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the app version of the first open in prefs: written on the first run only, read on later
 * runs.
 */
public final class FirstOpenVersionStore {
    private static final String TAG = "FirstOpenVersionStore";
    private static final String KEY_VERSION_CODE = "first_open_version_code";
    private static final String KEY_VERSION_NAME = "first_open_version_name";

    /**
     * Volatile and written last in initialize, so a thread that reads true also sees the version
     * fields set before it.
     */
    private static volatile boolean mInitialized = false;
    private static int mVersionCode = -1;
    private static String mVersionName = "";

    private FirstOpenVersionStore() {
    }

    public static synchronized void initialize(Context context, String prefName, int versionCode, String versionName) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the prefs object already holds the new
        // values, so the reads just below see them.
        if (!prefs.contains(KEY_VERSION_NAME)) {
            prefs.edit().putInt(KEY_VERSION_CODE, versionCode)
                    .putString(KEY_VERSION_NAME, versionName == null ? "" : versionName)
                    .apply();
        }
        mVersionCode = prefs.getInt(KEY_VERSION_CODE, versionCode);
        mVersionName = prefs.getString(KEY_VERSION_NAME, "");
        mInitialized = true;
        ToolsLogUtils.i(TAG, "initialize firstOpenVersion=" + mVersionName + "(" + mVersionCode + ")");
    }

    public static boolean isInitialized() {
        return mInitialized;
    }

    public static int getVersionCode() {
        return mVersionCode;
    }

    public static String getVersionName() {
        return mVersionName;
    }
}

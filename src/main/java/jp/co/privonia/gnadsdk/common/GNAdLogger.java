/*
 * A lazily created, process-wide singleton logger; getInstance creates it under the class lock.
 * Each method compares the stored priority with its own level, prefixes the tag with "GNAdSDK."
 * and passes the message through String.valueOf, so a null message logs as "null".
 * setManifestMetaData may be called repeatedly, for example from each GNAdView, and overwrites the
 * priority whenever the key is present.
 */
package jp.co.privonia.gnadsdk.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * SDK-wide logger. Messages below the priority (android.util.Log levels) are dropped; the
 * priority comes from the manifest meta-data "GNAdSDK.LogPriority" (default Log.INFO).
 */
public class GNAdLogger {

    private static final String LOG_PREFIX = "GNAdSDK.";
    private static final String META_LOG_PRIORITY = "GNAdSDK.LogPriority";

    private static GNAdLogger sInstance;

    /**
     * A lower value lets more through (VERBOSE 2 up to ERROR 6). With priority WARN (5), i is
     * skipped while w and e still log.
     */
    private int mPriority = Log.INFO;

    private GNAdLogger() {
    }

    public static synchronized GNAdLogger getInstance() {
        if (sInstance == null) {
            sInstance = new GNAdLogger();
        }
        return sInstance;
    }

    public void setManifestMetaData(Context context) {
        // A null context leaves the current priority unchanged.
        if (context == null) {
            return;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.containsKey(META_LOG_PRIORITY)) {
                // When the key is absent, the current priority is kept, not reset to INFO.
                mPriority = metaData.getInt(META_LOG_PRIORITY, Log.INFO);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup only logs a warning, and the priority stays as it was.
            Log.w(LOG_PREFIX + "GNAdLogger", "meta-data not readable: " + e.getMessage());
        }
    }

    public int getPriority() {
        return mPriority;
    }

    public void i(String tag, String msg) {
        if (mPriority <= Log.INFO) Log.i(LOG_PREFIX + tag, String.valueOf(msg));
    }

    public void w(String tag, String msg) {
        if (mPriority <= Log.WARN) Log.w(LOG_PREFIX + tag, String.valueOf(msg));
    }

    public void w(String tag, String msg, Throwable tr) {
        if (mPriority <= Log.WARN) Log.w(LOG_PREFIX + tag, String.valueOf(msg), tr);
    }

    public void e(String tag, String msg) {
        if (mPriority <= Log.ERROR) Log.e(LOG_PREFIX + tag, String.valueOf(msg));
    }

    public void debug(String tag, String msg) {
        if (mPriority <= Log.DEBUG) Log.d(LOG_PREFIX + tag, String.valueOf(msg));
    }

    public void debug_w(String tag, String msg) {
        // The debug_ variants write at warning or error level but only pass when the priority is
        // DEBUG or lower.
        if (mPriority <= Log.DEBUG) Log.w(LOG_PREFIX + tag, String.valueOf(msg));
    }

    public void debug_e(String tag, String msg) {
        if (mPriority <= Log.DEBUG) Log.e(LOG_PREFIX + tag, String.valueOf(msg));
    }
}

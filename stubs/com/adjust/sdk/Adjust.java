/*
 * Stand-in for the Adjust SDK: keeps the started config, the third-party sharing settings and the
 * tracked events in memory and writes them to the Android log; nothing is sent.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig sConfig;
    private static String sAdid;
    /** Events and sharing settings in the order they were given. */
    public static final List<Object> tracked = new ArrayList<>();

    private Adjust() {
    }

    public static synchronized void initSdk(AdjustConfig config) {
        if (sConfig != null) {
            Log.w(TAG, "initSdk: already started");
            return;
        }
        sConfig = config;
        sAdid = UUID.randomUUID().toString().replace("-", "");
        Log.i(TAG, "initSdk appToken=" + config.appToken + ", environment=" + config.environment);
    }

    /** The device id Adjust assigned; null until the SDK is started. */
    public static synchronized String getAdid() {
        return sAdid;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (sConfig == null) {
            Log.e(TAG, "trackEvent: SDK not started, token=" + event.eventToken);
            return;
        }
        tracked.add(event);
        Log.i(TAG, "trackEvent " + event);
    }

    public static synchronized void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        tracked.add(sharing);
        Log.i(TAG, "trackThirdPartySharing " + sharing);
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }
}

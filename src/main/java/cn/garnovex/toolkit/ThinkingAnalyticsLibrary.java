/*
 * Forwards event calls to FirebaseAnalyticsMgr: a bare name goes to trackEvent, and a name with
 * one key and value goes to trackSingleEvent. init only logs, so tracking here does not wait on
 * it.
 */
package cn.garnovex.toolkit;

import com.DordaLio.garnovex.AppActivity;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;

/**
 * Event tracking the game calls by name; the events go to FirebaseAnalyticsMgr.
 */
public class ThinkingAnalyticsLibrary {
    private static final String TAG = "ThinkingAnalytics";

    public static void init(AppActivity activity) {
        FenvoTorLog.i(TAG, "init");
    }

    public static void trackEventByName(String eventName) {
        FirebaseAnalyticsMgr.trackEvent(eventName);
    }

    public static void trackEventByNameAndList(String eventName, String key, String value) {
        FirebaseAnalyticsMgr.trackSingleEvent(eventName, key, value);
    }
}

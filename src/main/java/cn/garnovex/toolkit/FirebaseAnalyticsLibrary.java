/*
 * Offers static entry points for analytics events, user properties, screen views, level-ups and ad
 * interactions. Each one forwards its arguments unchanged to the static method of the same name on
 * FirebaseAnalyticsMgr, keeping no state and doing no checks of its own.
 */
package cn.garnovex.toolkit;

import android.os.Bundle;

import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;

public class FirebaseAnalyticsLibrary {

    // --------------- top level functions ---------------
    public static void trackEvent(String key) {
        FirebaseAnalyticsMgr.trackEvent(key);
    }

    /**
     * The caller's Bundle is passed straight through, so any limits on its keys or values are
     * applied by FirebaseAnalyticsMgr.
     */
    public static void trackBundleEvent(String key, Bundle bundle) {
        FirebaseAnalyticsMgr.trackBundleEvent(key, bundle);
    }

    /**
     * 记录事件 - 单个参数
     */
    public static void trackSingleEvent(String key, String subKey, String value) {
        FirebaseAnalyticsMgr.trackSingleEvent(key, subKey, value);
    }

    /**
     * trace double param event
     */
    public static void trackTwoEvent(String key, String subKey1, String value1, String subKey2, String value2) {
        FirebaseAnalyticsMgr.trackTwoEvent(key, subKey1, value1, subKey2, value2);
    }

    /**
     * Takes the same three strings as trackSingleEvent but calls a different manager method, so
     * the two are not interchangeable.
     */
    public static void trackMultiEvent(String key, String subKey, String value) {
        FirebaseAnalyticsMgr.trackMultiEvent(key, subKey, value);
    }

    public static void setUserProperty(String key, String value) {
        FirebaseAnalyticsMgr.setUserProperty(key, value);
    }

    public static void trackScreen(String screenName) {
        FirebaseAnalyticsMgr.trackScreen(screenName);
    }

    public static void trackLevelUp(int level) {
        FirebaseAnalyticsMgr.trackLevelUp(level);
    }

    public static void trackAdRewardClick(String location) {
        FirebaseAnalyticsMgr.trackAdRewardClick(location);
    }

    public static void trackAdInterShouldShow(String location) {
        FirebaseAnalyticsMgr.trackAdInterShouldShow(location);
    }

    /**
     * Takes no location argument, unlike the reward and interstitial trackers above.
     */
    public static void trackAdRefreshShowSuccess() {
        FirebaseAnalyticsMgr.trackAdRefreshShowSuccess();
    }

    public static void trackAdRefreshClick() {
        FirebaseAnalyticsMgr.trackAdRefreshClick();
    }
}

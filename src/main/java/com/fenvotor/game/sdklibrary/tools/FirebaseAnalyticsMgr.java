/*
 * Sends app and SDK analytics to Firebase Analytics through static methods, most of which build a
 * Bundle and end in trackBundleEvent; setUserProperty calls Firebase directly and trackLevelUp
 * hands off to LevelUpTracker. init must run first, because it stores the FirebaseAnalytics
 * instance. Until then, or after destroy, events are logged as errors and dropped, not queued.
 * init also starts an asynchronous FCM token request whose result lands in a volatile field. The
 * sdkEvent flag flows unchanged from each overload to trackBundleEvent, where it decides whether
 * the block list applies.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static wrapper over Firebase Analytics. Events tracked with sdkEvent=true come from the SDK itself
 * and are dropped when their name is in the blocked list (setBlockedSdkTrackEventNames).
 */
public class FirebaseAnalyticsMgr {
    private static final String TAG = "FirebaseAnalyticsMgr";

    /**
     * Null before init and after destroy. Every tracking path checks it and drops the call while
     * it is null.
     */
    public static FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Volatile so a token written by the completion listener is visible to readers on other
     * threads.
     */
    private static volatile String mFcmToken = "";
    /**
     * Only ever replaced as a whole and never changed in place, so a reader sees either the old
     * set or the new one.
     */
    private static volatile Set<String> mBlockedSdkEventNames = Collections.emptySet();

    public static void init(Activity activity) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        // The token arrives later. On failure only an error is logged and any earlier token is
        // kept.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                mFcmToken = task.getResult();
                ToolsLogUtils.i(TAG, "fcm token=" + mFcmToken);
            } else {
                ToolsLogUtils.e(TAG, "fcm token failed, ex=" + task.getException());
            }
        });
        ToolsLogUtils.i(TAG, "init");
    }

    public static void destroy() {
        mFirebaseAnalytics = null;
    }

    /** The FCM token, "" until it is known. */
    public static String getFcmToken() {
        return mFcmToken;
    }

    public static void setBlockedSdkTrackEventNames(List<String> names) {
        // The HashSet copy removes duplicates and is independent of later changes to the caller's
        // list. A null list clears all blocking.
        mBlockedSdkEventNames = names == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(names));
        ToolsLogUtils.i(TAG, "setBlockedSdkTrackEventNames " + mBlockedSdkEventNames);
    }

    public static void trackEvent(String key) {
        trackBundleEvent(key, new Bundle(), false);
    }

    public static void trackEvent(String key, boolean sdkEvent) {
        trackBundleEvent(key, new Bundle(), sdkEvent);
    }

    public static void trackBundleEvent(String key, Bundle bundle) {
        trackBundleEvent(key, bundle, false);
    }

    public static void trackBundleEvent(String key, Bundle bundle, boolean sdkEvent) {
        // The block list applies only to SDK events. If "x" is blocked, a host call to
        // trackEvent("x") still gets through, while trackEvent("x", true) is dropped.
        if (sdkEvent && mBlockedSdkEventNames.contains(key)) {
            ToolsLogUtils.d(TAG, "trackEvent blocked key=" + key);
            return;
        }
        // Read once into a local, so a destroy between the null check and logEvent cannot turn it
        // null mid-call.
        FirebaseAnalytics analytics = mFirebaseAnalytics;
        if (analytics == null) {
            ToolsLogUtils.e(TAG, "trackEvent not initialized, key=" + key);
            return;
        }
        analytics.logEvent(key, bundle);
        ToolsLogUtils.d(TAG, "trackEvent key=" + key + ", bundle=" + bundle);
    }

    public static void trackSingleEvent(String key, String subKey, String value) {
        trackSingleEvent(key, subKey, value, false);
    }

    public static void trackSingleEvent(String key, String subKey, String value, boolean sdkEvent) {
        Bundle bundle = new Bundle();
        bundle.putString(subKey, value);
        trackBundleEvent(key, bundle, sdkEvent);
    }

    public static void trackTwoEvent(String key, String subKey1, String value1, String subKey2, String value2) {
        Bundle bundle = new Bundle();
        bundle.putString(subKey1, value1);
        bundle.putString(subKey2, value2);
        trackBundleEvent(key, bundle, false);
    }

    /** subKeys "a;b" and values "x;y" become the pairs a=x, b=y. */
    public static void trackMultiEvent(String key, String subKeys, String values) {
        trackMultiEvent(key, subKeys, values, false);
    }

    public static void trackMultiEvent(String key, String subKeys, String values, boolean sdkEvent) {
        // Limit -1 keeps trailing empty strings, so "a;b;" yields three keys, the last of them
        // empty.
        String[] keys = subKeys.split(";", -1);
        String[] vals = values.split(";", -1);
        // A count mismatch is only logged and the event is still sent with the shorter count. For
        // example, keys "a;b;c" with values "1;2" send a=1 and b=2.
        if (keys.length != vals.length) {
            ToolsLogUtils.e(TAG, "trackMultiEvent key/value count differs, key=" + key
                    + ", subKeys=" + subKeys + ", values=" + values);
        }
        Bundle bundle = new Bundle();
        for (int i = 0; i < Math.min(keys.length, vals.length); i++) {
            bundle.putString(keys[i], vals[i]);
        }
        trackBundleEvent(key, bundle, sdkEvent);
    }

    public static void setUserProperty(String key, String value) {
        FirebaseAnalytics analytics = mFirebaseAnalytics;
        if (analytics == null) {
            ToolsLogUtils.e(TAG, "setUserProperty not initialized, key=" + key);
            return;
        }
        analytics.setUserProperty(key, value);
        ToolsLogUtils.d(TAG, "setUserProperty " + key + "=" + value);
    }

    public static void trackScreen(String screenName) {
        // Firebase's standard screen-view event, sent as a host event, so the block list never
        // drops it.
        trackSingleEvent(FirebaseAnalytics.Event.SCREEN_VIEW, FirebaseAnalytics.Param.SCREEN_NAME, screenName);
    }

    public static void trackLevelUp(int level) {
        // Returning here means LevelUpTracker runs only after init.
        if (mFirebaseAnalytics == null) {
            ToolsLogUtils.e(TAG, "trackLevelUp not initialized, level=" + level);
            return;
        }
        new LevelUpTracker(level).run();
    }

    public static void trackAdRewardClick(String location) {
        // These ad helpers pass sdkEvent=false, so blocked SDK names never suppress them.
        trackSingleEvent("Ad_Reward_Click", "location", location);
    }

    public static void trackAdInterShouldShow(String location) {
        trackSingleEvent("Ad_Inter_Should_Show", "location", location);
    }

    public static void trackAdRefreshShowSuccess() {
        trackEvent("Ad_Refresh_Show_Success");
    }

    public static void trackAdRefreshClick() {
        trackEvent("Ad_Refresh_Click");
    }
}

/*
 * Routes analytics events to the Adjust SDK through static state that all the methods share.
 * onCreate starts the SDK and sets initialized, and initData supplies the activity and flushes the
 * queue. Until both have run, trackEventAdjust and trackIAPEvent store only the token in
 * mEventTokenList. pushTrack later replays each stored token through trackEventAdjust, so a queued
 * purchase is resent by its token alone, without amount, currency or purchase token.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.app.Activity;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustThirdPartySharing;

import java.util.ArrayList;
import java.util.List;

public class AdjustMgr {

    public static Activity activity = null;
    public static boolean debugMode = false;
    public static boolean initialized = false;

    // Event tokens queued while Adjust is not yet initialized; replayed by pushTrack()
    private static List<String> mEventTokenList = new ArrayList<>();

    /**
     * Starts Adjust with the app token and sends the third-party sharing options. Events are sent
     * once initData has also set the activity.
     */
    public static void onCreate(Context context, AdjustThirdPartySharing thirdPartySharing, String appToken) {
        ToolsLogUtils.i("AdjustMgr", "onCreate appToken=" + appToken);
        // debugMode is read only here, so setDebugMode must be called before onCreate to select
        // the sandbox environment.
        AdjustConfig config = new AdjustConfig(context.getApplicationContext(), appToken,
                debugMode ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
        Adjust.initSdk(config);
        if (thirdPartySharing != null) {
            Adjust.trackThirdPartySharing(thirdPartySharing);
        }
        // Set only after initSdk returns, so events tracked earlier are queued even when an
        // activity is already set.
        initialized = true;
    }

    /**
     * Sets the activity the events are sent from, then sends the queued ones.
     */
    public static void initData(Activity srcActivity) {
        activity = srcActivity;
        pushTrack();
    }

    public static void onPause() {
        ToolsLogUtils.i("AdjustMgr", "onPause");
        Adjust.onPause();
    }

    public static void onResume() {
        ToolsLogUtils.i("AdjustMgr", "onResume");
        Adjust.onResume();
    }

    public static void pushTrack() {
        ToolsLogUtils.i("AdjustMgr", "pushTrack mEventTokenList=" + mEventTokenList);
        if (!mEventTokenList.isEmpty()) {
            // Copying and then clearing lets trackEventAdjust queue a token again when the
            // activity or flag is still missing, without this loop meeting it a second time. For
            // example, if initData runs before onCreate, every token goes back into the list.
            List<String> temp = new ArrayList<>(mEventTokenList);
            mEventTokenList.clear();
            while (!temp.isEmpty()) {
                String event = temp.remove(0);
                ToolsLogUtils.i("AdjustMgr", "pushTrack eventToken=" + event);

                trackEventAdjust(event);
            }
        }
    }

    public static void setDebugMode(final boolean mode) {
        debugMode = mode;
    }

    public static void trackEventAdjust(final String eventToken, final String idstr) {
        // An empty eventToken falls back to idstr, while a null eventToken throws a
        // NullPointerException here.
        if (eventToken.isEmpty()) {

            trackEventAdjust(idstr);
        } else {

            trackEventAdjust(eventToken);
        }
    }

    public static void trackIAPEvent(final String eventToken, double amount, String currency, String purchaseToken) {
        Activity activity = AdjustMgr.activity;
        if (activity != null && initialized) {
            // The runnable is run on the activity's UI thread rather than on the caller's thread.
            activity.runOnUiThread(new TrackIapRunnable(eventToken, amount, currency, purchaseToken));
        } else {
            ToolsLogUtils.e("AdjustMgr", "trackIAPEvent, Adjust not init eventToken=" + eventToken);
            mEventTokenList.add(eventToken);
        }
    }

    public static void trackEventAdjust(final String idstr) {
        Activity activity = AdjustMgr.activity;
        if (activity != null && initialized) {
            activity.runOnUiThread(new TrackEventRunnable(idstr));
        } else {
            ToolsLogUtils.e("AdjustMgr", "trackEventAdjust, Adjust not init eventToken=" + idstr);

            mEventTokenList.add(idstr);
        }
    }

}

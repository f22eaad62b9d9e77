/*
 * Receives the load, request, show, click and dismiss callbacks of the waterfall ads, logs
 * matching Firebase events with Native or Inter names chosen by isNativeAd, and passes each result
 * on to WaterfallAdManager. Loaded, load-error, request and show results are also posted to the GL
 * thread as runnables. Load outcomes mark the item's slot finished in the current round info. They
 * close the round and its trace on success, or once all ads are invalid. The guarantee item is
 * kept apart through its no-fill and request-success flags. Every load outcome calls
 * handleConcurrencyItem.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.os.Bundle;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.DeviceMgr;
import com.fenvotor.game.sdklibrary.tools.ErrorLogger;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.util.IntLogUtil;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.util.TimeUtil;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.perf.metrics.Trace;

public final class AdmobWaterfallAdEventHandler implements AdmobWaterfallAdListener {
    @Override
    public final void onAdClick(AdmobWaterfallAdBaseItem item) {
        // Click events are sent only for items that are not inline banners, but the manager hears
        // about every click.
        if (!item.isInlineBannerAd()) {
            if (item.isNativeAd()) {
                FirebaseAnalyticsMgr.trackEvent("Ad_Native_Click");
            }
            else {
                FirebaseAnalyticsMgr.trackEvent("Ad_Inter_Click");
            }
        }

        WaterfallAdManager.onAdClick(item);
    }

    @Override
    public final void onAdDismiss(AdmobWaterfallAdBaseItem item) {
        // A reward show logs Ad_Reward_Granted on dismiss without any inline-banner check;
        // otherwise app-open ads and inline banners log no close event.
        if (item.mShowAsRewardAd) {
            Bundle tempBundle = new Bundle();

            String triggerScene = "";
            String rewardType = "";
            String rewardId = "";

            // Fields are taken by position from the ";"-separated revenue value list, and missing
            // ones stay empty: "lvl;coin" gives scene "lvl", type "coin" and id "".
            String[] array = WaterfallAdManager.getRevenueValueList().split(";");

            if (array.length > 0) {
                triggerScene = array[0];
            }

            if (array.length > 1) {
                rewardType = array[1];
            }

            if (array.length > 2) {
                rewardId = array[2];
            }

            tempBundle.putString("trigger_scene", triggerScene);
            tempBundle.putString("reward_type", rewardType);
            tempBundle.putString("reward_id", rewardId);
            FirebaseAnalyticsMgr.trackBundleEvent("Ad_Reward_Granted", tempBundle);
        }
        else if (!item.mShowAsAppOpenAd && !item.isInlineBannerAd()) {
            if (item.isNativeAd()) {
                FirebaseAnalyticsMgr.trackEvent("Ad_Native_Close");
            }
            else {
                FirebaseAnalyticsMgr.trackEvent("Ad_Inter_Close");
            }
        }

        // Runs for every dismissal, whatever was logged above.
        WaterfallAdManager.onAdDismiss(item);
    }

    @Override
    public final void onAdLoadError(LoadAdError error, AdmobWaterfallAdBaseItem item, long costTime) {
        Bundle tempBundle = new Bundle();
        // Error code and message come from the item's own fields, not from the LoadAdError
        // argument.
        tempBundle.putString("error_code", item.mErrCode);
        tempBundle.putString("error_message", item.mErrMsg);
        tempBundle.putString("load_model", DeviceMgr.getDeviceModel());

        if (!item.isInlineBannerAd()) {
            if (item.isNativeAd()) {
                FirebaseAnalyticsMgr.trackBundleEvent("Ad_Native_Request_Fail", tempBundle);
            }
            else {
                FirebaseAnalyticsMgr.trackBundleEvent("Ad_Inter_Request_Fail", tempBundle);
            }
        }

        // The raw LoadAdError is used only by this GL-thread runnable and by the guarantee check
        // below.
        FunctionMgr.runOnGLThread(new AdLoadErrorRunnable(item, error));

        int index = item.getIndex();
        String adTypeBeginStr = item.getAdTypeStr();

        // Cost is divided by 1000.0f for the log, so 2500 prints as 2.5.
        ToolsLogUtils.e(WaterfallAdManager.getTag(), "container " + adTypeBeginStr + " onAdLoadError index=" + index + ", costTime=" + (costTime / 1000.0f));

        // Only a non-guarantee failure marks its slot finished as failed, and only when a round
        // info exists; an exception here is logged and the handler carries on.
        if (!item.isGuaranteeAd()) {
            if (WaterfallAdManager.getRoundAdInfo() != null) {
                try {
                    WaterfallAdManager.fillAdLoadFinish(index, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    String tag = WaterfallAdManager.getTag();
                    ErrorLogger.log(ex, new StringBuilder("onAdLoadErrorCommon fillAdInfoWithAdLoadFinish ex="), tag);
                }
            }
        }

        // When no ad can still load, the round is closed and its trace failed, but only from a
        // non-guarantee item; a guarantee failure never closes the round here.
        if (WaterfallAdManager.checkAllAdsLoadInvalid()) {
            if (!item.isGuaranteeAd()) {
                try {
                    WaterfallAdManager.fillRoundAdFinish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    String tag = WaterfallAdManager.getTag();
                    ErrorLogger.log(ex, new StringBuilder("onAdLoadErrorCommon fillAdInfoWithRoundAdFinish ex="), tag);
                }

                WaterfallAdManager.failReqAdRoundTrace(adTypeBeginStr);
            }
        }

        // For the guarantee item, NO_FILL only sets the no-fill flag, while any other error clears
        // the flag and calls onRequestFail.
        if (item.isGuaranteeAd()) {
            if (error.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
                WaterfallAdManager.setIsGuaranteeAdNoFill(true);
            }
            else {
                WaterfallAdManager.setIsGuaranteeAdNoFill(false);
                WaterfallAdManager.onRequestFail();
            }
        }

        // Reached on every load failure, after all the bookkeeping above.
        WaterfallAdManager.handleConcurrencyItem(item);
    }

    @Override
    public final void onAdLoaded(AdmobWaterfallAdBaseItem item, long costTime) {
        Bundle tempBundle = new Bundle();
        // The cost is cast to int for the event, so a value above Integer.MAX_VALUE would wrap.
        tempBundle.putInt("load_time", (int)costTime);

        if (!item.isInlineBannerAd()) {
            if (item.isNativeAd()) {
                FirebaseAnalyticsMgr.trackBundleEvent("Ad_Native_Request_Success", tempBundle);
            }
            else {
                FirebaseAnalyticsMgr.trackBundleEvent("Ad_Inter_Request_Success", tempBundle);
            }
        }

        FunctionMgr.runOnGLThread(new AdLoadedRunnable(item));

        int index = item.getIndex();
        String adTypeBeginStr = item.getAdTypeStr();

        ToolsLogUtils.i(WaterfallAdManager.getTag(), "container " + adTypeBeginStr + " onAdLoaded index=" + index + ", costTime=" + (costTime / 1000.0f));

        // The current load index is set before the sign check, so a negative index is stored here
        // too.
        WaterfallAdManager.setWaterfallAdsCurLoadIndex(index);

        // Negative indexes leave the stored success index untouched.
        if (index >= 0) {
            int localAdSuccessIndex = WaterfallAdManager.getLocalAdSuccessIndex();

            // -1 means none stored. Stored 3, loaded 1: 1 is saved. Stored 0 or 3, loaded 5: the
            // stored index is kept. A new value is also persisted under the success-index key.
            if (index < localAdSuccessIndex || localAdSuccessIndex < 0) {
                WaterfallAdManager.setLocalAdSuccessIndex(index);
                FunctionMgr.setIntegerForKey(WaterfallAdManager.getLocalAdSuccessIndexKey(), index);
            }
        }

        // A guarantee load resets the request-fail delay, marks the guarantee as loaded and
        // restarts the timer with 0 and false. A waterfall load instead resets the waterfall index
        // and closes any open round trace.
        if (item.isGuaranteeAd()) {
            WaterfallAdManager.resetRequestFailDelay();
            WaterfallAdManager.setIsGuaranteeAdRequestSuccess(true);
            ToolsLogUtils.i(WaterfallAdManager.getTag(), "loaded guarantee");
            WaterfallAdManager.startRestartTimer(0, false);
        }
        else {
            WaterfallAdManager.setWaterfallAdsIndex(WaterfallAdManager.getWaterfallIndex());
            String tag = WaterfallAdManager.getTag();
            IntLogUtil.log(new StringBuilder("resetIndex mWaterfallAdsIndex="), WaterfallAdManager.getWaterfallAdsIndex(), tag);

            Trace reqAdRoundTrace = WaterfallAdManager.getReqAdRoundTrace();

            if (reqAdRoundTrace != null) {
                reqAdRoundTrace.putAttribute("state", "success");
                WaterfallAdManager.getReqAdRoundTrace().stop();
                // Clearing the trace makes a later load in the same round skip this block, so the
                // round trace is stopped and its time logged only once.
                WaterfallAdManager.setReqAdRoundTrace(null);

                WaterfallAdManager.setIsAdRequestRoundBegin(false);

                long requestRoundEndTime = TimeUtil.currentTimeMillis();
                // Round time runs from the manager's stored round start to now and is logged in
                // seconds by dividing by 1000.0f.
                long nTotalTime = requestRoundEndTime - WaterfallAdManager.getReqAdRoundTime();
                ToolsLogUtils.i(WaterfallAdManager.getTag(), adTypeBeginStr + " onAdLoaded round success costTime=" + (nTotalTime / 1000.0f));
            }
        }

        // Success marks the slot and closes the round inside one try, so if fillAdLoadFinish
        // throws, fillRoundAdFinish is skipped.
        if (!item.isGuaranteeAd()) {
            if (WaterfallAdManager.getRoundAdInfo() != null) {
                try {
                    WaterfallAdManager.fillAdLoadFinish(index, true);
                    WaterfallAdManager.fillRoundAdFinish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    String tag = WaterfallAdManager.getTag();
                    ErrorLogger.log(ex, new StringBuilder("onAdLoadedCommon ex="), tag);
                }
            }
        }

        // Called on every load, guarantee or not.
        AdmobAdMgr.endFirstLoadAdTrace();

        // 处理并发
        WaterfallAdManager.handleConcurrencyItem(item);

        // Called last, after the concurrency handling.
        AdmobAdMgr.onFullAdsLoadedCallback();
    }

    @Override
    public final void onAdRequest(AdmobWaterfallAdBaseItem item) {
        // Only logs and posts AdRequestRunnable; the start of a request changes no manager state
        // here.
        if (!item.isInlineBannerAd()) {
            if (item.isNativeAd()) {
                FirebaseAnalyticsMgr.trackEvent("Ad_Native_Request");
            }
            else {
                FirebaseAnalyticsMgr.trackEvent("Ad_Inter_Request");
            }
        }

        FunctionMgr.runOnGLThread(new AdRequestRunnable(item));
    }

    @Override
    public final void onAdShow(AdmobWaterfallAdBaseItem item) {
        // Analytics go first, then the GL-thread runnable, then the manager.
        trackShow(item);
        FunctionMgr.runOnGLThread(new AdShowRunnable(item));
        WaterfallAdManager.onAdShow(item);
    }

    /**
     * Reward shows log scene and type from the revenue list. Other shows that are not app-open log
     * only the scene, and inline banners send nothing.
     */
    static void trackShow(AdmobWaterfallAdBaseItem item) {
        if (item.mShowAsRewardAd) {
            Bundle tempBundle = new Bundle();
            String triggerScene = "";
            String rewardType = "";

            // Only the first two fields are read here: "lvl;coin;7" logs scene "lvl" and type
            // "coin", while the reward id is logged only on dismiss.
            String[] array = WaterfallAdManager.getRevenueValueList().split(";");

            if (array.length > 0) {
                triggerScene = array[0];
            }

            if (array.length > 1) {
                rewardType = array[1];
            }

            tempBundle.putString("trigger_scene", triggerScene);
            tempBundle.putString("reward_type", rewardType);
            FirebaseAnalyticsMgr.trackBundleEvent("Ad_Reward_Show_Success", tempBundle);
        }
        else if (!item.mShowAsAppOpenAd) {
            Bundle tempBundle = new Bundle();
            String triggerScene = "";
            // Only the first field is used, as the scene; an empty list string gives an empty
            // scene.
            String[] array = WaterfallAdManager.getRevenueValueList().split(";");
            if (array.length > 0) {
                triggerScene = array[0];
            }
            tempBundle.putString("trigger_scene", triggerScene);

            if (!item.isInlineBannerAd()) {
                if (item.isNativeAd()) {
                    FirebaseAnalyticsMgr.trackBundleEvent("Ad_Native_Show_Success", tempBundle);
                }
                else {
                    FirebaseAnalyticsMgr.trackBundleEvent("Ad_Inter_Show_Success", tempBundle);
                }
            }
        }
    }

    @Override
    public final void onAdShowFail(AdError error, AdmobWaterfallAdBaseItem item) {
        // Reward failures log only code and message, while other non-app-open failures add the
        // device model. The AdError argument is never read, so a null error is handled the same
        // way.
        if (item.mShowAsRewardAd) {
            Bundle tempBundle = new Bundle();

            String errorCode = item.mErrCode;
            String errorMessage = item.mErrMsg;

            tempBundle.putString("error_code", errorCode);
            tempBundle.putString("error_message", errorMessage);

            FirebaseAnalyticsMgr.trackBundleEvent("Ad_Reward_Show_Fail", tempBundle);
        }
        else if (!item.mShowAsAppOpenAd) {
            Bundle tempBundle = new Bundle();

            String errorCode = item.mErrCode;
            String errorMessage = item.mErrMsg;

            tempBundle.putString("error_code", errorCode);
            tempBundle.putString("error_message", errorMessage);
            tempBundle.putString("load_model", DeviceMgr.getDeviceModel());

            if (!item.isInlineBannerAd()) {
                if (item.isNativeAd()) {
                    FirebaseAnalyticsMgr.trackBundleEvent("Ad_Native_Show_Fail", tempBundle);
                }
                else {
                    FirebaseAnalyticsMgr.trackBundleEvent("Ad_Inter_Show_Fail", tempBundle);
                }
            }
        }

        // The manager is told in every case, app-open included.
        WaterfallAdManager.onAdShowFail(item);
    }

    @Override
    public final void onAdTryLoadError(AdmobWaterfallAdBaseItem item) {
        // Mirrors onAdLoadError without a LoadAdError, cost time or GL runnable, and logs the same
        // Request_Fail events.
        Bundle tempBundle = new Bundle();
        tempBundle.putString("error_code", item.mErrCode);
        tempBundle.putString("error_message", item.mErrMsg);
        tempBundle.putString("load_model", DeviceMgr.getDeviceModel());

        if (!item.isInlineBannerAd()) {
            if (item.isNativeAd()) {
                FirebaseAnalyticsMgr.trackBundleEvent("Ad_Native_Request_Fail", tempBundle);
            }
            else {
                FirebaseAnalyticsMgr.trackBundleEvent("Ad_Inter_Request_Fail", tempBundle);
            }
        }

        int index = item.getIndex();
        String adTypeBeginStr = item.getAdTypeStr();

        ToolsLogUtils.e(WaterfallAdManager.getTag(), "container " + adTypeBeginStr + " onAdTryLoadError index=" + index);

        if (!item.isGuaranteeAd()) {
            if (WaterfallAdManager.getRoundAdInfo() != null) {
                try {
                    WaterfallAdManager.fillAdLoadFinish(index, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    String tag = WaterfallAdManager.getTag();
                    ErrorLogger.log(ex, new StringBuilder("onAdTryLoadErrorCommon fillAdInfoWithAdLoadFinish ex="), tag);
                }
            }
        }

        if (WaterfallAdManager.checkAllAdsLoadInvalid()) {
            if (!item.isGuaranteeAd()) {
                try {
                    WaterfallAdManager.fillRoundAdFinish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    String tag = WaterfallAdManager.getTag();
                    ErrorLogger.log(ex, new StringBuilder("onAdTryLoadErrorCommon fillAdInfoWithRoundAdFinish ex="), tag);
                }

                WaterfallAdManager.failReqAdRoundTrace(adTypeBeginStr);
            }
        }

        // With no error code to check, a guarantee failure always clears the no-fill flag and
        // calls onRequestFail.
        if (item.isGuaranteeAd()) {
            WaterfallAdManager.setIsGuaranteeAdNoFill(false);
            WaterfallAdManager.onRequestFail();
        }

        // Like the other load outcomes, this ends in concurrency handling.
        WaterfallAdManager.handleConcurrencyItem(item);
    }

    @Override
    public final void onAdTryShowFail(AdmobWaterfallAdBaseItem item) {
        // Same event logging as onAdShowFail, but the manager is told through onAdTryShowFail.
        if (item.mShowAsRewardAd) {
            Bundle tempBundle = new Bundle();
            String errorCode = item.mErrCode;
            String errorMessage = item.mErrMsg;

            tempBundle.putString("error_code", errorCode);
            tempBundle.putString("error_message", errorMessage);

            FirebaseAnalyticsMgr.trackBundleEvent("Ad_Reward_Show_Fail", tempBundle);
        }
        else if (!item.mShowAsAppOpenAd) {
            Bundle tempBundle = new Bundle();

            String errorCode = item.mErrCode;
            String errorMessage = item.mErrMsg;

            tempBundle.putString("error_code", errorCode);
            tempBundle.putString("error_message", errorMessage);
            tempBundle.putString("load_model", DeviceMgr.getDeviceModel());

            if (!item.isInlineBannerAd()) {
                if (item.isNativeAd()) {
                    FirebaseAnalyticsMgr.trackBundleEvent("Ad_Native_Show_Fail", tempBundle);
                }
                else {
                    FirebaseAnalyticsMgr.trackBundleEvent("Ad_Inter_Show_Fail", tempBundle);
                }
            }
        }

        WaterfallAdManager.onAdTryShowFail(item);
    }
}

/*
 * Loads and shows one interstitial entry of an ad waterfall, using either the Ad Manager or the
 * AdMob load API as chosen by the flag passed to setup. setup must run first, because requestAd
 * and doShowAd do nothing while the activity is null. A request starts a Firebase Performance
 * trace on the UI thread and issues the load. The load callbacks write result fields onto this
 * item and notify the shared listener. A successful load also attaches paid-event and full-screen
 * callbacks before the ad is marked loaded. Once an ad is shown, a repeating timer posts
 * DismissRunnable if no dismiss callback has arrived.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.app.Activity;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.GameTimerMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

public class WaterfallFullAdItem extends AdmobWaterfallAdBaseItem {
    /**
     * Static, so one handle is shared by every instance: starting the timer for any item passes
     * the current handle to GameTimerMgr.cancelTimer first, which leaves at most one pending close
     * check across all items.
     */
    private static ScheduledFuture<?> mAdCloseTimer;
    private String TAG = "WaterfallAd";
    private Activity mAppActivity = null;
    private String TraceKey = "req_water_fall_ad";
    private InterstitialAd mInterstitialAd = null;
    private AdManagerInterstitialAd mAdManagerInterstitialAd = null;
    /**
     * Decides which of the two ad fields and load APIs every method uses; it is set only in setup.
     */
    private boolean mUseAdManagerRequest = false;
    /**
     * Set to true only at the end of onFullAdLoaded, after callbacks are attached; nothing in this
     * class sets it back to false.
     */
    private boolean mIsLoaded = false;
    /**
     * Cleared on each successful load and set by the paid-event listener; it is only read for
     * logging at impression and dismissal.
     */
    private boolean mHasPaidEvent = false;
    /**
     * Wall-clock milliseconds when the last load was issued; both load callbacks measure elapsed
     * time from it.
     */
    private long mLastLoadFullAdTime = 0L;

    AdmobWaterfallAdListener mListener = null;

    /**
     * setup assigns this item itself, so result fields written through mAdItem land on the same
     * object that is handed to the listener.
     */
    AdmobWaterfallAdBaseItem mAdItem = null;

    /**
     * Reads from whichever ad object matches the request type, so it is only meaningful once that
     * ad has been loaded and stored.
     */
    private String getLoadedAdUnitId() {
        if (mUseAdManagerRequest) {
            return mAdManagerInterstitialAd.getAdUnitId();
        }
        return mInterstitialAd.getAdUnitId();
    }

    private ResponseInfo getLoadedResponseInfo() {
        if (mUseAdManagerRequest) {
            return mAdManagerInterstitialAd.getResponseInfo();
        }
        return mInterstitialAd.getResponseInfo();
    }
    /**
     * Detaches the paid-event and full-screen callbacks before dropping each reference, so the SDK
     * ad objects stop holding this item's callbacks.
     */
    @Override
    public void destroy(){
        if (mInterstitialAd != null) {
            mInterstitialAd.setOnPaidEventListener(null);
            mInterstitialAd.setFullScreenContentCallback(null);
            mInterstitialAd = null;
        }
        if (mAdManagerInterstitialAd != null) {
            mAdManagerInterstitialAd.setOnPaidEventListener(null);
            mAdManagerInterstitialAd.setFullScreenContentCallback(null);
            mAdManagerInterstitialAd = null;
        }
    }
    @Override
    public void doShowAd(String revenueValueList){
        // Without setup the activity is null and the call returns silently, with no listener
        // callback.
        if(mAppActivity == null)
            return;
        ToolsLogUtils.i(TAG,"doShowAd revenueValueList=" + revenueValueList);
        showFullAd(revenueValueList);
    }
    @Override
    public boolean isAdLoaded(){
        return isLoaded();
    }
    @Override
    public void requestAd(){
        if(mAppActivity == null)
            return;
        ToolsLogUtils.i(TAG,"requestAd");
        impRequestFullAd();
    }

    /**
     * All waterfall bookkeeping (guarantee flag, index, priority, round, concurrency index) goes
     * into base-class fields that the listener later reads from mAdItem; the ad type is fixed to
     * "fullAd".
     */
    public void setup(Activity activity, boolean isGuaranteeAd, int index, float priority, String adUnitID, AdmobWaterfallAdListener listener, long concurrencyIndex, int curRound, boolean useAdManagerRequest) {
        mAppActivity = activity;
        mIsGuaranteeAd = isGuaranteeAd;
        mIndex = index;
        mPriority = priority;
        mAdUnitId = adUnitID;
        mListener = listener;
        mConcurrencyIndex = concurrencyIndex;
        mCurRound = curRound;
        mUseAdManagerRequest = useAdManagerRequest;
        mAdType = "fullAd";
        mAdItem = this;
    }

    public boolean isLoaded(){
        return mIsLoaded;
    }

    @Override
    public boolean isGam() {
        return mUseAdManagerRequest;
    }

    /**
     * The revenue list is stored before the show is posted, so the paid-event listener can forward
     * it to AdmobAdMgr.onMyPaidEvent.
     */
    public void showFullAd(final String revenueValueList) {
        if(mAppActivity == null)
            return;


        mRevenueValueList = revenueValueList;
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set before the presence check, so a failed attempt also counts as showed.
                mHasShowed = true;
                boolean hasAd = mUseAdManagerRequest ? mAdManagerInterstitialAd != null : mInterstitialAd != null;
                if (hasAd) {
                    try {
                        ToolsLogUtils.i(TAG,"showFullAds requestSource=" + (mUseAdManagerRequest ? "GAM" : "AdMob"));
                        ToolsLogUtils.i(TAG,"showFullAds! hasShowed=" + hasShowed());

                        if (mUseAdManagerRequest) {
                            mAdManagerInterstitialAd.show(mAppActivity);
                        } else {
                            mInterstitialAd.show(mAppActivity);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToolsLogUtils.i(TAG,"doShowFullAd show exception e=" + e.getMessage());
                        // A thrown exception has no SDK code, so the code is left empty and the
                        // message carries the detail.
                        mAdItem.mErrCode = "";
                        mAdItem.mErrMsg = e.getMessage();
                        // This already runs on the UI thread, and Activity.runOnUiThread runs the
                        // action at once in that case, so the failure is reported before this
                        // method returns.
                        mAppActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mHasShowCompleted = true;
                                mListener.onAdTryShowFail(mAdItem);
                            }
                        });
                    }
                } else {
                    // No stored ad for the chosen request type: the attempt is completed as a
                    // failure with the message "no ad full" and an empty code.
                    ToolsLogUtils.i(TAG,"showFullAds Fail!");
                    mAdItem.mErrCode = "";
                    mAdItem.mErrMsg = "no ad full";
                    mAppActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHasShowCompleted = true;
                            mListener.onAdTryShowFail(mAdItem);
                        }
                    });
                }
            }
        });
    }

    /**
     * Issues one load on the UI thread, reports onAdRequest, and leaves the outcome to
     * onFullAdLoaded, onFullAdFailedToLoad, or the catch block.
     */
    private void impRequestFullAd(){
        if(mAppActivity == null)
            return;

        ToolsLogUtils.i(TAG,"impRequestFullAd index=" + mIndex + ", requestSource=" + (mUseAdManagerRequest ? "GAM" : "AdMob") + ", gmaSdkVersion=" + AdmobAdMgr.getAdmobVersion());
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One trace is opened per request and is stopped exactly once, by the success
                // path, the failure path, or the catch block; it is tagged "inter" with the item's
                // index, or -10 for a guarantee item.
                final Trace trace = FirebasePerformance.getInstance().newTrace(TraceKey);
                trace.start();
                trace.putAttribute("type", "inter");
                if (mIsGuaranteeAd) {
                    trace.putAttribute("index", Integer.toString(-10));
                } else {
                    trace.putAttribute("index", Integer.toString(mIndex));
                }

                try{
                    final String curAdsUnitID = mAdUnitId;
                    if (mIsGuaranteeAd) {
                        ToolsLogUtils.i(TAG, "index=" + mIndex + ", curAdsUnitID=" + curAdsUnitID + ", 兜底");
                    }
                    else{
                        ToolsLogUtils.i(TAG, "index=" + mIndex + ", curAdsUnitID=" + curAdsUnitID);
                    }
                    // The same timestamp goes into mLastLoadFullAdTime and the base mStartTime, so
                    // both elapsed measurements share one origin.
                    mLastLoadFullAdTime = (new Date()).getTime();
                    mStartTime = mLastLoadFullAdTime;

                    if (mUseAdManagerRequest) {
                        // Both request types use the same 30-second HTTP timeout.
                        AdManagerAdRequest adManagerAdRequest = new AdManagerAdRequest.Builder()
                                .setHttpTimeoutMillis(30000)
                                .build();
                        AdManagerInterstitialAd.load(mAppActivity, curAdsUnitID, adManagerAdRequest,
                                new AdManagerInterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        onFullAdFailedToLoad(loadAdError, trace);
                                    }

                                    @Override
                                    public void onAdLoaded(AdManagerInterstitialAd interstitialAd) {
                                        // The ad must be stored before onFullAdLoaded runs,
                                        // because that method attaches callbacks to this field and
                                        // returns early if it is null.
                                        mAdManagerInterstitialAd = interstitialAd;
                                        onFullAdLoaded(trace);
                                    }
                                });
                    } else {
                        AdRequest adRequest = new AdRequest.Builder()
                                .setHttpTimeoutMillis(30000)
                                .build();
                        InterstitialAd.load(mAppActivity, curAdsUnitID, adRequest,
                                new InterstitialAdLoadCallback() {
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        onFullAdFailedToLoad(loadAdError, trace);
                                    }

                                    @Override
                                    public void onAdLoaded(InterstitialAd interstitialAd) {
                                        mInterstitialAd = interstitialAd;
                                        onFullAdLoaded(trace);
                                    }
                                });
                    }

                    //请求回调接口
                    mAppActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Because this runs on the UI thread, the listener hears of the
                            // request in the same pass that issued the load.
                            mListener.onAdRequest(mAdItem);
                        }
                    });
                }catch (Exception e) {
                    // Reached when building or issuing the load throws. The trace is closed as
                    // "fail", the item is marked as having a response, and the listener gets
                    // RESULT_TRY_LOAD_ERROR with a null LoadAdError.
                    ToolsLogUtils.i(TAG,"impRequestFullAd run exception e=" + e.getMessage());
                    e.printStackTrace();
                    trace.putAttribute("state", "fail");
                    trace.stop();

                    mAdItem.mErrCode = "try load fail full";
                    mAdItem.mErrMsg = e.getMessage();
                    mHasResponse = true;

                    //成功失败回调借口
                    mAppActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mAdItem.mResultType = AdmobWaterfallAdBaseItem.ResultType.RESULT_TRY_LOAD_ERROR;
                            mAdItem.mLoadAdError = null;
                            mListener.onAdTryLoadError(mAdItem);
                        }
                    });
                }
            }
        });
    }


    /**
     * Turns the SDK error code into a readable reason for mErrCode; for example,
     * ERROR_CODE_NO_FILL yields "No fill". Codes other than the four listed keep the initial
     * placeholder string.
     */
    private void onFullAdFailedToLoad(LoadAdError loadAdError, final Trace trace) {
        String reason = "??????";
        switch (loadAdError.getCode()) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                reason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                reason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                reason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                reason = "No fill";
                break;
        }

        long now = (new Date()).getTime();

        // The elapsed time is logged in seconds: a load issued at 10,000 ms that fails at 12,500
        // ms logs Time=2.5.
        ToolsLogUtils.e(TAG,"full onAdFailedToLoad->reason:" + reason + " index=" + mIndex + " Time=" + ((now - mLastLoadFullAdTime) / 1000.0f) + ", requestSource=" + (mUseAdManagerRequest ? "GAM" : "AdMob"));

        trace.putAttribute("state", "fail");
        trace.stop();

        mAdItem.mErrCode = reason;
        mAdItem.mErrMsg = loadAdError.getMessage();
        mHasResponse = true;

        // The listener receives the same elapsed value in milliseconds, which is 2500 in that
        // example.
        final long elapsed = now - mLastLoadFullAdTime;

        //成功失败回调借口
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                mAdItem.mResultType = AdmobWaterfallAdBaseItem.ResultType.RESULT_LOAD_ERROR;
                // The error is kept on the item so the listener and later readers can inspect the
                // full LoadAdError.
                mAdItem.mLoadAdError = loadAdError;
                mListener.onAdLoadError(loadAdError, mAdItem, elapsed);
            }
        });
    }



    /**
     * Closes the trace as "success", then builds the paid-event and full-screen callbacks and
     * binds them to the stored ad. After that it marks the item loaded and notifies the listener
     * with the load time.
     */
    private void onFullAdLoaded(final Trace trace) {
        ToolsLogUtils.i(TAG,"FullAds onAdLoaded index=" + mIndex + ", requestSource=" + (mUseAdManagerRequest ? "GAM" : "AdMob"));
        // Reset on each load, so the flag reflects only paid events for the current ad.
        mHasPaidEvent = false;

        final long elapsed = (new Date()).getTime() - mLastLoadFullAdTime;
        ToolsLogUtils.i(TAG, "Full onAdLoaded index=" + mIndex + " Time=" + (elapsed / 1000.0f));

        trace.putAttribute("state", "success");
        trace.stop();

        OnPaidEventListener paidEventListener = new OnPaidEventListener() {
            @Override
            public void onPaidEvent(AdValue value) {
                mHasPaidEvent = true;
                ToolsLogUtils.i(TAG,"full onPaidEvent requestSource=" + (mUseAdManagerRequest ? "GAM" : "AdMob")
                        + ", valueMicros=" + value.getValueMicros()
                        + ", currency=" + value.getCurrencyCode()
                        + ", precision=" + value.getPrecisionType());
                // The paid event is labelled "reward" only when the base item reports it is shown
                // as a reward ad.
                String isRewardOrNot = mAdItem.IsShowAsRewardAd() ? "reward" : "";
                AdmobAdMgr.onMyPaidEvent(value, "full", isRewardOrNot, getLoadedAdUnitId(), getLoadedResponseInfo(), mRevenueValueList, mUseAdManagerRequest);
            }
        };

        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                ToolsLogUtils.i(TAG, "FullAd onAdClicked");
                mAppActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mListener.onAdClick(mAdItem);
                    }
                });
            }
            @Override
            public void onAdDismissedFullScreenContent() {
                ToolsLogUtils.i(TAG, "The FullAds Dismissed! requestSource=" + (mUseAdManagerRequest ? "GAM" : "AdMob")
                        + ", paidEventReceived=" + mHasPaidEvent);
                // Set before posting the listener call, so a close-timer tick that runs afterwards
                // finds the show completed and does not send a second dismiss.
                mHasShowCompleted = true;
                //成功回调借口
                mAppActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mListener.onAdDismiss(mAdItem);
                    }
                });
            }
            @Override
            public void onAdFailedToShowFullScreenContent(final AdError adError) {
                ToolsLogUtils.i(TAG, "The FullAds Failed To Show!");
                // A failed show also completes the attempt, which stops the close timer from
                // sending a dismiss for it.
                mHasShowCompleted = true;

                // The SDK's numeric error code is stored as a string alongside its message.
                mAdItem.mErrCode = String.valueOf(adError.getCode());
                mAdItem.mErrMsg = adError.getMessage();

                //失败回调借口
                mAppActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mListener.onAdShowFail(adError, mAdItem);
                    }
                });
            }
            @Override
            public void onAdImpression() {
                super.onAdImpression();
                // The response info can be null here, so the log prints "null" instead of
                // dereferencing it.
                ResponseInfo responseInfo = getLoadedResponseInfo();
                ToolsLogUtils.i(TAG,"FullAd onAdImpression requestSource=" + (mUseAdManagerRequest ? "GAM" : "AdMob")
                        + ", adUnitId=" + getLoadedAdUnitId()
                        + ", responseId=" + (responseInfo == null ? "null" : responseInfo.getResponseId())
                        + ", paidEventReceived=" + mHasPaidEvent);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                ToolsLogUtils.i(TAG, "The FullAds Was Shown!");
                //成功回调借口
                mAppActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mListener.onAdShow(mAdItem);
                    }
                });
                // 关闭回调可能缺失，启动计时器检查并补发关闭回调
                startAdCloseTimer(5000);
            }
        };
        // If the matching ad field is null, the method returns here: the trace is already stopped
        // as success, but mIsLoaded, mHasResponse and the listener stay untouched.
        if (mUseAdManagerRequest) {
            if (mAdManagerInterstitialAd == null) {
                return;
            }
            mAdManagerInterstitialAd.setOnPaidEventListener(paidEventListener);
            mAdManagerInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
        } else {
            if (mInterstitialAd == null) {
                return;
            }
            mInterstitialAd.setOnPaidEventListener(paidEventListener);
            mInterstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
        }
        ToolsLogUtils.i(TAG, "FullAds callbacks attached requestSource=" + (mUseAdManagerRequest ? "GAM" : "AdMob"));

        // Loaded and responded are only set once callbacks are attached, so isAdLoaded never
        // reports an ad without them.
        mIsLoaded = true;
        mHasResponse = true;

        // The time the load finished, stored in the base class alongside mStartTime.
        mLoadedTime = (new Date()).getTime();

        //成功回调借口
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                mAdItem.mResultType = AdmobWaterfallAdBaseItem.ResultType.RESULT_LOADED;
                mAdItem.mLoadAdError = null;
                mListener.onAdLoaded(mAdItem, elapsed);
            }
        });
    }

    /**
     * Polls every delayMs until the show completes or a dismiss is sent. Example: resume at 10,000
     * ms and tick at 13,000 ms gives 3000 ms, which is over 2000, so DismissRunnable is posted. A
     * resume at 12,000 ms gives only 1000 ms, so the check re-arms for another 5000 ms.
     */
    public void startAdCloseTimer(int delayMs) {
        // Replaces any pending check, including one armed by another instance, because the handle
        // is static.
        cancelAdCloseTimer();

        mAdCloseTimer = GameTimerMgr.addOneTimeTask(new Runnable() {
            @Override
            public void run() {
                // Clears the handle for this tick before it may schedule the next one.
                cancelAdCloseTimer();

                // The resume time comes from AdmobWaterfallContainer; a value of zero or less
                // means no resume has been recorded, and the check simply re-arms.
                long resumeTime = AdmobWaterfallContainer.getResumeTime();
                ToolsLogUtils.i(TAG, "startAdCloseTimer tik resumeTime=" + resumeTime);

                // The dismiss or show-fail callbacks already completed the show, so polling stops
                // without re-arming.
                if (mHasShowCompleted) {
                    ToolsLogUtils.i(TAG, "startAdCloseTimer tik ad closed");
                } else {
                    if (resumeTime > 0L) {
                        long timeFromResume = (new Date()).getTime() - resumeTime;
                        // The show is treated as closed only when the resume happened more than
                        // 2000 ms before this tick.
                        if (timeFromResume > 2000) {
                            ToolsLogUtils.e(TAG, "startAdCloseTimer tik ad closed but no callback!");
                            if (null != mAppActivity) {
                                // DismissRunnable sets mHasShowCompleted and calls onAdDismiss,
                                // the same steps as the SDK dismiss callback.
                                mAppActivity.runOnUiThread(new DismissRunnable(WaterfallFullAdItem.this));
                            }
                        } else {
                            startAdCloseTimer(5000);
                        }
                    } else {
                        startAdCloseTimer(5000);
                    }
                }
            }
        }, delayMs, TAG);
    }


    /**
     * Passes the shared static handle to GameTimerMgr.cancelTimer, whichever instance armed it.
     */
    public void cancelAdCloseTimer() {
        ToolsLogUtils.i(TAG, "endAdCloseTimer");
        GameTimerMgr.cancelTimer(mAdCloseTimer);
    }
}

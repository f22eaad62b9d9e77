/*
 * Loads and shows one interstitial ad through the Google Mobile Ads SDK as a waterfall item.
 * initData must be called first; without an activity, requestAd and doShowAd do nothing. A request
 * runs on the UI thread: it starts a Firebase Performance trace, records the start time and calls
 * InterstitialAd.load. The callback sets the loaded and response flags, then reports the outcome
 * and the elapsed milliseconds to the listener. A successful load also attaches paid-event and
 * full-screen callbacks that forward later show events. Show failures that happen before the SDK's
 * callbacks are reported on the GL thread through onAdTryShowFail.
 */
package cn.garnovex.toolkit.waterfallad;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import cn.garnovex.toolkit.AdmobLibrary;
import cn.garnovex.toolkit.FenvoTorLog;
import cn.garnovex.toolkit.FirebaseAnalyticsLibrary;
import cn.garnovex.toolkit.ThinkingAnalyticsLibrary;

import com.DordaLio.garnovex.AppActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.Date;

public class AdmobWaterfallFullAdItem extends AdmobWaterfallAdBaseItem {
    private AppActivity mAppActivity = null;
    /**
     * The wall-clock time in milliseconds at which the latest load began; both load callbacks
     * subtract it to get the cost passed to the listener.
     */
    private long mLastLoadFullAdTime = 0;
    private String TAG = "WaterfallAd";
    private String TraceKey = "req_water_fall_ad";
    private AdmobWaterfallAdListener mListener = null;
    private InterstitialAd mInterstitialAd = null;
    /**
     * Set only by a successful load and cleared nowhere in this class. After a show, the item is
     * filtered out through mHasShowed instead.
     */
    private boolean mIsLoaded = false;
    /**
     * Set to this object by initData and handed to every listener callback.
     */
    private AdmobWaterfallAdBaseItem mAdItem = null;

    private void impRequestFullAd(){
        if(mAppActivity == null){
            return;
        }
        FenvoTorLog.i(TAG, "impRequestFullAd");
        ThinkingAnalyticsLibrary.trackEventByName("ad_inter_request");
        // The trace, the load call and any exception handling all run inside this UI-thread task,
        // not on the calling thread.
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 性能跟踪 ad_request
                Trace reqAdTrace = FirebasePerformance.getInstance().newTrace(TraceKey);
                reqAdTrace.start();
                reqAdTrace.putAttribute("type", "inter");
                // A guarantee ad is traced with the fixed index -10 instead of mIndex, so its
                // requests are grouped apart from the indexed slots.
                if (mIsGuaranteeAd) {
                    reqAdTrace.putAttribute("index", Integer.toString(-10));
                } else {
                    reqAdTrace.putAttribute("index", Integer.toString(mIndex));
                }
                try {
                    String curAdsUnitID = mAdUnitId;
                    if (mIsGuaranteeAd) {
                        FenvoTorLog.i(TAG, "index=" + mIndex +", curAdsUnitID=" + curAdsUnitID
                                + ", 兜底");
                    } else {
                        FenvoTorLog.i(TAG, "index=" + mIndex +", curAdsUnitID=" + curAdsUnitID);
                    }
                    // This is recorded just before the load call, so the measured cost covers the
                    // whole SDK request.
                    mLastLoadFullAdTime = new java.util.Date().getTime();
                    // The HTTP timeout for the ad request is set to 30000 ms.
                    AdRequest adRequest = new AdRequest.Builder().setHttpTimeoutMillis(30000).build();
                    InterstitialAd.load(mAppActivity, curAdsUnitID, adRequest, new
                            InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                    // The mInterstitialAd reference will be null until an ad is loaded.
                                    FenvoTorLog.i(TAG," FullAds onAdLoaded !");
                                    int index = mIndex;
                                    FenvoTorLog.i(TAG, "loaded index=" + index);
                                    mInterstitialAd = interstitialAd;
                                    // For example, a load started at 10000 ms that finishes at
                                    // 12500 ms has a cost of 2500; it is logged as 2.5 seconds and
                                    // passed to the listener as 2500.
                                    long cost = new Date().getTime() - mLastLoadFullAdTime;
                                    FenvoTorLog.i(TAG,"Full onAdLoaded !! index=" + mIndex + " Time=" + (float)cost/1000);
                                    ThinkingAnalyticsLibrary.trackEventByName("ad_inter_request_success");
                                    FirebaseAnalyticsLibrary.trackEvent3("AD_INTER", "AD_INTER_STATE",
                                            "SUCCESS");
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TYPE", "INTER");
                                    bundle.putBoolean("LOW_MEM", AdmobWaterfallContainerLibrary.isLowMemoryDevice());
                                    bundle.putInt("INDEX", getIndex());
                                    FirebaseAnalyticsLibrary.trackEventTaichi("AD_LOADED", bundle);
                                    reqAdTrace.putAttribute("state", "success");
                                    reqAdTrace.stop();
                                    // The flags are set before the listener runs, so the listener
                                    // already sees the item as loaded and responded and can pick
                                    // it at once.
                                    mIsLoaded = true;
                                    mHasResponse = true;
                                    mListener.onAdLoaded(mAdItem, cost);

                                    // Each paid event is forwarded with the tag "full", together
                                    // with the held ad's unit id and response info.
                                    interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                                        @Override
                                        public void onPaidEvent(@NonNull AdValue adValue) {
                                            FenvoTorLog.i(TAG, "full onPaidEvent");
                                            AdmobLibrary.onMyPaidEvent(adValue, "full",
                                                    mInterstitialAd.getAdUnitId(), mInterstitialAd.getResponseInfo());
                                        }
                                    });

                                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            FenvoTorLog.i(TAG, "The FullAds Dismissed!");
                                            // Both dismissal and a show failure mark the show as
                                            // completed, so the item ends either way;
                                            // onAdShowedFullScreenContent leaves the flag alone.
                                            mHasShowCompleted = true;
                                            mListener.onAdDismiss(mAdItem);
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                            FenvoTorLog.i(TAG, "The FullAds Failed To Show!");
                                            mHasShowCompleted = true;
                                            mListener.onAdShowFail(adError, mAdItem);
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            FenvoTorLog.i(TAG, "The FullAds Was Shown!");
                                            mListener.onAdShow(mAdItem);
                                        }
                                    });

                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    // Handle the error
                                    String error_message = "";
                                    // Four SDK error codes are mapped to readable text for logs
                                    // and analytics; any other code falls back to a fixed
                                    // placeholder.
                                    switch (loadAdError.getCode()) {
                                        case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                            error_message = "Internal error";
                                            break;
                                        case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                            error_message = "Invalid request";
                                            break;
                                        case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                            error_message = "Network Error";
                                            break;
                                        case AdRequest.ERROR_CODE_NO_FILL:
                                            error_message = "No fill";
                                            break;
                                        default:
                                            error_message = "??????";
                                            break;
                                    }
                                    long cost = new Date().getTime() - mLastLoadFullAdTime;
                                    FenvoTorLog.e(TAG, "full onAdFailedToLoad->reason:" + error_message
                                            + " index=" + mIndex + " Time=" + (float)cost/1000);

                                    ThinkingAnalyticsLibrary.trackEventByNameAndList("ad_inter_request_fail",
                                            "error_message", error_message);
                                    FirebaseAnalyticsLibrary.trackEvent3("AD_INTER", "AD_INTER_STATE;AD_INTER_ERROR_CODE",
                                            "FAIL" + ";" + error_message);
                                    reqAdTrace.putAttribute("state", "fail");
                                    reqAdTrace.stop();
                                    // The item counts as responded while mIsLoaded stays false, so
                                    // the library's loaded-and-unshown scans pass it over.
                                    mHasResponse = true;
                                    mListener.onAdLoadError(loadAdError, mAdItem, cost);
                                }
                            });
                    // This is logged right after load is called, meaning the request was
                    // submitted, before either callback fires.
                    FirebaseAnalyticsLibrary.trackEvent2("AD_INTER", "AD_INTER_STATE", "REQUEST");

                } catch (Exception e) {
                    // This is reached when building or sending the request throws. The trace is
                    // closed as failed and the item is marked as responded, so the owner still
                    // hears back through onAdTryLoadError.
                    FenvoTorLog.i(TAG, "impRequestFullAd run exception e=" + e.getMessage());
                    e.printStackTrace();
                    reqAdTrace.putAttribute("state", "fail");
                    reqAdTrace.stop();
                    mHasResponse = true;
                    mListener.onAdTryLoadError(mAdItem);
                }
            }
        });
    }

    @Override
    public void destroy(){
        // Detaching both callbacks stops later paid or full-screen events from reaching the
        // listener; mIsLoaded and the other flags keep their values.
        if (mInterstitialAd != null) {
            mInterstitialAd.setOnPaidEventListener(null);
            mInterstitialAd.setFullScreenContentCallback(null);
            mInterstitialAd = null;
        }
    }

    @Override
    public void doShowAd(){
        if(mAppActivity == null){
            return;
        }
        FenvoTorLog.i(TAG, "doShowAd");
        doShowFullAd();
    }

    public void doShowFullAd(){
        Activity activity = mAppActivity;
        if(activity == null){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This is set before the null check, so even a failed attempt makes the item
                // ineligible for the library's selection scans.
                mHasShowed = true;
                if(mInterstitialAd != null){
                    try{
                        FenvoTorLog.i(TAG, "showFullAds!");
                        FenvoTorLog.i(TAG, "showFullAds! hasShowed=" + hasShowed());
                        mInterstitialAd.show(mAppActivity);
                        ThinkingAnalyticsLibrary.trackEventByName("ad_inter_show_success");
                        FirebaseAnalyticsLibrary.trackEvent2("AD_INTER", "AD_INTER_STATE",
                                "SHOW");
                    } catch (Exception e){
                        FenvoTorLog.i(TAG, "doShowFullAd show exception e=" + e.getMessage());
                        e.printStackTrace();
                        // The failure is delivered through the activity's runOnGLThread, so the
                        // listener runs there and not on the UI thread.
                        mAppActivity.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                mHasShowCompleted = true;
                                mListener.onAdTryShowFail(mAdItem);
                            }
                        });
                    }
                } else {
                    FenvoTorLog.i(TAG, "showFullAds Fail!");
                    mAppActivity.runOnGLThread(new Runnable() {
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
     * The index is appended to the log tag, so container 2 logs as "WaterfallAd2". mAdItem is set
     * to this object here, and the listener receives it.
     */
    public void initData(AppActivity appActivity, boolean isGuaranteeAd,
                         int index, float priority, String adUnitId, AdmobWaterfallAdListener listener,
                         int containerIndex){
        mAppActivity = appActivity;
        mIsGuaranteeAd = isGuaranteeAd;
        mIndex = index;
        mPriority = priority;
        mAdUnitId = adUnitId;
        mListener = listener;
        mContainerIndex = containerIndex;
        TAG = TAG + containerIndex;
        mAdType = "fullAd";
        mAdItem = this;
    }

    @Override
    public void requestAd(){
        if(mAppActivity == null){
            return;
        }
        FenvoTorLog.i(TAG, "requestAd");
        impRequestFullAd();
    }

    public InterstitialAd getInterstitialAd() {
        return mInterstitialAd;
    }

    @Override
    public boolean isAdLoaded() {
        return isFullAdLoaded();
    }

    public boolean isFullAdLoaded() {
        return mIsLoaded;
    }
}

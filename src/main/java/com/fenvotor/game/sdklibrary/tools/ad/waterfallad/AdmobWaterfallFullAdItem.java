/*
 * Loads and shows one AdMob interstitial as a single entry of an ad waterfall and reports each
 * stage to an AdmobWaterfallAdListener. A caller runs initData first to bind the activity, unit
 * id, index and listener, then requestAd. On the UI thread, requestAd opens a Firebase Performance
 * trace and starts InterstitialAd.load. The load callback stores the ad or the error on the item
 * and forwards the outcome to the listener. Later doShowAd or doShowFullAd shows the stored ad,
 * and full-screen callbacks report show, dismiss or show failure; destroy detaches those callbacks
 * and drops the ad.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.TimeUtils;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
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
    /**
     * Set only by initData; requestAd, doShowAd, doShowFullAd and impRequestFullAd all return at
     * once while it is null, so initData must run before any of them.
     */
    private Activity mAppActivity = null;
    /**
     * Wall-clock milliseconds at which the latest load began; both load callbacks subtract it from
     * TimeUtils.now() to get the latency handed to the listener.
     */
    private long mLastLoadFullAdTime = 0;
    private String TAG = "WaterfallAd";
    /**
     * Name of the Firebase Performance trace; a new trace with this name is created for every
     * request.
     */
    private String TraceKey = "req_water_fall_ad";

    private AdmobWaterfallAdListener mListener = null;
    private InterstitialAd mInterstitialAd = null;
    /**
     * Set to true only in onAdLoaded, and read through isFullAdLoaded and isAdLoaded.
     */
    private boolean mIsLoaded = false;

    /**
     * Self reference assigned by initData, so the anonymous callbacks pass this item to the
     * listener; it is null until initData runs.
     */
    private AdmobWaterfallAdBaseItem mAdItem=null;

    private void impRequestFullAd() {
        if (mAppActivity== null) {
            return;
        }
        ToolsLogUtils.i(TAG,"impRequestFullAd");
        // The whole request runs on the UI thread, so the trace is created, tagged and started
        // there before the load call.
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                Trace req_ad_trace = FirebasePerformance.getInstance().newTrace(TraceKey);
                req_ad_trace.start();
                req_ad_trace.putAttribute("type", "inter");
                // Guarantee items are tagged with index -10 rather than their waterfall index, so
                // their traces stay apart from ordinary items; an ordinary item at index 3 is
                // tagged "3".
                if (mIsGuaranteeAd) {
                    req_ad_trace.putAttribute("index", Integer.toString(-10));
                } else {
                    req_ad_trace.putAttribute("index", Integer.toString(mIndex));
                }
                try {
                    String curAdsUnitID = mAdUnitId;
                    if (mIsGuaranteeAd) {
                        ToolsLogUtils.i(TAG, "index=" + mIndex + ", curAdsUnitID=" + curAdsUnitID + ", 兜底");
                    } else {
                        ToolsLogUtils.i(TAG, "index=" + mIndex + ", curAdsUnitID=" + curAdsUnitID);
                    }
                    // mStartTime receives the same timestamp, so the load latency and the item's
                    // start time share one clock reading.
                    mLastLoadFullAdTime = new Date().getTime();
                    mStartTime = mLastLoadFullAdTime;
                    // Allows 30 * 1000 = 30000 ms for the HTTP part of the request.
                    AdRequest adRequest = new AdRequest.Builder().setHttpTimeoutMillis(30 * 1000).build();
                    InterstitialAd.load(mAppActivity, curAdsUnitID, adRequest,
                            new InterstitialAdLoadCallback() {
                                private final String REASON_CODE_NETWORK_ERROR = "Network Error";
                                private final String REASON_CODE_INTERNAL_ERROR = "Internal error";
                                private final String REASON_CODE_INVALID_REQUEST = "Invalid request";
                                private final String REASON_CODE_NO_FILL = "No fill";

                                @Override
                                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                    ToolsLogUtils.i(TAG, " FullAds onAdLoaded !");
                                    // my_index is used only in the log line below.
                                    int my_index = mIndex;
                                    ToolsLogUtils.i(TAG, "loaded index=" + my_index);
                                    mInterstitialAd = interstitialAd;
                                    long currentTime = TimeUtils.now();
                                    // Example: if the load began at 4000 ms and now is 6500 ms,
                                    // delay_time is 2500, which the log shows as 2.5 seconds.
                                    final long delay_time = currentTime - mLastLoadFullAdTime;
                                    ToolsLogUtils.i(TAG, "Full onAdLoaded !! index=" + mIndex + " Time=" + delay_time / 1000.0F);
                                    req_ad_trace.putAttribute("state", "success");
                                    req_ad_trace.stop();
                                    // The flags and load time are set on the callback thread
                                    // before the listener call is posted, so isAdLoaded already
                                    // returns true when the listener runs.
                                    mIsLoaded = true;
                                    mHasResponse=true;
                                    mLoadedTime = TimeUtils.now();
                                    mAppActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            // The result type is stored and any earlier error is
                                            // cleared on the item before the listener is told, so
                                            // the listener can read both from the item it
                                            // receives.
                                            mAdItem.mResultType=RESULT_TYPE.RESULT_LOADED;
                                            mAdItem.mLoadAdError=null;
                                            mListener.onAdLoaded(mAdItem, delay_time);
                                        }
                                    });
                                    // Set the paid event callback.
                                    interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                                        @Override
                                        public void onPaidEvent(@NonNull AdValue adValue) {
                                            ToolsLogUtils.i(TAG, "full onPaidEvent");
                                            // Revenue is reported with the format "full", tagged
                                            // "reward" when the item is shown as a reward ad and
                                            // "" otherwise, together with the revenue list that
                                            // doShowFullAd stored before showing.
                                            AdmobAdMgr.onMyPaidEvent(adValue, "full",mAdItem.IsShowAsRewardAd()? "reward":"",mInterstitialAd.getAdUnitId(), mInterstitialAd.getResponseInfo(), mRevenueValueList);
                                        }
                                    });
                                    // These callbacks fire only after show is called, so the
                                    // listener hears of show, dismiss and failure through the
                                    // posted runnables below.
                                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        /** Called when ad is dismissed. */
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            ToolsLogUtils.i(TAG, "The FullAds Dismissed!");
                                            // A dismiss and a failed show both set
                                            // mHasShowCompleted, so the item counts as finished
                                            // either way.
                                            mHasShowCompleted=true;
                                            mAppActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mListener.onAdDismiss(mAdItem);
                                                }
                                            });
                                        }

                                        /** Called when ad fails to show. */
                                        @Override
                                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                            ToolsLogUtils.i(TAG, "The FullAds Failed To Show!");
                                            mHasShowCompleted=true;
                                            mAppActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mListener.onAdShowFail(adError,mAdItem);
                                                }
                                            });
                                        }

                                        /** Called when ad is shown. */
                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            ToolsLogUtils.i(TAG, "The FullAds Was Shown!");
                                            mAppActivity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mListener.onAdShow(mAdItem);
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    // The error code is turned into a readable reason only for the
                                    // log line; any code outside the four listed cases gets the
                                    // default label.
                                    final int istate = loadAdError.getCode();
                                    final String mReasonCode;
                                    switch (istate) {
                                        case AdRequest.ERROR_CODE_NETWORK_ERROR: {
                                            mReasonCode = REASON_CODE_NETWORK_ERROR;
                                        }
                                        break;
                                        case AdRequest.ERROR_CODE_INTERNAL_ERROR: {
                                            mReasonCode = REASON_CODE_INTERNAL_ERROR;
                                        }
                                        break;
                                        case AdRequest.ERROR_CODE_INVALID_REQUEST: {
                                            mReasonCode = REASON_CODE_INVALID_REQUEST;
                                        }
                                        break;
                                        case AdRequest.ERROR_CODE_NO_FILL: {
                                            mReasonCode = REASON_CODE_NO_FILL;
                                        }
                                        break;
                                        default: {
                                            mReasonCode = "??????";
                                        }
                                        break;
                                    }
                                    long currentTime = TimeUtils.now();
                                    // Latency is measured the same way as on success, from
                                    // mLastLoadFullAdTime to now.
                                    final long delay_time = currentTime - mLastLoadFullAdTime;
                                    ToolsLogUtils.e(TAG, "full onAdFailedToLoad->reason:" + mReasonCode + " index=" + mIndex + " Time=" + delay_time / 1000.0F);
                                    req_ad_trace.putAttribute("state", "fail");
                                    req_ad_trace.stop();
                                    // mHasResponse becomes true on failure as well, while
                                    // mIsLoaded stays false, so callers can tell that an answer
                                    // came back but no ad is held.
                                    mHasResponse = true;
                                    mAppActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            mAdItem.mResultType=RESULT_TYPE.RESULT_LOAD_ERROR;
                                            // The SDK error is kept on the item, so it can be read
                                            // after the listener call returns.
                                            mAdItem.mLoadAdError=loadAdError;
                                            mListener.onAdLoadError(loadAdError,mAdItem,delay_time);
                                        }
                                    });
                                }
                            });
                    // onAdRequest is posted only after InterstitialAd.load returns without
                    // throwing; if building or starting the request throws, the catch block runs
                    // instead.
                    mAppActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mListener.onAdRequest(mAdItem);
                        }
                    });
                } catch (Exception e) {
                    // A thrown exception closes the trace as "fail" and marks a response. It
                    // reports RESULT_TRY_LOAD_ERROR with no LoadAdError, so listeners can tell it
                    // apart from an error returned by the SDK.
                    ToolsLogUtils.i(TAG, "impRequestFullAd run exception e=" + e.getMessage());
                    e.printStackTrace();
                    req_ad_trace.putAttribute("state", "fail");
                    req_ad_trace.stop();
                    mHasResponse = true;
                    mAppActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mAdItem.mResultType=RESULT_TYPE.RESULT_TRY_LOAD_ERROR;
                            mAdItem.mLoadAdError=null;
                            mListener.onAdTryLoadError(mAdItem);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void doShowAd(String revenueValueList) {
        if (mAppActivity== null) {
            return;
        }
        ToolsLogUtils.i(TAG,"doShowAd revenueValueList="+revenueValueList);
        // doShowAd adds only the activity check and a log line before handing off to doShowFullAd.
        doShowFullAd(revenueValueList);
    }

    @Override
    public void destroy() {
        // Clearing both callbacks stops further listener and revenue calls from this ad; the null
        // check makes a second destroy do nothing.
        if (mInterstitialAd != null) {
            mInterstitialAd.setOnPaidEventListener(null);
            mInterstitialAd.setFullScreenContentCallback(null);
            mInterstitialAd = null;
        }
    }

    public void doShowFullAd(String revenueValueList) {
        if (mAppActivity== null) {
            return;
        }
        // Stored before the show call, so the paid-event callback reports this list for the
        // impression.
        mRevenueValueList=revenueValueList;
        mAppActivity.runOnUiThread(new Runnable() {
            public void run() {
                // mHasShowed is set even when no ad is held, so an attempt to show counts as
                // showed either way.
                mHasShowed = true;
                // The ad is null when no load has succeeded or after destroy; that path and a
                // thrown show both set mHasShowCompleted and report onAdTryShowFail.
                if (mInterstitialAd != null) {
                    try {
                        ToolsLogUtils.i(TAG, "showFullAds!");
                        ToolsLogUtils.i(TAG, "showFullAds! hasShowed=" + hasShowed());
                        mInterstitialAd.show(mAppActivity);
                    } catch (Exception e) {
                        ToolsLogUtils.i(TAG, "doShowFullAd show exception e=" + e.getMessage());
                        e.printStackTrace();
                        mAppActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mHasShowCompleted=true;
                                mListener.onAdTryShowFail(mAdItem);
                            }

                        });
                    }
                } else {
                    ToolsLogUtils.i(TAG, "showFullAds Fail!");
                    mAppActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mHasShowCompleted=true;
                            mListener.onAdTryShowFail(mAdItem);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean isAdLoaded() {
        // Loaded state comes only from mIsLoaded, which is set in onAdLoaded.
        return isFullAdLoaded();
    }

    /**
     * Copies the waterfall parameters into the inherited fields, tags the item as "fullAd" and
     * sets mAdItem, which every listener call depends on.
     */
    public void initData(Activity context, boolean isGuaranteeAd, int index, final float priority, String ads_unit_id, AdmobWaterfallAdListener ad_item_listener, long concurrency_index, int cur_round) {
        mAppActivity = context;
        mIsGuaranteeAd = isGuaranteeAd;
        mIndex = index;
        mPriority = priority;
        mAdUnitId = ads_unit_id;
        mListener = ad_item_listener;
        mConcurrencyIndex = concurrency_index;
        mCurRound = cur_round;
        mAdType = "fullAd";
        mAdItem=this;
    }

    public boolean isFullAdLoaded() {
        return mIsLoaded;
    }

    /**
     * Returns null until a load succeeds and again after destroy.
     */
    public InterstitialAd getInterstitialAd() {
        return mInterstitialAd;
    }

    @Override
    public void requestAd() {
        // Each call starts a fresh load and overwrites the start timestamps used for latency.
        if (mAppActivity== null) {
            return;
        }
        ToolsLogUtils.i(TAG,"requestAd");
        impRequestFullAd();
    }
}

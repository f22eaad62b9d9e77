/*
 * Manages one banner ad slot on top of the AdItem state. initBanner must run first to bind the
 * activity, the container, the listener and the ad unit. requestAd then builds a new AdView or
 * AdManagerAdView on the UI thread, adds it to the target FrameLayout and starts the load. The
 * load callbacks first check BannerAdMgr.isItemActive, then update the inherited flags, send
 * analytics events and notify the track listener on the GL thread through FunctionMgr. On success
 * they commit and display the item through BannerAdMgr, and on failure they finish it there.
 * setVisibility shows or hides the view while keeping displayTime and lastDisplayTime up to date,
 * and destroy detaches and releases the view.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.Date;

/**
 * One banner slot. Each request creates its own view, which stays hidden until it is loaded and
 * setVisibility shows it.
 */
public class BannerAdNormal extends AdItem {
    private final String TAG = "BannerAdNormal";
    private Activity mAppActivity = null;
    private BaseAdView mShowAdView = null;
    /**
     * Set to this by initBanner and cleared by destroy. Every callback passes this field, not
     * this, to BannerAdMgr, so once destroy has run they pass null.
     */
    private AdItem mAdItem = null;
    /**
     * Wall-clock milliseconds of the last request or result, used to log how many seconds a load
     * took.
     */
    private long mLoadAdTime = 0;
    private boolean mUseAdManagerRequest = false;
    private float mBannerHeight = 0;
    private FrameLayout mFrameTarget = null;
    private FrameLayout.LayoutParams mBannerLayoutInfo = null;
    /**
     * Static, so every banner instance reports to the listener set by the most recent initBanner
     * call.
     */
    private static AdmobBannerAdTrackListener mBannerAdTrackListener = null;
    /**
     * Revenue list from the latest setVisibility call, attached to each paid event.
     */
    private String mRevenueValueList = "";

    /**
     * Must be called before requestAd, which does nothing while the activity is still null.
     */
    public void initBanner(Activity appActivity, int index, float priority, String adUnitId, FrameLayout target, FrameLayout.LayoutParams layoutInfo, AdmobBannerAdTrackListener bannerAdTrackListener, boolean useAdManagerRequest) {
        mAppActivity = appActivity;
        this.index = index;
        this.priority = priority;
        this.adUnitId = adUnitId;
        mFrameTarget = target;
        mBannerLayoutInfo = layoutInfo;
        mBannerAdTrackListener = bannerAdTrackListener;
        mUseAdManagerRequest = useAdManagerRequest;
        this.type = AdType.Normal;
        mAdItem = this;
    }

    /**
     * Returns the height in pixels of BannerAdMgr's shared AdSize for this activity, so no loaded
     * view is needed.
     */
    public float measureBannerHeight() {
        AdSize adSize = BannerAdMgr.getAdSize();
        ToolsLogUtils.i(TAG, "getBannerHeight height= " + adSize.getHeightInPixels(mAppActivity));
        return adSize.getHeightInPixels(mAppActivity);
    }

    public void requestAd(){

        if (mAppActivity == null) {
            return;
        }
        ToolsLogUtils.i(TAG, "requestAd");
        impRequestBannerAd();
    }

    /**
     * 请求Banner广告(AdMob或GAM)
     */
    private void impRequestBannerAd() {

        if (mAppActivity == null) {
            return;
        }

        // The view must be built and added on the UI thread, so the whole request runs inside this
        // runnable.
        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    ToolsLogUtils.i(TAG, "impRequestBannerAd requestSource=" +
                            (mUseAdManagerRequest ? "GAM" : "AdMob") + ", gmaSdkVersion=" + AdmobAdMgr.getAdmobVersion());
                    // Each request builds a new view and stores it in mShowAdView; the view type
                    // follows mUseAdManagerRequest.
                    mShowAdView = mUseAdManagerRequest ? new AdManagerAdView(mAppActivity) : new AdView(mAppActivity);
                    // Blocks child views from taking focus.
                    mShowAdView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);//使子布局不获取焦点

                    String adUnitId = BannerAdNormal.this.adUnitId;
                    mShowAdView.setAdUnitId(adUnitId);
                    AdSize adSize = BannerAdMgr.getAdSize();
                    ToolsLogUtils.i(TAG, "impRequestBannerAd adSize=" + adSize);
                    mShowAdView.setAdSize(adSize);
                    mShowAdView.setLayoutParams(getLayoutInfo(adSize));
                    // If mFrameTarget is null, as it is after destroy, the exception from addView
                    // goes to the catch block below, which marks the request finished and failed.
                    mFrameTarget.addView(mShowAdView);
                    // Added as GONE, so the banner takes no visible space until setVisibility
                    // shows it.
                    mShowAdView.setVisibility(View.GONE);

                    mShowAdView.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(AdValue adValue) {
                            // Copies the field to a local first, because destroy may null it; a
                            // paid event that arrives after destroy is dropped.
                            BaseAdView adView = mShowAdView;
                            if (adView == null) {
                                return;
                            }
                            String adUnitId = adView.getAdUnitId();
                            ResponseInfo loadedAdapterResponseInfo = mShowAdView.getResponseInfo();
                            // Revenue is reported with the list stored by the latest
                            // setVisibility call.
                            AdmobAdMgr.onMyPaidEvent(adValue, "banner", "", adUnitId, loadedAdapterResponseInfo, mRevenueValueList, mUseAdManagerRequest);
                        }
                    });

                    mShowAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // When the manager no longer tracks this item, the view that just
                            // loaded is released and the result is ignored.
                            if (!BannerAdMgr.isItemActive(mAdItem)) {
                                destroy();
                                return;
                            }
                            // finished makes sure only the first result of a request is handled.
                            if (finished) {
                                return;
                            }

                            // Seconds since the request. Example: a request at 1000 ms and a load
                            // at 3500 ms logs 2.5.
                            float totalTime = (new Date().getTime() - mLoadAdTime) / 1000.0f;
                            ToolsLogUtils.i(TAG, "banner onAdLoaded Time = " + totalTime);
                            mLoadAdTime = new Date().getTime();
                            FirebaseAnalyticsMgr.trackEvent("Ad_Banner_Request_Success", true);

                            //function callback
                            FunctionMgr.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (BannerAdMgr.isItemActive(mAdItem)) {
                                        AdmobBannerAdTrackListener l = mBannerAdTrackListener;
                                        if (l != null) {
                                            l.onAdLoaded(false);
                                        }
                                    }
                                }
                            });

                            mAppActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    ToolsLogUtils.i(TAG, String.format("banner recv for unit id: %s !", mShowAdView.getAdUnitId()));

                                    // The flags are set on the UI thread before commitAdItem and
                                    // displayAdItem run, so the manager sees the item as loaded.
                                    loaded = true;
                                    finished = true;

                                    if (mShowAdView != null) {
                                        AdSize adSize = BannerAdMgr.getAdSize();
                                        ToolsLogUtils.i(TAG, "impRequestBannerAd onAdLoaded adSize=" + adSize);
                                        // The layout is rebuilt from the current shared AdSize,
                                        // which may have changed since the request.
                                        mShowAdView.setLayoutParams(getLayoutInfo(adSize));
                                        mBannerHeight = adSize.getHeightInPixels(mAppActivity);
                                         ToolsLogUtils.i(TAG, "impRequestBannerAd onAdLoaded mBannerHeight=" + mBannerHeight);
                                    }
                                    // Display timing restarts at zero for the new ad.
                                    // pendingDisplay stays true until setVisibility makes the view
                                    // visible.
                                    lastDisplayTime = 0;
                                    displayTime = 0;
                                    pendingDisplay = true;
                                    ready = true;
                                    // The item is committed before it is displayed.
                                    BannerAdMgr.commitAdItem(mAdItem);
                                    BannerAdMgr.displayAdItem(mAdItem);

                                    AdmobAdMgr.onBannerLoadedCallback();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            if (!BannerAdMgr.isItemActive(mAdItem)) {
                                destroy();
                                return;
                            }
                            if (finished) {
                                return;
                            }
                            // Marked finished before any reporting, so a repeated failure callback
                            // returns at the check above.
                            finished = true;

                            String reason = "";
                            int code = adError.getCode();
                            // The four known error codes are turned into text for the analytics
                            // event; any other code gets the default text.
                            switch (code) {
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
                                default:
                                    reason = "??????";
                                    break;
                            }

                            float totalTime = (new Date().getTime() - mLoadAdTime) / 1000.0f;

                            ToolsLogUtils.e(TAG, "banner onAdFailedToLoad->reason:" + reason + " Time=" + totalTime + ", requestSource="
                                    + (mUseAdManagerRequest ? "GAM" : "AdMob")
                                    + ", error=" + adError);

                            mLoadAdTime = new Date().getTime();

                            Bundle bundle = new Bundle();
                            bundle.putString("error_code", reason);
                            bundle.putString("error_message", adError.getMessage());
                            FirebaseAnalyticsMgr.trackBundleEvent("Ad_Banner_Request_Fail", bundle, true);

                            //function callback
                            FunctionMgr.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (BannerAdMgr.isItemActive(mAdItem)) {
                                        AdmobBannerAdTrackListener l = mBannerAdTrackListener;
                                        if (l != null) {
                                            l.onAdFailedToLoad(adError, false);
                                        }
                                    }
                                }
                            });

                            // The item is finished on the UI thread, after the listener callback
                            // has been posted to the GL thread.
                            mAppActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BannerAdMgr.finishAdItem(mAdItem);
                                }
                            });
                        }

                        // Called when an ad opens an overlay that covers the screen.
                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }

                        // Called when an ad closes an overlay that it opened.
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                        }

                        // Called when the ad is clicked.
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();

                            ToolsLogUtils.i(TAG, "normal banner onAdClicked");
                            FirebaseAnalyticsMgr.trackEvent("Ad_Banner_Click", true);
                            BannerAdMgr.setClickAdAndJump(true);
                        }

                    });

                    // The request type matches the view type: a GAM view gets an
                    // AdManagerAdRequest, and an AdMob view a plain AdRequest.
                    AdRequest adRequest = mUseAdManagerRequest ? new AdManagerAdRequest.Builder().build() : new AdRequest.Builder().build();
                    mShowAdView.loadAd(adRequest);
                    // The timestamp is taken after loadAd, and the load time is measured from
                    // here.
                    mLoadAdTime = new Date().getTime();
                    FirebaseAnalyticsMgr.trackEvent("Ad_Banner_Request", true);
                    // Posting again to the UI thread makes afterAdRequest run after the current
                    // runnable has returned.
                    mAppActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FunctionMgr.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (BannerAdMgr.isItemActive(mAdItem)) {
                                        AdmobBannerAdTrackListener l = mBannerAdTrackListener;
                                        if (l != null) {
                                            l.onAdRequest(false);
                                        }
                                    }
                                }
                            });

                            BannerAdMgr.afterAdRequest(mAdItem);
                        }
                    });
                } catch (Exception e) {
                    // Any exception during setup marks the request finished, logs a failure event
                    // and reports to the listener with a null error and the flag true. result is
                    // set to RESULT_LOAD_ERROR before finishAdItem runs.
                    e.printStackTrace();
                    ToolsLogUtils.e(TAG, "impRequestBannerAd exception=" + e.getMessage());
                    finished = true;
                    Bundle bundle = new Bundle();
                    String message = e.getMessage();
                    bundle.putString("error_code", "try load fail banner");
                    bundle.putString("error_message", message);
                    FirebaseAnalyticsMgr.trackBundleEvent("Ad_Banner_Request_Fail", bundle, true);
                    mAppActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //function callback
                            FunctionMgr.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (BannerAdMgr.isItemActive(mAdItem)) {
                                        AdmobBannerAdTrackListener l = mBannerAdTrackListener;
                                        if (l != null) {
                                            l.onAdFailedToLoad(null, true);
                                        }
                                    }
                                }
                            });

                            result = AdResultType.RESULT_LOAD_ERROR;
                            loadError = null;
                            BannerAdMgr.finishAdItem(mAdItem);
                        }
                    });
                }
            }
        });
    }

    /**
     * 控制banner广告显示与否
     *
     * @param visibility
     */
    @Override
    public void setVisibility(int visibility, String revenueValueList) {
        // The revenue list is always stored, but the view changes only once loaded and only when
        // its visibility differs. Example: shown at 10000 ms and hidden at 14000 ms with
        // displayTime 0 leaves displayTime 4000 and lastDisplayTime 0.
        ToolsLogUtils.i(TAG, "setVisibility " + (visibility == View.VISIBLE));
        mRevenueValueList = revenueValueList;
        if (isLoaded()) {
            View shownAdView = mShowAdView;
            if (shownAdView == null) {
                return;
            }
            int curVisibility = shownAdView.getVisibility();
            if (curVisibility != visibility) {
                Date today = new Date();
                long currentTime = today.getTime();
                ToolsLogUtils.d(TAG, "setVisibility curTime=" + currentTime);
                // Any open span is closed first, so switching visibility never loses time already
                // shown.
                if (lastDisplayTime > 0) {//已经开始显示计时
                    long addTime = Math.max(0, currentTime - lastDisplayTime);
                    displayTime += addTime;//记录最近累计时间
                    ToolsLogUtils.d(TAG, "setVisibility mLastDisplayTime=" + lastDisplayTime + ", mDisplayTime=" + displayTime);
                }

                // Any value other than VISIBLE, such as GONE or INVISIBLE, stops the timing.
                if (visibility == View.VISIBLE) {//正待显示之意
                    lastDisplayTime = currentTime;//开始计时
                } else {
                    lastDisplayTime = 0;
                }
                ToolsLogUtils.d(TAG, "setVisibility mLastDisplayTime=" + lastDisplayTime);

                mShowAdView.setVisibility(visibility);

                // Only a change to visible resumes the view, clears pendingDisplay and reports the
                // show; hiding the view pauses it.
                if (visibility == View.VISIBLE) {
                    mShowAdView.resume();
                    pendingDisplay = false;
                    AdmobAdMgr.onBannerShowCallback();

                    ToolsLogUtils.d(TAG, "setVisibility adItem.mLastDisplayTime=" + mAdItem.lastDisplayTime);
                    FirebaseAnalyticsMgr.trackEvent("Ad_Banner_Show_Success", true);
                    BannerAdMgr.onAdItemShown(mAdItem);
                } else {
                    mShowAdView.pause();

                }
            }
        }
    }

    @Override
    public void destroy() {
        // mAdItem is cleared before the view checks, so later callbacks pass null to BannerAdMgr
        // even when no view exists; in that case the method returns early and mFrameTarget is
        // kept.
        mAdItem = null;
        BaseAdView adView = mShowAdView;
        if (adView == null) {
            return;
        }
        // The paid-event listener is removed before the view is removed and destroyed.
        adView.setOnPaidEventListener(null);
        mFrameTarget.removeView(mShowAdView);
        mShowAdView.destroy();
        mShowAdView = null;

        mFrameTarget = null;
        mBannerLayoutInfo = null;
    }

    private FrameLayout.LayoutParams getLayoutInfo(AdSize adSize) {
        ToolsLogUtils.i(TAG, "getLayoutInfo adSize= " + adSize);
        // 创建FrameLayout布局参数
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adSize.getWidthInPixels(mAppActivity), adSize.getHeightInPixels(mAppActivity));
        // 底部居中对齐
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        return params;
    }

}

/*
 * Declares the callbacks a host implements to hear about interstitial, banner, native, rewarded
 * and app-open ad events, about the end of Mobile Ads init, and, through onPaidEvent, about ad
 * revenue.
 */
package com.fenvotor.game.sdklibrary.tools.ad;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Host callbacks of AdmobAdMgr; AdmobAdMgr calls them on the GL thread.
 */
public interface AdmobMgrListener {
    void onInterstitialClosedCallback();

    void onInterstitialClickClosedCallback();

    void onFullAdsLoadedCallback();

    void onBannerLoadedCallback();

    void onBannerShowCallback();

    void onAdmobInitFinishCallback();

    void onBeforeNativeAdHideCallback();

    void onRewardedAdLoadedFinishCallback();

    void onRewardedAdViewedCallback();

    void onRewardedAdCanceledCallback();

    void onNativeAdShowCallback();

    void onNativeAppOpenAdsCloseCallback();

    void onAppOpenAdsCompletedCallback();

    /**
     * Carries the Mobile Ads revenue value together with the ad's format and source names and its
     * ResponseInfo.
     */
    void onPaidEvent(AdValue adValue, String adFormat, String adSource, ResponseInfo responseInfo);
}

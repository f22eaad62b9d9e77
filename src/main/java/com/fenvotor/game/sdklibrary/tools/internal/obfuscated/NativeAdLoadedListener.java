/*
 * Receives the NativeAd object from the loader. If the banner is still current, it stores the ad,
 * attaches a PaidEventListener that carries the request's unit id, and starts view inflation.
 * Otherwise it destroys only the new ad, which has not been stored in the banner yet.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.nativead.NativeAd;

public class NativeAdLoadedListener implements NativeAd.OnNativeAdLoadedListener {
    public final AdRequestTask adRequestTask;
    public final String adUnitId;
    public NativeAdLoadedListener(final AdRequestTask adRequestTask, final String adUnitId) {
        this.adRequestTask = adRequestTask;
        this.adUnitId = adUnitId;
    }

    @Override
    public void onNativeAdLoaded(final NativeAd nativeAd) {
        if (!BannerAdMgr.isCurrentItem(BannerAdNative.getAdItem(adRequestTask.bannerAd))) {
            nativeAd.destroy();
            return;
        }

        ToolsLogUtils.i("BannerAdNative","Native Ads onUnifiedNativeAdLoaded!");

        BannerAdNative.setNativeAd(adRequestTask.bannerAd, nativeAd);
        nativeAd.setOnPaidEventListener(new PaidEventListener(this));

        ToolsLogUtils.i("BannerAdNative","loaded index=" + adRequestTask.bannerAd.index);
        // Reads back the ad it has just stored, so inflation works on this same object.
        BannerAdNative.relayInitNativeAdView(adRequestTask.bannerAd, BannerAdNative.getNativeAd(adRequestTask.bannerAd));
    }
}

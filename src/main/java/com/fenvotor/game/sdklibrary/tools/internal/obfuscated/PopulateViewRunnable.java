/*
 * Runs on the UI thread after InflateAdViewTask. It fills the view from the ad, adds it to the
 * frame, starts the breathing animation and marks the banner ready. BannerAdMgr is notified last,
 * so the manager already sees the flags set.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.nativead.NativeAdView;

public class PopulateViewRunnable implements Runnable {
    public final InflateAdViewTask inflateTask;
    public final NativeAdView adView;

    public PopulateViewRunnable(final InflateAdViewTask inflateTask, final NativeAdView adView) {
        this.inflateTask = inflateTask;
        this.adView = adView;
    }

    @Override
    public void run() {
        try {
            BannerAdNative.relayPopulateNativeAdView(inflateTask.bannerAd, inflateTask.nativeAd, adView);
            BannerAdNative.relayAddBannerView(inflateTask.bannerAd, adView);
            BannerAdNative.relayStartBreathAnim(inflateTask.bannerAd, adView);
            // pendingDisplay true means the ad is laid out but not yet shown; setVisibility
            // clears it.
            inflateTask.bannerAd.pendingDisplay = true;
            inflateTask.bannerAd.ready = true;
            BannerAdMgr.onBannerLayoutReady(BannerAdNative.getAdItem(inflateTask.bannerAd));
        } catch (Exception e) {
            ToolsLogUtils.e("BannerAdNative","onNativeAdLoaded layout exception=" + e.getMessage());
            e.printStackTrace();
            // An exception undoes the load: loaded is cleared, and destroy removes the view and
            // releases the ad. addBannerView swallows its own exceptions, so those never reach
            // this catch.
            inflateTask.bannerAd.loaded = false;
            inflateTask.bannerAd.destroy();
        }
    }
}

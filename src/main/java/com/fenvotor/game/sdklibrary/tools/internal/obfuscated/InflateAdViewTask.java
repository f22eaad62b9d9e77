/*
 * Runs on the worker thread that BannerAdNative.initNativeAdView starts. It inflates the native
 * banner layout, using the host frame only to build layout params, and stores the view in the
 * banner. It then posts PopulateViewRunnable to the UI thread to fill the view and attach it.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import android.app.Activity;
import android.view.View;

import com.fenvotor.game.sdklibrary.tools.ResourceIds;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class InflateAdViewTask implements Runnable {
    public final BannerAdNative bannerAd;
    public final NativeAd nativeAd;

    public InflateAdViewTask(final BannerAdNative bannerAd, final NativeAd nativeAd) {
        this.bannerAd = bannerAd;
        this.nativeAd = nativeAd;
    }

    @Override
    public void run() {
        NativeAdView adView = (NativeAdView) BannerAdNative.getAppActivity(bannerAd).getLayoutInflater()
                .inflate(ResourceIds.layout.ad_native_banner_2, BannerAdNative.getFrameTarget(bannerAd), false);
        ToolsLogUtils.i("BannerAdNative","initNativeAdView adView=" + adView);
        // Kept GONE after it is added to the frame, until setVisibility shows it.
        adView.setVisibility(View.GONE);
        // The view is stored before it is filled or added, so from this point destroy will also
        // remove and destroy it.
        BannerAdNative.setNativeAdView(bannerAd, adView);

        Activity activity = BannerAdNative.getAppActivity(bannerAd);
        if (activity == null) return;

        activity.runOnUiThread(new PopulateViewRunnable(this, adView));
    }
}

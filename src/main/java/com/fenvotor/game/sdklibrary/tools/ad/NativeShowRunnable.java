/*
 * Carries one open-ad show onto the UI thread. It rechecks the generation captured in showNative,
 * marks the waterfall item as shown as an open ad, builds the view through AdmobAppOpenAd, and
 * reports the result. On success it starts the mask countdown and notifies the track listener on
 * the GL thread. On failure it clears the showing flag, fires the close callback, removes the mask
 * and tells the item.
 */
package com.fenvotor.game.sdklibrary.tools.ad;

import android.app.Activity;
import android.widget.FrameLayout;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobAppOpenAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallNativeAdItem;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class NativeShowRunnable implements Runnable {
    /**
     * All fields are snapshots taken in showNative, so a later attach cannot change what this task
     * shows. It can only make the task stop.
     */
    private final long generation;
    private final Activity activity;
    private final FrameLayout layout;
    private final AdmobWaterfallNativeAdItem item;
    private final NativeAd ad;
    private final String revenueValueList;

    public NativeShowRunnable(long generation, Activity activity, FrameLayout layout,
                              AdmobWaterfallNativeAdItem item, NativeAd ad,
                              String revenueValueList) {
        this.generation = generation;
        this.activity = activity;
        this.layout = layout;
        this.item = item;
        this.ad = ad;
        this.revenueValueList = revenueValueList;
    }

    @Override
    public void run() {
        if (!AdmobAppOpenAd.checkLifecycle(generation, activity, layout)) {
            ToolsLogUtils.i(AdmobAppOpenAd.getTag(), "ignore stale native open ad UI task");
            return;
        }
        // State is published and the showing flag set before the view is built, so a concurrent
        // showNative sees a show in progress. A failed build resets the flag below.
        AdmobAppOpenAd.setNativeAdItem(this.item);
        AdmobAppOpenAd.setNativeAd(this.ad);
        AdmobAppOpenAd.setNativeAdView(null);
        this.item.setHasShowed(true);
        this.item.setIsShowAsAppOpenAd(true);
        AdmobAppOpenAd.setShowingNativeAd(true);
        NativeAdView nativeAdView = AdmobAppOpenAd.createNativeAdView(
                activity, layout, this.item, this.ad, revenueValueList, generation);
        // If the lifecycle changed during building, the task stops without reporting success or
        // failure.
        if (!AdmobAppOpenAd.checkLifecycle(generation, activity, layout)) {
            return;
        }
        if (nativeAdView != null) {
            ToolsLogUtils.i(AdmobAppOpenAd.getTag(), "show native!");
            AdmobAppOpenAd.beginMaskCountdown();
            item.setAdView(nativeAdView);
            item.onShowSuccess();
            FirebaseAnalyticsMgr.trackEvent("Ad_Appopen_Show_Success", true);
            // The listener is read now, and the lifecycle is checked again on the GL thread before
            // onAdShow, because a release can happen in between.
            AdmobAppOpenAdTrackListener listener = AdmobAppOpenAd.getTrackListener();
            FunctionMgr.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    if (listener == null || !AdmobAppOpenAd.checkLifecycle(generation, activity, layout)) {
                        return;
                    }
                    listener.onAdShow();
                }
            });
            return;
        }
        if (AdmobAppOpenAd.checkLifecycle(generation, activity, layout)) {
            ToolsLogUtils.i(AdmobAppOpenAd.getTag(), "show native fail no nativeAdView");
            // The flag is cleared and the close callback fired before the mask is removed. The
            // item is told of the failure only if the lifecycle is still current.
            AdmobAppOpenAd.setShowingNativeAd(false);
            AdmobAdMgr.onNativeAppOpenAdsCloseCallback();
            AdmobAppOpenAd.deleteMaskView();
            if (AdmobAppOpenAd.checkLifecycle(generation, activity, layout)) {
                item.onShowFail();
            }
        }
    }
}

/*
 * Receives the loaded native ad from the AdLoader built in NativeAdLoadTask, logs the owner item's
 * waterfall index, and stores the ad on that item.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.google.android.gms.ads.nativead.NativeAd;

public final class NativeAdLoadedHandler implements NativeAd.OnNativeAdLoadedListener {

    public final NativeAdLoadTask loadTask;

    public NativeAdLoadedHandler(NativeAdLoadTask task) {
        loadTask = task;
    }

    @Override
    public final void onNativeAdLoaded(NativeAd ad) {
        // 原生广告加载成功
        ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(loadTask.owner), "Native Ads onUnifiedNativeAdLoaded!");

        int index = loadTask.owner.mIndex;
        ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(loadTask.owner), "loaded index=" + index);

        // Only stores the ad; this handler calls no listener.
        NativeWaterfallAdItem.setNativeAd(loadTask.owner, ad);
    }
}

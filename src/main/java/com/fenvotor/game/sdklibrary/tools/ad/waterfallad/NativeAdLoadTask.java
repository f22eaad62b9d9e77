/*
 * Runnable that starts one native ad request for its owner item. It opens a Firebase performance
 * trace, fixes the item's style and AdChoices placement, and records the request start time. It
 * then builds an AdLoader whose loaded handler stores the ad and whose listener receives the
 * trace. After loadAd it posts AdRequestNotifyRunnable to the UI thread so the item's listener
 * hears of the request.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.util.TimeUtil;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

public final class NativeAdLoadTask implements Runnable {

    public final NativeWaterfallAdItem owner;

    public NativeAdLoadTask(NativeWaterfallAdItem owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Trace requestAdTrace = FirebasePerformance.getInstance().newTrace(NativeWaterfallAdItem.getTraceKey(owner));
        requestAdTrace.start();
        requestAdTrace.putAttribute("type", "native");
        requestAdTrace.putAttribute("index", Integer.toString(owner.mIndex));

        NativeWaterfallAdItem.setStyleId(owner, NativeWaterfallAdItem.peekNativeAdResId(owner));
        // AdChoices 图标位置
        int adChoicesPlacement = NativeWaterfallAdItem.peekCloseButtonOnLeft(owner) ? 1 : 3;
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        // Muted video, the chosen placement literal (1 when the close button is on the left, 3
        // otherwise) and a media aspect ratio literal of 1 go into every request from this task.
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .setAdChoicesPlacement(adChoicesPlacement)
                .setMediaAspectRatio(1)
                .build();

        String adUnitID = this.owner.mAdUnitId;

        if (owner.mIsGuaranteeAd) {
            ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(owner), "index=" + owner.mIndex + ", curAdsUnitID=" + adUnitID + ", 兜底");
        }
        else {
            ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(owner), "index=" + owner.mIndex + ", curAdsUnitID=" + adUnitID);
        }

        // One timestamp is stored as the item's last load time and then copied into mStartTime, so
        // both hold the same value.
        NativeWaterfallAdItem.setLastLoadNativeAdTime(owner, TimeUtil.currentTimeMillis());
        owner.mStartTime = NativeWaterfallAdItem.getLastLoadNativeAdTime(owner);

        // 广告加载器
        AdLoader adLoader = new AdLoader.Builder(NativeWaterfallAdItem.getAppActivity(owner), adUnitID)
                .withNativeAdOptions(adOptions)
                .forNativeAd(new NativeAdLoadedHandler(this)) // 广告加载成功
                .withAdListener(new NativeAdListener(this, requestAdTrace)) // 广告事件处理
                .build();
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // The HTTP timeout is 30000 ms, that is 30 seconds.
        AdRequest adRequest = adRequestBuilder.setHttpTimeoutMillis(30000).build();
        // Start loading the ad.
        adLoader.loadAd(adRequest);
        // Posted after loadAd returns, so the request notification follows the start of the load.
        NativeWaterfallAdItem.getAppActivity(owner).runOnUiThread(new AdRequestNotifyRunnable(this));
        ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(owner), "requestNativeAds!");
    }
}

/*
 * Runs on the UI thread after NativeAdListener records a failure. It queues the track-listener
 * notice on the GL thread, stores RESULT_LOAD_ERROR and the error on the banner, and then tells
 * BannerAdMgr that the load failed.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.google.android.gms.ads.LoadAdError;

public class OnAdFailedRunnable implements Runnable {
    public final NativeAdListener listener;
    public final LoadAdError error;

    public OnAdFailedRunnable(final NativeAdListener listener, final LoadAdError error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        FunctionMgr.runOnGLThread(new NotifyFailedRunnable(this));
        listener.adRequestTask.bannerAd.result = AdItem.AdResultType.RESULT_LOAD_ERROR;
        listener.adRequestTask.bannerAd.loadError = error;
        BannerAdMgr.onBannerLoadFailed(BannerAdNative.getAdItem(listener.adRequestTask.bannerAd));
    }
}

/*
 * Runs on the UI thread after AdRequestTask sends its request. It queues the track-listener
 * request notice on the GL thread, then tells BannerAdMgr that the banner was requested.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.FunctionMgr;

public class NotifyRequestRunnable implements Runnable {
    public final AdRequestTask adRequestTask;

    public NotifyRequestRunnable(final AdRequestTask adRequestTask) {
        this.adRequestTask = adRequestTask;
    }

    @Override
    public void run() {
        FunctionMgr.runOnGLThread(new NotifyRequestTrackRunnable(this));
        BannerAdMgr.onBannerRequested(BannerAdNative.getAdItem(adRequestTask.bannerAd));
    }
}

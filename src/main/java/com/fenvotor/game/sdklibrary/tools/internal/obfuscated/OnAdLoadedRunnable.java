/*
 * The UI-thread step for a successful load. It queues the loaded notice on the GL thread and calls
 * the AdmobAdMgr banner-loaded callback. It then records RESULT_LOADED with no error on the banner
 * and notifies BannerAdMgr.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;

public class OnAdLoadedRunnable implements Runnable {
    public final NativeAdListener listener;

    public OnAdLoadedRunnable(final NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        FunctionMgr.runOnGLThread(new NotifyLoadedRunnable(this));
        AdmobAdMgr.onBannerLoadedCallback();
        listener.adRequestTask.bannerAd.result = AdItem.AdResultType.RESULT_LOADED;
        listener.adRequestTask.bannerAd.loadError = null;
        BannerAdMgr.onBannerLoaded(BannerAdNative.getAdItem(listener.adRequestTask.bannerAd));
    }
}

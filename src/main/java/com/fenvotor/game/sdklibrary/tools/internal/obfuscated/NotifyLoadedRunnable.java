/*
 * Posted to the GL thread by OnAdLoadedRunnable. After the same current-item check it calls
 * onAdLoaded(true) on the static track listener, and skips the call when no listener has been set.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;

public class NotifyLoadedRunnable implements Runnable {
    public final OnAdLoadedRunnable onAdLoadedRunnable;

    public NotifyLoadedRunnable(final OnAdLoadedRunnable onAdLoadedRunnable) {
        this.onAdLoadedRunnable = onAdLoadedRunnable;
    }

    @Override
    public void run() {
        if (BannerAdMgr.isCurrentItem(BannerAdNative.getAdItem(onAdLoadedRunnable.listener.adRequestTask.bannerAd))) {
            AdmobBannerAdTrackListener listener = BannerAdNative.getBannerAdTrackListener();
            if (listener != null) {
                listener.onAdLoaded(true);
            }
        }
    }
}

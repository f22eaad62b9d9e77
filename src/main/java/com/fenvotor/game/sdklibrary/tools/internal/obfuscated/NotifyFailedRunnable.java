/*
 * Posted to the GL thread by OnAdFailedRunnable. Because the banner may have been replaced while
 * the task was queued, it checks again that the banner is BannerAdMgr's current item. It then
 * reports the stored LoadAdError to the static track listener, if one is set.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;

public class NotifyFailedRunnable implements Runnable {
    public final OnAdFailedRunnable onAdFailedRunnable;

    public NotifyFailedRunnable(final OnAdFailedRunnable onAdFailedRunnable) {
        this.onAdFailedRunnable = onAdFailedRunnable;
    }

    @Override
    public void run() {
        if (BannerAdMgr.isCurrentItem(BannerAdNative.getAdItem(onAdFailedRunnable.listener.adRequestTask.bannerAd))) {
            AdmobBannerAdTrackListener listener = BannerAdNative.getBannerAdTrackListener();
            if (listener != null) {
                listener.onAdFailedToLoad(onAdFailedRunnable.error, true);
            }
        }
    }
}

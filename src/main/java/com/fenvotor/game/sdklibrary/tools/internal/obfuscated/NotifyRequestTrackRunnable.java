/*
 * Runs on the GL thread once NotifyRequestRunnable queues it. It reports the request to the static
 * track listener with onAdRequest(true), but only while the banner is still BannerAdMgr's current
 * item and a listener is set.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;

public class NotifyRequestTrackRunnable implements Runnable {
    public final NotifyRequestRunnable notifyRequestRunnable;

    public NotifyRequestTrackRunnable(final NotifyRequestRunnable notifyRequestRunnable) {
        this.notifyRequestRunnable = notifyRequestRunnable;
    }

    @Override
    public void run() {
        if (BannerAdMgr.isCurrentItem(BannerAdNative.getAdItem(notifyRequestRunnable.adRequestTask.bannerAd))) {
            AdmobBannerAdTrackListener listener = BannerAdNative.getBannerAdTrackListener();
            if (listener != null) {
                listener.onAdRequest(true);
            }
        }
    }
}

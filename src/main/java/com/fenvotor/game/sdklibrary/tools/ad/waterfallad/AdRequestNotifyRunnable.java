/*
 * Runnable that tells a native item's listener that its ad request began; NativeAdLoadTask posts
 * it to the UI thread right after calling loadAd.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

public final class AdRequestNotifyRunnable implements Runnable {

    public final NativeAdLoadTask loadTask;

    public AdRequestNotifyRunnable(NativeAdLoadTask task) {
        loadTask = task;
    }

    @Override
    public final void run() {
        NativeWaterfallAdItem owner = loadTask.owner;
        NativeWaterfallAdItem.getListener(owner).onAdRequest(NativeWaterfallAdItem.getAdItem(owner));
    }
}

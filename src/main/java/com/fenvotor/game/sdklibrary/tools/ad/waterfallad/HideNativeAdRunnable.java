/*
 * Runnable that hides a native item by destroying it and marking its show completed, and reports
 * onAdDismiss only for the main ad.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

public final class HideNativeAdRunnable implements Runnable {

    public final NativeWaterfallAdItem owner;

    public HideNativeAdRunnable(NativeWaterfallAdItem owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(owner), "hide native!");

        owner.destroy();
        // Set for every item, main or not; only the dismiss report depends on isMainAd.
        owner.mHasShowCompleted = true;

        if (owner.isMainAd()) {
            NativeWaterfallAdItem.getListener(owner).onAdDismiss(NativeWaterfallAdItem.getAdItem(owner));
        }
    }
}

/*
 * Runnable that reports a show failure, with a null AdError, to the item's listener only when the
 * item is the main ad; other items report nothing.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

public final class ShowFailNotifyRunnable implements Runnable {

    public final NativeWaterfallAdItem owner;

    public ShowFailNotifyRunnable(NativeWaterfallAdItem owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.isMainAd()) {
            NativeWaterfallAdItem.getListener(owner).onAdShowFail(null, NativeWaterfallAdItem.getAdItem(owner));
        }
    }
}

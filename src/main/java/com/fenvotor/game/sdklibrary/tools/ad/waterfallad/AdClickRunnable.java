/*
 * Runnable that reports a click: it follows the dispatcher's content and load callbacks to their
 * FullAdItem and calls that item's listener with its ad item.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

public final class AdClickRunnable implements Runnable {
    public final AdEventDispatcher mOwner;

    public AdClickRunnable(AdEventDispatcher dispatcher) {
        mOwner = dispatcher;
    }

    @Override
    public final void run() {
        FullAdItem fullAd = mOwner.mContentCallback.mLoadCallback.mAdItem;
        FullAdItem.getListener(fullAd).onAdClick(FullAdItem.getAdItem(fullAd));
    }
}

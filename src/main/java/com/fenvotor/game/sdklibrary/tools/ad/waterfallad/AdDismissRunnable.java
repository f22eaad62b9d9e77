/*
 * Runnable that reports a full-screen ad's dismissal: it reaches the item through the dispatcher's
 * holder chain and passes the item's base item to its listener.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

public final class AdDismissRunnable implements Runnable {

    public final AdEventDispatcher holder;

    public AdDismissRunnable(AdEventDispatcher holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        FullAdItem item = this.holder.fullAdHolder.adHolder.item;
        FullAdItem.getListener(item).onAdDismiss(FullAdItem.getAdBaseItem(item));
    }
}

/*
 * Marks the wrapped full-screen item's show as completed and reports its dismissal to that item's
 * listener.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

class DismissRunnable implements Runnable {
    final WaterfallFullAdItem outer;

    DismissRunnable(WaterfallFullAdItem item) {
        outer = item;
    }
    @Override
    public void run() {
        WaterfallFullAdItem o = outer;
        o.mHasShowCompleted = true;
        o.mListener.onAdDismiss(o.mAdItem);
    }

}

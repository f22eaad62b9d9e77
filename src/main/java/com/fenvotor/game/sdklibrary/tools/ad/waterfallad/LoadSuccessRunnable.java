/*
 * Runnable that marks a full-screen ad's base item as loaded and reports the load, with its
 * elapsed time, to the item's listener.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

public final class LoadSuccessRunnable implements Runnable {

    public final FullAdHolder holder;
    public final long loadTime;

    public LoadSuccessRunnable(FullAdHolder holder, long loadTime) {
        this.holder = holder;
        this.loadTime = loadTime;
    }

    @Override
    public final void run() {
        FullAdItem item = this.holder.adHolder.item;
        AdmobWaterfallAdBaseItem baseItem = FullAdItem.getAdBaseItem(item);

        baseItem.mResultType = AdResultType.RESULT_LOADED;
        // Clearing any earlier error keeps a loaded item from still carrying a failed attempt's
        // error.
        baseItem.mLoadAdError = null;
        FullAdItem.getListener(item).onAdLoaded(baseItem, loadTime);
    }
}

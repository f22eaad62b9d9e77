/*
 * Runnable that logs a no-network result and passes the item to handleConcurrencyItem, the call
 * that each load outcome in AdmobWaterfallAdEventHandler also makes.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

public final class NoNetworkResultRunnable implements Runnable {
    public final AdmobWaterfallAdBaseItem item;

    public NoNetworkResultRunnable(AdmobWaterfallAdBaseItem obj) {
        item = obj;
    }

    @Override
    public final void run() {
        ToolsLogUtils.i(WaterfallAdManager.getTag(), "handleConcurrencyResult no network");

        WaterfallAdManager.handleConcurrencyItem(item);
    }
}

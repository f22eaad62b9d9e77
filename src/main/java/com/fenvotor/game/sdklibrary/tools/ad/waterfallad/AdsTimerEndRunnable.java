package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.util.TimeUtil;

/**
 * Runs on the UI thread when the ads timer ends and opens a new concurrent batch: up to the
 * concurrency level of requests, each of which goes on to the next entry when it answers. While
 * the batch still sends requests, the timer is armed again with the batch interval, so a slow
 * batch does not hold up the waterfall.
 */
public final class AdsTimerEndRunnable implements Runnable {

    @Override
    public final void run() {
        String tag = WaterfallAdManager.getTag();
        // Without network the timer waits the no-network delay and tries again.
        if (!FunctionMgr.isNetworkConnected()) {
            ToolsLogUtils.i(tag, "startAdsTimer no network");
            WaterfallAdManager.startAdsTimer(AdmobAdMgr.getNoNetworkDelayTime());
            return;
        }

        long concurrencyIndex = WaterfallAdManager.getConcurrencyIndex() + 1;
        WaterfallAdManager.setConcurrencyIndex(concurrencyIndex);
        WaterfallAdManager.setLastConcurrencyTime(TimeUtil.currentTimeMillis());
        ToolsLogUtils.i(tag, "startAdsTimer new batch=" + concurrencyIndex
                + ", level=" + WaterfallAdManager.getConcurrencyLevel());

        // requestAd refuses once the cache is full, the round's guarantee ad is requested or
        // requests are paused (it then polls by itself).
        boolean hasRequest = false;
        for (int i = 0; i < WaterfallAdManager.getConcurrencyLevel(); i++) {
            if (!WaterfallAdManager.requestAd()) {
                break;
            }
            hasRequest = true;
        }

        if (hasRequest) {
            WaterfallAdManager.startAdsTimer(WaterfallAdManager.getRequestAnInterval());
        }
    }
}

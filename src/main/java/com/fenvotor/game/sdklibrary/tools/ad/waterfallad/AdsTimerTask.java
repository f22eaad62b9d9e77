/*
 * Runs on the UI thread when SingleWaterfallAd's timer fires. It stops if the callback captured at
 * scheduling time no longer passes isCallbackValid. While offline it re-arms the timer with the
 * no-network delay; otherwise it asks SingleWaterfallAd for the next ad.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.AdCallbackHolder;

public class AdsTimerTask implements Runnable {
    public final AdCallbackHolder.AdCallback callback;

    public AdsTimerTask(AdCallbackHolder.AdCallback callback) {
        this.callback = callback;
    }

    public void run() {
        if (!AdmobWaterfallContainer.isCallbackValid(this.callback)) {
            return;
        }
        if (!FunctionMgr.isNetworkConnected()) {
            ToolsLogUtils.i("WaterfallAdSingle", "startAdsTimer no network");
            SingleWaterfallAd.startAdsTimer(AdmobAdMgr.getNoNetworkDelayTime());
            return;
        }
        SingleWaterfallAd.requestAd();
    }
}

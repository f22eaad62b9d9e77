package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;

/**
 * Runs on the UI thread when the restart timer ends. A round is over once its guarantee ad has
 * answered, or once every entry has answered and no loaded ad is waiting (unless that check is
 * ignored). Then a new round starts: the list drops its finished items, the index goes back to the
 * start index (near the end of the list after a guarantee success) and requests resume after the
 * retry delay, at once after a guarantee no-fill. A round still running just goes on requesting,
 * e.g. after a show freed a cache slot.
 */
public final class RestartTimerEndRunnable implements Runnable {
    public final boolean ignoreCheckAdLoadState;

    public RestartTimerEndRunnable(boolean ignoreCheckAdLoadState) {
        this.ignoreCheckAdLoadState = ignoreCheckAdLoadState;
    }

    @Override
    public final void run() {
        String tag = WaterfallAdManager.getTag();
        AdmobWaterfallAdBaseItem guaranteeAdItem = WaterfallAdManager.getGuaranteeAdItem();
        // A guarantee ad still loading restarts the round itself when its batch has answered.
        if (guaranteeAdItem != null && !guaranteeAdItem.hasResponse()) {
            ToolsLogUtils.i(tag, "restartRound guarantee ad still loading");
            return;
        }
        if (guaranteeAdItem == null && !ignoreCheckAdLoadState && !WaterfallAdManager.checkAllAdsLoadInvalid()) {
            ToolsLogUtils.i(tag, "restartRound round still running, go on requesting");
            WaterfallAdManager.startAdsTimer(0);
            return;
        }

        WaterfallAdManager.cleanInvalidAdItems();
        int index = WaterfallAdManager.isGuaranteeAdRequestSuccess()
                ? WaterfallAdManager.getIndexAfterGuaranteeSuccess()
                : WaterfallAdManager.getWaterfallIndex();
        WaterfallAdManager.setWaterfallAdsIndex(index);
        int delay = WaterfallAdManager.isGuaranteeAdNoFill() ? 0 : WaterfallAdManager.getRequestRetryDelay();
        WaterfallAdManager.setIsGuaranteeAdRequestSuccess(false);
        WaterfallAdManager.setIsGuaranteeAdNoFill(false);
        WaterfallAdManager.setCurRound(WaterfallAdManager.getCurRound() + 1);
        ToolsLogUtils.i(tag, "restartRound round=" + WaterfallAdManager.getCurRound() + ", index=" + index
                + ", delay=" + delay);
        WaterfallAdManager.startAdsTimer(delay);
    }
}

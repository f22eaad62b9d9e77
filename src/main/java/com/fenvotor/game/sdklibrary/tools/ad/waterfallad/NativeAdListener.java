/*
 * Handles the ads SDK callbacks for one native request, reached through its load task's owner
 * item. On a load or a failure it measures the time since the owner's last load start, stops the
 * request trace with a state attribute, and marks the owner answered on the callback thread. It
 * then posts to the owner's activity UI thread, where the owner's ad item gets its result type and
 * error and the owner's listener is called. Clicks are forwarded to the listener the same way.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.util.TimeUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.perf.metrics.Trace;

/**
 * Load outcome of one native request. It stops the request trace, marks the item answered and
 * reports the result (and clicks) to the item's listener on the UI thread.
 */
public final class NativeAdListener extends AdListener {
    /**
     * Every callback reads the owner through this task when the callback runs.
     */
    public final NativeAdLoadTask loadTask;
    /**
     * Stopped in onAdLoaded or onAdFailedToLoad, after the matching state attribute is set.
     */
    public final Trace trace;

    public NativeAdListener(NativeAdLoadTask task, Trace trace) {
        this.loadTask = task;
        this.trace = trace;
    }

    @Override
    public final void onAdLoaded() {
        super.onAdLoaded();
        final NativeWaterfallAdItem owner = loadTask.owner;
        // Example: load started at 10000 ms and the callback runs at 12500 ms, so elapsed is 2500
        // and the log shows Time=2.5.
        final long elapsed = TimeUtil.currentTimeMillis() - NativeWaterfallAdItem.getLastLoadNativeAdTime(owner);
        ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(owner), "Native onAdLoaded index=" + owner.mIndex
                + " Time=" + (elapsed / 1000.0f));

        trace.putAttribute("state", "success");
        trace.stop();

        // Loaded before the listener hears of it, so it can show the item at once.
        NativeWaterfallAdItem.setLoaded(owner, true);
        // Set on success here and on failure below, so it means answered, not loaded.
        owner.mHasResponse = true;
        owner.mLoadedTime = TimeUtil.currentTimeMillis();

        NativeWaterfallAdItem.getAppActivity(owner).runOnUiThread(new Runnable() {
            public void run() {
                AdmobWaterfallAdBaseItem adItem = NativeWaterfallAdItem.getAdItem(owner);
                adItem.mResultType = AdmobWaterfallAdBaseItem.ResultType.RESULT_LOADED;
                // Cleared so an error from an earlier failed load does not stay on the item once
                // it has loaded.
                adItem.mLoadAdError = null;
                NativeWaterfallAdItem.getListener(owner).onAdLoaded(adItem, elapsed);
            }
        });
    }

    @Override
    public final void onAdFailedToLoad(final LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        final NativeWaterfallAdItem owner = loadTask.owner;
        // Codes other than the four listed keep this placeholder reason.
        String reason = "??????";
        // mErrCode receives this reason text, not the numeric code.
        switch (loadAdError.getCode()) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                reason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                reason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                reason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                reason = "No fill";
                break;
        }
        final long elapsed = TimeUtil.currentTimeMillis() - NativeWaterfallAdItem.getLastLoadNativeAdTime(owner);
        ToolsLogUtils.e(NativeWaterfallAdItem.getLogTag(owner), "native onAdFailedToLoad->reason:" + reason
                + " index=" + owner.mIndex + " Time=" + (elapsed / 1000.0f));

        trace.putAttribute("state", "fail");
        trace.stop();

        // Captured so the posted runnable updates the same item object whose error fields are set
        // here.
        final AdmobWaterfallAdBaseItem adItem = NativeWaterfallAdItem.getAdItem(owner);
        adItem.mErrCode = reason;
        adItem.mErrMsg = loadAdError.getMessage();
        owner.mHasResponse = true;

        NativeWaterfallAdItem.getAppActivity(owner).runOnUiThread(new Runnable() {
            public void run() {
                // The result type and error object are set inside the posted runnable, just before
                // the listener call.
                adItem.mResultType = AdmobWaterfallAdBaseItem.ResultType.RESULT_LOAD_ERROR;
                adItem.mLoadAdError = loadAdError;
                NativeWaterfallAdItem.getListener(owner).onAdLoadError(loadAdError, adItem, elapsed);
            }
        });
    }

    @Override
    public final void onAdClicked() {
        super.onAdClicked();
        final NativeWaterfallAdItem owner = loadTask.owner;
        ToolsLogUtils.i(NativeWaterfallAdItem.getLogTag(owner), "Native onAdClicked");
        NativeWaterfallAdItem.getAppActivity(owner).runOnUiThread(new Runnable() {
            public void run() {
                // The item is looked up when the runnable runs, not when the click arrives.
                NativeWaterfallAdItem.getListener(owner).onAdClick(NativeWaterfallAdItem.getAdItem(owner));
            }
        });
    }
}

/*
 * Events that a waterfall item reports over its life: the request, a load that succeeds or fails
 * with a time value, a show that succeeds or fails, the dismiss and the click. The try-load and
 * try-show variants carry no SDK error object.
 */
package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;

public interface AdmobWaterfallAdListener {
    void onAdRequest(AdmobWaterfallAdBaseItem item);
    void onAdLoaded(AdmobWaterfallAdBaseItem item, long Time);
    void onAdLoadError(LoadAdError error, AdmobWaterfallAdBaseItem item, long Time);
    void onAdShow(AdmobWaterfallAdBaseItem item);
    void onAdShowFail(AdError error, AdmobWaterfallAdBaseItem item);
    void onAdTryLoadError(AdmobWaterfallAdBaseItem wfAdItem);
    void onAdTryShowFail(AdmobWaterfallAdBaseItem item);
    void onAdDismiss(AdmobWaterfallAdBaseItem item);
    void onAdClick(AdmobWaterfallAdBaseItem item);
}

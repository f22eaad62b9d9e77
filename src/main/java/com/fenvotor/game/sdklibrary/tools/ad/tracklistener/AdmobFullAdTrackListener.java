/*
 * Lets the host follow the request, load, load-failure and show stages of each waterfall item,
 * receiving the item itself so it can read the unit id, priority and round.
 */
package com.fenvotor.game.sdklibrary.tools.ad.tracklistener;

import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallAdBaseItem;
import com.google.android.gms.ads.LoadAdError;

/**
 * Host tracking hook for the interstitial/native waterfall items.
 */
public interface AdmobFullAdTrackListener {
    void onAdRequest(AdmobWaterfallAdBaseItem item);

    void onAdLoaded(AdmobWaterfallAdBaseItem item);

    void onAdFailedToLoad(AdmobWaterfallAdBaseItem item, LoadAdError error);

    void onAdShow(AdmobWaterfallAdBaseItem item);
}

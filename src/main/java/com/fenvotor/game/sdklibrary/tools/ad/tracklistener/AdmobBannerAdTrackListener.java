package com.fenvotor.game.sdklibrary.tools.ad.tracklistener;

import com.google.android.gms.ads.LoadAdError;

/**
 * Host tracking hook for banner requests; isNative tells native banners from normal ones. The
 * error is null when the request failed before the SDK answered.
 */
public interface AdmobBannerAdTrackListener {
    void onAdRequest(boolean isNative);

    void onAdLoaded(boolean isNative);

    void onAdFailedToLoad(LoadAdError error, boolean isNative);
}

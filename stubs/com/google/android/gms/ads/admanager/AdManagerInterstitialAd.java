/* Stand-in for Google Mobile Ads: an Ad Manager interstitial ad, loaded on the main looper. */
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public final class AdManagerInterstitialAd extends InterstitialAd {
    private AdManagerInterstitialAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    /**
     * Context and request go unused here, while the SDK sends the request's settings with the
     * load.
     */
    public static void load(Context context, final String adUnitId, AdManagerAdRequest request,
                            final AdManagerInterstitialAdLoadCallback callback) {
        StandInAds.load(adUnitId, new StandInAds.LoadResult() {
            @Override
            public void onLoaded(ResponseInfo responseInfo) {
                callback.onAdLoaded(new AdManagerInterstitialAd(adUnitId, responseInfo));
            }

            @Override
            public void onFailed(LoadAdError error) {
                callback.onAdFailedToLoad(error);
            }
        });
    }
}

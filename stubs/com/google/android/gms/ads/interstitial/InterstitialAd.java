/* Stand-in for Google Mobile Ads: an interstitial ad, loaded on the main looper. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.StandInFullScreenAd;

public class InterstitialAd extends StandInFullScreenAd {
    protected InterstitialAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
    }

    /**
     * Context and request go unused here, while the SDK sends the request's settings with the
     * load.
     */
    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        StandInAds.load(adUnitId, new StandInAds.LoadResult() {
            @Override
            public void onLoaded(ResponseInfo responseInfo) {
                callback.onAdLoaded(new InterstitialAd(adUnitId, responseInfo));
            }

            @Override
            public void onFailed(LoadAdError error) {
                callback.onAdFailedToLoad(error);
            }
        });
    }

    public void show(Activity activity) {
        showAd(activity, null);
    }
}

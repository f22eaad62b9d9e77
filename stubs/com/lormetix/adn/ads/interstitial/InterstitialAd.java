/* Stand-in for the LormeTix SDK: an interstitial ad (see FullScreenAd). */
package com.lormetix.adn.ads.interstitial;

import android.content.Context;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {
    public InterstitialAd(Context context, String adUnitId) {
        super(context, adUnitId);
    }

    public void loadAd(AdConfig config, InterstitialAdListener listener) {
        load(config, listener);
    }
}

/* Stand-in for the LormeTix SDK: an app-open ad (see FullScreenAd). */
package com.lormetix.adn.ads.appopen;

import android.content.Context;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.FullScreenAd;

public class AppOpenAd extends FullScreenAd {
    public AppOpenAd(Context context, String adUnitId) {
        super(context, adUnitId);
    }

    public void loadAd(AdConfig config, AppOpenAdListener listener) {
        load(config, listener);
    }
}

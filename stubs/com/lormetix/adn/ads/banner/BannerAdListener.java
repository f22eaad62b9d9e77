/* Stand-in for the LormeTix SDK: banner ad events. */
package com.lormetix.adn.ads.banner;

import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;

public interface BannerAdListener {
    void onAdLoaded(LormeTixAd ad);

    void onAdFailed(LormeTixAdError error);

    void onAdClicked(LormeTixAd ad);

    void onAdImpression(LormeTixAd ad);

    void onAdDismissed(LormeTixAd ad);
}

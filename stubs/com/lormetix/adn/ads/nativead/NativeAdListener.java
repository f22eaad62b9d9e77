/* Stand-in for the LormeTix SDK: native ad events. */
package com.lormetix.adn.ads.nativead;

import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;

public interface NativeAdListener {
    void onAdLoaded(LormeTixAd ad);

    void onAdFailed(LormeTixAdError error);

    void onAdClicked(LormeTixAd ad);

    void onAdImpression(LormeTixAd ad);
}

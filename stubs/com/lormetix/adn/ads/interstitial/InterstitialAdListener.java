/* Stand-in for the LormeTix SDK: interstitial ad events. */
package com.lormetix.adn.ads.interstitial;

import com.lormetix.adn.ads.FullScreenAd;

public interface InterstitialAdListener extends FullScreenAd.Listener {
}

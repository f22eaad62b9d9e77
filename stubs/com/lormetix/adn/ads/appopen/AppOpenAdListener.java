/* Stand-in for the LormeTix SDK: app-open ad events. */
package com.lormetix.adn.ads.appopen;

import com.lormetix.adn.ads.FullScreenAd;

public interface AppOpenAdListener extends FullScreenAd.Listener {
}

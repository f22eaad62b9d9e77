/*
 * Stand-in for the Privonia native-ad SDK's request listener.
 */
package jp.co.privonia.sdk.ads.nativead;

import jp.co.privonia.gnadsdk.common.GNSException;

public interface GNNativeAdRequestListener {
    void onNativeAdsFailedToLoad(GNSException error);

    void onNativeAdsLoaded(GNNativeAd[] nativeAds);

    boolean onShouldStartInternalBrowserWithClick(String url);
}

/*
 * Callbacks an app implements for fullscreen interstitial load, failure, presentation and close;
 * all but failure receive the ad network name.
 */
package jp.co.privonia.gnadsdk.fullscreeninterstitial;

import jp.co.privonia.gnadsdk.common.GNSException;

public interface GNSFullscreenInterstitialAdListener {

    void didFailToLoadWithError(GNSException e);
    void fullscreenInterstitialAdDidClose(String adnetworkName);
    void fullscreenInterstitialAdDidReceiveAd(String adnetworkName);
    void fullscreenInterstitialAdWillPresentScreen(String adnetworkName);
}

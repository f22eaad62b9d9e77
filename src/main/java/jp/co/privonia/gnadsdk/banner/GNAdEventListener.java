package jp.co.privonia.gnadsdk.banner;

/**
 * Events of a GNAdView, called on the main thread.
 */
public interface GNAdEventListener {
    /** a banner is shown (after each load and rotation) */
    void onReceiveAd(GNAdView adView);

    void onFailedToReceiveAd(GNAdView adView);

    void onClickAd(GNAdView adView);
}

/*
 * Contract for an interstitial provider: request, query and show an ad, lifecycle hooks, and a
 * listener called on close.
 */
package cn.garnovex.toolkit.full;

public interface IInterstitialAds {
    interface InterstitialAdsListener{
        public void onAdClosed();
    }

    public void setInterstitialAdsListener(InterstitialAdsListener myListener);
    public void showInterstitialAds();
    public boolean isAdsLoaded();
    public void requestAds();

    public void onPause();
    public void onResume();

}

/*
 * Forwards the rewarded interstitial's full-screen events to the ad callback that
 * RewardedInterstitialLoadCallback stores on the ad, logging each one. No impression event is
 * overridden here, because the impression is reported from the show event instead.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * Delivers full-screen content events (impression, click, open, close, failure)
 * to the GMA mediation callback once the rewarded interstitial ad is shown.
 */
internal class RewardedInterstitialFullScreenCallback(
    private val ad: SoltaLinRewardedInterstitialAd,
) : FullScreenContentCallback() {

    /**
     * One show event reports the impression, the open and the video start, in that order. Each is
     * a safe call, so nothing is sent while adCallback is null.
     */
    override fun onAdShowedFullScreenContent() {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Ad shown")
        ad.adCallback?.reportAdImpression()
        ad.adCallback?.onAdOpened()
        ad.adCallback?.onVideoStart()
    }

    override fun onAdDismissedFullScreenContent() {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Ad dismissed")
        ad.adCallback?.onAdClosed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Failed to show: ${adError.message}")
        ad.adCallback?.onAdFailedToShow(adError)
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Click recorded")
        ad.adCallback?.reportAdClicked()
    }
}

/*
 * Relays the GMA interstitial's full-screen events to the ad callback held by the
 * SoltaLinInterstitialAd, logging each one first. Every forward is a safe call on adCallback, so
 * an event that arrives while it is null is only logged.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * Delivers full-screen content events (impression, click, open, close, failure)
 * to the GMA mediation callback once the interstitial is shown.
 */
internal class InterstitialFullScreenCallback(
    private val ad: SoltaLinInterstitialAd,
) : FullScreenContentCallback() {

    /**
     * Impression and click go to the report methods, while open, close and show failure map one to
     * one onto the callback's lifecycle methods.
     */
    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[Interstitial] Impression recorded")
        ad.adCallback?.reportAdImpression()
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[Interstitial] Click recorded")
        ad.adCallback?.reportAdClicked()
    }

    override fun onAdShowedFullScreenContent() {
        SoltaLinAdapter.logDebug("[Interstitial] Ad opened")
        ad.adCallback?.onAdOpened()
    }

    override fun onAdDismissedFullScreenContent() {
        SoltaLinAdapter.logDebug("[Interstitial] Ad closed")
        ad.adCallback?.onAdClosed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        SoltaLinAdapter.logDebug("[Interstitial] Failed to show: ${adError.message}")
        ad.adCallback?.onAdFailedToShow(adError)
    }
}

/*
 * Relays the rewarded ad's full-screen events to the SoltaLinRewardedAd's ad callback, logging
 * each one first. Each forward is a safe call on adCallback, so an event that comes while it is
 * null is only logged.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * Delivers full-screen content events (impression, click, open, close, failure)
 * to the GMA mediation callback once the rewarded ad is shown.
 */
internal class RewardedFullScreenCallback(private val ad: SoltaLinRewardedAd) : FullScreenContentCallback() {
    /**
     * Impression and click are reported, while shown, dismissed and failed-to-show map onto the
     * callback's open, close and failure methods.
     */
    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[Rewarded] Impression recorded")
        ad.adCallback?.reportAdImpression()
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[Rewarded] Click recorded")
        ad.adCallback?.reportAdClicked()
    }

    override fun onAdShowedFullScreenContent() {
        SoltaLinAdapter.logDebug("[Rewarded] Ad opened")
        ad.adCallback?.onAdOpened()
    }

    override fun onAdDismissedFullScreenContent() {
        SoltaLinAdapter.logDebug("[Rewarded] Ad closed")
        ad.adCallback?.onAdClosed()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        SoltaLinAdapter.logDebug("[Rewarded] Failed to show: ${adError.message}")
        ad.adCallback?.onAdFailedToShow(adError)
    }
}

/*
 * Forwards each full-screen event of a loaded app open ad to the AdMob mediation callback held by
 * its SoltaLinAppOpenAd owner, logging a debug line for each.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

/**
 * Relays full screen content callbacks from the SDK's AppOpenAd to AdMob.
 */
class AppOpenFullScreenCallback(
    private val owner: SoltaLinAppOpenAd
) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        SoltaLinAdapter.logDebug("[AppOpen] Ad closed")
        // owner.adCallback is read when each event fires and the event is skipped while it is
        // null, so events reach AdMob only after the load callback has stored the value returned
        // by onSuccess.
        owner.adCallback?.onAdClosed()
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        SoltaLinAdapter.logDebug("[AppOpen] Failed to show: ${error.message}")
        owner.adCallback?.onAdFailedToShow(error)
    }

    override fun onAdShowedFullScreenContent() {
        SoltaLinAdapter.logDebug("[AppOpen] Ad opened")
        owner.adCallback?.onAdOpened()
    }

    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[AppOpen] Impression recorded")
        owner.adCallback?.reportAdImpression()
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[AppOpen] Click recorded")
        owner.adCallback?.reportAdClicked()
    }
}

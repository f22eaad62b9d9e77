/*
 * Turns the banner AdView's listener events into AdMob mediation calls for its SoltaLinBannerAd
 * owner: load results go to mediationCallback, and open, close, impression and click events go to
 * adCallback.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

/**
 * Relays listener callbacks from the banner AdView to AdMob.
 */
class BannerAdListener(
    private val owner: SoltaLinBannerAd
) : AdListener() {

    override fun onAdLoaded() {
        SoltaLinAdapter.logDebug("[Banner] Ad loaded successfully")
        // Assigning adCallback here enables the later relays; until then they find null and drop
        // the event.
        owner.adCallback = owner.mediationCallback.onSuccess(owner)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[Banner] Ad failed to load: ${error.message}")
        // Load failures use code 102 with the SDK's message, while a missing config is reported by
        // the loader as 101.
        owner.mediationCallback.onFailure(
            AdError(
                102,
                error.message,
                "net.soltalin.sdk.adapter"
            )
        )
    }

    override fun onAdOpened() {
        SoltaLinAdapter.logDebug("[Banner] Ad opened")
        owner.adCallback?.onAdOpened()
    }

    override fun onAdClosed() {
        SoltaLinAdapter.logDebug("[Banner] Ad closed")
        owner.adCallback?.onAdClosed()
    }

    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[Banner] Impression recorded")
        owner.adCallback?.reportAdImpression()
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[Banner] Click recorded")
        owner.adCallback?.reportAdClicked()
    }
}

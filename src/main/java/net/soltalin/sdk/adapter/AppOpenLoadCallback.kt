/*
 * Receives the app open load result and reports it to AdMob through the owner's mediation
 * callback, storing both the loaded ad and the callback that onSuccess returns.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * App Open ad load callback.
 */
class AppOpenLoadCallback(
    private val owner: SoltaLinAppOpenAd
) : AppOpenAd.AppOpenAdLoadCallback() {

    override fun onAdLoaded(ad: AppOpenAd) {
        SoltaLinAdapter.logDebug("[AppOpen] Ad loaded successfully")
        owner.appOpenAd = ad
        owner.adCallback = owner.mediationCallback.onSuccess(owner)
        // This runs after adCallback is assigned, so the full-screen relays already have a target
        // when a shown ad fires its first event.
        owner.setupFullScreenCallbacks(ad)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[AppOpen] Ad failed to load: ${error.message}")
        owner.mediationCallback.onFailure(
            AdError(
                102,
                error.message,
                "net.soltalin.sdk.adapter"
            )
        )
    }
}

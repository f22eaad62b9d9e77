/*
 * Receives the interstitial load result for a SoltaLinInterstitialAd. On success it caches the ad,
 * reports it to AdMob and attaches the full-screen relay; on failure it reports error 102 with the
 * SDK's message.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Interstitial ad load callback.
 */
class InterstitialLoadCallback(
    private val owner: SoltaLinInterstitialAd
) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: InterstitialAd) {
        // The steps below run in this order because showAd needs interstitialAd to be set, and the
        // relay needs the adCallback from onSuccess before any show event arrives.
        SoltaLinAdapter.logDebug("[Interstitial] Ad loaded successfully")
        
        // Cache SDK ad 
        owner.interstitialAd = ad
        
        // Report to AdMob that the ad is ready to present
        owner.adCallback = owner.mediationCallback.onSuccess(owner)
        
        // Setup fullscreen callback
        owner.setupFullScreenCallbacks(ad)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[Interstitial] Ad failed to load: ${error.message}")
        owner.mediationCallback.onFailure(
            AdError(
                102,
                error.message,
                "net.soltalin.sdk.adapter"
            )
        )
    }
}

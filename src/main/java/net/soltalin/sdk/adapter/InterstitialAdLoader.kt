package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import net.soltalin.sdk.adapter.internal.AdConfigFetcher

/**
 * Fetches the adunit config and loads a GMA interstitial.
 */
internal class InterstitialAdLoader(
    private val adUnitId: String,
    private val ad: SoltaLinInterstitialAd,
) {
    /**
     * A null config ends the load with one code 101 failure. Otherwise the result arrives later
     * through InterstitialLoadCallback, after this function has returned.
     */
    suspend fun load() {
        val config = AdConfigFetcher.fetch(adUnitId, ad.adConfiguration.context)
        if (config == null) {
            SoltaLinAdapter.logDebug("[Interstitial] No config found for adunit: $adUnitId")
            ad.mediationCallback.onFailure(
                AdError(
                    101,
                    "Failed to fetch config for adunit: $adUnitId",
                    "net.soltalin.sdk.adapter",
                ),
            )
            return
        }

        SoltaLinAdapter.logDebug("[Interstitial] Loading ad with unit: $adUnitId")

        val adRequest = AdRequest.Builder()
            .setRequestAgent("soltalin-adapter")
            .build()

        // The load uses config.adUnitId, not the adUnitId passed in. The request is tagged with
        // the "soltalin-adapter" request agent.
        InterstitialAd.load(
            ad.adConfiguration.context,
            config.adUnitId,
            adRequest,
            InterstitialLoadCallback(ad),
        )
    }
}

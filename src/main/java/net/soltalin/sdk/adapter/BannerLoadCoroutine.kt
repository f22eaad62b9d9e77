/*
 * Fetches the SoltaLin config for an ad unit, then builds a banner AdView on the owner and loads
 * it with the unit id from that config. Results come back through BannerAdListener, and a missing
 * config ends the load with error 101.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import net.soltalin.sdk.adapter.internal.AdConfigFetcher

/**
 * Handles the configuration fetch and ad load for banner ads.
 */
internal class BannerLoadCoroutine(
    private val adUnitId: String,
    private val ad: SoltaLinBannerAd
) {
    suspend fun load() {
        val context = ad.adConfiguration.context

        val soltaLinConfig = AdConfigFetcher.fetch(adUnitId, context)

        if (soltaLinConfig == null) {
            SoltaLinAdapter.logDebug("[Banner] No config found for adunit: $adUnitId")
            ad.mediationCallback.onFailure(
                AdError(
                    101,
                    "Failed to fetch config for adunit: $adUnitId",
                    "net.soltalin.sdk.adapter"
                )
            )
            return
        }

        SoltaLinAdapter.logDebug("[Banner] Loading ad with unit: $adUnitId")

        // The AdView is stored on the owner before loading, so it is already there when
        // BannerAdListener reports success.
        ad.adView = AdView(ad.adConfiguration.context)
        ad.adView?.apply {
            // Inside apply, adUnitId is the AdView's own property, not the constructor's SoltaLin
            // id; here it is set from the fetched config.
            adUnitId = soltaLinConfig.adUnitId
            setAdSize(ad.adConfiguration.adSize)
            adListener = BannerAdListener(ad)
            
            val adRequest = AdRequest.Builder().apply {
                setRequestAgent("soltalin-adapter")
            }.build()
            
            loadAd(adRequest)
        }
    }
}

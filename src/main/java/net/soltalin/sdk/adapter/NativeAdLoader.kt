/*
 * Loads a GMA native ad by fetching the adunit config, building an AdLoader for the config's unit
 * id, keeping that loader on the SoltaLinNativeAd and sending a request tagged with the
 * soltalin-adapter agent. A loaded ad goes through onNativeAdLoaded, and events and load failures
 * go to NativeAdListener.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import net.soltalin.sdk.adapter.internal.AdConfigFetcher

/**
 * Fetches the adunit config and loads a GMA native ad.
 */
internal class NativeAdLoader(
    private val adUnitId: String,
    private val ad: SoltaLinNativeAd,
) {
    suspend fun load() {
        val config = AdConfigFetcher.fetch(adUnitId, ad.adConfiguration.context)
        // A missing config ends the load with error 101 before any AdLoader is built.
        if (config == null) {
            SoltaLinAdapter.logDebug("[Native] No config found for adunit: $adUnitId")
            ad.mediationCallback.onFailure(
                AdError(
                    101,
                    "Failed to fetch config for adunit: $adUnitId",
                    "net.soltalin.sdk.adapter",
                ),
            )
            return
        }

        SoltaLinAdapter.logDebug("[Native] Loading ad with unit: $adUnitId")

        val adLoader =
            AdLoader.Builder(ad.adConfiguration.context, config.adUnitId)
                .forNativeAd { nativeAd -> onNativeAdLoaded(ad, nativeAd) }
                .withAdListener(NativeAdListener(ad))
                .build()

        ad.adLoader = adLoader

        val adRequest = AdRequest.Builder()
            .setRequestAgent("soltalin-adapter")
            .build()

        adLoader.loadAd(adRequest)
    }

    companion object {
        internal fun onNativeAdLoaded(ad: SoltaLinNativeAd, nativeAd: NativeAd?) {
            SoltaLinAdapter.logDebug("[Native] Ad loaded successfully")
            ad.nativeAd = nativeAd

            // The ad is stored and mapped before onSuccess runs, so it already carries its content
            // when it is handed to the mediation callback. The !! throws if nativeAd is null.
            ad.mapNativeAd(nativeAd!!)

            ad.adCallback = ad.mediationCallback.onSuccess(ad)
        }
    }
}

package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import net.soltalin.sdk.adapter.internal.AdConfigFetcher

/**
 * Handles the configuration fetch and ad load for App Open ads.
 */
internal class AppOpenLoadCoroutine(
    private val adUnitId: String,
    private val ad: SoltaLinAppOpenAd
) {
    suspend fun load() {
        val context = ad.adConfiguration.context
        // Null means no config could be fetched for this unit.
        val soltaLinConfig = AdConfigFetcher.fetch(adUnitId, context)

        if (soltaLinConfig == null) {
            SoltaLinAdapter.logDebug("[AppOpen] No config found for adunit: $adUnitId")
            // Code 101 marks a config failure, distinct from 102 used for SDK load failures.
            ad.mediationCallback.onFailure(
                AdError(
                    101,
                    "Failed to fetch config for adunit: $adUnitId",
                    "net.soltalin.sdk.adapter"
                )
            )
            return
        }

        SoltaLinAdapter.logDebug("[AppOpen] Loading ad with unit: $adUnitId")

        // Loads the unit id from the fetched config, not the SoltaLin id passed in.
        AppOpenAd.load(
            ad.adConfiguration.context,
            soltaLinConfig.adUnitId,
            AdRequest.Builder().build(),
            AppOpenLoadCallback(ad)
        )
    }
}

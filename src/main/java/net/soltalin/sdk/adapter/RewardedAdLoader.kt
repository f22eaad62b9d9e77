/*
 * Loads a GMA rewarded ad for a SoltaLinRewardedAd once its adunit config is fetched. Without a
 * config it reports error 101 to the mediation callback and stops. Otherwise RewardedAd.load runs
 * and RewardedLoadCallback receives the outcome.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import net.soltalin.sdk.adapter.internal.AdConfigFetcher

/**
 * Fetches the adunit config and loads a GMA rewarded ad.
 */
internal class RewardedAdLoader(
    private val adUnitId: String,
    private val ad: SoltaLinRewardedAd,
) {
    suspend fun load() {
        val config = AdConfigFetcher.fetch(adUnitId, ad.adConfiguration.context)
        if (config == null) {
            SoltaLinAdapter.logDebug("[Rewarded] No config found for adunit: $adUnitId")
            ad.mediationCallback.onFailure(
                AdError(
                    101,
                    "Failed to fetch config for adunit: $adUnitId",
                    "net.soltalin.sdk.adapter",
                ),
            )
            return
        }

        SoltaLinAdapter.logDebug("[Rewarded] Loading ad with unit: $adUnitId")

        // The unit id comes from the config rather than from the adUnitId passed in, and the
        // request is a plain AdRequest with no request agent.
        RewardedAd.load(
            ad.adConfiguration.context,
            config.adUnitId,
            AdRequest.Builder().build(),
            RewardedLoadCallback(ad),
        )
    }
}

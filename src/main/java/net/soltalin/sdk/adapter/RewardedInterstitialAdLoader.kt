/*
 * Loads a GMA rewarded interstitial ad for a SoltaLinRewardedInterstitialAd after fetching its
 * adunit config. A null config sends error 101 to the mediation callback and returns. Otherwise
 * the load runs and RewardedInterstitialLoadCallback receives the result.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import net.soltalin.sdk.adapter.internal.AdConfigFetcher

/**
 * Fetches the adunit config and loads a GMA rewarded interstitial ad.
 */
internal class RewardedInterstitialAdLoader(
    private val adUnitId: String,
    private val ad: SoltaLinRewardedInterstitialAd,
) {
    suspend fun load() {
        val config = AdConfigFetcher.fetch(adUnitId, ad.adConfiguration.context)
        if (config == null) {
            SoltaLinAdapter.logDebug("[RewardedInterstitial] No config found for adunit: $adUnitId")
            ad.mediationCallback.onFailure(
                AdError(
                    101,
                    "Failed to fetch config for adunit: $adUnitId",
                    "net.soltalin.sdk.adapter",
                ),
            )
            return
        }

        SoltaLinAdapter.logDebug("[RewardedInterstitial] Loading ad with unit: $adUnitId")

        // Uses config.adUnitId rather than the constructor's adUnitId, with an untagged AdRequest.
        RewardedInterstitialAd.load(
            ad.adConfiguration.context,
            config.adUnitId,
            AdRequest.Builder().build(),
            RewardedInterstitialLoadCallback(ad),
        )
    }
}

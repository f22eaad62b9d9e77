/*
 * Receives the outcome of RewardedAd.load for a SoltaLinRewardedAd. On success it stores the ad,
 * saves the callback from onSuccess and then calls setupFullScreenCallbacks. On failure it reports
 * error 102 with the load error's message.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Signals success or failure back to the GMA mediation pipeline once the
 * underlying rewarded ad has been fetched.
 */
internal class RewardedLoadCallback(private val ad: SoltaLinRewardedAd) : RewardedAdLoadCallback() {
    override fun onAdLoaded(rewardedAd: RewardedAd) {
        SoltaLinAdapter.logDebug("[Rewarded] Ad loaded successfully")
        ad.rewardedAd = rewardedAd
        ad.adCallback = ad.mediationCallback.onSuccess(ad)
        // This runs after adCallback is assigned, so the mediation callback is already in place
        // when it is called.
        ad.setupFullScreenCallbacks(rewardedAd)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[Rewarded] Ad failed to load: ${error.message}")
        ad.mediationCallback.onFailure(
            AdError(
                102,
                error.message,
                "net.soltalin.sdk.adapter",
            ),
        )
    }
}

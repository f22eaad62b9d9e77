/*
 * Receives the outcome of RewardedInterstitialAd.load. On success it stores the loaded ad, keeps
 * the callback returned by onSuccess and attaches RewardedInterstitialFullScreenCallback. On
 * failure it reports error 102 to the mediation callback.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback

/**
 * Signals success or failure back to the GMA mediation pipeline once the
 * underlying rewarded interstitial ad has been fetched.
 */
internal class RewardedInterstitialLoadCallback(private val ad: SoltaLinRewardedInterstitialAd) : RewardedInterstitialAdLoadCallback() {
    override fun onAdLoaded(rewardedInterstitialAd: RewardedInterstitialAd) {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Ad loaded successfully")
        ad.rewardedInterstitialAd = rewardedInterstitialAd
        ad.adCallback = ad.mediationCallback.onSuccess(ad)
        // The full-screen callback is attached after adCallback is assigned, so the events it
        // forwards find a callback to call.
        rewardedInterstitialAd.fullScreenContentCallback =
            RewardedInterstitialFullScreenCallback(ad)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Ad failed to load: ${error.message}")
        // Only the message of the load error is kept.
        ad.mediationCallback.onFailure(
            AdError(
                102,
                error.message,
                "net.soltalin.sdk.adapter",
            ),
        )
    }
}

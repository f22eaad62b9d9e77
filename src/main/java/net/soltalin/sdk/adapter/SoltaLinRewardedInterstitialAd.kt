package net.soltalin.sdk.adapter

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.soltalin.sdk.adapter.internal.RewardedInterstitialExceptionHandler

/**
 * SoltaLin Rewarded Interstitial Ad Adapter.
 *
 * Loads the rewarded interstitial ad for a SoltaLin ad unit in a coroutine
 * and relays its lifecycle and reward callbacks to AdMob.
 */
class SoltaLinRewardedInterstitialAd(
    internal val adConfiguration: MediationRewardedAdConfiguration,
    @JvmField val mediationCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : MediationRewardedAd {

    /**
     * Set by RewardedInterstitialLoadCallback; while null, showAd does nothing.
     */
    internal var rewardedInterstitialAd: RewardedInterstitialAd? = null
    /**
     * Null until onSuccess has been reported, so relays made before then are dropped.
     */
    internal var adCallback: MediationRewardedAdCallback? = null

    /**
     * Loads the ad for the given SoltaLin ad unit.
     */
    fun load(soltaLinAdUnitId: String) {
        CoroutineScope(Dispatchers.IO + RewardedInterstitialExceptionHandler(CoroutineExceptionHandler.Key, this)).launch {
            RewardedInterstitialAdLoader(soltaLinAdUnitId, this@SoltaLinRewardedInterstitialAd).load()
        }
    }

    /**
     * Show method called by AdMob when displaying the ad.
     */
    override fun showAd(context: Context) {
        SoltaLinAdapter.logDebug("[RewardedInterstitial] Showing ad")

        val activity = context as? Activity
        if (activity == null) {
            SoltaLinAdapter.logDebug("[RewardedInterstitial] showAd failed: context is not an Activity")
            adCallback?.onAdFailedToShow(
                AdError(
                    102,
                    "Context is not an Activity",
                    "net.soltalin.sdk.adapter"
                )
            )
            return
        }

        rewardedInterstitialAd?.show(activity) { rewardItem: RewardItem ->
            SoltaLinAdapter.logDebug("[RewardedInterstitial] User earned reward: ${rewardItem.amount} ${rewardItem.type}")
            adCallback?.onVideoComplete()
            adCallback?.onUserEarnedReward(rewardItem)
        }
    }
}

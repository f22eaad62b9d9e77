package net.soltalin.sdk.adapter

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.soltalin.sdk.adapter.internal.RewardedExceptionHandler

/**
 * SoltaLin Rewarded Ad Adapter.
 * 
 * Loads the rewarded ad for a SoltaLin ad unit in a coroutine
 * and relays its lifecycle and reward callbacks to AdMob.
 */
class SoltaLinRewardedAd(
    internal val adConfiguration: MediationRewardedAdConfiguration,
    @JvmField val mediationCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
) : MediationRewardedAd {

    /**
     * Set by the load path; while null, showAd does nothing.
     */
    internal var rewardedAd: RewardedAd? = null
    /**
     * Null until onSuccess has been reported, so relays made before then are dropped.
     */
    internal var adCallback: MediationRewardedAdCallback? = null

    /**
     * Setup callbacks to relay events from SDK ad to AdMob.
     */
    internal fun setupFullScreenCallbacks(ad: RewardedAd) {
        ad.fullScreenContentCallback = RewardedFullScreenCallback(this)
    }

    /**
     * Loads the ad for the given SoltaLin ad unit.
     */
    fun load(soltaLinAdUnitId: String) {
        // Each call starts a new IO scope; uncaught loader exceptions go to
        // RewardedExceptionHandler with this adapter.
        CoroutineScope(Dispatchers.IO + RewardedExceptionHandler(CoroutineExceptionHandler.Key, this)).launch {
            RewardedAdLoader(soltaLinAdUnitId, this@SoltaLinRewardedAd).load()
        }
    }

    /**
     * Show method called by AdMob when displaying the ad.
     */
    override fun showAd(context: Context) {
        SoltaLinAdapter.logDebug("[Rewarded] Showing ad")
        
        // A full-screen ad is shown from an Activity; any other Context is reported as a show
        // failure with code 102.
        val activity = context as? Activity
        if (activity == null) {
            SoltaLinAdapter.logDebug("[Rewarded] showAd failed: context is not an Activity")
            adCallback?.onAdFailedToShow(
                AdError(
                    102,
                    "Context is not an Activity",
                    "net.soltalin.sdk.adapter"
                )
            )
            return
        }
        
        rewardedAd?.show(activity) { rewardItem: RewardItem ->
            SoltaLinAdapter.logDebug("[Rewarded] User earned reward: ${rewardItem.amount} ${rewardItem.type}")
            // Runs only when the reward listener fires; video completion is reported before the
            // reward.
            adCallback?.onVideoComplete()
            adCallback?.onUserEarnedReward(rewardItem)
        }
    }
}

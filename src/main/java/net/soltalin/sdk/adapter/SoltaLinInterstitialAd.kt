package net.soltalin.sdk.adapter

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.soltalin.sdk.adapter.internal.InterstitialExceptionHandler

/**
 * SoltaLin Interstitial Ad Adapter.
 * 
 * Loads the interstitial ad for a SoltaLin ad unit in a coroutine
 * and relays its lifecycle callbacks to AdMob.
 */
class SoltaLinInterstitialAd(
    internal val adConfiguration: MediationInterstitialAdConfiguration,
    @JvmField val mediationCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
) : MediationInterstitialAd {

    /**
     * Set only by InterstitialLoadCallback after a successful load; while null, showAd does
     * nothing.
     */
    internal var interstitialAd: InterstitialAd? = null
    /**
     * Holds what mediationCallback.onSuccess returns; null until load succeeds, so relays made
     * before then are dropped.
     */
    internal var adCallback: MediationInterstitialAdCallback? = null

    /**
     * Setup callbacks to relay events from SDK ad to AdMob.
     */
    internal fun setupFullScreenCallbacks(ad: InterstitialAd) {
        ad.fullScreenContentCallback = InterstitialFullScreenCallback(this)
    }

    /**
     * Loads the ad for the given SoltaLin ad unit.
     */
    fun load(soltaLinAdUnitId: String) {
        // Each call starts a new IO scope; any uncaught exception in the loader goes to
        // InterstitialExceptionHandler, which is given this adapter.
        CoroutineScope(Dispatchers.IO + InterstitialExceptionHandler(CoroutineExceptionHandler.Key, this)).launch {
            InterstitialAdLoader(soltaLinAdUnitId, this@SoltaLinInterstitialAd).load()
        }
    }

    /**
     * Show method called by AdMob when displaying the ad.
     */
    override fun showAd(context: Context) {
        SoltaLinAdapter.logDebug("[Interstitial] Showing ad")
        
        // A full-screen ad is shown from an Activity; any other Context is reported to AdMob as a
        // show failure with code 102.
        val activity = context as? Activity
        if (activity == null) {
            SoltaLinAdapter.logDebug("[Interstitial] showAd failed: context is not an Activity")
            adCallback?.onAdFailedToShow(
                AdError(
                    102,
                    "Context is not an Activity",
                    "net.soltalin.sdk.adapter"
                )
            )
            return
        }
        
        interstitialAd?.show(activity)
    }
}

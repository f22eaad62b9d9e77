package net.soltalin.sdk.adapter

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.soltalin.sdk.adapter.internal.AppOpenExceptionHandler

/**
 * SoltaLin App Open Ad Adapter.
 *
 * Loads the app open ad for a SoltaLin ad unit in a coroutine
 * and relays its lifecycle callbacks to AdMob.
 */
class SoltaLinAppOpenAd(
    internal val adConfiguration: MediationAppOpenAdConfiguration,
    @JvmField val mediationCallback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
) : MediationAppOpenAd {

    /**
     * Set by AppOpenLoadCallback after a successful load; while null, showAd does nothing.
     */
    internal var appOpenAd: AppOpenAd? = null
    /**
     * Holds what mediationCallback.onSuccess returns; null until load succeeds.
     */
    internal var adCallback: MediationAppOpenAdCallback? = null

    /**
     * Setup callbacks to relay events from SDK ad to AdMob.
     */
    internal fun setupFullScreenCallbacks(ad: AppOpenAd) {
        ad.fullScreenContentCallback = AppOpenFullScreenCallback(this)
    }

    /**
     * Loads the ad for the given SoltaLin ad unit.
     */
    fun load(soltaLinAdUnitId: String) {
        CoroutineScope(Dispatchers.IO + AppOpenExceptionHandler(CoroutineExceptionHandler.Key, this)).launch {
            AppOpenLoadCoroutine(soltaLinAdUnitId, this@SoltaLinAppOpenAd).load()
        }
    }

    /**
     * Show method called by AdMob when displaying the ad.
     */
    override fun showAd(context: Context) {
        SoltaLinAdapter.logDebug("[AppOpen] Showing ad")

        val activity = context as? Activity
        if (activity == null) {
            SoltaLinAdapter.logDebug("[AppOpen] showAd failed: context is not an Activity")
            adCallback?.onAdFailedToShow(
                AdError(
                    102,
                    "Context is not an Activity",
                    "net.soltalin.sdk.adapter"
                )
            )
            return
        }

        appOpenAd?.show(activity)
    }
}

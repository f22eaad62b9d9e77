package net.soltalin.sdk.adapter

import android.view.View
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.soltalin.sdk.adapter.internal.BannerExceptionHandler

/**
 * SoltaLin Banner Ad Adapter.
 *
 * Loads the banner for a SoltaLin ad unit in a coroutine and hands its AdView to AdMob.
 */
class SoltaLinBannerAd(
    internal val adConfiguration: MediationBannerAdConfiguration,
    @JvmField val mediationCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
) : MediationBannerAd {

    /**
     * Set by BannerLoadCoroutine before the load starts.
     */
    internal var adView: AdView? = null
    /**
     * Holds what mediationCallback.onSuccess returns; null until load succeeds.
     */
    internal var adCallback: MediationBannerAdCallback? = null

    /**
     * Loads the ad for the given SoltaLin ad unit.
     */
    fun load(soltaLinAdUnitId: String) {
        CoroutineScope(Dispatchers.IO + BannerExceptionHandler(CoroutineExceptionHandler.Key, this)).launch {
            BannerLoadCoroutine(soltaLinAdUnitId, this@SoltaLinBannerAd).load()
        }
    }

    /**
     * Called by AdMob after onSuccess, when the AdView exists.
     */
    override fun getView(): View = adView!!
}

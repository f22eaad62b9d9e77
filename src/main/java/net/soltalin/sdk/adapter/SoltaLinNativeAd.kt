package net.soltalin.sdk.adapter

import android.view.View
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.soltalin.sdk.adapter.internal.LegacyNativeImage
import net.soltalin.sdk.adapter.internal.NativeExceptionHandler

/**
 * SoltaLin Native Ad Adapter.
 * 
 * Maps real NativeAd data to the mediation SDK's native ad mapper.
 */
class SoltaLinNativeAd(
    internal val adConfiguration: MediationNativeAdConfiguration,
    @JvmField val mediationCallback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
) : UnifiedNativeAdMapper() {

    /**
     * Holds what mediationCallback.onSuccess returns; null until load succeeds.
     */
    internal var adCallback: MediationNativeAdCallback? = null
    internal var adLoader: AdLoader? = null
    
    /**
     * Kept so trackViews can bind it to the container; once untrackView clears it, trackViews
     * returns without doing anything.
     */
    internal var nativeAd: NativeAd? = null

    /**
     * Maps real NativeAd data into the UnifiedNativeAdMapper.
     */
    internal fun mapNativeAd(ad: NativeAd) {
        // Only non-null assets are copied; a missing asset leaves the mapper's field as it was.
        ad.headline?.let { headline = it }
        ad.body?.let { body = it }
        ad.callToAction?.let { callToAction = it }
        ad.starRating?.let { starRating = it }
        ad.store?.let { store = it }
        ad.advertiser?.let { advertiser = it }
        ad.price?.let { price = it }
        ad.icon?.let { icon = toLegacyImage(it) }
        // Always replaced, with an empty list when the ad has no images.
        images = ad.images.map { toLegacyImage(it) }
        
        // Both false: this mapper does not take over impression or click recording.
        overrideImpressionRecording = false
        overrideClickHandling = false
    }

    private fun toLegacyImage(image: NativeAd.Image): com.google.android.gms.ads.formats.NativeAd.Image {
        return LegacyNativeImage(image)
    }

    /**
     * Loads the ad for the given SoltaLin ad unit.
     */
    fun load(soltaLinAdUnitId: String) {
        // Each call starts a new IO scope; uncaught loader exceptions go to NativeExceptionHandler
        // with this adapter.
        CoroutineScope(Dispatchers.IO + NativeExceptionHandler(CoroutineExceptionHandler.Key, this)).launch {
            NativeAdLoader(soltaLinAdUnitId, this@SoltaLinNativeAd).load()
        }
    }

    /**
     * Override trackViews to enable click handling.
     */
    override fun trackViews(containerView: View, clickableAssetViews: Map<String, View>, nonClickableAssetViews: Map<String, View>) {
        // If the container is a NativeAdView, rebind it to the loaded
        // NativeAd so click handling works.
        val realNativeAd = nativeAd ?: return
        // Only a NativeAdView can carry the NativeAd; other container types are left unbound.
        if (containerView is NativeAdView) {
            SoltaLinAdapter.logDebug("[Native] trackViews: rebinding real NativeAd to NativeAdView for click handling")
            containerView.nativeAd = realNativeAd
        }
    }
    
    /**
     * Override untrackView to clean up.
     */
    override fun untrackView(view: View) {
        // Drops only this reference; a NativeAdView bound in trackViews keeps its own.
        nativeAd = null
    }
}

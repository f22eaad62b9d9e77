/*
 * Implements the Google Mobile Ads mediation Adapter for SoltaLin. Initialization succeeds at
 * once; each load method takes the SoltaLin ad unit id from the "parameter" server value through
 * soltaLinAdUnitId and, when one is present, hands it to the load of a new per-format ad object,
 * so each request gets its own object holding its own callback. A missing id ends the request with
 * a failure before any ad object is built. Both version queries report the adapter build version,
 * parsed into major, minor and micro by toVersionInfo.
 */
package net.soltalin.sdk.adapter

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper

/**
 * SoltaLin mediation adapter: the class AdMob loads by name.
 *
 * Each format reads the SoltaLin ad unit id from the "parameter" server value and hands it to its
 * ad class, which fetches the unit's config and loads the GMA ad it names.
 */
class SoltaLinAdapter : Adapter() {

    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    ) {
        // Nothing to start: every load fetches its own config.
        logDebug("Initialized with ${mediationConfigurations.size} configurations")
        // Success is reported whatever configurations were passed, even an empty list.
        initializationCompleteCallback.onInitializationSucceeded()
    }

    /**
     * The build's version string parsed by toVersionInfo, where an unreadable part becomes zero.
     */
    override fun getVersionInfo(): VersionInfo = toVersionInfo(BuildConfig.ADAPTER_VERSION)

    /**
     * The adapter's own version is reported as the SDK version too.
     */
    override fun getSDKVersionInfo(): VersionInfo = toVersionInfo(BuildConfig.ADAPTER_VERSION)

    override fun loadBannerAd(
        mediationBannerAdConfiguration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        // The elvis return stops here when soltaLinAdUnitId has already sent onFailure, so no load
        // follows a reported failure.
        val adUnitId = soltaLinAdUnitId(mediationBannerAdConfiguration, callback) ?: return
        SoltaLinBannerAd(mediationBannerAdConfiguration, callback).load(adUnitId)
    }

    override fun loadInterstitialAd(
        mediationInterstitialAdConfiguration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        val adUnitId = soltaLinAdUnitId(mediationInterstitialAdConfiguration, callback) ?: return
        SoltaLinInterstitialAd(mediationInterstitialAdConfiguration, callback).load(adUnitId)
    }

    override fun loadRewardedAd(
        mediationRewardedAdConfiguration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        val adUnitId = soltaLinAdUnitId(mediationRewardedAdConfiguration, callback) ?: return
        SoltaLinRewardedAd(mediationRewardedAdConfiguration, callback).load(adUnitId)
    }

    override fun loadRewardedInterstitialAd(
        mediationRewardedAdConfiguration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        val adUnitId = soltaLinAdUnitId(mediationRewardedAdConfiguration, callback) ?: return
        // Rewarded interstitials take the same configuration and callback types as rewarded ads
        // but are built by their own ad class.
        SoltaLinRewardedInterstitialAd(mediationRewardedAdConfiguration, callback).load(adUnitId)
    }

    override fun loadNativeAd(
        mediationNativeAdConfiguration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback>
    ) {
        val adUnitId = soltaLinAdUnitId(mediationNativeAdConfiguration, callback) ?: return
        // Native ads are handed back to AdMob as a UnifiedNativeAdMapper rather than a MediationAd
        // type.
        SoltaLinNativeAd(mediationNativeAdConfiguration, callback).load(adUnitId)
    }

    override fun loadAppOpenAd(
        mediationAppOpenAdConfiguration: MediationAppOpenAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
    ) {
        val adUnitId = soltaLinAdUnitId(mediationAppOpenAdConfiguration, callback) ?: return
        SoltaLinAppOpenAd(mediationAppOpenAdConfiguration, callback).load(adUnitId)
    }

    /**
     * The SoltaLin ad unit id; a missing one fails the load with code 100.
     */
    private fun soltaLinAdUnitId(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<*, *>
    ): String? {
        // Bundle.getString gives null for an absent key; isNullOrEmpty below treats that and an
        // empty string alike.
        val adUnitId = configuration.serverParameters.getString("parameter")
        if (adUnitId.isNullOrEmpty()) {
            logDebug("Missing SoltaLin ad unit id")
            // Code 100 with the adapter package as the error domain marks a missing ad unit id.
            callback.onFailure(AdError(100, "Missing SoltaLin ad unit id", "net.soltalin.sdk.adapter"))
            return null
        }
        return adUnitId
    }

    private fun toVersionInfo(version: String): VersionInfo {
        // Each dot-separated part becomes an Int or 0: "2.1" gives VersionInfo(2, 1, 0),
        // "1.2.3-beta" gives (1, 2, 0), and any part past the third is ignored.
        val parts = version.split(".").map { it.toIntOrNull() ?: 0 }
        return VersionInfo(parts.getOrElse(0) { 0 }, parts.getOrElse(1) { 0 }, parts.getOrElse(2) { 0 })
    }

    companion object {
        /**
         * Shared by every logDebug call, which the per-format ad classes also use through this
         * companion.
         */
        private const val TAG = "SoltaLinAdapter"

        /**
         * Debug log, shown when the TAG is loggable at DEBUG.
         */
        @JvmName("logDebug")
        internal fun logDebug(message: String) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, message)
            }
        }
    }
}

/*
 * Passes the native AdLoader's events to the SoltaLinNativeAd. Impression, click, open and close
 * go to adCallback through safe calls, so they are only logged while it is null. A load failure
 * goes to mediationCallback instead.
 */
package net.soltalin.sdk.adapter

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

/**
 * Forwards native ad events (impression, click, open, close) and load failures
 * to the GMA mediation callback.
 */
internal class NativeAdListener(private val ad: SoltaLinNativeAd) : AdListener() {
    override fun onAdImpression() {
        SoltaLinAdapter.logDebug("[Native] Impression recorded")
        ad.adCallback?.reportAdImpression()
    }

    override fun onAdClicked() {
        SoltaLinAdapter.logDebug("[Native] Click recorded")
        ad.adCallback?.reportAdClicked()
    }

    override fun onAdOpened() {
        SoltaLinAdapter.logDebug("[Native] Ad opened")
        ad.adCallback?.onAdOpened()
    }

    override fun onAdClosed() {
        SoltaLinAdapter.logDebug("[Native] Ad closed")
        ad.adCallback?.onAdClosed()
    }

    /**
     * The load error is rewrapped as code 102 under the adapter's domain, and only its message is
     * kept.
     */
    override fun onAdFailedToLoad(error: LoadAdError) {
        SoltaLinAdapter.logDebug("[Native] Ad failed to load: ${error.message}")
        ad.mediationCallback.onFailure(
            AdError(
                102,
                error.message,
                "net.soltalin.sdk.adapter",
            ),
        )
    }
}

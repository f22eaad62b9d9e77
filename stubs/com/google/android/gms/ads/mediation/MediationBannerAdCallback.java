/* Stand-in for Google Mobile Ads: a mediated banner's events. */
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {
    void onAdLeftApplication();
}

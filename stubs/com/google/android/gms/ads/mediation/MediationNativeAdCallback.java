/* Stand-in for Google Mobile Ads: a mediated native ad's events. */
package com.google.android.gms.ads.mediation;

public interface MediationNativeAdCallback extends MediationAdCallback {
}

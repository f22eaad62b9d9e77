/* Stand-in for Google Mobile Ads: an adapter reports a loaded ad's events here. */
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {
    void reportAdClicked();

    void reportAdImpression();

    void onAdOpened();

    void onAdClosed();
}

/* Stand-in for Google Mobile Ads: a loaded mediated banner. */
package com.google.android.gms.ads.mediation;

import android.view.View;

public interface MediationBannerAd {
    View getView();
}

/* Stand-in for Google Mobile Ads: a loaded mediated full-screen ad. */
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationAppOpenAd {
    void showAd(Context context);
}

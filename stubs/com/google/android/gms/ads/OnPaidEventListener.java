/* Stand-in for Google Mobile Ads: receives the value of each paid event. */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}

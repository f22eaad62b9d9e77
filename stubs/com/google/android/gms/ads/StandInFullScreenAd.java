/* Stand-in for Google Mobile Ads: what its loaded full-screen ads share (shown once). */
package com.google.android.gms.ads;

import android.app.Activity;

public abstract class StandInFullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected StandInFullScreenAd(String adUnitId, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.responseInfo = responseInfo;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /** Shows the ad; the reward step (null for none) runs before the dismissal. */
    protected void showAd(Activity activity, Runnable reward) {
        boolean alreadyShown = shown;
        shown = true;
        StandInAds.show(activity, alreadyShown, fullScreenContentCallback, onPaidEventListener, reward);
    }
}

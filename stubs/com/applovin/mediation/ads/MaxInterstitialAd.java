/*
 * Stand-in for an AppLovin MAX interstitial: an ad unit id fills (an empty one gets no fill,
 * code 204); showAd shows it full-screen until the user closes it. Callbacks on the main looper.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

import standin.StandInFullScreenAd;

public class MaxInterstitialAd {
    private final String adUnitId;
    private final Activity activity;
    private MaxAdListener listener;
    private MaxAd ad;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Any non-empty ad unit id fills here, whereas AppLovin asks its servers, which can return no
     * fill.
     */
    public void loadAd() {
        StandInFullScreenAd.post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    listener.onAdLoadFailed(adUnitId, new MaxError(204, "No fill"));
                } else {
                    ad = new MaxAd();
                    listener.onAdLoaded(ad);
                }
            }
        });
    }

    public boolean isReady() {
        return ad != null;
    }

    public void destroy() {
        ad = null;
    }

    public void showAd() {
        final MaxAd shown = ad;
        if (shown == null) {
            listener.onAdDisplayFailed(null, new MaxError(-23, "Ad not ready"));
            return;
        }
        ad = null;
        StandInFullScreenAd.show(activity, "AppLovin " + adUnitId, new Runnable() {
            @Override
            public void run() {
                listener.onAdDisplayed(shown);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onAdHidden(shown);
            }
        });
    }
}

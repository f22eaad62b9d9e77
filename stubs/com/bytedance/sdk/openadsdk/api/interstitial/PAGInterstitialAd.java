/*
 * Stand-in for a Pangle interstitial: a placement id fills after a successful init (else error
 * 20001 / 40006); show puts it full-screen until the user closes it. Callbacks on the main looper.
 */
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel;

import standin.StandInFullScreenAd;

public class PAGInterstitialAd {
    private final String placementId;
    private PAGInterstitialAdInteractionListener listener;
    private boolean shown;

    private PAGInterstitialAd(String placementId) {
        this.placementId = placementId;
    }

    public static void loadAd(final String placementId, PAGInterstitialRequest request, final PAGInterstitialAdLoadListener listener) {
        StandInFullScreenAd.post(new Runnable() {
            @Override
            public void run() {
                if (!PAGSdk.isInitSuccess()) {
                    listener.onError(40006, "sdk not initialized");
                } else if (placementId == null || placementId.isEmpty()) {
                    listener.onError(20001, "no fill");
                } else {
                    listener.onAdLoaded(new PAGInterstitialAd(placementId));
                }
            }
        });
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (shown) {
            if (listener != null) listener.onAdShowFailed(new PAGErrorModel(-1, "ad already shown"));
            return;
        }
        shown = true;
        StandInFullScreenAd.show(activity, "Pangle " + placementId, new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdShowed();
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdDismissed();
            }
        });
    }
}

/*
 * Stand-in for a Vungle interstitial: a placement fills once the SDK is initialised (else error
 * 6 / 210 no fill); play shows it full-screen over the activity it was made with until the user
 * closes it. Callbacks on the main looper.
 */
package com.vungle.ads;

import android.app.Activity;
import android.content.Context;

import standin.StandInFullScreenAd;

public class InterstitialAd extends BaseAd {
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId);
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * The adMarkup argument is ignored here, while the real Vungle SDK uses it as the bid payload
     * for bidding placements.
     */
    public void load(String adMarkup) {
        StandInFullScreenAd.post(new Runnable() {
            @Override
            public void run() {
                if (!VungleAds.isInitialized()) {
                    listener.onAdFailedToLoad(InterstitialAd.this, new VungleError(6, "SDK not initialized"));
                } else if (placementId == null || placementId.isEmpty()) {
                    listener.onAdFailedToLoad(InterstitialAd.this, new VungleError(210, "no fill"));
                } else {
                    loaded = true;
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean canPlayAd() {
        return loaded;
    }

    public void play(Context playContext) {
        if (!loaded || !(context instanceof Activity)) {
            listener.onAdFailedToPlay(this, new VungleError(304, "ad is not playable"));
            return;
        }
        loaded = false;
        StandInFullScreenAd.show((Activity) context, "Vungle " + placementId, new Runnable() {
            @Override
            public void run() {
                listener.onAdStart(InterstitialAd.this);
                listener.onAdImpression(InterstitialAd.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onAdEnd(InterstitialAd.this);
            }
        });
    }
}

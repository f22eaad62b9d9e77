/*
 * Stand-in for the LormeTix SDK: what its interstitial, rewarded and app-open ads share. A loaded
 * ad is valid until it is shown once; showing puts it in an AdScreen.
 */
package com.lormetix.adn.ads;

import android.app.Dialog;
import android.content.Context;

import com.lormetix.adn.managers.LormeTixAdSdk;

import java.util.function.Consumer;

public abstract class FullScreenAd implements LormeTixAd {
    public interface Listener {
        void onAdLoaded(LormeTixAd ad);

        void onAdFailed(LormeTixAdError error);

        void onAdClicked(LormeTixAd ad);

        void onAdImpression(LormeTixAd ad);

        void onAdDismissed(LormeTixAd ad);

        void onAdShowFailed(LormeTixAd ad, LormeTixAdError error);
    }

    protected final Context context;
    protected final String adUnitId;
    protected Listener listener;
    private boolean loaded;
    private boolean shown;

    protected FullScreenAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    protected void load(AdConfig config, Listener listener) {
        this.listener = listener;
        LormeTixAdSdk.getInstance().requestAd(context, adUnitId, new Runnable() {
            @Override
            public void run() {
                loaded = true;
                FullScreenAd.this.listener.onAdLoaded(FullScreenAd.this);
            }
        }, new Consumer<LormeTixAdError>() {
            @Override
            public void accept(LormeTixAdError error) {
                FullScreenAd.this.listener.onAdFailed(error);
            }
        });
    }

    public boolean isValid() {
        return loaded && !shown;
    }

    public void showAd() {
        shown = true;
        Dialog screen = AdScreen.open(context, getClass().getSimpleName() + " " + adUnitId, new Runnable() {
            @Override
            public void run() {
                listener.onAdImpression(FullScreenAd.this);
                onShown();
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onAdClicked(FullScreenAd.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onAdDismissed(FullScreenAd.this);
            }
        });
        if (screen == null) {
            listener.onAdShowFailed(this, new LormeTixAdError(LormeTixAdError.SHOW_ERROR, "No Activity to show the ad in"));
        }
    }

    /** Called after the impression; rewarded ads hand out the reward here. */
    protected void onShown() {
    }
}

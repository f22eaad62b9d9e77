/*
 * Stand-in for the LormeTix SDK: a native ad. A filled ad carries text assets naming its ad unit;
 * registering its view records the impression, and each clickable view reports a click.
 */
package com.lormetix.adn.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.managers.LormeTixAdSdk;

import java.util.List;
import java.util.function.Consumer;

public class NativeAd implements LormeTixAd {
    private final Context context;
    private final String adUnitId;
    private NativeAdListener listener;
    private boolean loaded;
    private boolean impressionReported;
    private View adChoicesView;

    public NativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdConfig config, NativeAdListener listener) {
        this.listener = listener;
        LormeTixAdSdk.getInstance().requestAd(context, adUnitId, new Runnable() {
            @Override
            public void run() {
                loaded = true;
                NativeAd.this.listener.onAdLoaded(NativeAd.this);
            }
        }, new Consumer<LormeTixAdError>() {
            @Override
            public void accept(LormeTixAdError error) {
                NativeAd.this.listener.onAdFailed(error);
            }
        });
    }

    public String getHeadline() {
        return loaded ? "LormeTix ad " + adUnitId : null;
    }

    public String getBody() {
        return loaded ? "Native ad of unit " + adUnitId : null;
    }

    public String getCallToAction() {
        return loaded ? "Open" : null;
    }

    public Image getIcon() {
        return loaded ? new Image("lormetix://ad/" + adUnitId + "/icon") : null;
    }

    public MediaContent getMediaContent() {
        return loaded ? new MediaContent() : null;
    }

    public View getAdChoicesView() {
        if (loaded && adChoicesView == null) {
            TextView view = new TextView(context);
            view.setText("AdChoices");
            adChoicesView = view;
        }
        return adChoicesView;
    }

    public void registerViewForInteraction(NativeAdView adView, List<View> clickableViews) {
        for (View view : clickableViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClicked(NativeAd.this);
                }
            });
        }
        if (!impressionReported) {
            impressionReported = true;
            listener.onAdImpression(this);
        }
    }
}

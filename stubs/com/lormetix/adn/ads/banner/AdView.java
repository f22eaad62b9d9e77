/*
 * Stand-in for the LormeTix SDK: a banner view. A loaded banner shows its ad text; its impression
 * comes when it is in a window; a tap is a click that opens the landing page (an AdScreen), and
 * closing that page is the dismissal.
 */
package com.lormetix.adn.ads.banner;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.AdScreen;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.managers.LormeTixAdSdk;

import java.util.function.Consumer;

public class AdView extends FrameLayout implements LormeTixAd {
    private final String adUnitId;
    private BannerAdListener listener;
    private boolean loaded;
    private boolean impressionReported;

    public AdView(Context context, String adUnitId) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdConfig config) {
        LormeTixAdSdk.getInstance().requestAd(getContext(), adUnitId, new Runnable() {
            @Override
            public void run() {
                loaded = true;
                TextView content = new TextView(getContext());
                content.setText("LormeTix banner " + adUnitId);
                addView(content);
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLandingPage();
                    }
                });
                listener.onAdLoaded(AdView.this);
                reportImpressionIfShown();
            }
        }, new Consumer<LormeTixAdError>() {
            @Override
            public void accept(LormeTixAdError error) {
                listener.onAdFailed(error);
            }
        });
    }

    private void openLandingPage() {
        listener.onAdClicked(this);
        AdScreen.open(getContext(), "Landing page " + adUnitId, new Runnable() {
            @Override
            public void run() {
            }
        }, new Runnable() {
            @Override
            public void run() {
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onAdDismissed(AdView.this);
            }
        });
    }

    private void reportImpressionIfShown() {
        if (loaded && !impressionReported && isAttachedToWindow()) {
            impressionReported = true;
            listener.onAdImpression(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpressionIfShown();
    }
}

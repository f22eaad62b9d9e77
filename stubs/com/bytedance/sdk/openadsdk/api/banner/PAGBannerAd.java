/*
 * Stand-in for a Pangle banner: a slot id fills after a successful init (else error 20001 /
 * 40006). Its view is a coloured box naming the slot; showing it reports onAdShowed and a tap
 * onAdClicked. Callbacks on the main looper.
 */
package com.bytedance.sdk.openadsdk.api.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

import standin.StandInFullScreenAd;

public class PAGBannerAd {
    private final String slotId;
    private final PAGBannerSize size;
    private PAGBannerAdInteractionListener listener;
    private View view;

    private PAGBannerAd(String slotId, PAGBannerSize size) {
        this.slotId = slotId;
        this.size = size;
    }

    /**
     * Answers offline: any non-empty slot fills, while Pangle fetches the ad from its servers and
     * may not fill.
     */
    public static void loadAd(final String slotId, final PAGBannerRequest request, final PAGBannerAdLoadListener listener) {
        StandInFullScreenAd.post(new Runnable() {
            @Override
            public void run() {
                if (!PAGSdk.isInitSuccess()) {
                    listener.onError(40006, "sdk not initialized");
                } else if (slotId == null || slotId.isEmpty()) {
                    listener.onError(20001, "no fill");
                } else {
                    listener.onAdLoaded(new PAGBannerAd(slotId, request.getSize()));
                }
            }
        });
    }

    public void setAdInteractionListener(PAGBannerAdInteractionListener listener) {
        this.listener = listener;
    }

    public View getBannerView() {
        if (view == null) {
            view = createView(PAGSdk.getContext());
        }
        return view;
    }

    private View createView(Context context) {
        TextView text = new TextView(context);
        text.setText("Pangle banner " + slotId + " " + size.getWidth() + "x" + size.getHeight());
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(Color.rgb(200, 60, 40));
        text.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) listener.onAdShowed();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked();
            }
        });
        return text;
    }
}

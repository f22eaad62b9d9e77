/*
 * Stand-in for Google Mobile Ads: a banner view. A load completes on the main looper; a fill
 * shows a plain placeholder (its ad unit id, white on blue) and is followed by the impression and
 * its paid event.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class BaseAdView extends ViewGroup {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    protected BaseAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Unlike the SDK, which throws IllegalStateException when the ad size or ad unit id is unset,
     * this loads anyway and ignores the request.
     */
    public void loadAd(AdRequest request) {
        StandInAds.load(adUnitId, new StandInAds.LoadResult() {
            @Override
            public void onLoaded(ResponseInfo info) {
                if (destroyed) {
                    return;
                }
                responseInfo = info;
                TextView placeholder = new TextView(getContext());
                placeholder.setText(adUnitId);
                placeholder.setTextColor(Color.WHITE);
                placeholder.setBackgroundColor(Color.rgb(0x1E, 0x5A, 0xC8));
                placeholder.setGravity(Gravity.CENTER);
                removeAllViews();
                addView(placeholder);
                if (adListener != null) {
                    adListener.onAdLoaded();
                    // Sent right after the load here; the SDK reports an impression only when the
                    // ad is seen.
                    adListener.onAdImpression();
                }
                StandInAds.paidEvent(onPaidEventListener);
            }

            @Override
            public void onFailed(LoadAdError error) {
                if (!destroyed && adListener != null) {
                    adListener.onAdFailedToLoad(error);
                }
            }
        });
    }

    /**
     * Does nothing here, while the SDK's pause halts the view's extra processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = resolveSize(adSize.getWidthInPixels(getContext()), widthMeasureSpec);
        int height = resolveSize(adSize.getHeightInPixels(getContext()), heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, right - left, bottom - top);
        }
    }
}

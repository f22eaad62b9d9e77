/*
 * Stand-in for Google Mobile Ads: a loaded native ad and its assets. The impression (and its
 * paid event) is recorded when a NativeAdView first takes the ad.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;

import java.util.Collections;
import java.util.List;

public class NativeAd {
    private final String adUnitId;
    private final AdListener adListener;
    private final ResponseInfo responseInfo;
    private final Image icon = new StandInImage(Color.BLUE);
    private final Image image = new StandInImage(Color.DKGRAY);
    private final MediaContent mediaContent = new MediaContent(image.getDrawable());
    private OnPaidEventListener onPaidEventListener;
    private boolean impressionRecorded;
    private boolean destroyed;

    /** Made by AdLoader for a filled request. */
    public NativeAd(String adUnitId, AdListener adListener, ResponseInfo responseInfo) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
        this.responseInfo = responseInfo;
    }

    /**
     * Every text asset, the star rating and both images are fixed or built from the ad unit id,
     * whereas the real ad returns what was served.
     */
    public String getHeadline() {
        return "Ad " + adUnitId;
    }

    public String getBody() {
        return "An ad served for " + adUnitId;
    }

    public String getCallToAction() {
        return "Install";
    }

    public String getAdvertiser() {
        return "Stand-in advertiser";
    }

    public String getStore() {
        return "Google Play";
    }

    public String getPrice() {
        return "Free";
    }

    public Double getStarRating() {
        return 4.5;
    }

    public Image getIcon() {
        return icon;
    }

    public List<Image> getImages() {
        return Collections.singletonList(image);
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public void destroy() {
        destroyed = true;
    }

    /**
     * This runs on the first setNativeAd of a NativeAdView, not when the ad becomes visible as in
     * the real SDK, and it fires at most once per ad.
     */
    void recordImpression() {
        if (impressionRecorded || destroyed) {
            return;
        }
        impressionRecorded = true;
        StandInAds.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdImpression();
                }
                StandInAds.paidEvent(onPaidEventListener);
            }
        });
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();

        public abstract double getScale();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    /** A solid-colour image asset. */
    private static final class StandInImage extends Image {
        private final Drawable drawable;

        StandInImage(int color) {
            this.drawable = new ColorDrawable(color);
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }

        @Override
        public Uri getUri() {
            return Uri.EMPTY;
        }

        @Override
        public double getScale() {
            return 1.0;
        }
    }
}

/*
 * Loads one LormeTix native ad for a GMA mediation request. loadAd fails at once when there is no
 * ad unit id; otherwise it creates a NativeAd and registers this object as its listener. On load,
 * the NativeAd is wrapped in LormeTixNativeAdMapper and the callback that GMA returns is stored.
 * Clicks and impressions are forwarded through that callback only after it is set.
 */
package com.google.ads.mediation.lormetix;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.ads.nativead.NativeAd;
import com.lormetix.adn.ads.nativead.NativeAdListener;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.NativeAdMapper;

/**
 * Custom Event loader for LormeTix native ads.
 */
public class LormeTixNativeCustomEventLoader implements NativeAdListener {

    private static final String TAG = "NativeCustomEvent";

    private final MediationNativeAdConfiguration configuration;
    private final MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback> loadCallback;
    private final String adUnitId;

    private NativeAd nativeAd;
    /**
     * Null until onAdLoaded, so clicks or impressions reported before then are dropped.
     */
    private MediationNativeAdCallback callback;

    public LormeTixNativeCustomEventLoader(
            @NonNull MediationNativeAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback> loadCallback) {
        this.configuration = configuration;
        this.loadCallback = loadCallback;
        // Parsed once, at construction; a null result is handled in loadAd.
        this.adUnitId = LormeTixCustomEvent.parseAdUnitId(configuration);
    }

    public void loadAd() {
        Log.i(TAG, "Loading native ad");
        // A null id reports error 101 through the load callback, and no SDK ad is created.
        if (adUnitId == null) {
            loadCallback.onFailure(LormeTixCustomEventError.createCustomEventNoAdIdError());
            return;
        }
        Log.d(TAG, "Ad unit ID: " + adUnitId);

        Context context = configuration.getContext();
        // Kept in a field because onAdLoaded wraps this instance, not the ad argument it receives.
        nativeAd = new NativeAd(context, adUnitId);
        AdConfig adConfig = LormeTixCustomEvent.buildCommonAdConfig(configuration).build();
        Log.i(TAG, "Requesting native ad");
        nativeAd.loadAd(adConfig, this);
    }

    @Override
    public void onAdLoaded(LormeTixAd ad) {
        Log.d(TAG, "Native ad loaded successfully");
        // Stores the callback that GMA returns for this ad; later click and impression events are
        // sent through it.
        callback = loadCallback.onSuccess(new LormeTixNativeAdMapper(configuration.getContext(), nativeAd));
    }

    @Override
    public void onAdFailed(LormeTixAdError error) {
        Log.e(TAG, "Native ad failed to load: " + error);
        // A null SDK error becomes the adapter's unknown-error code 103.
        loadCallback.onFailure(LormeTixCustomEventError.createLormeTixSdkError(error));
    }

    @Override
    public void onAdClicked(LormeTixAd ad) {
        Log.d(TAG, "Native ad clicked");
        if (callback != null) {
            callback.reportAdClicked();
        }
    }

    @Override
    public void onAdImpression(LormeTixAd ad) {
        Log.d(TAG, "Native ad impression recorded");
        if (callback != null) {
            callback.reportAdImpression();
        }
    }
}

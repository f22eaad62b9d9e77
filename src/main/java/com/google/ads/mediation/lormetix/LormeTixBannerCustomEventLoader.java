/*
 * Loads a LormeTix banner for the Google Mobile Ads mediation framework and exposes it as a view.
 * loadAd checks the ad unit id parsed in the constructor, creates an AdView, registers this object
 * as its listener and requests an ad. On onAdLoaded this object is handed to the load callback.
 * The returned MediationBannerAdCallback then carries later click, impression and dismiss events;
 * events that arrive earlier are only logged.
 */
package com.google.ads.mediation.lormetix;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.ads.banner.AdView;
import com.lormetix.adn.ads.banner.BannerAdListener;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

/**
 * Custom Event loader for LormeTix banner ads.
 */
public class LormeTixBannerCustomEventLoader implements MediationBannerAd, BannerAdListener {

    private static final String TAG = "BannerCustomEvent";

    private final MediationBannerAdConfiguration configuration;
    private final MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> loadCallback;
    /**
     * Null when the server parameter JSON is missing or unparsable, or lacks ad_unit_id.
     */
    private final String adUnitId;

    private AdView adView;
    /**
     * Set by onAdLoaded; the event handlers skip reporting while it is null.
     */
    private MediationBannerAdCallback callback;

    public LormeTixBannerCustomEventLoader(
            @NonNull MediationBannerAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> loadCallback) {
        this.configuration = configuration;
        this.loadCallback = loadCallback;
        this.adUnitId = LormeTixCustomEvent.parseAdUnitId(configuration);
    }

    // ==============================================================================================
    // MediationBannerAd implementation
    // ==============================================================================================

    @NonNull
    @Override
    public View getView() {
        // Returns the AdView built in loadAd, which stays null until loadAd gets past the ad unit
        // id check.
        return adView;
    }

    public void loadAd() {
        Log.i(TAG, "Loading banner ad");
        if (adUnitId == null) {
            loadCallback.onFailure(LormeTixCustomEventError.createCustomEventNoAdIdError());
            return;
        }
        Log.d(TAG, "Ad unit ID: " + adUnitId);

        Context context = configuration.getContext();
        adView = new AdView(context, adUnitId);
        // The listener is attached before the request so that the load result reaches this object.
        adView.setListener(this);

        AdConfig adConfig = LormeTixCustomEvent.buildCommonAdConfig(configuration).build();
        Log.i(TAG, "Requesting banner ad");
        adView.loadAd(adConfig);
    }

    // ==============================================================================================
    // BannerAdListener implementation
    // ==============================================================================================

    @Override
    public void onAdClicked(LormeTixAd ad) {
        Log.d(TAG, "Banner ad clicked");
        if (callback != null) {
            // A click is reported as three events in order: a click, an open, and leaving the
            // application.
            callback.reportAdClicked();
            callback.onAdOpened();
            callback.onAdLeftApplication();
        }
    }

    @Override
    public void onAdDismissed(LormeTixAd ad) {
        Log.d(TAG, "Banner ad dismissed");
        if (callback != null) {
            callback.onAdClosed();
        }
    }

    @Override
    public void onAdFailed(LormeTixAdError error) {
        Log.e(TAG, "Banner ad failed to load: " + error);
        // A load failure goes to the load callback, because no ad callback exists yet.
        loadCallback.onFailure(LormeTixCustomEventError.createLormeTixSdkError(error));
    }

    @Override
    public void onAdImpression(LormeTixAd ad) {
        Log.d(TAG, "Banner ad impression recorded");
        if (callback != null) {
            callback.reportAdImpression();
        }
    }

    @Override
    public void onAdLoaded(LormeTixAd ad) {
        Log.d(TAG, "Banner ad loaded successfully");
        // onSuccess registers this object as the banner and returns the callback that the other
        // handlers use.
        callback = loadCallback.onSuccess(this);
    }
}

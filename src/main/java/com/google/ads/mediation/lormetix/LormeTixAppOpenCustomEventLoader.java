/*
 * Loads and shows a LormeTix app open ad for the Google Mobile Ads mediation framework. loadAd
 * checks the ad unit id parsed in the constructor, creates an AppOpenAd and requests it with this
 * object as the listener. When onAdLoaded fires, this object goes to the load callback's
 * onSuccess, and the returned MediationAppOpenAdCallback is kept. Later click, impression, dismiss
 * and show-failure events are forwarded through that callback; events that arrive before it exists
 * are only logged.
 */
package com.google.ads.mediation.lormetix;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.ads.appopen.AppOpenAd;
import com.lormetix.adn.ads.appopen.AppOpenAdListener;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAd;
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration;

/**
 * Custom Event loader for LormeTix app open ads.
 */
public class LormeTixAppOpenCustomEventLoader implements MediationAppOpenAd, AppOpenAdListener {

    /**
     * Each instance serves one load: the fields below track a single LormeTix ad and its mediation
     * callbacks.
     */
    private static final String TAG = "AppOpenCustomEvent";

    private final MediationAppOpenAdConfiguration configuration;
    private final MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback> loadCallback;
    /**
     * Null when the server parameter JSON is missing or unparsable, or has no ad_unit_id; loadAd
     * then fails at once.
     */
    private final String adUnitId;

    /**
     * Created in loadAd; it stays null if loadAd returned early, which makes showAd treat the ad
     * as unavailable.
     */
    private AppOpenAd appOpenAd;
    /**
     * Set only by onAdLoaded from onSuccess; the handlers that forward events check it for null
     * first.
     */
    private MediationAppOpenAdCallback callback;

    public LormeTixAppOpenCustomEventLoader(
            @NonNull MediationAppOpenAdConfiguration configuration,
            @NonNull MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback> loadCallback) {
        this.configuration = configuration;
        this.loadCallback = loadCallback;
        this.adUnitId = LormeTixCustomEvent.parseAdUnitId(configuration);
    }

    public void loadAd() {
        Log.i(TAG, "Loading app open ad");
        // A missing id is reported as a load failure without creating any SDK object.
        if (adUnitId == null) {
            loadCallback.onFailure(LormeTixCustomEventError.createCustomEventNoAdIdError());
            return;
        }
        Log.d(TAG, "Ad unit ID: " + adUnitId);

        Context context = configuration.getContext();
        appOpenAd = new AppOpenAd(context, adUnitId);

        // The shared builder sets mute state and the mediation tracing ids; nothing
        // app-open-specific is added before build().
        AdConfig adConfig = LormeTixCustomEvent.buildCommonAdConfig(configuration).build();
        Log.i(TAG, "Requesting app open ad");
        appOpenAd.loadAd(adConfig, this);
    }

    // ==============================================================================================
    // AppOpenAdListener implementation
    // ==============================================================================================

    @Override
    public void onAdClicked(LormeTixAd ad) {
        Log.d(TAG, "App open ad clicked");
        if (callback != null) {
            callback.reportAdClicked();
        }
    }

    @Override
    public void onAdDismissed(LormeTixAd ad) {
        Log.d(TAG, "App open ad dismissed");
        if (callback != null) {
            callback.onAdClosed();
        }
    }

    @Override
    public void onAdFailed(LormeTixAdError error) {
        Log.e(TAG, "App open ad failed to load: " + error);
        // Load failures go to the load callback, because no ad callback exists before a successful
        // load.
        loadCallback.onFailure(LormeTixCustomEventError.createLormeTixSdkError(error));
    }

    @Override
    public void onAdImpression(LormeTixAd ad) {
        Log.d(TAG, "App open ad impression recorded");
        if (callback != null) {
            // The open event is sent with the impression, so the framework sees the ad as opened
            // once the impression is recorded.
            callback.reportAdImpression();
            callback.onAdOpened();
        }
    }

    @Override
    public void onAdLoaded(LormeTixAd ad) {
        Log.d(TAG, "App open ad loaded successfully");
        // onSuccess registers this object as the MediationAppOpenAd and returns the callback that
        // later events use.
        callback = loadCallback.onSuccess(this);
    }

    @Override
    public void onAdShowFailed(LormeTixAd ad, LormeTixAdError error) {
        Log.e(TAG, "App open ad failed to show: " + error);
        if (callback != null) {
            callback.onAdFailedToShow(LormeTixCustomEventError.createLormeTixSdkError(error));
        }
    }

    // ==============================================================================================
    // MediationAppOpenAd implementation
    // ==============================================================================================

    @Override
    public void showAd(@NonNull Context context) {
        Log.d(TAG, "Showing app open ad");
        // The ad is shown only when an ad object exists and the SDK reports it valid; otherwise a
        // not-available error goes to the ad callback, if one has been set.
        if (appOpenAd != null && appOpenAd.isValid()) {
            appOpenAd.showAd();
        } else {
            if (callback != null) {
                callback.onAdFailedToShow(LormeTixCustomEventError.createCustomEventAdNotAvailableError());
            }
        }
    }
}

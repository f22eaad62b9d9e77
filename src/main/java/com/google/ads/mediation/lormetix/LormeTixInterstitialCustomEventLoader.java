/*
 * Bridges a LormeTix interstitial ad to the GMA mediation SDK by translating between their
 * callbacks. The constructor keeps the configuration and load callback and resolves the ad unit
 * ID. loadAd() then creates the LormeTix ad and registers this object as its listener. When
 * LormeTix reports a load, onSuccess() hands back the GMA lifecycle callback; later click,
 * impression, dismiss and show-failure events are forwarded to it, while a load failure goes to
 * the load callback. showAd() only works after a successful load and otherwise reports the ad as
 * unavailable.
 */
package com.google.ads.mediation.lormetix;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.ads.interstitial.InterstitialAd;
import com.lormetix.adn.ads.interstitial.InterstitialAdListener;
import com.google.android.gms.ads.mediation.MediationAdCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;

/**
 * LormeTix 插屏广告的自定义事件加载器。
 *
 * <p>实现 {@link MediationInterstitialAd} 和 {@link InterstitialAdListener}。</p>
 */
public class LormeTixInterstitialCustomEventLoader implements MediationInterstitialAd, InterstitialAdListener {
    
    /** GMA SDK 提供的广告加载回调。 */
    private final MediationAdLoadCallback loadCallback;
    
    /** GMA SDK 提供的广告配置。 */
    private final MediationInterstitialAdConfiguration adConfiguration;
    
    /** LormeTix 提供的插屏广告实例。 */
    private InterstitialAd interstitialAd;
    
    /** GMA SDK 提供的广告生命周期回调。 */
    private MediationInterstitialAdCallback adCallback;
    
    /** LormeTix 广告位 ID。 */
    private final String adUnitId;

    /**
     * 构造函数。
     *
     * @param adConfiguration 插屏广告配置。
     * @param loadCallback 广告加载的回调。
     */
    public LormeTixInterstitialCustomEventLoader(
            @NonNull MediationInterstitialAdConfiguration adConfiguration,
            @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
                    loadCallback) {
        this.adConfiguration = adConfiguration;
        this.loadCallback = loadCallback;
        // Parsed once here; a null result makes loadAd() report a missing-ID failure without
        // creating an LormeTix ad.
        this.adUnitId = LormeTixCustomEvent.parseAdUnitId(adConfiguration);
    }

    /**
     * 发送插屏广告请求。
     */
    public void loadAd() {
        Log.i("InterstitialCustomEvent", "Loading interstitial ad");
        
        // Returning here leaves interstitialAd null, so a later showAd() takes the not-available
        // branch.
        if (adUnitId == null) {
            Log.e("InterstitialCustomEvent", "loadAd() failed: ad unit ID (ad_unit_id) is empty or missing");
            loadCallback.onFailure(LormeTixCustomEventError.createCustomEventNoAdIdError());
            return;
        }
        Log.d("InterstitialCustomEvent", "Ad unit ID: " + adUnitId);

        Context context = adConfiguration.getContext();
        // Each loadAd() call builds a new LormeTix instance, replacing any earlier one held in the
        // field.
        interstitialAd = new InterstitialAd(context, adUnitId);
        // Request settings come from the shared builder in LormeTixCustomEvent, so interstitial
        // and rewarded requests are configured the same way.
        AdConfig adRequest = LormeTixCustomEvent.buildCommonAdConfig(adConfiguration).build();
        Log.i("InterstitialCustomEvent", "Requesting interstitial ad");
        // Passing this routes the asynchronous result to onAdLoaded() or onAdFailed() below.
        interstitialAd.loadAd(adRequest, this);
    }

    // LormeTix InterstitialAdListener 实现。
    
    /** 插屏广告被点击。 */
    @Override
    public void onAdClicked(LormeTixAd ad) {
        Log.i("InterstitialCustomEvent", "onAdClicked() | ad=" + ad);
        // adCallback is set only in onAdLoaded(), so any event that arrives before a successful
        // load is dropped instead of causing a NullPointerException.
        if (adCallback != null) {
            adCallback.reportAdClicked();
        }
    }

    /** 插屏广告被关闭。 */
    @Override
    public void onAdDismissed(LormeTixAd ad) {
        Log.i("InterstitialCustomEvent", "onAdDismissed() | ad=" + ad);
        if (adCallback != null) {
            adCallback.onAdClosed();
        }
    }

    /** 插屏广告加载失败。 */
    @Override
    public void onAdFailed(LormeTixAdError error) {
        // error may be null; the log then shows "null", and the same value is still passed to
        // createLormeTixSdkError().
        String errorMsg = error != null ? error.getErrorMsg() : "null";
        String errorCode = error != null ? String.valueOf(error.getErrorCode()) : "null";
        Log.e("InterstitialCustomEvent", "onAdFailed() | code=" + errorCode + " | message=" + errorMsg);
        // A load failure goes to loadCallback rather than adCallback, because no lifecycle
        // callback exists until onSuccess() has run.
        loadCallback.onFailure(LormeTixCustomEventError.createLormeTixSdkError(error));
    }

    /** 插屏广告展示。 */
    @Override
    public void onAdImpression(LormeTixAd ad) {
        Log.i("InterstitialCustomEvent", "onAdImpression() | ad=" + ad);
        if (adCallback != null) {
            // The single LormeTix impression event also serves as the ad opening, so it is reported
            // first and opened follows.
            adCallback.reportAdImpression();
            adCallback.onAdOpened();
        }
    }

    /**
     * 插屏广告加载成功。
     *
     * <p>通过 onSuccess() 获取广告生命周期回调。</p>
     */
    @Override
    public void onAdLoaded(LormeTixAd ad) {
        Log.i("InterstitialCustomEvent", "onAdLoaded() | ad=" + ad);
        // onSuccess() gives this object to GMA and returns the lifecycle callback that every later
        // event needs. The cast is required because loadCallback is declared without type
        // arguments.
        adCallback = (MediationInterstitialAdCallback) loadCallback.onSuccess(this);
    }

    /** 插屏广告显示失败。 */
    @Override
    public void onAdShowFailed(LormeTixAd ad, LormeTixAdError error) {
        String errorMsg = error != null ? error.getErrorMsg() : "null";
        String errorCode = error != null ? String.valueOf(error.getErrorCode()) : "null";
        Log.e("InterstitialCustomEvent", "onAdShowFailed() | code=" + errorCode + " | message=" + errorMsg);
        // A show failure can only be reported once a lifecycle callback exists, meaning after a
        // successful load.
        if (adCallback != null) {
            adCallback.onAdFailedToShow(LormeTixCustomEventError.createLormeTixSdkError(error));
        }
    }

    // GMA SDK MediationInterstitialAd 实现。
    
    /**
     * 展示插屏广告。
     *
     * @param context 展示插屏广告的 Context。
     */
    @Override
    public void showAd(@NonNull Context context) {
        // The ad counts as ready only if loadAd() created an instance and LormeTix still reports
        // it valid.
        boolean adReady = interstitialAd != null && interstitialAd.isValid();
        Log.i("InterstitialCustomEvent", "showAd() called | adReady=" + adReady 
                + " | context.class=" + context.getClass().getName() + " | context=" + context);
        if (adReady) {
            interstitialAd.showAd();
        } else {
            Log.e("InterstitialCustomEvent", "showAd() failed: ad is null or not valid");
            if (adCallback != null) {
                // This is the adapter's own not-available error, which is distinct from the
                // wrapped LormeTix SDK error used in onAdShowFailed().
                adCallback.onAdFailedToShow(LormeTixCustomEventError.createCustomEventAdNotAvailableError());
            }
        }
    }
}

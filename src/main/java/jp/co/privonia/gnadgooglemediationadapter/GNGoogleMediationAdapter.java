/*
 * Connects the ad SDK to Google Mobile Ads mediation as an Adapter: it reports fixed version
 * numbers, reports initialization success at once, and serves banner, interstitial and rewarded
 * loads. Each load builds a loader object holding the configuration and callback, then reads the
 * "parameter" server parameter as the app ID. An empty ID fails the load with error code 100;
 * otherwise the matching SDK ad object is created, the loader is registered as its listener and
 * loading starts. No state is shared between calls; each load gets its own loader.
 */
package jp.co.privonia.gnadgooglemediationadapter;

import rewarded.RewardedAdLoader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import banner.BannerAdLoader;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.VersionInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import java.util.List;

import jp.co.privonia.gnadsdk.banner.GNAdSize;
import jp.co.privonia.gnadsdk.banner.GNAdView;
import jp.co.privonia.gnadsdk.fullscreeninterstitial.GNSFullscreenInterstitialAd;
import jp.co.privonia.gnadsdk.rewardvideo.GNSRewardVideoAd;

import interstitial.InterstitialAdLoader;

/**
 * This is adapter class for Genieee SDK
 */
public class GNGoogleMediationAdapter extends Adapter {

    @Override
    @NonNull
    public VersionInfo getSDKVersionInfo() {

        String versionString = "25.2.0.1";
        // The dot is escaped because split takes a regular expression, where an unescaped "."
        // would match every character and leave no segments.
        String[] splits = versionString.split("\\.");

        int major = Integer.parseInt(splits[0]);
        int minor = Integer.parseInt(splits[1]);
        int micro = Integer.parseInt(splits[2]);

        return new VersionInfo(major, minor, micro);
    }

    /**
     * Uses the same string and parsing as getSDKVersionInfo, so both methods report 25.2.0.
     */
    @Override
    @NonNull
    public VersionInfo getVersionInfo() {
        // 広告ネットワークアダプタのバージョン
        String versionString = "25.2.0.1";

        String[] splits = versionString.split("\\.");

        int major = Integer.parseInt(splits[0]);
        int minor = Integer.parseInt(splits[1]);
        int micro = Integer.parseInt(splits[2]);

        return new VersionInfo(major, minor, micro);
    }

    /**
     * The configurations list is not read and no SDK setup is done here, so success is reported
     * whatever the configurations contain.
     */
    @Override
    public void initialize(@NonNull Context context,
                           @NonNull InitializationCompleteCallback initializationCompleteCallback,
                           @NonNull List<MediationConfiguration> configurations) {
        Log.i("PrivoniaGoogleMediation", "initialize");

        initializationCompleteCallback.onInitializationSucceeded();
        // AdMobからこのメソッドが呼ばれたら、直ちに「成功」で返す。
    }

    /**
     * The loader is built before the null check, so it exists even when the load is abandoned; the
     * log line concatenates both arguments.
     */
    @Override
    public void loadBannerAd(@NonNull MediationBannerAdConfiguration mediationBannerAdConfiguration, @NonNull MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        BannerAdLoader bannerLoader = new BannerAdLoader(mediationBannerAdConfiguration, mediationAdLoadCallback);
        Log.i("BannerAdLoader", "load banner admanager view: " + mediationBannerAdConfiguration + " : " + mediationAdLoadCallback);
        // When either argument is null the method only logs, and no callback is ever invoked.
        if (null != mediationBannerAdConfiguration && null != mediationAdLoadCallback) {

            // サーバーパラメータからアプリIDを取得する。
            Bundle bundle = mediationBannerAdConfiguration.getServerParameters();
            // getString gives null when the key is absent, and TextUtils.isEmpty treats both null
            // and "" as empty, so either case takes the failure branch.
            final String appId = bundle.getString("parameter");

            if (TextUtils.isEmpty(appId)) {
                // Fails through onFailure with error code 100, and no ad view is created.
                AdError error = new AdError(100, "Ad unit id is empty", "jp.co.privonia.gnadmobadmanageradapter.GNAdModAdManagerAdapter");
                mediationAdLoadCallback.onFailure(error);
            } else {
                // ロード先（zoneId）をコードにセットせず、serverParameterなどから取得して動的に渡す様にする
                Context context = mediationBannerAdConfiguration.getContext();
                // Uses the custom size so the width and height on the next line come from the
                // AdSize requested by the mediation configuration.
                bannerLoader.adView = new GNAdView(context, GNAdSize.GNAdSizeCustom);
                bannerLoader.adView.showBannerWithSize(mediationBannerAdConfiguration.getAdSize().getWidth(), mediationBannerAdConfiguration.getAdSize().getHeight());
                bannerLoader.adView.setAppId(appId);
                // The loader is registered as the listener before the ad loop starts, so it is in
                // place when loading begins.
                bannerLoader.adView.setListener(bannerLoader);
                bannerLoader.adView.startAdLoop();
            }
        } else {
            Log.e("BannerAdLoader", "Mediation configuration or mediation callback must not be null");
        }
    }

    @Override
    public void loadInterstitialAd(@NonNull MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, @NonNull MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        InterstitialAdLoader interstitialAdLoader = new InterstitialAdLoader(mediationInterstitialAdConfiguration, mediationAdLoadCallback);
        Log.i("InterstitialAdLoader", "loadInterstitialAd");

        // Checks the configuration and callback stored on the loader rather than the method
        // arguments.
        if (interstitialAdLoader.adConfiguration != null && interstitialAdLoader.loadCallback != null) {
            Bundle serverParameters = interstitialAdLoader.adConfiguration.getServerParameters();
            // Same app ID rule as the banner path: a missing or empty "parameter" value fails with
            // code 100.
            String appId = serverParameters.getString("parameter");
            if (TextUtils.isEmpty(appId)) {
                AdError error = new AdError(100, "Ad unit id is empty", "jp.co.privonia.gnadmobadmanageradapter.GNAdModAdManagerAdapter");
                interstitialAdLoader.loadCallback.onFailure(error);
            } else {
                Context context = interstitialAdLoader.adConfiguration.getContext();
                // The configuration's context is cast to Activity; a non-Activity context throws
                // ClassCastException here.
                interstitialAdLoader.interstitialAd = new GNSFullscreenInterstitialAd(appId, (Activity) context);
                // The listener is set before loadRequest so the loader is attached when the
                // request is issued.
                interstitialAdLoader.interstitialAd.setFullscreenInterstitialAdListener(interstitialAdLoader);
                interstitialAdLoader.interstitialAd.loadRequest();
            }
        } else {
            Log.e("InterstitialAdLoader", "Mediation configuration or mediation callback must not be null");
        }
    }

    @Override
    public void loadRewardedAd(@NonNull MediationRewardedAdConfiguration mediationRewardedAdConfiguration, @NonNull MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {

        RewardedAdLoader rewardedAdLoader = new RewardedAdLoader(mediationRewardedAdConfiguration, mediationAdLoadCallback);
        Log.i("GN#: RewardedAdLoader", "loadRewardedAd: " + rewardedAdLoader);
        // Null arguments only produce a log entry, as in the other two formats.
        if (null != mediationRewardedAdConfiguration && null != mediationAdLoadCallback) {
            Bundle bundle = mediationRewardedAdConfiguration.getServerParameters();
            final String appId = bundle.getString("parameter");
            if (TextUtils.isEmpty(appId)) {
                AdError error = new AdError(100, "Ad unit id is empty", "jp.co.privonia.gnadmobadmanageradapter.GNAdModAdManagerAdapter");
                mediationAdLoadCallback.onFailure(error);
            } else {
                Context context = mediationRewardedAdConfiguration.getContext();
                // Same Activity cast as the interstitial path; the rewarded ad object is stored on
                // the loader before it is registered as listener.
                rewardedAdLoader.rewardVideoAd = new GNSRewardVideoAd(appId, (Activity) context);
                rewardedAdLoader.rewardVideoAd.setRewardVideoAdListener(rewardedAdLoader);
                rewardedAdLoader.rewardVideoAd.loadRequest(false);
            }
        } else {
            Log.e("GN#: RewardedAdLoader", "Mediation configuration or mediation callback must not be null");
        }
    }
}

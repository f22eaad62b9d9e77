/*
 * Drives the LormeTix adapter through every Google Mobile Ads format in turn, in the way the SDK
 * itself would, using MediationHost to load the adapter and record callbacks. After one initialize
 * call, each format runs the same three steps. A Load is created and passed to the adapter as its
 * load callback. The adapter is then asked to load an ad with that format's configuration. Finally
 * the ad that await yields is handed to the matching show helper. Each format is loaded and shown
 * before the next one is requested, so the runs never overlap on host.activity.
 */
package com.google.ads.mediation.lormetix;

import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAppOpenAd;
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback;
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.NativeAdMapper;

import mediationhost.MediationHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Host example (not a test): plays GMA for the LormeTix adapter. It loads the adapter by class
 * name, initializes it, loads each format with the server parameters, shows it and prints every
 * callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LormeTixHostExample {

    /**
     * Builds the server-parameters Bundle that a mediation line would carry. For example,
     * unit("lt-banner") is built from {"ad_unit_id":"lt-banner"}. The id is spliced into the JSON
     * text unescaped, so it must hold no quote or backslash.
     */
    private static Bundle unit(String adUnitId) {
        return MediationHost.serverParameters("{\"ad_unit_id\":\"" + adUnitId + "\"}");
    }

    @Test
    public void run() throws Exception {
        MediationHost host = new MediationHost("LormeTix", "com.google.ads.mediation.lormetix.LormeTixCustomEvent", true);
        // Initialization runs once, before any load, with only an app_id in its parameters; the
        // per-format calls below carry only ad_unit_id.
        host.initialize(MediationHost.serverParameters("{\"app_id\":\"lormetix-demo-app\"}"));

        // The Load is typed by the ad and callback classes, so it can be passed straight to
        // loadBannerAd as the MediationAdLoadCallback, and await returns a MediationBannerAd.
        MediationHost.Load<MediationBannerAd, MediationBannerAdCallback> banner =
                host.load("banner", MediationBannerAdCallback.class);
        host.adapter.loadBannerAd(new MediationBannerAdConfiguration(host.activity, unit("lt-banner"), null,
                new AdSize(320, 50)), banner);
        host.showBanner(banner.await());

        MediationHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> interstitial =
                host.load("interstitial", MediationInterstitialAdCallback.class);
        host.adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(host.activity,
                unit("lt-interstitial"), null), interstitial);
        host.showFullScreen(interstitial.await());

        MediationHost.Load<MediationRewardedAd, MediationRewardedAdCallback> rewarded =
                host.load("rewarded", MediationRewardedAdCallback.class);
        host.adapter.loadRewardedAd(new MediationRewardedAdConfiguration(host.activity, unit("lt-rewarded"), null),
                rewarded);
        host.showFullScreen(rewarded.await());

        // Rewarded interstitial has no callback type of its own in Google Mobile Ads, so it reuses
        // the rewarded configuration and callback classes and goes through the same full-screen
        // show as the other formats.
        MediationHost.Load<MediationRewardedAd, MediationRewardedAdCallback> rewardedInterstitial =
                host.load("rewarded interstitial", MediationRewardedAdCallback.class);
        host.adapter.loadRewardedInterstitialAd(new MediationRewardedAdConfiguration(host.activity,
                unit("lt-rewarded-interstitial"), null), rewardedInterstitial);
        host.showFullScreen(rewardedInterstitial.await());

        MediationHost.Load<MediationAppOpenAd, MediationAppOpenAdCallback> appOpen =
                host.load("app open", MediationAppOpenAdCallback.class);
        host.adapter.loadAppOpenAd(new MediationAppOpenAdConfiguration(host.activity, unit("lt-app-open"), null),
                appOpen);
        host.showFullScreen(appOpen.await());

        MediationHost.Load<NativeAdMapper, MediationNativeAdCallback> nativeAd =
                host.load("native", MediationNativeAdCallback.class);
        host.adapter.loadNativeAdMapper(new MediationNativeAdConfiguration(host.activity, unit("lt-native"), null),
                nativeAd);
        // A native ad is not shown by calling the ad; the host is given the mapper together with
        // the headline and call-to-action that the adapter mapped into it.
        NativeAdMapper mapper = nativeAd.await();
        host.showNative(mapper, mapper.getHeadline(), mapper.getCallToAction());
    }
}

/*
 * Runs every ad format through the adapter once with printing on, producing a readable log of the
 * calls Google Mobile Ads would see rather than asserting anything. It configures one ad unit id
 * per server parameter in ConfigApiServer and publishes the server URL in a system property. It
 * then initializes the adapter and, for each format, loads with the matching parameter, awaits and
 * shows through MediationHost. The finally block clears the property and stops the server whether
 * or not a step throws.
 */
package net.soltalin.sdk.adapter;

import android.app.Application;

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
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;

import mediationhost.MediationHost;
import net.soltalin.configapi.ConfigApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Host example (not a test): plays GMA for the SoltaLin adapter against the config API stand-in
 * on 127.0.0.1. It loads the adapter by class name, initializes it, loads each format with the
 * server parameters, shows it and prints every callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoltaLinHostExample {

    @Test
    public void run() throws Exception {
        // put returns the server, so this chain registers six parameter-to-unit mappings before
        // anything loads.
        ConfigApiServer configApi = ConfigApiServer.start()
                .put("sl-banner", "ca-app-pub-1111/banner")
                .put("sl-interstitial", "ca-app-pub-1111/interstitial")
                .put("sl-rewarded", "ca-app-pub-1111/rewarded")
                .put("sl-rewarded-interstitial", "ca-app-pub-1111/rewarded-interstitial")
                .put("sl-native", "ca-app-pub-1111/native")
                .put("sl-app-open", "ca-app-pub-1111/app-open");
        // Set before MediationHost creates the adapter, the same order SoltaLinAdapterTest uses in
        // setUp.
        System.setProperty("soltalin.config.api.url", configApi.url());
        try {
            // true makes every recorded event print as "[<name>] <event>" as well as being logged.
            MediationHost host = new MediationHost("SoltaLin", "net.soltalin.sdk.adapter.SoltaLinAdapter", true);
            // Goes through record so the URL appears in the same printed log.
            host.record("config API stand-in at " + configApi.url());
            // Initialization receives a single configuration, the banner parameter.
            host.initialize(MediationHost.serverParameters("sl-banner"));

            MediationHost.Load<MediationBannerAd, MediationBannerAdCallback> banner =
                    host.load("banner", MediationBannerAdCallback.class);
            host.adapter.loadBannerAd(new MediationBannerAdConfiguration(host.activity,
                    MediationHost.serverParameters("sl-banner"), null, new AdSize(320, 50)), banner);
            // Each await runs the main looper for up to 10 s; a load that fails or times out
            // returns null, and the show call after it then throws, ending the run through
            // finally.
            host.showBanner(banner.await());

            MediationHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> interstitial =
                    host.load("interstitial", MediationInterstitialAdCallback.class);
            host.adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(host.activity,
                    MediationHost.serverParameters("sl-interstitial"), null), interstitial);
            host.showFullScreen(interstitial.await());

            MediationHost.Load<MediationRewardedAd, MediationRewardedAdCallback> rewarded =
                    host.load("rewarded", MediationRewardedAdCallback.class);
            host.adapter.loadRewardedAd(new MediationRewardedAdConfiguration(host.activity,
                    MediationHost.serverParameters("sl-rewarded"), null), rewarded);
            // Rewarded and rewarded interstitial share MediationRewardedAdCallback but use
            // distinct format labels, so their printed lines stay distinguishable.
            host.showFullScreen(rewarded.await());

            MediationHost.Load<MediationRewardedAd, MediationRewardedAdCallback> rewardedInterstitial =
                    host.load("rewarded interstitial", MediationRewardedAdCallback.class);
            host.adapter.loadRewardedInterstitialAd(new MediationRewardedAdConfiguration(host.activity,
                    MediationHost.serverParameters("sl-rewarded-interstitial"), null), rewardedInterstitial);
            host.showFullScreen(rewardedInterstitial.await());

            MediationHost.Load<UnifiedNativeAdMapper, MediationNativeAdCallback> nativeAd =
                    host.load("native", MediationNativeAdCallback.class);
            host.adapter.loadNativeAd(new MediationNativeAdConfiguration(host.activity,
                    MediationHost.serverParameters("sl-native"), null), nativeAd);
            // The mapper's own headline and call to action are passed back to showNative, so the
            // printed "shown" line reflects what the adapter mapped.
            UnifiedNativeAdMapper mapper = nativeAd.await();
            host.showNative(mapper, mapper.getHeadline(), mapper.getCallToAction());

            MediationHost.Load<MediationAppOpenAd, MediationAppOpenAdCallback> appOpen =
                    host.load("app open", MediationAppOpenAdCallback.class);
            host.adapter.loadAppOpenAd(new MediationAppOpenAdConfiguration(host.activity,
                    MediationHost.serverParameters("sl-app-open"), null), appOpen);
            // Formats run one after another on the same host and activity; the views added for the
            // banner and the native ad stay attached for the rest of the run.
            host.showFullScreen(appOpen.await());
        } finally {
            // Runs even if a load or show throws, so neither the property nor the server outlives
            // the run.
            System.clearProperty("soltalin.config.api.url");
            configApi.stop();
        }
    }
}

/*
 * Runs the adapter through each Google Mobile Ads format with MediationHost and checks the exact
 * callback sequence each format produces. setUp starts ConfigApiServer and publishes its URL in
 * the soltalin.config.api.url system property before the host creates the adapter. Each test maps
 * a server parameter to an ad unit id with configApi.put, loads with that parameter, awaits and
 * shows the ad, then compares eventsOf for its format label. tearDown resets
 * StandInAds.failNextLoads and the property and stops the server, so tests don't affect each
 * other.
 */
package net.soltalin.sdk.adapter;

import static mediationhost.MediationHost.list;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.VersionInfo;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SoltaLin adapter as GMA drives it, against the config API stand-in: one test per format
 * plus the error paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoltaLinAdapterTest {
    private ConfigApiServer configApi;
    private MediationHost host;

    @Before
    public void setUp() throws Exception {
        configApi = ConfigApiServer.start();
        System.setProperty("soltalin.config.api.url", configApi.url());
        // print false keeps test runs quiet; events are still recorded.
        host = new MediationHost("SoltaLin", "net.soltalin.sdk.adapter.SoltaLinAdapter", false);
    }

    @After
    public void tearDown() {
        // failNextLoads is static, so resetting it here keeps a count left by one test from
        // reaching later tests.
        StandInAds.failNextLoads = 0;
        System.clearProperty("soltalin.config.api.url");
        configApi.stop();
    }

    @Test
    public void initializeSucceedsAndVersionsComeFromBuildConfig() {
        host.initialize(MediationHost.serverParameters("sl-1"));

        // eventsOf("init") strips the "init: " prefix that MediationHost.initialize adds.
        assertEquals(list("onInitializationSucceeded"), host.eventsOf("init"));
        VersionInfo version = host.adapter.getVersionInfo();
        // Expects version 1.0.10, compared component by component as boxed integers in order.
        assertEquals(list(1, 0, 10), list(version.getMajorVersion(), version.getMinorVersion(), version.getMicroVersion()));
    }

    @Test
    public void bannerLoadsTheConfiguredUnit() {
        configApi.put("sl-banner", "gma/banner");
        MediationHost.Load<MediationBannerAd, MediationBannerAdCallback> banner =
                host.load("banner", MediationBannerAdCallback.class);
        host.adapter.loadBannerAd(new MediationBannerAdConfiguration(host.activity,
                MediationHost.serverParameters("sl-banner"), null, new AdSize(320, 50)), banner);
        host.showBanner(banner.await());

        // The banner's view is an AdView whose ad unit id is the value put for "sl-banner",
        // showing the server parameter was mapped through configApi.
        assertEquals("gma/banner", ((AdView) banner.ad.getView()).getAdUnitId());
        // The exact list also pins down what the tap in showBanner produces: any other banner
        // callback recorded during it would break the equality.
        assertEquals(list("onSuccess SoltaLinBannerAd", "reportAdImpression"), host.eventsOf("banner"));
    }

    @Test
    public void interstitialShowsAndRelaysItsEvents() throws Exception {
        configApi.put("sl-interstitial", "gma/interstitial");
        MediationHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> interstitial =
                host.load("interstitial", MediationInterstitialAdCallback.class);
        host.adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(host.activity,
                MediationHost.serverParameters("sl-interstitial"), null), interstitial);
        // The show, the tap on its dialog and the dismiss all happen inside showFullScreen; the
        // list below is everything recorded across them.
        host.showFullScreen(interstitial.await());

        assertEquals(list("onSuccess SoltaLinInterstitialAd", "onAdOpened", "reportAdImpression", "onAdClosed"),
                host.eventsOf("interstitial"));
    }

    @Test
    public void rewardedEarnsTheReward() throws Exception {
        configApi.put("sl-rewarded", "gma/rewarded");
        MediationHost.Load<MediationRewardedAd, MediationRewardedAdCallback> rewarded =
                host.load("rewarded", MediationRewardedAdCallback.class);
        host.adapter.loadRewardedAd(new MediationRewardedAdConfiguration(host.activity,
                MediationHost.serverParameters("sl-rewarded"), null), rewarded);
        host.showFullScreen(rewarded.await());

        // describe renders the reward as "(1 Reward)": amount 1, type "Reward".
        assertEquals(list("onSuccess SoltaLinRewardedAd", "onAdOpened", "reportAdImpression", "onVideoComplete",
                "onUserEarnedReward(1 Reward)", "onAdClosed"), host.eventsOf("rewarded"));
    }

    @Test
    public void rewardedInterstitialStartsTheVideoAndEarnsTheReward() throws Exception {
        configApi.put("sl-ri", "gma/rewarded-interstitial");
        MediationHost.Load<MediationRewardedAd, MediationRewardedAdCallback> rewardedInterstitial =
                host.load("rewarded interstitial", MediationRewardedAdCallback.class);
        host.adapter.loadRewardedInterstitialAd(new MediationRewardedAdConfiguration(host.activity,
                MediationHost.serverParameters("sl-ri"), null), rewardedInterstitial);
        host.showFullScreen(rewardedInterstitial.await());

        // Unlike the rewarded test, reportAdImpression is expected before onAdOpened here, and
        // onVideoStart is expected as well; the list fixes that order.
        assertEquals(list("onSuccess SoltaLinRewardedInterstitialAd", "reportAdImpression", "onAdOpened", "onVideoStart",
                "onVideoComplete", "onUserEarnedReward(1 Reward)", "onAdClosed"), host.eventsOf("rewarded interstitial"));
    }

    @Test
    public void nativeAdIsMappedAndItsImpressionRelayed() throws Exception {
        configApi.put("sl-native", "gma/native");
        MediationHost.Load<UnifiedNativeAdMapper, MediationNativeAdCallback> nativeAd =
                host.load("native", MediationNativeAdCallback.class);
        host.adapter.loadNativeAd(new MediationNativeAdConfiguration(host.activity,
                MediationHost.serverParameters("sl-native"), null), nativeAd);
        UnifiedNativeAdMapper mapper = nativeAd.await();
        // Headline and call to action are read back from the mapper, so the "shown" event echoes
        // what the adapter mapped.
        host.showNative(mapper, mapper.getHeadline(), mapper.getCallToAction());

        // "Ad gma/native" and "Install" are the values mapped for unit "gma/native";
        // reportAdImpression comes after the shown event because showNative records before calling
        // trackViews.
        assertEquals(list("onSuccess SoltaLinNativeAd", "shown | headline=Ad gma/native | callToAction=Install",
                "reportAdImpression"), host.eventsOf("native"));
        // The mapper must carry exactly one image.
        assertEquals(1, mapper.getImages().size());
    }

    @Test
    public void appOpenShowsAndRelaysItsEvents() throws Exception {
        configApi.put("sl-app-open", "gma/app-open");
        MediationHost.Load<MediationAppOpenAd, MediationAppOpenAdCallback> appOpen =
                host.load("app open", MediationAppOpenAdCallback.class);
        host.adapter.loadAppOpenAd(new MediationAppOpenAdConfiguration(host.activity,
                MediationHost.serverParameters("sl-app-open"), null), appOpen);
        host.showFullScreen(appOpen.await());

        assertEquals(list("onSuccess SoltaLinAppOpenAd", "onAdOpened", "reportAdImpression", "onAdClosed"),
                host.eventsOf("app open"));
    }

    @Test
    public void loadFailsWithoutAdUnitIdOnConfigFetchFailureAndOnTheGmaError() {
        // Three loads share one test under different format labels, so eventsOf keeps their
        // outcomes apart; only "sl-known" is configured.
        configApi.put("sl-known", "gma/known");
        MediationHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> noId =
                host.load("no id", MediationInterstitialAdCallback.class);
        // serverParameters(null) leaves out the parameter key; this load is not awaited on its
        // own, and the awaits below idle the looper before its failure is asserted.
        host.adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(host.activity,
                MediationHost.serverParameters(null), null), noId);
        MediationHost.Load<MediationRewardedAd, MediationRewardedAdCallback> noConfig =
                host.load("no config", MediationRewardedAdCallback.class);
        host.adapter.loadRewardedAd(new MediationRewardedAdConfiguration(host.activity,
                MediationHost.serverParameters("sl-unknown"), null), noConfig);
        // Awaiting here completes this load before failNextLoads is set below.
        noConfig.await();
        // Set only after the rewarded load has ended, so it is in effect for the app-open load
        // that follows; tearDown resets it.
        StandInAds.failNextLoads = 1;
        MediationHost.Load<MediationAppOpenAd, MediationAppOpenAdCallback> gmaError =
                host.load("gma error", MediationAppOpenAdCallback.class);
        host.adapter.loadAppOpenAd(new MediationAppOpenAdConfiguration(host.activity,
                MediationHost.serverParameters("sl-known"), null), gmaError);
        gmaError.await();

        // Expected codes are 100 for a missing parameter, 101 for an unknown one and 102 with "No
        // fill." for the failed load.
        assertEquals(list("onFailure 100 Missing SoltaLin ad unit id"), host.eventsOf("no id"));
        assertEquals(list("onFailure 101 Failed to fetch config for adunit: sl-unknown"), host.eventsOf("no config"));
        assertEquals(list("onFailure 102 No fill."), host.eventsOf("gma error"));
    }

    @Test
    public void showFailuresReachTheAdCallback() throws Exception {
        configApi.put("sl-interstitial", "gma/interstitial");
        MediationHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> interstitial =
                host.load("interstitial", MediationInterstitialAdCallback.class);
        host.adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(host.activity,
                MediationHost.serverParameters("sl-interstitial"), null), interstitial);
        MediationInterstitialAd ad = interstitial.await();
        // The first show uses the Application instead of an Activity and is expected to fail with
        // code 102; no dialog is shown, so closeScreen returns without acting.
        host.showFullScreen(ad, RuntimeEnvironment.getApplication());
        // The second show, on the Activity, plays normally; the third reuses the same ad and is
        // expected to fail with code 1, with no second onAdOpened.
        host.showFullScreen(ad);
        host.showFullScreen(ad);

        assertEquals(list("onSuccess SoltaLinInterstitialAd", "onAdFailedToShow(102 Context is not an Activity)",
                "onAdOpened", "reportAdImpression", "onAdClosed", "onAdFailedToShow(1 The ad has already been shown.)"),
                host.eventsOf("interstitial"));
    }
}

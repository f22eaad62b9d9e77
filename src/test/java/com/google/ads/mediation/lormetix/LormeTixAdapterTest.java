/*
 * Drives LormeTixCustomEvent through MediationHost the way the Google Mobile Ads mediation layer
 * would. Each test opens a named Load for one format, calls the adapter's load method with server
 * parameters, awaits the result and shows it. Every callback the adapter makes is kept under that
 * Load's name. host.eventsOf is compared with an exact list, so order matters as much as content.
 * Failure cases remove the ad unit id, the network, a fresh ad or the Activity, and check the
 * error code and message that come back.
 */
package com.google.ads.mediation.lormetix;

import static mediationhost.MediationHost.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;


import com.google.android.gms.ads.AdSize;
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
import com.google.android.gms.ads.mediation.NativeAdMapper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import mediationhost.MediationHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The LormeTix adapter as GMA drives it, one test per format plus the error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LormeTixAdapterTest {
    /**
     * The fully qualified name is loaded by MediationHost and also opened by reflection in the
     * version test.
     */
    private static final String ADAPTER = "com.google.ads.mediation.lormetix.LormeTixCustomEvent";

    private MediationHost host;

    @Before
    public void setUp() throws Exception {
        // A new host per test keeps each test's event lists apart.
        host = new MediationHost("LormeTix", ADAPTER, false);
    }

    /**
     * Builds server parameters holding only ad_unit_id; with b1 it gives {"ad_unit_id":"b1"}.
     */
    private static Bundle unit(String adUnitId) {
        return MediationHost.serverParameters("{\"ad_unit_id\":\"" + adUnitId + "\"}");
    }

    @Test
    public void initializeNeedsAnAppIdAndVersionsComeFromTheSdk() throws Exception {
        // The first call lacks app_id and fails, while the second supplies it and succeeds. Both
        // outcomes land under init in call order.
        host.initialize(MediationHost.serverParameters("{\"ad_unit_id\":\"x\"}"));
        host.initialize(MediationHost.serverParameters("{\"app_id\":\"app-1\"}"));

        assertEquals(list("onInitializationFailed Failed to initialize LormeTix SDK: missing or empty app_id.",
                "onInitializationSucceeded"), host.eventsOf("init"));
        VersionInfo version = host.adapter.getVersionInfo();
        assertEquals(list(4, 3, 100), list(version.getMajorVersion(), version.getMinorVersion(), version.getMicroVersion()));
        // AdmobAdapterScanner reads the private field by reflection.
        Field field = Class.forName(ADAPTER).getDeclaredField("ADAPTER_VERSION");
        field.setAccessible(true);
        assertEquals("4.3.1.0", field.get(null));
    }

    @Test
    public void bannerRelaysImpressionClickAndClose() {
        MediationHost.Load<MediationBannerAd, MediationBannerAdCallback> banner =
                host.load("banner", MediationBannerAdCallback.class);
        // Passes 320 by 50 as the requested banner size.
        host.adapter.loadBannerAd(new MediationBannerAdConfiguration(host.activity, unit("b1"), null,
                new AdSize(320, 50)), banner);
        host.showBanner(banner.await());

        // Banner and interstitial report the impression before onAdOpened, unlike the rewarded
        // formats below, and each list is compared exactly.
        assertEquals(list("onSuccess LormeTixBannerCustomEventLoader", "reportAdImpression", "reportAdClicked",
                "onAdOpened", "onAdLeftApplication", "onAdClosed"), host.eventsOf("banner"));
    }

    @Test
    public void interstitialShowsAndRelaysItsEvents() throws Exception {
        MediationHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> interstitial =
                host.load("interstitial", MediationInterstitialAdCallback.class);
        host.adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(host.activity, unit("i1"), null),
                interstitial);
        host.showFullScreen(interstitial.await());

        assertEquals(list("onSuccess LormeTixInterstitialCustomEventLoader", "reportAdImpression", "onAdOpened",
                "reportAdClicked", "onAdClosed"), host.eventsOf("interstitial"));
    }

    @Test
    public void rewardedAndRewardedInterstitialEarnTheReward() throws Exception {
        MediationHost.Load<MediationRewardedAd, MediationRewardedAdCallback> rewarded =
                host.load("rewarded", MediationRewardedAdCallback.class);
        host.adapter.loadRewardedAd(new MediationRewardedAdConfiguration(host.activity, unit("r1"), null), rewarded);
        host.showFullScreen(rewarded.await());
        MediationHost.Load<MediationRewardedAd, MediationRewardedAdCallback> rewardedInterstitial =
                host.load("rewarded interstitial", MediationRewardedAdCallback.class);
        host.adapter.loadRewardedInterstitialAd(new MediationRewardedAdConfiguration(host.activity, unit("ri1"), null),
                rewardedInterstitial);
        host.showFullScreen(rewardedInterstitial.await());

        // Both rewarded formats share the rewarded loader name and one expected sequence, with
        // onUserEarnedReward between the impression and the click.
        List<String> expected = list("onSuccess LormeTixRewardedCustomEventLoader", "onAdOpened",
                "reportAdImpression", "onUserEarnedReward", "reportAdClicked", "onAdClosed");
        assertEquals(expected, host.eventsOf("rewarded"));
        assertEquals(expected, host.eventsOf("rewarded interstitial"));
    }

    @Test
    public void appOpenShowsAndRelaysItsEvents() throws Exception {
        MediationHost.Load<MediationAppOpenAd, MediationAppOpenAdCallback> appOpen =
                host.load("app open", MediationAppOpenAdCallback.class);
        host.adapter.loadAppOpenAd(new MediationAppOpenAdConfiguration(host.activity, unit("a1"), null), appOpen);
        host.showFullScreen(appOpen.await());

        assertEquals(list("onSuccess LormeTixAppOpenCustomEventLoader", "reportAdImpression", "onAdOpened",
                "reportAdClicked", "onAdClosed"), host.eventsOf("app open"));
    }

    @Test
    public void nativeAdIsMappedAndItsViewsTracked() throws Exception {
        MediationHost.Load<NativeAdMapper, MediationNativeAdCallback> nativeAd =
                host.load("native", MediationNativeAdCallback.class);
        host.adapter.loadNativeAdMapper(new MediationNativeAdConfiguration(host.activity, unit("n1"), null), nativeAd);
        NativeAdMapper mapper = nativeAd.await();
        // showNative gets the mapper's headline and call to action, which appear in the shown
        // event.
        host.showNative(mapper, mapper.getHeadline(), mapper.getCallToAction());

        // Headline, call to action and icon URI below are all built from the unit id n1.
        assertEquals(list("onSuccess LormeTixNativeAdMapper", "shown | headline=LormeTix ad n1 | callToAction=Open",
                "reportAdImpression", "reportAdClicked"), host.eventsOf("native"));
        assertEquals("lormetix://ad/n1/icon", mapper.getIcon().getUri().toString());

        // Tracking the same GMA view again keeps the one SDK view the first call put there.
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        // The container is the last view added to the content view, the one the native show put
        // there.
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        mapper.trackViews(container, Collections.<String, View>emptyMap(), Collections.<String, View>emptyMap());
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void loadFailsWithoutAdUnitIdOrOnTheSdkError() {
        MediationHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> noId =
                host.load("no id", MediationInterstitialAdCallback.class);
        // These parameters carry app_id but no ad_unit_id, which yields error 101.
        host.adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(host.activity,
                MediationHost.serverParameters("{\"app_id\":\"app-1\"}"), null), noId);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next load fails with 1001 before any ad exists.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MediationHost.Load<MediationRewardedAd, MediationRewardedAdCallback> offline =
                host.load("offline", MediationRewardedAdCallback.class);
        host.adapter.loadRewardedAd(new MediationRewardedAdConfiguration(host.activity, unit("r2"), null), offline);

        // A failed load resolves await to null instead of an ad.
        assertNull(offline.await());
        assertEquals(list("onFailure 101 Ad unit id (ad_unit_id) is empty or missing."), host.eventsOf("no id"));
        assertEquals(list("onFailure 1001 No network connection"), host.eventsOf("offline"));
    }

    @Test
    public void showFailuresReachTheAdCallback() throws Exception {
        MediationHost.Load<MediationInterstitialAd, MediationInterstitialAdCallback> twice =
                host.load("twice", MediationInterstitialAdCallback.class);
        host.adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(host.activity, unit("i2"), null),
                twice);
        MediationInterstitialAd ad = twice.await();
        host.showFullScreen(ad);
        // The second show of the same ad fails with 102. Only the last event is checked, since the
        // first show's events come before it.
        host.showFullScreen(ad);
        Application app = RuntimeEnvironment.getApplication();
        MediationHost.Load<MediationAppOpenAd, MediationAppOpenAdCallback> noActivity =
                host.load("no activity", MediationAppOpenAdCallback.class);
        // An app-open ad loaded with the Application as context still loads, but showing it
        // without an Activity gives 1002.
        host.adapter.loadAppOpenAd(new MediationAppOpenAdConfiguration(app, unit("a2"), null), noActivity);
        host.showFullScreen(noActivity.await(), app);

        assertEquals("onAdFailedToShow(102 Ad is not loaded or no longer valid.)",
                host.eventsOf("twice").get(host.eventsOf("twice").size() - 1));
        assertEquals(list("onSuccess LormeTixAppOpenCustomEventLoader",
                "onAdFailedToShow(1002 No Activity to show the ad in)"), host.eventsOf("no activity"));
    }
}

/*
 * Covers process start and the attribution and tracking jobs. Each test gets a new application
 * from AppJobsTest.FreshProcess or from one of its subclasses here. Those subclasses set their
 * input, such as a process name, an install referrer or AppsFlyer conversion data, in their
 * constructors, before BaseApplication's start can read it. Tests then start the app through
 * AppJobsTest and read the fakes' static logs: Adjust.tracked, AppsFlyerLib events,
 * AppEventsLogger events and the Firebase user properties. tearDown resets the static fakes, so
 * one test's input never reaches the next process.
 */
package com.DordaLio.garnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.android.installreferrer.api.InstallReferrerClient;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.fenvotor.game.sdklibrary.tools.AdjustMgr;
import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.AppsFlyerMgr;
import com.fenvotor.game.sdklibrary.tools.FacebookAdEventMgr;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.InstallReferrerMgr;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Process start and the attribution and tracking jobs, from BaseApplication's start (each test's
 * app is a new process, see AppJobsTest.FreshProcess) on input the test makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppJobsTest.FreshProcess.class)
public class AppTrackingTest {
    /**
     * The app's second process name, also expected below as the WebView data directory suffix.
     */
    private static final String AD_PROCESS = "com.DordaLio.garnovex:ad";

    /** The app's second process. */
    public static class AdProcess extends AppJobsTest.FreshProcess {
        public AdProcess() {
            // The name is set in the constructor, before the application's start reads it.
            ShadowApplication.setProcessName(AD_PROCESS);
        }
    }

    /** An install from an ad: the store's referrer and AppsFlyer's conversion data name it. */
    public static class AdInstall extends AppJobsTest.FreshProcess {
        public AdInstall() {
            // The referrer's source and campaign later reappear as UserChannel and as the traffic
            // event's ref_ fields.
            InstallReferrerClient.setInstallReferrer("utm_source=google-play&utm_campaign=ref_spring");
            AppsFlyerLib.getInstance().setConversionData(Map.of(
                    "af_status", "Non-organic", "media_source", "googleadwords_int", "campaign", "UA_Rock_01"));
        }
    }

    @Before
    public void setUp() {
        GameNatives.calls.clear();
        AppJobsTest.online();
    }

    @After
    public void tearDown() {
        AppJobsTest.closeApp();
        InstallReferrerClient.setInstallReferrer(null);
        AppsFlyerLib.getInstance().setConversionData(null);
        FirebaseRemoteConfig.setServerValues(Collections.emptyMap());
    }

    @Test
    @Config(application = AdProcess.class, qualifiers = "fr-rFR")
    public void processStartSetsWebViewDirAndStartsAdjustWithEeaSharing() {
        // WebViewFactory is loaded by reflection; its data directory suffix must equal the ad
        // process name, which process start must have set.
        assertEquals(AD_PROCESS, ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.webkit.WebViewFactory"),
                "getDataDirectorySuffix"));
        // A non-null adid shows that Adjust was already started during process start.
        assertNotNull(Adjust.getAdid());
        // France is in the EEA.
        String sharing = Adjust.tracked.get(Adjust.tracked.size() - 1).toString();
        // The fr-rFR qualifier puts the device in France, so the last item Adjust tracked must
        // carry the EEA sharing values.
        assertTrue(sharing, sharing.contains("google_dma={eea=1, ad_personalization=1, ad_user_data=1, npa=0}"));

        // The log is cleared first, so only the lifecycle calls from this start, pause and resume
        // are counted.
        ShadowLog.clear();
        AppJobsTest.startController().pause().resume();
        assertEquals(Arrays.asList("onResume", "onPause", "onResume"), ShadowLog.getLogsForTag("Adjust").stream()
                .map(l -> l.msg).filter(m -> m.startsWith("on")).collect(Collectors.toList()));
    }

    @Test
    @Config(application = AdInstall.class)
    public void installReferrerThenAppsFlyerConversionSetUserChannelTrafficAndSongList() {
        // The expected rock list means the campaign UA_Rock_01 has to match the lowercase pattern
        // ua_rock_.*; without a match, the list under songs_default would be returned.
        FirebaseRemoteConfig.setServerValues(Map.of(
                "songlist_routes", "{\"defaultRemoteKey\":\"songs_default\",\"routes\":["
                        + "{\"routeId\":\"rock\",\"campaignPatterns\":[\"ua_rock_.*\"],\"remoteKey\":\"songs_rock\"}]}",
                "songs_default", "[\"intro\"]",
                "songs_rock", "[\"thunder\",\"stone\"]"));
        // The install referrer is read at process start.
        AppStartTest.await(() -> InstallReferrerMgr.getReferrerAttribution() != null);
        // Before AppsFlyer answers, the channel and attribution come from the install referrer.
        AppJobsTest.start();
        assertEquals("google-play", FirebaseAnalyticsMgr.mFirebaseAnalytics.userProperties.get("UserChannel"));
        assertEquals("install_referrer", AppJobsTest.lastEvent("traffic").getString("attr_source"));

        // AppsFlyer's conversion data comes later and is final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds of looper time, AppsFlyer's media source replaces the referrer's
        // channel.
        assertEquals("googleadwords_int", FirebaseAnalyticsMgr.mFirebaseAnalytics.userProperties.get("UserChannel"));
        Bundle traffic = AppJobsTest.lastEvent("traffic");
        // The traffic event now names AppsFlyer and its campaign, but keeps the referrer's values
        // under ref_network and ref_campaign.
        assertEquals("appsflyer", traffic.getString("attr_source"));
        assertEquals("UA_Rock_01", traffic.getString("campaign"));
        assertEquals("google-play", traffic.getString("ref_network"));
        assertEquals("ref_spring", traffic.getString("ref_campaign"));

        // The remote song list follows the campaign.
        assertEquals("[\"thunder\",\"stone\"]", FunctionMgr.getSongList());
    }

    @Test
    public void appsFlyerAndAdjustEventsAreQueuedUntilStartedThenSent() {
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        appsFlyer.events.clear();
        Adjust.tracked.clear();
        // Both events are tracked before the app is started, so they must be held back, as the
        // empty logs below confirm.
        AppsFlyerMgr.trackEvent("af_tutorial_completion", Map.of("level", 2));
        AdjustMgr.trackEventAdjust("adj_tok1");
        assertTrue(appsFlyer.events.isEmpty());
        assertTrue(Adjust.tracked.isEmpty());

        // Starting the app flushes the queued events: the AppsFlyer event keeps its name and its
        // parameter map, and Adjust receives the token.
        AppJobsTest.start();
        assertEquals("af_tutorial_completion", appsFlyer.events.get(0)[0]);
        assertEquals(Map.of("level", 2), appsFlyer.events.get(0)[1]);
        assertTrue(Adjust.tracked.toString(), Adjust.tracked.toString().contains("token=adj_tok1"));
    }

    @Test
    public void facebookLtvEventsWhenEnabled() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // firstInstallTime is set to now and the meta-data supplies the Facebook app id and client
        // token, all before the app starts.
        info.firstInstallTime = System.currentTimeMillis();
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.facebook.sdk.ApplicationId", "1234567890");
        info.applicationInfo.metaData.putString("com.facebook.sdk.ClientToken", "client-token");
        AppEventsLogger.events.clear();
        AppActivity activity = AppJobsTest.start();

        FacebookAdEventMgr.FacebookAdEventConfig config = new FacebookAdEventMgr.FacebookAdEventConfig();
        config.enabled = true;
        FacebookAdEventMgr.init(activity, config);
        // An ad's paid event worth 0.06 USD, as the ad engine reports it.
        AdmobAdMgr.onMyPaidEvent(60_000L, 3, "USD", "full", "", "unit", "", null);
        AppStartTest.await(() -> AppJobsTest.lastEvent("ltv_d0_005") != null);
        // The single paid event yields ltv_d0_003 and then ltv_d0_005, in that order.
        assertEquals("ltv_d0_003", AppEventsLogger.events.get(0)[0]);
        assertEquals("ltv_d0_005", AppEventsLogger.events.get(1)[0]);
        assertEquals(0.06, (double) AppEventsLogger.events.get(1)[1], 1e-9);
        assertEquals(0.06, AppJobsTest.lastEvent("ltv_d0_005").getDouble("value"), 1e-9);
        // The same 0.06 must not produce the ltv_d0_010 event.
        assertFalse(AppEventsLogger.events.stream().anyMatch(e -> e[0].equals("ltv_d0_010")));
    }
}

package cn.garnovex.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.DordaLio.garnovex.AppActivity;
import com.DordaLio.garnovex.GameNatives;
import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.GameTimerMgr;
import com.fenvotor.game.sdklibrary.tools.ResourceIds;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.StandInAds;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Each ad job as the game runs it: the app starts as its host starts it (BaseApplication, then
 * AppActivity, whose AdmobLibrary.initData starts consent and the ad SDK), the game calls
 * AdmobAdMgr's statics, and its callbacks are recorded by GameNatives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class AdmobLibraryTest {
    private static final String UNIT = "ca-app-pub-0000000000000000/00000000";

    private Application app;
    private ActivityController<AppActivity> controller;
    private FrameLayout frame;

    @Before
    public void setUp() {
        // A clean ad manager, whatever an earlier test left behind (its timers' pending tasks too).
        AdmobAdMgr.onDestroy();
        GameTimerMgr.onDestroy();
        GameNatives.calls.clear();
        UserMessagingPlatform.shownForms.clear();
        StandInAds.failNextLoads = 0;
        // The game's banner switch outlives the activity: a fresh game has it off.
        AdmobAdMgr.setBannerEnabled(false);
        // Frames (layout and the native banner's endless animation) run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        FirebaseAnalytics.getInstance(app).events.clear();
        // Online, on a phone with 4 GB, so every waterfall starts at its top entry.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = 4096L << 20;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memoryInfo);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Later tests start from the remote config defaults.
        FirebaseRemoteConfig.setServerValues(Collections.<String, String>emptyMap());
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activate();
        StandInAds.failNextLoads = 0;
        StandInAds.paidValueMicros = 1000;
        FenvoTorLog.setDebugMode(false);
    }

    @Test
    public void consentFormThenSdkStartAndPrivacyOptionsOneAtATime() {
        // A fresh install: consent is asked before the ad SDK starts.
        UserMessagingPlatform.getConsentInformation(app).reset();
        startApp();
        assertEquals(Arrays.asList("consent"), UserMessagingPlatform.shownForms);
        assertTrue(UserMessagingPlatform.getConsentInformation(app).canRequestAds());
        assertFalse(AdmobAdMgr.getAdmobVersion().isEmpty());

        // The privacy options button is offered; a second tap while the form is up is ignored.
        assertTrue(AdmobAdMgr.isPrivacySettingsEnabled());
        AdmobAdMgr.showPrivacyOptions();
        AdmobAdMgr.showPrivacyOptions();
        idle();
        AdmobAdMgr.showPrivacyOptions();
        idle();
        assertEquals(Arrays.asList("consent", "privacy_options", "privacy_options"), UserMessagingPlatform.shownForms);
    }

    @Test
    public void bannerShowsNativeAfterNoFillThenRotatesAtTheBottomCentre() {
        serverValues("bannershowtime", "1500");
        // The game turns banners on at its start, before the ad SDK has started. The first
        // (normal) unit gets no fill, so the native unit after it is shown; the normal banner,
        // loaded meanwhile, takes its place once the show time is up.
        StandInAds.failNextLoads = 1;
        List<View> added = new CopyOnWriteArrayList<>();
        AppActivity activity = startApp(() -> {
            frame.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    added.add(child);
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
            AdmobAdMgr.setBannerEnabled(true);
            AdmobAdMgr.setBannerVisible(true);
        });
        await(() -> visibleBanner() instanceof AdView && count("onBannerShow()") == 2);
        assertTrue(GameNatives.calls.contains("onBannerLoaded()"));
        View nativeBanner = null;
        for (View view : added) {
            if (view instanceof NativeAdView) {
                nativeBanner = view;
                break;
            }
        }
        assertNotNull(nativeBanner);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) nativeBanner.getLayoutParams()).gravity);
        assertNull(nativeBanner.getParent());
        AdView banner = (AdView) visibleBanner();
        assertEquals(UNIT + "21", banner.getAdUnitId());
        assertEquals(AdmobAdMgr.getAdSize().getHeightInPixels(activity), AdmobAdMgr.getBannerHeight(), 0);
        assertTrue(AdmobAdMgr.getBannerHeight() > 50);

        // The SDK keeps banners at the bottom centre whatever the game asks.
        AdmobAdMgr.setBannerIsTop(true);
        AdmobAdMgr.setHorizontalAlignment(Gravity.LEFT);
        assertFalse(AdmobAdMgr.getBannerIsTop());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        AdmobAdMgr.setBannerVisible(false);
        idle();
        assertNull(visibleBanner());
    }

    @Test
    public void waterfallShowsBestNativeAdOverItsMaskHidingTheBannerUntilClosed() {
        startApp();
        AdmobAdMgr.setBannerEnabled(true);
        AdmobAdMgr.setBannerVisible(true);
        await(() -> visibleBanner() != null);

        AdmobAdMgr.requestFullAds();
        await(() -> GameNatives.calls.contains("onFullAdsLoaded()") && AdmobAdMgr.isNativeAdLoaded());
        assertTrue(AdmobAdMgr.isFullAdLoaded());
        // The app's top entry is a native ad with priority 1.
        assertEquals(1.0, AdmobAdMgr.getWaterfallAdPriority(), 0);

        GameNatives.calls.clear();
        AdmobAdMgr.doShowFullAd("level_end");
        await(() -> GameNatives.calls.contains("onNativeAdShow()"));
        View mask = frame.getChildAt(frame.getChildCount() - 1);
        NativeAdView ad = findNativeAdView(mask);
        assertNotNull(ad);
        assertTrue(AdmobAdMgr.isFullAdShow());
        assertNull(visibleBanner());
        // The close button shows once the countdown is over.
        View close = ad.findViewById(ResourceIds.id.returnButton);
        assertEquals(View.VISIBLE, ad.findViewById(ResourceIds.id.ad_countdown).getVisibility());
        assertEquals(View.GONE, close.getVisibility());
        await(() -> close.getVisibility() == View.VISIBLE);

        close.performClick();
        await(() -> GameNatives.calls.contains("onInterstitialClosed()"));
        assertEquals(Arrays.asList("onNativeAdShow()", "onBeforeNativeAdHide()", "onInterstitialClickClosed()",
                "onInterstitialClosed()"), withoutLoads(GameNatives.calls));
        assertNull(mask.getParent());
        // The banner is back; the game hears that no full ad shows a second later.
        assertNotNull(visibleBanner());
        assertTrue(GameNatives.calls.contains("onBannerShow()"));
        await(() -> !AdmobAdMgr.isFullAdShow());
    }

    @Test
    public void rewardedVideoIsViewedCanceledWithNothingLoadedAndABetterWaterfallAdStandsIn() {
        // Remote config gives the waterfall a single full ad with priority 1, beside an entry it
        // skips as malformed.
        serverValues("indexgroup", "{\"A\":[],\"B\":[],\"X\":\"1-1-" + UNIT + "41;x-2-" + UNIT + "49;\"}");
        startApp();
        // The top unit gets no fill; the next one is asked at once.
        StandInAds.failNextLoads = 1;
        AdmobAdMgr.requestRewardedAds();
        await(() -> GameNatives.calls.contains("onRewardedAdLoadedFinish()"));
        assertTrue(AdmobAdMgr.isRewardedAdLoaded());
        assertEquals(3.5, AdmobAdMgr.getVideoAdPriority(), 0.001);

        // Nothing loads after this show.
        StandInAds.failNextLoads = 1000;
        GameNatives.calls.clear();
        AdmobAdMgr.showRewardedAd("shop", "shop;coin;7");
        await(() -> GameNatives.calls.contains("onRewardedAdViewed()"));
        Bundle granted = lastEvent("Ad_Reward_Granted");
        assertEquals("shop", granted.getString("trigger_scene"));
        assertEquals("coin", granted.getString("reward_type"));
        assertEquals("7", granted.getString("reward_id"));

        GameNatives.calls.clear();
        AdmobAdMgr.showRewardedAd("shop", "shop;coin;7");
        idle();
        assertEquals(Arrays.asList("onRewardedAdCanceled()"), GameNatives.calls);

        // The waterfall's full ad (1) beats any video (1.5 and up) and is shown as the reward.
        StandInAds.failNextLoads = 0;
        AdmobAdMgr.requestFullAds();
        await(AdmobAdMgr::isFullAdLoaded);
        GameNatives.calls.clear();
        AdmobAdMgr.showRewardedAd("shop", "shop;coin;7");
        await(() -> GameNatives.calls.contains("onRewardedAdViewed()"));
        assertFalse(GameNatives.calls.contains("onInterstitialClosed()"));
        assertEquals(Arrays.asList(UNIT + "41"), revenueUnits("full"));
        assertEquals("Ad_Config_Item_Error", lastEvent("Event_Error").getString("type"));
        await(() -> !AdmobAdMgr.isFullAdShow());
    }

    @Test
    public void appTrackListenersSendTheGamesAdEvents() {
        // A waterfall of two interstitial units, the first without fill, both below every video.
        serverValues("indexgroup", "{\"A\":[],\"B\":[],\"X\":\"1-20-" + UNIT + "41;1-21-" + UNIT + "42;\"}");
        startApp();
        StandInAds.failNextLoads = 1;
        AdmobAdMgr.requestFullAds();
        await(AdmobAdMgr::isFullAdLoaded);
        AdmobAdMgr.doShowFullAd("level_end");
        AdmobAdMgr.requestRewardedAds();
        await(() -> GameNatives.calls.contains("onRewardedAdLoadedFinish()") && hasEvent("ad_inter_show_success"));
        AdmobAdMgr.showRewardedAd("shop", "shop;coin;7");
        await(() -> hasEvent("ad_reward_show_success"));

        assertEquals("No fill.", lastEvent("ad_inter_request_fail").getString("error_message"));
        for (String event : new String[]{"ad_inter_request", "ad_inter_request_success", "ad_reward_request",
                "ad_reward_request_success"}) {
            assertTrue(event, hasEvent(event));
        }
        assertFalse(hasEvent("ad_native_request"));
    }

    @Test
    public void hotStartAppOpenShowsNativeAdWithAppIconAndNameAndClosesOnReturn() {
        startApp();
        // With app-open ads off, the game is told at once that the app-open step is over.
        AdmobAdMgr.setIsShowAppOpenAds(false);
        AdmobAdMgr.showHotStartAppOpenAd("");
        await(() -> GameNatives.calls.containsAll(Arrays.asList("onAppOpenAdsCompleted()", "onNativeAppOpenAdsClose()")));

        AdmobAdMgr.requestFullAds();
        await(AdmobAdMgr::isNativeAdLoaded);
        GameNatives.calls.clear();
        AdmobAdMgr.setIsShowAppOpenAds(true);
        // No app-open ad shows within 4 s of the last one's close (an earlier test's too); the
        // game asks again at each hot start.
        long[] asked = {0};
        await(() -> {
            if (openAdView() == null && System.currentTimeMillis() - asked[0] > 1000) {
                asked[0] = System.currentTimeMillis();
                AdmobAdMgr.showHotStartAppOpenAd("");
            }
            return openAdView() != null;
        });
        View openAd = openAdView();
        assertNotNull(openAd);
        assertEquals("GarnoVex", ((TextView) openAd.findViewById(ResourceIds.id.txt_back)).getText().toString());
        assertNotNull(((ImageView) openAd.findViewById(ResourceIds.id.img_app_icon)).getDrawable());

        openAd.findViewById(ResourceIds.id.btn_back).performClick();
        await(() -> GameNatives.calls.containsAll(Arrays.asList("onNativeAppOpenAdsClose()", "onAppOpenAdsCompleted()")));
        assertNull(openAd.getParent());

        // The next hot start comes too soon: nothing shows.
        AdmobAdMgr.showHotStartAppOpenAd("");
        long until = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > until);
        assertNull(openAdView());
    }

    @Test
    public void paidEventsAreTrackedAsRevenue() {
        StandInAds.paidValueMicros = 150_000;
        startApp();
        // The app's listener logs each paid event it is handed.
        FenvoTorLog.setDebugMode(true);
        AdmobAdMgr.setBannerEnabled(true);
        AdmobAdMgr.setBannerVisible(true);
        await(() -> hasEvent("Ad_Impression_Revenue"));
        Bundle banner = lastEvent("Ad_Impression_Revenue");
        assertEquals("banner", banner.getString("ad_format"));
        assertEquals(UNIT + "21", banner.getString("ad_unit_name"));
        assertEquals(0.15, banner.getDouble("value"), 1e-9);
        // 0.15 USD passes the daily steps of 0.01 and 0.02 and the first two US LTV thresholds.
        assertTrue(hasEvent("Total_Ads_Revenue_001") && hasEvent("Total_Ads_Revenue_002"));
        assertTrue(hasEvent("AdLTV_OneDay_Top50Percent") && hasEvent("AdLTV_OneDay_Top40Percent"));

        AdmobAdMgr.requestRewardedAds();
        await(() -> GameNatives.calls.contains("onRewardedAdLoadedFinish()"));
        AdmobAdMgr.showRewardedAd("shop", "shop;coin;7");
        await(() -> GameNatives.calls.contains("onRewardedAdViewed()"));
        Bundle reward = lastEvent("Ad_Impression_Revenue");
        assertEquals("reward", reward.getString("ad_format"));
        assertEquals("shop", reward.getString("scene"));
        assertEquals("coin", reward.getString("action"));
        assertEquals("7", reward.getString("param1"));
        List<String> hostEvents = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdmobLibrary")) {
            if (item.msg.startsWith("onPaidEvent format=")) {
                hostEvents.add(item.msg);
            }
        }
        assertTrue(hostEvents.toString(), hostEvents.contains("onPaidEvent format=banner, source=, valueMicros=150000")
                && hostEvents.contains("onPaidEvent format=reward, source=, valueMicros=150000"));
    }

    @Test
    public void campaignRouteSwapsTheUnitListsOfEveryFormat() {
        // The attribution campaign stored on an earlier run, and a route for it in remote config;
        // its interstitial list is another remote config key.
        app.getSharedPreferences("GarnoVexPrefName", Context.MODE_PRIVATE).edit()
                .putString("last_reported_campaign", "promo_spring").commit();
        serverValues("waterfall_campaign_route_config", "{\"version\":1,\"routes\":[{\"routeId\":\"promo\","
                        + "\"campaignPatterns\":[\"promo_*\"],\"interstitialKey\":\"promo_full\","
                        + "\"rewardedKey\":\"2-1.5-" + UNIT + "51\",\"bannerKey\":\"3-" + UNIT + "61\"}]}",
                "promo_full", "{\"A\":[],\"B\":[],\"X\":\"3-2-" + UNIT + "42\"}");
        startApp();

        AdmobAdMgr.setBannerEnabled(true);
        AdmobAdMgr.setBannerVisible(true);
        AdmobAdMgr.requestFullAds();
        AdmobAdMgr.requestRewardedAds();
        await(() -> visibleBanner() != null && AdmobAdMgr.isFullAdLoaded()
                && GameNatives.calls.contains("onRewardedAdLoadedFinish()"));
        assertEquals(UNIT + "61", ((AdView) visibleBanner()).getAdUnitId());
        assertEquals(2.0, AdmobAdMgr.getWaterfallAdPriority(), 0);
        assertEquals(1.5, AdmobAdMgr.getVideoAdPriority(), 0);

        AdmobAdMgr.showRewardedAd("shop", "shop;coin;7");
        await(() -> GameNatives.calls.contains("onRewardedAdViewed()"));
        assertEquals(Arrays.asList(UNIT + "51"), revenueUnits("reward"));

        // The route's inline banner shows over its mask, its banner inside.
        AdmobAdMgr.doShowFullAd("level_end");
        await(() -> GameNatives.calls.contains("onNativeAdShow()"));
        View container = frame.findViewById(ResourceIds.id.banner_view_container);
        assertEquals(UNIT + "42", ((BaseAdView) ((ViewGroup) container).getChildAt(0)).getAdUnitId());
        assertEquals(View.VISIBLE, ((View) container.getParent()).findViewById(ResourceIds.id.ad_countdown).getVisibility());
        assertNull(visibleBanner());

        // The activity goes while the ad is on screen; in the next one the banner shows again.
        controller.pause().stop().destroy();
        GameNatives.calls.clear();
        startApp();
        AdmobAdMgr.setBannerVisible(true);
        await(() -> visibleBanner() != null);
    }

    private AppActivity startApp() {
        return startApp(() -> { });
    }

    /** gameStart runs as the game's start does: after AppActivity.onCreate, before the ads start. */
    private AppActivity startApp(Runnable gameStart) {
        controller = Robolectric.buildActivity(AppActivity.class).create();
        frame = (FrameLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        gameStart.run();
        controller.start().postCreate(null).resume().visible();
        await(() -> GameNatives.calls.contains("onAdmobInitFinish()"));
        return controller.get();
    }

    private static void serverValues(String... keysAndValues) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        FirebaseRemoteConfig.setServerValues(values);
    }

    /** The banner on screen: a normal or native banner added straight to the game's frame. */
    private View visibleBanner() {
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if ((child instanceof BaseAdView || child instanceof NativeAdView) && child.getVisibility() == View.VISIBLE
                    && child.findViewById(ResourceIds.id.btn_back) == null) {
                return child;
            }
        }
        return null;
    }

    private View openAdView() {
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child instanceof NativeAdView && child.findViewById(ResourceIds.id.btn_back) != null) {
                return child;
            }
        }
        return null;
    }

    private static NativeAdView findNativeAdView(View view) {
        if (view instanceof NativeAdView) {
            return (NativeAdView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NativeAdView found = findNativeAdView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The calls without those of the loads and the banner. */
    private static List<String> withoutLoads(List<String> calls) {
        List<String> result = new ArrayList<>();
        for (String call : calls) {
            if (!call.equals("onFullAdsLoaded()") && !call.startsWith("onBanner")) {
                result.add(call);
            }
        }
        return result;
    }

    private static int count(String call) {
        return Collections.frequency(GameNatives.calls, call);
    }

    /** The ad units of the revenue events of one ad format, in order. */
    private List<String> revenueUnits(String format) {
        List<String> units = new ArrayList<>();
        List<Map.Entry<String, Bundle>> events = FirebaseAnalytics.getInstance(app).events;
        synchronized (events) {
            for (Map.Entry<String, Bundle> event : events) {
                if (event.getKey().equals("Ad_Impression_Revenue") && format.equals(event.getValue().getString("ad_format"))) {
                    units.add(event.getValue().getString("ad_unit_name"));
                }
            }
        }
        return units;
    }

    private boolean hasEvent(String name) {
        return lastEvent(name) != null;
    }

    private Bundle lastEvent(String name) {
        List<Map.Entry<String, Bundle>> events = FirebaseAnalytics.getInstance(app).events;
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).getKey().equals(name)) {
                    return events.get(i).getValue();
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper until the condition holds; the SDK's timers run on their own threads. */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; game callbacks so far: " + GameNatives.calls);
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

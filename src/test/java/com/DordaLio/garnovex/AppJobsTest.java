/*
 * Covers the app's account, remote config and analytics jobs under Robolectric. The application
 * class is FreshProcess, which clears SDK statics in its constructor before BaseApplication runs.
 * setUp marks the device online, starts a Gm3Server loaded with SEED, and points LoginSdk's base
 * URL at it. Tests start AppActivity, call the game-facing libraries, and wait for the matching
 * GameNatives callback string. tearDown destroys every started activity, stops the server, and
 * points both server URLs at a fixed local port. startController, start, closeApp, online and
 * lastEvent are package-level statics that other test classes in this package can call.
 */
package com.DordaLio.garnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;

import cn.garnovex.toolkit.FirebaseAnalyticsLibrary;
import cn.garnovex.toolkit.GamemamaClientLibrary;
import cn.garnovex.toolkit.RemoteConfigLibrary;
import cn.garnovex.toolkit.ThinkingAnalyticsLibrary;

import com.android.installreferrer.api.InstallReferrerClient;
import com.appsflyer.AppsFlyerLib;
import com.fenvotor.game.sdklibrary.login.LoginSdk;
import com.fenvotor.game.sdklibrary.login.thirdlogin.LoginLibrary;
import com.fenvotor.game.sdklibrary.login.util.GamemamaClientUtils;
import com.fenvotor.game.sdklibrary.tools.AdjustMgr;
import com.fenvotor.game.sdklibrary.tools.AppsFlyerMgr;
import com.fenvotor.game.sdklibrary.tools.FirebaseAnalyticsMgr;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.InstallReferrerMgr;
import com.fenvotor.game.sdklibrary.tools.ToolsSDK;
import com.fenvotor.server.Gm3Server;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's account, remote config and analytics jobs from its start (BaseApplication, then
 * AppActivity), on the game's calls; account results are read at the recorded game callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppJobsTest.FreshProcess.class)
public class AppJobsTest {
    /**
     * Seed data that the tests read back. Player p1 is named Ann, in location US. A weekly
     * leaderboard holds her score of 50. One event has an actId entry. Settlement record s1 ranks
     * her second and carries the tag checked in the settlement callback.
     */
    private static final String SEED = "{"
            + "\"players\":[{\"userId\":\"p1\",\"requestId\":\"req-1\",\"userName\":\"Ann\",\"location\":\"US\",\"accounts\":[],\"metadata\":{}}],"
            + "\"leaderboardRecords\":[{\"leaderboardCode\":\"weekly\",\"location\":\"US\",\"userId\":\"p1\",\"username\":\"Ann\",\"score\":50}],"
            + "\"events\":[{\"hasEffectiveTime\":false,\"effectiveStartTime\":0,\"effectiveEndTime\":0,\"metadata\":[{\"key\":\"actId\",\"value\":\"1\"}]}],"
            + "\"settlementRecords\":[{\"id\":\"s1\",\"userId\":\"p1\",\"leaderboardCode\":\"weekly\",\"settlementTag\":\"2024-W01\",\"settlementInterval\":\"week\",\"rankingInLeaderboard\":2}]"
            + "}";

    /**
     * Robolectric keeps static fields from test to test; this app clears the SDKs' once-per-process
     * state and the stand-ins' inputs first, so each test starts as a new process, then runs
     * BaseApplication as the host does.
     */
    public static class FreshProcess extends BaseApplication {
        /**
         * This runs in the constructor, before BaseApplication's own startup, so that startup sees
         * the cleared values rather than those left by an earlier test.
         */
        public FreshProcess() {
            ((AtomicBoolean) ReflectionHelpers.getStaticField(AppsFlyerMgr.class, "mStartRequested")).set(false);
            ReflectionHelpers.setStaticField(AppsFlyerMgr.class, "mAttributionReportingReady", false);
            ReflectionHelpers.setStaticField(AppsFlyerMgr.class, "mAppsFlyerAttributionFinal", false);
            ReflectionHelpers.setStaticField(AppsFlyerMgr.class, "mLatestAppsFlyerAttribution", null);
            ReflectionHelpers.setStaticField(AppsFlyerMgr.class, "mLatestReferrerAttribution", null);
            ((List<?>) ReflectionHelpers.getStaticField(AppsFlyerMgr.class, "mPendingAttributionList")).clear();
            ((List<?>) ReflectionHelpers.getStaticField(AppsFlyerMgr.class, "mPendingEventList")).clear();
            AppsFlyerMgr.currentActivity = null;
            ReflectionHelpers.setStaticField(InstallReferrerMgr.class, "mFetchStarted", false);
            AdjustMgr.activity = null;
            ((List<?>) ReflectionHelpers.getStaticField(AdjustMgr.class, "mEventTokenList")).clear();
            ReflectionHelpers.setStaticField(FunctionMgr.class, "mHasRegisterDevice", false);
            // "0" is the id left after a failed restore, as
            // restoreWithUnknownPlayerReportsFailAndResetsId checks.
            ReflectionHelpers.setStaticField(GamemamaClientUtils.class, "mGameMamaPlayerID", "0");
            ReflectionHelpers.setStaticField(GamemamaClientUtils.class, "mRequestId", null);
            ReflectionHelpers.setStaticField(GamemamaClientUtils.class, "mGamePlayer", null);
            ReflectionHelpers.setStaticField(LoginLibrary.class, "mIsLoginGame", false);
            ReflectionHelpers.setStaticField(LoginLibrary.class, "mLoginUid", "");
            ReflectionHelpers.setStaticField(LoginLibrary.class, "mLoginedType", -1);
            // Clears the install referrer, AppsFlyer conversion data and remote config values, so
            // no earlier test's inputs reach this start.
            InstallReferrerClient.setInstallReferrer(null);
            AppsFlyerLib.getInstance().setConversionData(null);
            FirebaseRemoteConfig.setServerValues(Collections.emptyMap());
        }
    }

    private Gm3Server server;

    @Before
    public void setUp() throws Exception {
        GameNatives.calls.clear();
        // Must precede the activity start; the account test later expects getNetType to report a
        // connection.
        online();
        // The server verifies requests with the same app code and secret that
        // GamemamaClientLibrary uses.
        server = new Gm3Server(GamemamaClientLibrary.APP_CODE, GamemamaClientLibrary.APP_SECRET).start(0);
        server.load(JsonParser.parseString(SEED).getAsJsonObject());
        System.setProperty(LoginSdk.BASE_URL_PROPERTY, server.getBaseUrl());
    }

    @After
    public void tearDown() {
        closeApp();
        server.stop();
        // The previous values are not kept. Both URLs are pointed at a fixed local port instead,
        // so later requests never reach the stopped server's address.
        System.setProperty(LoginSdk.BASE_URL_PROPERTY, "http://127.0.0.1:9");
        System.setProperty("gm3.iap.baseUrl", "http://127.0.0.1:9");
        // Undoes the remote config values and the blocked event list that individual tests set.
        FirebaseRemoteConfig.setServerValues(Collections.emptyMap());
        ToolsSDK.setBlockedSdkTrackEventNames(null);
    }

    /** The device is on Wi-Fi. */
    static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Attaches Wi-Fi transport and internet capability to the active network, which is what
        // network checks read.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    }

    /**
     * Collects every controller started through startController, including by other test classes,
     * until closeApp empties it.
     */
    private static final List<ActivityController<AppActivity>> sStarted = new ArrayList<>();

    static ActivityController<AppActivity> startController() {
        // setup() runs create, start and resume, so the activity's startup work has already run on
        // return.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        sStarted.add(controller);
        return controller;
    }

    static AppActivity start() {
        return startController().get();
    }

    /**
     * The app's activity is destroyed at each test's end, which resets the ad manager, so the next
     * start (here or in another class) begins clean.
     */
    static void closeApp() {
        for (ActivityController<AppActivity> controller : sStarted) {
            controller.destroy();
        }
        sStarted.clear();
    }

    /** The game starts the account with the player id stored by an earlier launch. */
    private static void storedPlayer(String playerId) {
        // commit writes synchronously, so the id is stored before the activity starts and reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("LoginSDKPrefsFile", Context.MODE_PRIVATE)
                .edit().putString("gamemama_player_id", playerId).commit();
    }

    private static String awaitCall(String prefix) {
        // Waits until any call starts with the prefix, then returns the earliest such call. A
        // prefix like "onInitData" matches both success and failure, so the returned string says
        // which happened.
        AppStartTest.await(() -> GameNatives.calls.stream().anyMatch(c -> c.startsWith(prefix)));
        return GameNatives.calls.stream().filter(c -> c.startsWith(prefix)).findFirst().get();
    }

    // ==== account ====

    @Test
    public void initDataRestoresOldPlayerThroughLoginSdk() {
        // The older game kept its request id in its own prefs.
        RuntimeEnvironment.getApplication().getSharedPreferences("GarnoVexPrefName", Context.MODE_PRIVATE)
                .edit().putString("gamemama_request_id", "req-old").commit();
        // Order matters: the activity starts first, then handleOldData hands over the older player
        // and login uid, and only then does initData restore it.
        start();
        GamemamaClientLibrary.handleOldData("p1", true, "g-ann", 1);
        GamemamaClientLibrary.initData();

        assertEquals("onInitDataSuccess()", awaitCall("onInitData"));
        assertEquals("p1", GamemamaClientLibrary.getGameMamaPlayerID());
        assertEquals("Ann", GamemamaClientUtils.getGamePlayer().getUserName());
        assertEquals("g-ann", LoginLibrary.getLoginUid());
        assertTrue(GamemamaClientLibrary.getNetType());
    }

    @Test
    public void restoreWithUnknownPlayerReportsFailAndResetsId() {
        // "gone" is not a player in SEED, so the restore fails.
        storedPlayer("gone");
        start();
        GamemamaClientLibrary.initData();
        assertEquals("onInitDataFail()", awaitCall("onInitData"));
        assertEquals("0", GamemamaClientLibrary.getGameMamaPlayerID());
    }

    @Test
    public void directSdkCallsReachTheirGameCallbacks() throws Exception {
        storedPlayer("p1");
        AppActivity activity = start();
        GamemamaClientLibrary.initData();
        awaitCall("onInitDataSuccess");

        // Changes the player's name to Anna; the server-side record is checked right after the
        // callback.
        GamemamaClientUtils.saveGameMamaPlayerInfo("{\"accounts\":[{\"type\":\"guest\"}],"
                + "\"player\":{\"userName\":\"Anna\"},\"properties\":{\"coins\":\"5\"}}");
        awaitCall("onSavePlayerInfoSuccess");
        assertEquals("Anna", server.getPlayer("p1").get("userName").getAsString());
        GamemamaClientUtils.getServerTime();
        // The "(" in the prefix only requires that the success callback was reached.
        awaitCall("onGetServerTimeSuccess(");
        GamemamaClientUtils.getLeaderboard("weekly", "US");
        assertTrue(awaitCall("onLeaderboardFinish").startsWith("onLeaderboardFinish(weekly,[{"));
        GamemamaClientUtils.getActivityInfo();
        assertTrue(awaitCall("onGetActivityInfo").startsWith("onGetActivityInfoSuccess([{"));
        GamemamaClientUtils.getLeaderboardSettlementRecords();
        assertTrue(awaitCall("onLeaderboardSettlementRecords").contains("2024-W01"));
        GamemamaClientUtils.confirmLeaderboardSettlementRecords("s1");
        assertEquals("onConfirmLeaderboardSettlementRecords(true)", awaitCall("onConfirmLeaderboardSettlementRecords"));

        // Google login: the sign-in result comes back through AppActivity.onActivityResult.
        LoginLibrary.login(1);
        // login(1) starts a sign-in activity for result. The test takes that request and answers
        // RESULT_OK with account "g-ann", and the server must then link that account to p1 under
        // "gp".
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount("g-ann", "Ann G", null)));
        assertTrue(awaitCall("onLoginServer").startsWith("onLoginServerSuccess({"));
        assertEquals("p1", server.getLinkedPlayer("gp", "g-ann"));
    }

    @Test
    public void deviceIsRegisteredOnGameServerOncePlayerAndPushTokenAreKnown() throws Exception {
        // The IAP and device calls sign as the game's IAP app on the same server.
        server.addApp("YOUR_GM3_APP_CODE", "YOUR_GM3_SECRET_KEY");
        System.setProperty("gm3.iap.baseUrl", server.getBaseUrl());
        storedPlayer("p1");
        start();
        GamemamaClientLibrary.initData();
        awaitCall("onInitDataSuccess");
        // Registration happens in the background after the init callback, so the test waits until
        // the server holds a device.
        AppStartTest.await(() -> !server.getDevices().isEmpty());
        JsonObject device = server.getDevices().get(0);
        assertEquals("p1", device.get("userId").getAsString());
        assertEquals(FirebaseAnalyticsMgr.getFcmToken(), device.get("token").getAsString());
        assertFalse(device.get("deviceId").getAsString().isEmpty());
    }

    // ==== remote config ====

    @Test
    public void remoteConfigKeepsXmlDefaultsWhenFetchFailsThenGivesFetchedValues() {
        // Null server values make the start's fetch fail, as the failure event checked below
        // shows.
        FirebaseRemoteConfig.setServerValues(null);
        start();
        // The start's fetch failed: the game reads the defaults from the xml resource.
        assertEquals("{\"open\":1,\"banner\":1,\"reward\":1,\"inters\":1}", RemoteConfigLibrary.getString("MMP_Rev_Rate"));
        // Each getter parses the same string "1", giving 1, 1.0 and true. After the fetch below,
        // "0" gives 0, 0.0 and false.
        assertEquals(1L, RemoteConfigLibrary.getLong("MMP_IAP_Rate"));
        assertEquals(1.0, RemoteConfigLibrary.getDouble("MMP_IAP_Rate"), 0);
        assertTrue(RemoteConfigLibrary.getBoolean("MMP_IAP_Rate"));
        assertEquals("failure", lastEvent("Remote_Config_Fetch").getString("result"));

        FirebaseRemoteConfig.setServerValues(Map.of("MMP_IAP_Rate", "0", "MMP_Rev_Rate", "{\"inters\":0.7}"));
        RemoteConfigLibrary.fetch();
        // The fetch completes through tasks posted to the main looper, so idling is needed before
        // the reads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"inters\":0.7}", RemoteConfigLibrary.getString("MMP_Rev_Rate"));
        assertEquals(0L, RemoteConfigLibrary.getLong("MMP_IAP_Rate"));
        assertEquals(0.0, RemoteConfigLibrary.getDouble("MMP_IAP_Rate"), 0);
        assertFalse(RemoteConfigLibrary.getBoolean("MMP_IAP_Rate"));
    }

    // ==== analytics ====

    /** The last logged Firebase event of that name, or null. */
    static Bundle lastEvent(String name) {
        List<Map.Entry<String, Bundle>> events = FirebaseAnalyticsMgr.mFirebaseAnalytics.events;
        // The events list is shared with logging code, so it is read under its own lock. The
        // search runs backward so the latest event wins.
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).getKey().equals(name)) {
                    return events.get(i).getValue();
                }
            }
        }
        return null;
    }

    @Test
    public void gameAnalyticsCallsLogTheirEventsAndBlockedSdkEventsStayOut() {
        start();
        FirebaseAnalyticsLibrary.trackEvent("game_start");
        FirebaseAnalyticsLibrary.trackSingleEvent("stage_enter", "stage", "3");
        FirebaseAnalyticsLibrary.trackTwoEvent("shop_buy", "item", "coins", "price", "0.99");
        // Names and values are split on semicolons and paired by position, so mode is "hard".
        FirebaseAnalyticsLibrary.trackMultiEvent("song_play", "name;mode", "intro;hard");
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        FirebaseAnalyticsLibrary.trackBundleEvent("bundle_event", bundle);
        FirebaseAnalyticsLibrary.setUserProperty("vip", "1");
        FirebaseAnalyticsLibrary.trackScreen("menu");
        FirebaseAnalyticsLibrary.trackLevelUp(4);
        FirebaseAnalyticsLibrary.trackAdRewardClick("shop");
        FirebaseAnalyticsLibrary.trackAdInterShouldShow("level_end");
        FirebaseAnalyticsLibrary.trackAdRefreshShowSuccess();
        FirebaseAnalyticsLibrary.trackAdRefreshClick();
        ThinkingAnalyticsLibrary.trackEventByName("ta_login");
        ThinkingAnalyticsLibrary.trackEventByNameAndList("ta_song", "name", "intro");

        assertNotNull(lastEvent("game_start"));
        assertEquals("3", lastEvent("stage_enter").getString("stage"));
        assertEquals("0.99", lastEvent("shop_buy").getString("price"));
        assertEquals("hard", lastEvent("song_play").getString("mode"));
        assertEquals("v", lastEvent("bundle_event").getString("k"));
        assertEquals("1", FirebaseAnalyticsMgr.mFirebaseAnalytics.userProperties.get("vip"));
        assertEquals("menu", lastEvent(FirebaseAnalytics.Event.SCREEN_VIEW).getString(FirebaseAnalytics.Param.SCREEN_NAME));
        assertEquals(4, lastEvent("level_up").getInt(FirebaseAnalytics.Param.LEVEL));
        assertEquals("shop", lastEvent("Ad_Reward_Click").getString("location"));
        assertEquals("level_end", lastEvent("Ad_Inter_Should_Show").getString("location"));
        assertNotNull(lastEvent("Ad_Refresh_Show_Success"));
        assertNotNull(lastEvent("Ad_Refresh_Click"));
        assertNotNull(lastEvent("ta_login"));
        assertEquals("intro", lastEvent("ta_song").getString("name"));

        // An SDK event named in the blocked list stays out; the others still go.
        ToolsSDK.setBlockedSdkTrackEventNames(Arrays.asList("Remote_Config_Fetch"));
        // Cleared under the same lock so the checks below see only events from this fetch.
        synchronized (FirebaseAnalyticsMgr.mFirebaseAnalytics.events) {
            FirebaseAnalyticsMgr.mFirebaseAnalytics.events.clear();
        }
        RemoteConfigLibrary.fetch();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastEvent("Remote_Config_Fetch"));
        // Only the named event is blocked; the activate event from the same fetch still appears.
        assertNotNull(lastEvent("Remote_Config_Activate"));
    }
}

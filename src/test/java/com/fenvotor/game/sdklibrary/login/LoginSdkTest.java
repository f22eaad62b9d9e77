/*
 * Drives the login SDK through the static entry points the game uses and checks each outcome in
 * two places. The first is the callback the SDK reports to a recording LoginMgrListener. The
 * second is the state left in the local Gm3Server, the SDK's shared preferences and its static
 * fields. setUp clears the SDK's statics by reflection, starts the server, fills it with SEED,
 * points the SDK at it through a system property, marks the network as Wi-Fi and builds a Cocos2dx
 * activity. Tests then call init or initWithPlayer before any other SDK call. Results arrive
 * asynchronously, so tests wait with await, which idles the main looper and consumes the first
 * matching callback.
 */
package com.fenvotor.game.sdklibrary.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.fenvotor.game.sdklibrary.login.thirdlogin.LoginLibrary;
import com.fenvotor.game.sdklibrary.login.util.FunctionUtils;
import com.fenvotor.game.sdklibrary.login.util.GamemamaClientUtils;
import com.fenvotor.game.sdklibrary.login.util.LoginMgrListener;
import com.fenvotor.server.Gm3Server;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonParser;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The login SDK's jobs as the game starts them (LoginSdk, GamemamaClientUtils, thirdlogin.LoginLibrary),
 * against the GM3 server stand-in; results are read at the LoginMgrListener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginSdkTest {
    /**
     * The same pair is given to the server and to LoginSdk.init, so both sides agree on the app's
     * credentials.
     */
    private static final String APP_CODE = "YOUR_APP_CODE";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    /**
     * Fixed server data the assertions depend on. Player p1 is Ann with level 7 and no linked
     * account; p2 is Bob, linked to Google id g-bob. Weekly scores are Ann 50 and Bob 90, plus one
     * daily score. The three events carry actId 1, 3 and 9, and only the first start time has a
     * non-zero millisecond part (999), so the conversion to seconds is visible. Of the three
     * settlement records, only s1 belongs to p1 and is uncollected: s2 has gotIt true and s3 is
     * p2's.
     */
    private static final String SEED = "{"
            + "\"players\":["
            + "{\"userId\":\"p1\",\"requestId\":\"req-1\",\"userName\":\"Ann\",\"location\":\"US\",\"accounts\":[],\"metadata\":{\"level\":\"7\"}},"
            + "{\"userId\":\"p2\",\"requestId\":\"req-2\",\"userName\":\"Bob\",\"accounts\":[],\"metadata\":{},"
            + "\"linkedAccounts\":[{\"provider\":\"gp\",\"providerUserId\":\"g-bob\"}]}],"
            + "\"leaderboardRecords\":["
            + "{\"leaderboardCode\":\"weekly\",\"location\":\"US\",\"userId\":\"p1\",\"username\":\"Ann\",\"score\":50},"
            + "{\"leaderboardCode\":\"weekly\",\"location\":\"US\",\"userId\":\"p2\",\"username\":\"Bob\",\"score\":90},"
            + "{\"leaderboardCode\":\"daily\",\"location\":\"US\",\"userId\":\"p1\",\"username\":\"Ann\",\"score\":5}],"
            + "\"events\":["
            + "{\"hasEffectiveTime\":true,\"effectiveStartTime\":1700000000999,\"effectiveEndTime\":1700086400000,\"metadata\":[{\"key\":\"actId\",\"value\":\"1\"}]},"
            + "{\"hasEffectiveTime\":false,\"effectiveStartTime\":0,\"effectiveEndTime\":0,\"metadata\":[{\"key\":\"actId\",\"value\":\"3\"}]},"
            + "{\"hasEffectiveTime\":true,\"effectiveStartTime\":1800000000000,\"effectiveEndTime\":1800086400000,\"metadata\":[{\"key\":\"actId\",\"value\":\"9\"}]}],"
            + "\"settlementRecords\":["
            + "{\"id\":\"s1\",\"userId\":\"p1\",\"leaderboardCode\":\"weekly\",\"settlementTag\":\"2024-W01\",\"settlementInterval\":\"week\",\"rankingInLeaderboard\":3},"
            + "{\"id\":\"s2\",\"userId\":\"p1\",\"leaderboardCode\":\"weekly\",\"settlementTag\":\"2023-W52\",\"settlementInterval\":\"week\",\"rankingInLeaderboard\":1,\"gotIt\":true},"
            + "{\"id\":\"s3\",\"userId\":\"p2\",\"leaderboardCode\":\"weekly\",\"settlementTag\":\"2024-W01\",\"settlementInterval\":\"week\",\"rankingInLeaderboard\":1}]"
            + "}";

    private Gm3Server server;
    private Cocos2dxActivity activity;
    /**
     * Filled by listener and consumed by await, which removes each entry it returns. A later wait
     * for the same prefix therefore needs a new callback.
     */
    private final List<String> calls = new ArrayList<>();

    /** Records each callback as "name" or "name:argument". */
    private final LoginMgrListener listener = new LoginMgrListener() {
        public void onInitDataSuccessCallback() { calls.add("initDataSuccess"); }
        public void onInitDataFailCallback() { calls.add("initDataFail"); }
        public void onSavePlayerInfoSuccessCallback() { calls.add("savePlayerInfoSuccess"); }
        public void onSavePlayerInfoFailCallback() { calls.add("savePlayerInfoFail"); }
        public void onLoginServerSuccessCallback(String json) { calls.add("loginServerSuccess:" + json); }
        public void onLoginServerFailCallback() { calls.add("loginServerFail"); }
        public void onLoginServerCancelCallback() { calls.add("loginServerCancel"); }
        public void onLogoutServerSuccessCallback(String json) { calls.add("logoutServerSuccess:" + json); }
        public void onLogoutServerFailCallback() { calls.add("logoutServerFail"); }
        public void onDeleteAccountSuccessCallback() { calls.add("deleteAccountSuccess"); }
        public void onDeleteAccountFailCallback() { calls.add("deleteAccountFail"); }
        public void onGetServerTimeSuccessCallback(long serverTime) { calls.add("getServerTimeSuccess:" + serverTime); }
        public void onGetServerTimeFailCallback() { calls.add("getServerTimeFail"); }
        public void onGetActivityInfoSuccessCallback(String json) { calls.add("getActivityInfoSuccess:" + json); }
        public void onGetActivityInfoFailCallback() { calls.add("getActivityInfoFail"); }
        public void onConfirmLeaderboardSettlementRecordsCallback(boolean ok) { calls.add("confirmSettlement:" + ok); }
        public void onLeaderboardSettlementRecordsCallback(String json) { calls.add("settlementRecords:" + json); }
        // The arguments follow the first colon, which is where arg splits. This callback carries
        // two arguments, so its test strips the code prefix itself.
        public void onLeaderboardFinishCallback(String code, String json) { calls.add("leaderboardFinish:" + code + ":" + json); }
    };

    @Before
    public void setUp() throws Exception {
        // Statics are reset before the server starts, so no test sees the previous test's player.
        resetSdkState();
        // Port 0 is passed to start, and the base URL is read back from the server, so no fixed
        // port is assumed.
        server = new Gm3Server(APP_CODE, APP_SECRET).start(0);
        server.load(JsonParser.parseString(SEED).getAsJsonObject());
        System.setProperty(LoginSdk.BASE_URL_PROPERTY, server.getBaseUrl());

        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as Wi-Fi, so code that queries ConnectivityManager sees
        // the device as online.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        // setup() takes the activity through create, start and resume, so init receives a live
        // activity.
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // The property is cleared so later tests do not inherit this server's address.
        System.clearProperty(LoginSdk.BASE_URL_PROPERTY);
    }

    // ==== helpers ====

    /** The SDK keeps its state in statics; each test starts as a fresh install. */
    private static void resetSdkState() throws Exception {
        // "0" is the player id the SDK uses for no player, as initWithUnknownPlayerResetsId and
        // firstSaveCreatesPlayerAndStoresItsId assert. The -1 for mLoginedType lies outside the
        // login types 0 and 1 used below.
        setStatic(GamemamaClientUtils.class, "mGameMamaPlayerID", "0");
        setStatic(GamemamaClientUtils.class, "mRequestId", null);
        setStatic(GamemamaClientUtils.class, "mGamePlayer", null);
        setStatic(LoginLibrary.class, "mIsLoginGame", false);
        setStatic(LoginLibrary.class, "mLoginUid", "");
        setStatic(LoginLibrary.class, "mLoginedType", -1);
        // With the highest possible limit, no seeded event is filtered out unless a test lowers
        // it, as activityListLeavesOutNewerActivitiesAndStaysValidJson does.
        LoginSdk.setMaxActivityId(Integer.MAX_VALUE);
    }

    /**
     * Writes a private static field by reflection. The value must match the field's type
     * (Field.set unboxes boxed primitives); otherwise set throws and setUp fails.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The SDK's own preferences file, read and written directly to seed a stored player or to
     * check what the SDK stored.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LoginSDKPrefsFile", Context.MODE_PRIVATE);
    }

    private void init() {
        // Passes the cocos engine type, version 1.2.3 (later checked as the saved player's
        // version) and the listener that fills calls.
        LoginSdk.init(activity, APP_CODE, APP_SECRET, "https://api.example", FunctionUtils.GameEngineType.GAME_ENGINE_COCOS,
                "1.2.3", "GarnoVex", true, 41, listener);
    }

    /** Starts the SDK with a stored player, as on a later launch, and waits for the restore. */
    private void initWithPlayer(String playerId) {
        // commit writes synchronously, so the id is stored before init runs.
        prefs().edit().putString("gamemama_player_id", playerId).commit();
        init();
        assertEquals("initDataSuccess", await("initData"));
    }

    /** Runs the GL (main) looper until a callback starting with the prefix arrives; returns it. */
    private String await(String prefix) {
        // Ten-second deadline measured with nanoTime, so changes to the wall clock do not affect
        // it.
        long end = System.nanoTime() + 10_000_000_000L;
        while (System.nanoTime() < end) {
            // Idling runs the callbacks the SDK posted to the main thread. Without it, such
            // results would never reach the listener.
            shadowOf(Looper.getMainLooper()).idle();
            // Entries are checked oldest first, so with two matches the earlier one is returned.
            // Removing during the for-each works only because the method returns right after.
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    calls.remove(call);
                    return call;
                }
            }
            try {
                // A short sleep lets work on other threads progress before the next idle instead
                // of spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The message lists the unconsumed callbacks to show what arrived instead.
        throw new AssertionError("no " + prefix + " callback, got " + calls);
    }

    private static String arg(String call) {
        // Returns everything after the first colon; getServerTimeSuccess:1700000000 gives
        // 1700000000. For an entry without a colon, indexOf gives -1 and the whole entry is
        // returned.
        return call.substring(call.indexOf(':') + 1);
    }

    // ==== init and restore ====

    @Test
    public void initRestoresStoredPlayer() {
        // p1 is in SEED, so the restore succeeds and loads Ann's player record.
        initWithPlayer("p1");
        assertEquals("Ann", GamemamaClientUtils.getGamePlayer().getUserName());
        assertEquals("p1", GamemamaClientUtils.getGameMamaPlayerID());
    }

    @Test
    public void initWithUnknownPlayerResetsId() {
        // The server does not know this id, so the restore fails and the SDK falls back to the
        // no-player id 0.
        prefs().edit().putString("gamemama_player_id", "gone").commit();
        init();
        assertEquals("initDataFail", await("initData"));
        assertEquals("0", GamemamaClientUtils.getGameMamaPlayerID());
    }

    @Test
    public void oldDataIsMigratedBeforeInit() {
        // Old-format data is handed over before init, and init must then copy it into the
        // preferences and the third-party login statics.
        LoginSdk.initOldGamemamaInfo("p1", "req-old");
        LoginSdk.initOldThirdLoginInfo(true, "g-ann", 1);
        init();
        assertEquals("initDataSuccess", await("initData"));
        assertEquals("p1", prefs().getString("gamemama_player_id", ""));
        assertEquals("req-old", prefs().getString("gamemama_request_id", ""));
        assertTrue(LoginLibrary.getIsLoginGame());
        assertEquals("g-ann", LoginLibrary.getLoginUid());
        assertEquals(1, LoginLibrary.getLoginedType());
    }

    // ==== save player ====

    @Test
    public void firstSaveCreatesPlayerAndStoresItsId() {
        init();
        // There is no stored player, so init reports failure and the save below must create a new
        // player.
        assertEquals("initDataFail", await("initData"));
        // The properties object becomes the server player's metadata, as the coins assertion below
        // checks.
        GamemamaClientUtils.saveGameMamaPlayerInfo("{\"accounts\":[{\"type\":\"guest\"}],"
                + "\"player\":{\"uuid\":\"u-9\",\"userName\":\"Cid\",\"avatarData\":\"a.png\"},\"properties\":{\"coins\":\"12\"}}");
        assertEquals("savePlayerInfoSuccess", await("savePlayerInfo"));

        String id = GamemamaClientUtils.getGameMamaPlayerID();
        assertNotEquals("0", id);
        assertEquals(id, prefs().getString("gamemama_player_id", ""));
        assertEquals("Cid", server.getPlayer(id).get("userName").getAsString());
        assertEquals("12", server.getPlayer(id).getAsJsonObject("metadata").get("coins").getAsString());
        assertEquals("1.2.3", server.getPlayer(id).get("version").getAsString());
        // The request id stored locally must match the one the server recorded for the new player.
        assertEquals(prefs().getString("gamemama_request_id", ""), server.getPlayer(id).get("requestId").getAsString());
    }

    // ==== third-party login, logout, delete ====

    @Test
    public void googleLoginLinksAccountToCurrentPlayer() throws Exception {
        initWithPlayer("p1");
        // Type 1 starts Google sign-in, as the intent action below shows.
        LoginLibrary.login(1);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.getAction());

        // The result is delivered through LoginSdk.onActivityResult. g-ann is not linked in SEED,
        // so it is linked to the current player p1.
        LoginSdk.onActivityResult(100, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount("g-ann", "Ann G", "ann@example.com")));
        // The success payload describes the current player, with its server metadata under
        // properties.
        JSONObject json = new JSONObject(arg(await("loginServer")));
        assertEquals("Ann", json.getString("userName"));
        assertEquals("7", json.getJSONObject("properties").getString("level"));
        assertEquals("p1", server.getLinkedPlayer("gp", "g-ann"));
        assertEquals("gp", LoginLibrary.getLoginProvider());
        assertEquals("Ann G", LoginLibrary.getLoginName());
    }

    @Test
    public void loginWithAccountOfAnotherPlayerSwitchesToItAndDeletesCurrent() throws Exception {
        initWithPlayer("p1");
        LoginLibrary.login(1);
        // g-bob is already linked to p2 in SEED, so the SDK switches to p2 and p1 is deleted on
        // the server.
        LoginSdk.onActivityResult(100, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount("g-bob", "Bob G", null)));
        JSONObject json = new JSONObject(arg(await("loginServer")));
        assertEquals("Bob", json.getString("userName"));
        assertEquals("p2", GamemamaClientUtils.getGameMamaPlayerID());
        assertNull(server.getPlayer("p1"));
    }

    @Test
    public void googleSignInWithoutAccountFails() {
        initWithPlayer("p1");
        LoginLibrary.login(1);
        // A cancelled Google result without an account is reported as a failure, not as a cancel.
        LoginSdk.onActivityResult(100, Activity.RESULT_CANCELED, new Intent());
        assertEquals("loginServerFail", await("loginServer"));
        assertNull(server.getLinkedPlayer("gp", "g-ann"));
    }

    @Test
    public void facebookLoginLinksAccountAndCancelIsReported() throws Exception {
        initWithPlayer("p1");
        // Type 0 starts Facebook login under LoginManager's request code.
        LoginLibrary.login(0);
        assertEquals(LoginManager.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // The profile extra is JSON holding the Facebook id and name; fb-ann ends up linked to p1
        // under provider fb.
        LoginSdk.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_PROFILE, "{\"id\":\"fb-ann\",\"name\":\"Ann F\"}"));
        JSONObject json = new JSONObject(arg(await("loginServer")));
        assertEquals("Ann", json.getString("userName"));
        assertEquals("p1", server.getLinkedPlayer("fb", "fb-ann"));
        assertEquals("fb-ann", LoginLibrary.getLoginUid());
        assertEquals("Ann F", LoginLibrary.getLoginName());
        assertEquals(0, LoginLibrary.getLoginedType());

        LoginLibrary.login(0);
        // A cancelled Facebook result with a null intent is reported through the cancel callback.
        LoginSdk.onActivityResult(LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("loginServerCancel", await("loginServer"));
    }

    @Test
    public void logoutUnlinksAccount() throws Exception {
        // Migration puts p2 and its seeded Google link g-bob in place, so logout has a linked
        // account to remove.
        LoginSdk.initOldGamemamaInfo("p2", "req-2");
        LoginSdk.initOldThirdLoginInfo(true, "g-bob", 1);
        init();
        assertEquals("initDataSuccess", await("initData"));
        // Logout unlinks the account on the server and clears the local login flag and uid. The
        // payload still describes Bob's player.
        LoginLibrary.logout(1);
        JSONObject json = new JSONObject(arg(await("logoutServer")));
        assertEquals("Bob", json.getString("userName"));
        assertNull(server.getLinkedPlayer("gp", "g-bob"));
        assertFalse(LoginLibrary.getIsLoginGame());
        assertEquals("", LoginLibrary.getLoginUid());
    }

    @Test
    public void deleteAccountDeletesPlayerAndLocalData() {
        initWithPlayer("p1");
        // Deletes p1 on the server and removes the stored id key from the preferences rather than
        // resetting its value.
        LoginLibrary.deleteAccount(1);
        assertEquals("deleteAccountSuccess", await("deleteAccount"));
        assertNull(server.getPlayer("p1"));
        assertFalse(prefs().contains("gamemama_player_id"));
    }

    // ==== leaderboard, time, activities, settlement ====

    @Test
    public void leaderboardReportsEachBoardUnderItsOwnCode() throws Exception {
        init();
        await("initData");
        // Both requests are in flight together. Waiting on each code-specific prefix picks out
        // each board's callback, whatever order they arrive in.
        GamemamaClientUtils.getLeaderboard("weekly", "US");
        GamemamaClientUtils.getLeaderboard("daily", "US");
        String first = await("leaderboardFinish:weekly:");
        // arg would leave weekly: in front of the JSON, so the full prefix is cut instead.
        JSONArray weekly = new JSONArray(first.substring("leaderboardFinish:weekly:".length()));
        assertEquals(2, weekly.length());
        // Weekly holds two scores, and Bob's 90 comes before Ann's 50, so entries are expected
        // highest score first.
        assertEquals("Bob", weekly.getJSONObject(0).getString("username"));
        assertEquals(90, weekly.getJSONObject(0).getInt("score"));
        JSONArray daily = new JSONArray(await("leaderboardFinish:daily:").substring("leaderboardFinish:daily:".length()));
        assertEquals("Ann", daily.getJSONObject(0).getString("username"));
    }

    @Test
    public void serverTimeIsReportedInSecondsAndFailedRequestReportsFail() {
        init();
        await("initData");
        GamemamaClientUtils.getServerTime();
        // The reported time is in seconds; the check allows up to 60 seconds of difference from
        // the local clock.
        long seconds = Long.parseLong(arg(await("getServerTime")));
        assertTrue(Math.abs(seconds - System.currentTimeMillis() / 1000) < 60);

        // With the server stopped the request cannot connect, and that must surface as the fail
        // callback.
        server.stop();
        GamemamaClientUtils.getServerTime();
        assertEquals("getServerTimeFail", await("getServerTime"));
    }

    @Test
    public void activityListLeavesOutNewerActivitiesAndStaysValidJson() throws Exception {
        init();
        await("initData");
        // Limit 3 keeps actId 1 and 3 and drops 9, leaving two entries. It is set after init
        // because resetSdkState set the maximum.
        LoginSdk.setMaxActivityId(3);
        GamemamaClientUtils.getActivityInfo();
        JSONArray list = new JSONArray(arg(await("getActivityInfo")));
        assertEquals(2, list.length());
        // Event 1 starts at 1700000000999 ms; conversion to seconds drops the 999, giving
        // 1700000000.
        assertEquals(1700000000L, list.getJSONObject(0).getLong("effectiveStartTime"));
        assertEquals("3", list.getJSONObject(1).getJSONArray("metadata").getJSONObject(0).getString("value"));
    }

    @Test
    public void settlementRecordsAreListedAndConfirmed() throws Exception {
        initWithPlayer("p1");
        // For p1, s2 is already collected and s3 belongs to p2, so only s1 is expected.
        GamemamaClientUtils.getLeaderboardSettlementRecords();
        JSONArray records = new JSONArray(arg(await("settlementRecords")));
        assertEquals(1, records.length());
        assertEquals("2024-W01", records.getJSONObject(0).getString("settlementTag"));
        assertEquals("3", records.getJSONObject(0).getString("rankingInLeaderboard"));

        // Confirming s1 must report true and mark the record as confirmed on the server.
        GamemamaClientUtils.confirmLeaderboardSettlementRecords("s1");
        assertEquals("confirmSettlement:true", await("confirmSettlement"));
        assertTrue(server.isSettlementRecordConfirmed("s1"));
    }

    // ==== debug switch ====

    @Test
    public void debugModeGatesSdkLogs() {
        // With debug mode off, init must log nothing under the GamemamaClientUtils tag.
        LoginSdk.setDebugMode(false);
        init();
        await("initData");
        assertTrue(ShadowLog.getLogsForTag("GamemamaClientUtils").isEmpty());
        LoginSdk.setDebugMode(true);
        GamemamaClientUtils.getServerTime();
        await("getServerTime");
        // With debug mode on, the server time request must leave log entries under the
        // GamemamaClient tag.
        assertFalse(ShadowLog.getLogsForTag("GamemamaClient").isEmpty());
        // setDebugMode is static state, so it is switched off again to leave later tests
        // unaffected.
        LoginSdk.setDebugMode(false);
    }
}

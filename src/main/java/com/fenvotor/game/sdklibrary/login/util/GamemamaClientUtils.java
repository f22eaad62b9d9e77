/*
 * Keeps one process-wide login session as static state and serves as the single entry point for
 * the player, leaderboard, settlement, activity and server-time requests. init stores the app
 * credentials and listener, creates a two-thread executor, restores the request id and player id
 * from FunctionUtils storage, and then calls initData to build the client and load the player.
 * Each public request first runs checkInvalid, then does its network call on the executor. Results
 * reach the LoginMgrListener only through LoginSdk.runOnGLThread, as a success or fail callback.
 * mGamePlayer, mGameMamaPlayerID and mRequestId are shared between the worker threads and the
 * runnables posted to runOnGLThread, so init (or initOld followed by init) must come before any
 * other call.
 */
package com.fenvotor.game.sdklibrary.login.util;

import android.content.Context;
import android.os.Build;

import com.fenvotor.game.sdklibrary.login.LoginSdk;
import com.fenvotor.game.sdklibrary.login.entity.GameActivityRecord;
import com.fenvotor.game.sdklibrary.login.entity.GamePlayer;
import com.fenvotor.game.sdklibrary.login.entity.GameSettlementRecord;
import com.fenvotor.game.sdklibrary.login.entity.request.ConfirmLeaderboardSettlementRecordsRequest;
import com.fenvotor.game.sdklibrary.login.entity.request.GetLeaderboardSettlementRecordsRequest;
import com.fenvotor.game.sdklibrary.login.entity.request.GetStandardLeaderboardRequest;
import com.fenvotor.game.sdklibrary.login.entity.response.GetStandardLeaderboardData;
import com.fenvotor.game.sdklibrary.login.entity.response.GetStandardLeaderboardResponse;
import com.fenvotor.game.sdklibrary.login.excption.GamemamaException;
import com.fenvotor.game.sdklibrary.login.httpclient.GamemamaClient;
import com.fenvotor.game.sdklibrary.login.thirdlogin.LoginLibrary;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamemamaClientUtils {

    private static final String TAG = "GamemamaClientUtils";
    /**
     * Used here only to log the player record as JSON; with HTML escaping off, characters such as
     * < and = appear unchanged in the log.
     */
    private static Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * init overwrites these three, and initData reads them each time it builds a new client, so a
     * change takes effect only at the next initData call.
     */
    public static String APP_CODE = "sampleProj"; //appId
    public static String APP_SECRET = "secret"; //appkey
    public static String API_BASE_URL = "https://gamemama-api.example"; //服务器地址

    /**
     * Stays null until initData runs; checkInvalid fails every request while it is null.
     */
    private static GamemamaClient mGamemamaClient = null;
    /**
     * The player record that the server last returned. initData, loginServer, logoutServer and
     * saveGameMamaPlayerInfo set it from worker threads, and the runnables posted to runOnGLThread
     * read it.
     */
    private static GamePlayer mGamePlayer = null;
    /**
     * getLeaderboard replaces this on every call; it always holds the most recently built
     * leaderboard request.
     */
    private static GetStandardLeaderboardRequest mGetLeaderboardRequest = null;
    /**
     * Created on first use and then refilled and reused by each getLeaderboardSettlementRecords
     * call.
     */
    private static GetLeaderboardSettlementRecordsRequest mGetLeaderboardSettlementRecordsRequest = null;
    /**
     * Created on first use and refilled by each confirmLeaderboardSettlementRecords call.
     */
    private static ConfirmLeaderboardSettlementRecordsRequest mConfirmLeaderboardSettlementRecordsRequest = null;

    /**
     * Storage keys passed to FunctionUtils, under which the request id and player id survive
     * restarts.
     */
    private static String mRequestIdSaveKey = "gamemama_request_id";
    private static String mGameMamaPlayerIdKey = "gamemama_player_id";
    /**
     * "0" means no known player. Every player check compares against this value, and initOld
     * rejects the literal "0" for the same reason.
     */
    private static String mGameMamaPlayerIdDefault = "0";
    private static String mGameMamaPlayerID = mGameMamaPlayerIdDefault;

    /**
     * Null until initRequestId or initOld sets it; once init has run it holds the stored value or
     * a fresh UUID.
     */
    private static String mRequestId=null;
    /**
     * init creates this as a fixed pool of two threads. It stays null before init, so any request
     * or initData call that reaches execute needs init to have run first.
     */
    private static ExecutorService mExecutorService = null;
    private static LoginMgrListener mLoginMgrListener = null;
    private static String mVersionName = "";

    static String getPlayerId(){
        return mGameMamaPlayerID;
    }
    static String getDefaultPlayerId(){return mGameMamaPlayerIdDefault;}
    static GamePlayer getCurrentGamePlayer(){
        return mGamePlayer;
    }

    /**
     * Groups leaderboard rows by their "username" value and logs every group that has more than
     * one row, with the userId and score of each row. For example, rows for users a, b and a
     * produce one logged group "a" with two entries, and the final flag logged is true.
     */
    private static void checkDuplicateLeaderboard(List<Map<String, Object>> aLeaderboardData) {
        //<username, List>
        Map<String, List<Map<String, Object>>> usernameMap = new HashMap();
        for (Map<String, Object> tempMap : aLeaderboardData) {
            // A row with no username, or a null one, is filed under "", so several such rows count
            // as duplicates of each other.
            String username = "";
            if(tempMap.containsKey("username") && tempMap.get("username") != null){
                username = tempMap.get("username").toString();
            }
            if (!usernameMap.containsKey(username)) {
                usernameMap.put(username, new ArrayList<>());
            }
            usernameMap.get(username).add(tempMap);
        }
        boolean hasDuplicate = false;
        for(String username : usernameMap.keySet()){
            if(usernameMap.get(username).size() > 1){
                LoginLogUtils.e(TAG, "checkDuplicateLeaderboard username="+username);
                for(Map<String, Object> temp : usernameMap.get(username)){
                    LoginLogUtils.e(TAG, "checkDuplicateLeaderboard userId="+temp.get("userId")+", score="+temp.get("score"));
                }
                hasDuplicate = true;
            }
        }
        LoginLogUtils.e(TAG, "checkDuplicateLeaderboard hasDuplicate="+hasDuplicate);
    }

    /**
     * Returns true only when the client exists, the network is up and, if aCheckPlayer is set,
     * both a loaded player and a non-default player id are present. On the first failed check it
     * posts aRunnable through runOnGLThread and returns false, so the caller only has to return.
     * The checks run in a fixed order: client, player object, player id, network.
     */
    private static boolean checkInvalid(Runnable aRunnable, boolean aCheckPlayer){
        if(mGamemamaClient == null){
            LoginLogUtils.e(TAG, "checkInvalid FAIL! mGamemamaClient is null");
            LoginSdk.runOnGLThread(aRunnable);
            return false;
        }
        if(aCheckPlayer && mGamePlayer == null){
            LoginLogUtils.e(TAG, "checkInvalid FAIL! mGamePlayer is null");
            LoginSdk.runOnGLThread(aRunnable);

            // The player id is known but the record is not loaded, so initData is started to fetch
            // it in the background; this call still fails, but a later call may pass.
            if(!mGameMamaPlayerID.equals(mGameMamaPlayerIdDefault)){
                LoginLogUtils.e(TAG, "checkInvalid FAIL! mGamePlayer is null, mGameMamaPlayerID not empty(0), try initData");
                initData();
            }
            return false;
        }
        if(aCheckPlayer && mGameMamaPlayerID.equals(mGameMamaPlayerIdDefault)){
            LoginLogUtils.e(TAG, "checkInvalid FAIL! mGameMamaPlayerID is 0");
            LoginSdk.runOnGLThread(aRunnable);
            return false;
        }
        // A false result from LoginLibrary.getNetType is treated as no network.
        if(!LoginLibrary.getNetType()){
            LoginLogUtils.e(TAG, "checkInvalid FAIL! no network");
            LoginSdk.runOnGLThread(aRunnable);
            return false;
        }
        return true;
    }

    //该方法需要在子线程中调用
    public static void confirmLeaderboardSettlementRecords(String aRecordIds){
        // This runnable does nothing, so a failed check gives the listener no callback; only the
        // log records it. The server call below runs on the calling thread, not on the executor.
        Runnable fail = new Runnable() {
            @Override
            public void run() {
                //do nothing.
            }
        };
        if(!checkInvalid(fail, true)){
            LoginLogUtils.e(TAG, "confirmLeaderboardSettlementRecords FAIL! checkInvalid fail");
            return;
        }

        if (mConfirmLeaderboardSettlementRecordsRequest == null) {
            mConfirmLeaderboardSettlementRecordsRequest = new ConfirmLeaderboardSettlementRecordsRequest();
        }
        mConfirmLeaderboardSettlementRecordsRequest.setAppId(APP_CODE);
        // The whole argument becomes a single entry in the set; the string is not split.
        mConfirmLeaderboardSettlementRecordsRequest.setRecordIds(new HashSet<>(Collections.singletonList(aRecordIds)));
        List<GameSettlementRecord> gameSettlementRecords;
        try {
            gameSettlementRecords = mGamemamaClient.confirmLeaderboardSettlementRecords(mConfirmLeaderboardSettlementRecordsRequest);

            List<Map<String, String>> paramsList = new ArrayList();
            // Stays true only if every returned record reports getGotIt() as true; an empty list
            // also leaves it true.
            boolean isAllGotIt = true;
            for (GameSettlementRecord gameSettlementRecord : gameSettlementRecords) {
                if(!gameSettlementRecord.getGotIt()){
                    isAllGotIt = false;
                    break;
                }
            }
            LoginLogUtils.d(TAG, "confirmLeaderboardSettlementRecords success finalIsAllGotIt="+isAllGotIt);
            // An effectively final copy is needed so the anonymous runnable can capture the value.
            boolean finalIsAllGotIt = isAllGotIt;
            LoginSdk.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    if(getLoginMgrListener() != null){
                        getLoginMgrListener().onConfirmLeaderboardSettlementRecordsCallback(finalIsAllGotIt);
                    }
                }
            });
        } catch (Exception e) {
            // An exception here is only logged; the listener receives no callback on this path.
            e.printStackTrace();
            LoginLogUtils.e(TAG, "confirmLeaderboardSettlementRecords all err="+e.getMessage());
        }
    }
    static GamemamaClient getClientInstance(){
        return mGamemamaClient;
    }
    /**
     * Deletes the current player on the server and then clears local preferences. It needs a
     * loaded player and id (aCheckPlayer is true). The work moves from the executor to
     * runOnGLThread, and the success callback is posted as a separate task after the clear.
     */
    public static void deleteAccount(){
        if(!checkInvalid(new Runnable() {
            @Override
            public void run() {
                if(getLoginMgrListener() != null){
                    getLoginMgrListener().onDeleteAccountFailCallback();
                }
            }
        }, true)){
            LoginLogUtils.e(TAG, "deleteAccount FAIL! checkInvalid fail");
            return;
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The boolean result is only logged. A false reply still goes on to clear
                    // local data and report success; only an exception leads to the fail callback
                    // below.
                    boolean deleteById = GamemamaClientUtils.getClientInstance().deleteById(GamemamaClientUtils.getPlayerId());
                    LoginLogUtils.d(TAG, "deleteAccount deleteById=" + deleteById);
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Local data is cleared only after the server call has returned.
                                // An exception from the clear turns the outcome into a fail
                                // callback, even though the server delete has already happened.
                                FunctionUtils.deleteSharedPreferences();
                                LoginSdk.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(getLoginMgrListener() != null){
                                            getLoginMgrListener().onDeleteAccountSuccessCallback();
                                        }
                                    }
                                });
                            }catch (Exception e){
                                e.printStackTrace();
                                LoginLogUtils.e(TAG, "deleteAccount GLThread err="+e.getMessage());

                                LoginSdk.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(getLoginMgrListener() != null){
                                            getLoginMgrListener().onDeleteAccountFailCallback();
                                        }
                                    }
                                });
                            }
                        }
                    });

                    // This method does not reset mGamePlayer or mGameMamaPlayerID, so the log
                    // still shows the in-memory player.
                    LoginLogUtils.d(TAG, "deleteAccount GLThread mGamePlayer=" + GamemamaClientUtils.getCurrentGamePlayer());
                } catch (Exception e) {
                    e.printStackTrace();
                    LoginLogUtils.e(TAG, "deleteAccount deleteById err="+e.getMessage());

                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getLoginMgrListener() != null){
                                getLoginMgrListener().onDeleteAccountFailCallback();
                            }
                        }
                    });
                }
            }
        });
    }

    static GetStandardLeaderboardRequest getLeaderboardRequest() {
        return mGetLeaderboardRequest;
    }

    static GetLeaderboardSettlementRecordsRequest getSettlementRecordsRequest() {
        return mGetLeaderboardSettlementRecordsRequest;
    }

    static Gson getGson() {
        return mGson;
    }

    /**
     * Fetches the activity list and returns, as a JSON array string, only the activities whose
     * "actId" metadata is no higher than LoginSdk.getMaxActivityId(). No player is needed
     * (aCheckPlayer is false).
     */
    public static void getActivityInfo(){
        if(!checkInvalid(new Runnable() {
            @Override
            public void run() {
                if(getLoginMgrListener() != null){
                    getLoginMgrListener().onGetActivityInfoFailCallback();
                }
            }
        }, false)){
            LoginLogUtils.e(TAG, "getActivityInfo FAIL! checkInvalid fail");
            return;
        }

        LoginLogUtils.d(TAG, "getActivityInfo");
        // The limit is read once on the calling thread, so the filter uses the value from the time
        // of the call, not from when the response arrives.
        int curActId = LoginSdk.getMaxActivityId();

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<GameActivityRecord> activityList = GamemamaClientUtils.getClientInstance().getActivityInfo();

                    LoginLogUtils.d(TAG, "getActivityInfo activityRecord='"+activityList+"'");
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The JSON array is built by string concatenation from each
                                // record's getJsonString output, not with JSONArray.
                                String resultJson = "[";
                                for(int i = 0; i < activityList.size(); i++){
                                    GameActivityRecord t = activityList.get(i);
                                    //response返回的时间是毫秒，这里除以1000转换成秒
                                    if(t.getHasEffectiveTime()){
                                        t.setEffectiveStartTime(t.getEffectiveStartTime()/1000);
                                        t.setEffectiveEndTime(t.getEffectiveEndTime()/1000);
                                    }
                                    List<Map<String, Object>> tMetaList = t.getMetadata();
                                    LoginLogUtils.d(TAG, "getActivityInfo meta='"+tMetaList+"'");
                                    String tActIdStr = null;
                                    // The first metadata entry whose key is "actId" wins. Missing
                                    // or null keys and values are read as "", so an entry with no
                                    // key never matches.
                                    for (int j = 0 ; j < tMetaList.size() ; j ++){
                                        Map<String, Object> tMeta = tMetaList.get(j);
                                        String key = tMeta.get("key") == null ? "" : tMeta.get("key").toString();
                                        String value = tMeta.get("value") == null ? "" : tMeta.get("value").toString();
                                        LoginLogUtils.d(TAG, "getActivityInfo meta key='"+key+"', value='"+value+"'");
                                        if (key.equals("actId")){
                                            tActIdStr = value;
                                            break;
                                        }
                                    }
                                    LoginLogUtils.d(TAG, "getActivityInfo meta actIdStr='"+tActIdStr+"'");
                                    // A record with no "actId" entry gets 0, so it passes the
                                    // filter whenever the limit is 0 or more. A value that is not
                                    // numeric makes Integer.valueOf throw, and the whole list then
                                    // ends in the fail callback below.
                                    int tActId = tActIdStr == null ? 0 : Integer.valueOf(tActIdStr);
                                    LoginLogUtils.d(TAG, "getActivityInfo meta actId='"+tActId+"'");

                                    // Example: with a limit of 3 and records whose actIds are 2, 5
                                    // and 3, the result is "[" + json(2) + "," + json(3) + "]". If
                                    // no record passes, the result is "[]".
                                    if (tActId <= curActId){
                                        // The separator goes before every kept record but the first.
                                        if (resultJson.length() > 1){
                                            resultJson = resultJson + ",";
                                        }
                                        resultJson = resultJson + t.getJsonString();
                                    }
                                }
                                resultJson = resultJson + "]";

                                if(getLoginMgrListener() != null){
                                    getLoginMgrListener().onGetActivityInfoSuccessCallback(resultJson);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                LoginLogUtils.e(TAG, "getActivityInfo get1 err="+e.getMessage());
                                if(getLoginMgrListener() != null){
                                    getLoginMgrListener().onGetActivityInfoFailCallback();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when the server call itself throws; the fail callback is then posted
                    // separately.
                    e.printStackTrace();
                    LoginLogUtils.e(TAG, "getActivityInfo err="+e.getMessage());

                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getLoginMgrListener() != null){
                                getLoginMgrListener().onGetActivityInfoFailCallback();
                            }
                        }
                    });
                }
            }
        });
    }

    public static String getGameMamaPlayerID(){
        return mGameMamaPlayerID;
    }

    public static GamePlayer getGamePlayer(){
        return mGamePlayer;
    }

    public static GamemamaClient getGamemamaClient(){
        return mGamemamaClient;
    }

    /**
     * Converts mGamePlayer into the JSON string handed to the game, with userName, Location,
     * avatarData, accounts (an array of objects) and properties (an object). Any exception,
     * including a null mGamePlayer or null accounts list, is logged and yields the empty string ""
     * instead of JSON.
     */
    public static String getJsonStrByServerData() {
        String jsonStr = "";
        try {
            List<Map<String,Object>> accountsList = mGamePlayer.getAccounts();
            LoginLogUtils.d(TAG, "getJsonStrByServerData accountsList="+accountsList);
            JSONArray accountsJson = new JSONArray();
            for(int i = 0; i < accountsList.size(); i++){
                // Each account map is wrapped in a JSONObject, so its keys and values carry over
                // one to one.
                accountsJson.put(new JSONObject(accountsList.get(i)));
            }
            LoginLogUtils.d(TAG, "getJsonStrByServerData accountsJson="+accountsJson);

            String userName = mGamePlayer.getUserName();
            String Location = mGamePlayer.getLocation();
            String avatarData = mGamePlayer.getAvatarData();
            Map<String,Object> propertiesMap = mGamePlayer.getMetadata();
            LoginLogUtils.d(TAG, "getJsonStrByServerData propertiesMap="+propertiesMap);
            JSONObject propertiesJson = new JSONObject(propertiesMap);
            LoginLogUtils.d(TAG, "getJsonStrByServerData propertiesJson="+propertiesJson);


            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userName",userName);
            // This key is spelled "Location" with a capital L, unlike the others; readers of this
            // JSON must use that exact spelling.
            jsonObject.put("Location",Location);
            jsonObject.put("avatarData",avatarData);
            jsonObject.put("accounts",accountsJson);
            jsonObject.put("properties",propertiesJson);

            jsonStr = jsonObject.toString();
            LoginLogUtils.d(TAG, "getJsonStrByServerData jsonObject="+jsonObject);
            LoginLogUtils.d(TAG, "getJsonStrByServerData jsonStr="+jsonStr);
        }catch (Exception e){
            e.printStackTrace();
            LoginLogUtils.e(TAG, "getJsonStrByServerData error e= " + e.getMessage());
        }
        return jsonStr;
    }

    /**
     * Requests the first page, up to 100 rows, of the leaderboard aCode for aLocation, and reports
     * it as a JSON array string together with the leaderboard code. No player is needed. Every
     * outcome ends in exactly one onLeaderboardFinishCallback.
     */
    public static void getLeaderboard(String aCode, String aLocation) {
        if(!checkInvalid(new Runnable() {
            @Override
            public void run() {
                if(getLoginMgrListener() != null){
                    getLoginMgrListener().onLeaderboardFinishCallback(null, null);
                }
            }
        }, false)){
            LoginLogUtils.e(TAG, "getLeaderboard FAIL! checkInvalid fail");
            return;
        }

        // Each call gets its own request, so the worker fetches and reports the board asked for
        // here even when another call follows at once.
        final GetStandardLeaderboardRequest request = new GetStandardLeaderboardRequest();
        mGetLeaderboardRequest = request;
        mGetLeaderboardRequest.setAppCode(APP_CODE);
        // Only page 1 is fetched, so a board with more than 100 entries is cut to its first 100
        // rows.
        mGetLeaderboardRequest.setPage(1);
        mGetLeaderboardRequest.setPageSize(100);

        mGetLeaderboardRequest.setLeaderboardCode(aCode);
        mGetLeaderboardRequest.setLocation(aLocation);

        LoginLogUtils.d(TAG, "getLeaderboard code="+aCode+", location="+aLocation);
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GetStandardLeaderboardResponse response = GamemamaClientUtils.getClientInstance().getStandardLeaderboard(request);
                    LoginLogUtils.d(TAG, "getLeaderboard response='"+response+"'");
                    // Three outcomes count as an empty board: a non-zero code, missing data, and a
                    // null or empty record list.
                    boolean succeeded = response.getCode() == 0;
                    GetStandardLeaderboardData responseData = response.getData();
                    if (!succeeded || responseData == null
                            || responseData.getRecords() == null || responseData.getRecords().size() == 0) {
                        LoginLogUtils.d(TAG, "getLeaderboard empty");
                        LoginSdk.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                if(getLoginMgrListener() != null){
                                    // The empty case reports the code that was asked for with null
                                    // data, while an exception reports null for both. A listener
                                    // can therefore tell "no rows" apart from "request failed".
                                    getLoginMgrListener().onLeaderboardFinishCallback(request.getLeaderboardCode(), null);
                                }
                            }
                        });
                        return;
                    }
                    LoginLogUtils.d(TAG, "getLeaderboard not empty");
                    // On success the code comes from the server response rather than from the
                    // request.
                    String leaderboardCode = response.getData().getLeaderboardCode();
                    List<Map<String, Object>> leaderboardData = response.getData().getRecords();

                    JSONArray jsonArray = new JSONArray();
                    for (Map<String, Object> map : leaderboardData) {
                        // Each row map becomes one JSONObject, and the rows keep the order the
                        // server sent them in.
                        jsonArray.put(new JSONObject(map));
                    }
                    LoginLogUtils.d(TAG, "Code=" + leaderboardCode + ",getLeaderboard=" + jsonArray.toString());
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getLoginMgrListener() != null){
                                getLoginMgrListener().onLeaderboardFinishCallback(leaderboardCode, jsonArray.toString());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    LoginLogUtils.e(TAG, "getLeaderboard all err="+e.getMessage());
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getLoginMgrListener() != null){
                                getLoginMgrListener().onLeaderboardFinishCallback(null, null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches the settlement records for the current player and reports the ones not yet claimed
     * as a JSON array of string maps. Failure, whether from checkInvalid or from an exception,
     * reports null.
     */
    public static void getLeaderboardSettlementRecords(){
        if(!checkInvalid(new Runnable() {
            @Override
            public void run() {
                if(getLoginMgrListener() != null){
                    getLoginMgrListener().onLeaderboardSettlementRecordsCallback(null);
                }
            }
        }, true)){
            LoginLogUtils.e(TAG, "getLeaderboardSettlementRecords FAIL! checkInvalid fail");
            return;
        }

        if (mGetLeaderboardSettlementRecordsRequest == null) {
            mGetLeaderboardSettlementRecordsRequest = new GetLeaderboardSettlementRecordsRequest();
        }
        // The player id is copied into the shared request at call time. The worker then reads the
        // request back through getSettlementRecordsRequest when it runs.
        mGetLeaderboardSettlementRecordsRequest.setPlayerId(mGameMamaPlayerID);
        mGetLeaderboardSettlementRecordsRequest.setAppId(APP_CODE);

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<GameSettlementRecord> gameSettlementRecords = GamemamaClientUtils.getClientInstance().getLeaderboardSettlementRecords(GamemamaClientUtils.getSettlementRecordsRequest());

                    List<Map<String, String>> paramsList = new ArrayList();
                    for (GameSettlementRecord gameSettlementRecord : gameSettlementRecords) {
                        // Records whose getGotIt() is true are left out. Numbers are turned into
                        // strings, so an interval of 7 becomes "7". If every record has been
                        // claimed, the callback receives "[]".
                        if(!gameSettlementRecord.getGotIt()){
                            Map<String, String> tempMap = new HashMap<>();
                            tempMap.put("leaderboardCode", gameSettlementRecord.getLeaderboardCode());
                            tempMap.put("settlementInterval", String.valueOf(gameSettlementRecord.getSettlementInterval()));
                            tempMap.put("settlementTag", gameSettlementRecord.getSettlementTag());
                            tempMap.put("rankingInLeaderboard", String.valueOf(gameSettlementRecord.getRankingInLeaderboard()));

                            paramsList.add(tempMap);
                        }
                    }
                    JSONArray jsonArray = new JSONArray();
                    for (Map<String, String> map : paramsList) {
                        jsonArray.put(new JSONObject(map));
                    }
                    LoginLogUtils.d(TAG, "getLeaderboardSettlementRecords success jsonArray='" + jsonArray + "'");
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getLoginMgrListener() != null){
                                getLoginMgrListener().onLeaderboardSettlementRecordsCallback(jsonArray.toString());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    LoginLogUtils.e(TAG, "getLeaderboardSettlementRecords all err="+e.getMessage());
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getLoginMgrListener() != null){
                                getLoginMgrListener().onLeaderboardSettlementRecordsCallback(null);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Gets the server clock and reports it in whole seconds; no player is needed.
     */
    public static void getServerTime(){
        if(!checkInvalid(new Runnable() {
            @Override
            public void run() {
                if(getLoginMgrListener() != null){
                    getLoginMgrListener().onGetServerTimeFailCallback();
                }
            }
        }, false)){
            LoginLogUtils.e(TAG, "getServerTime FAIL! checkInvalid fail");
            return;
        }

        LoginLogUtils.d(TAG, "getServerTime");

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long timestamp = GamemamaClientUtils.getClientInstance().getServerTime();
                    // Integer division drops the remainder, so 1999 ms becomes 1 s.
                    timestamp = timestamp / 1000; //response返回的时间是毫秒，这里除以1000转换成秒
                    final long finalTimestamp = timestamp;
                    LoginLogUtils.d(TAG, "getServerTime timestamp='" + finalTimestamp + "'");
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getLoginMgrListener() != null){
                                getLoginMgrListener().onGetServerTimeSuccessCallback(finalTimestamp);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    LoginLogUtils.e(TAG, "getServerTime err=" + e.getMessage());
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getLoginMgrListener() != null){
                                getLoginMgrListener().onGetServerTimeFailCallback();
                            }
                        }
                    });
                }
            }
        });
    }

    static LoginMgrListener getLoginMgrListener(){
        return mLoginMgrListener;
    }
    static String getRequestId(){
        return mRequestId;
    }

    /**
     * Stores the configuration and listener, creates the executor, and then restores the ids and
     * starts the player load. Call initOld, if it is needed, before this method, because the two
     * init steps below persist whatever ids are already in memory.
     */
    public static void init(String aAppCode, String aAppSecret, String aApiBaseUrl, LoginMgrListener aLoginMgrListener, String aVersionName){
        LoginLogUtils.e(TAG, "init");

        APP_CODE = aAppCode;
        APP_SECRET = aAppSecret;
        API_BASE_URL = aApiBaseUrl;
        mLoginMgrListener = aLoginMgrListener;
        mVersionName = aVersionName;

        // Each call creates a new pool and replaces the reference to the old one.
        mExecutorService = Executors.newFixedThreadPool(2);
        // The request id and player id must be restored before initData, because initData decides
        // from the player id whether to load a player and fills in the request id.
        initRequestId();
        initPlayerId();
        initData();
    }

    /**
     * Builds a new client from APP_CODE, API_BASE_URL and APP_SECRET on every call. With the
     * default id it posts the fail callback at once; otherwise it loads the player on the executor
     * and reports success or failure.
     */
    public static void initData(){
        LoginLogUtils.d(TAG, "initData mGameMamaPlayerID=" + mGameMamaPlayerID);
        mGamemamaClient = new GamemamaClient(APP_CODE, API_BASE_URL, APP_SECRET);
        if(!mGameMamaPlayerID.equals(mGameMamaPlayerIdDefault)){
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The loaded player replaces mGamePlayer directly from the worker thread.
                        mGamePlayer = mGamemamaClient.getById(GamemamaClientUtils.getPlayerId());
                        // A server record that has no request id, or an empty one, takes the local
                        // mRequestId; a non-empty one from the server is kept.
                        if (GamemamaClientUtils.getCurrentGamePlayer().getRequestId() == null
                                || GamemamaClientUtils.getCurrentGamePlayer().getRequestId().isEmpty()) {
                            GamemamaClientUtils.getCurrentGamePlayer().setRequestId(GamemamaClientUtils.getRequestId());
                        }
                        LoginSdk.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                if(getLoginMgrListener() != null){
                                    getLoginMgrListener().onInitDataSuccessCallback();
                                }
                            }
                        });

                        LoginLogUtils.d(TAG, "initData mGamePlayer success! mGamePlayer='" + GamemamaClientUtils.getCurrentGamePlayer() + "'");
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e instanceof GamemamaException) {
                            int errCode = ((GamemamaException) e).getErrCode();
                            LoginLogUtils.e(TAG, "initData mGamePlayer gamemama FAIL! errCode="+errCode+", errMsg="+e.getMessage());
                            // For error code 5 the log reports that the player does not exist, and
                            // the id is reset to the default in memory only. The stored value
                            // under mGameMamaPlayerIdKey is left as it is.
                            if(errCode == 5){
                                LoginLogUtils.e(TAG, "initData mGamePlayer FAIL! errCode=5, Player does not exit, reset PlayerId");
                                GamemamaClientUtils.setPlayerId(GamemamaClientUtils.getDefaultPlayerId());
                            }
                        }else{
                            LoginLogUtils.e(TAG, "initData mGamePlayer other FAIL! err="+e.getMessage());

                        }
                        LoginSdk.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                if(getLoginMgrListener() != null){
                                    getLoginMgrListener().onInitDataFailCallback();
                                }
                            }
                        });
                    }
                }
            });
        }else{
            // With no known player there is no server call at all; the listener gets the fail
            // callback.
            LoginSdk.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    if(getLoginMgrListener() != null){
                        getLoginMgrListener().onInitDataFailCallback();
                    }
                }
            });
        }
    }

    /**
     * Takes over a player id and request id carried in from elsewhere, but only when both are
     * usable. A null, empty or "0" player id, or a null or empty request id, leaves everything
     * unchanged. It must run before init so that initPlayerId and initRequestId write the values
     * to storage.
     */
    public static void initOld(String oldPlayerId, String oldRequestId){
        if(oldPlayerId == null || oldPlayerId.isEmpty() || oldPlayerId.equals("0")){
            return;
        }
        if(oldRequestId == null || oldRequestId.isEmpty()){
            return;
        }
        LoginLogUtils.d(TAG, "initOld oldPlayerId="+oldPlayerId+", oldRequestId="+oldRequestId);

        mGameMamaPlayerID = oldPlayerId;
        mRequestId = oldRequestId;
    }

    /**
     * If initOld set an id, it is written to storage first, so the read below returns it.
     * Otherwise the stored id is read, or "0" when none is stored.
     */
    private static void initPlayerId(){
        if(!mGameMamaPlayerID.equals(mGameMamaPlayerIdDefault)){
            FunctionUtils.setStringForKey(mGameMamaPlayerIdKey, mGameMamaPlayerID);
            LoginLogUtils.e(TAG, "initPlayerId oldValue="+mRequestId);
        }
        mGameMamaPlayerID = FunctionUtils.getStringForKey(mGameMamaPlayerIdKey, mGameMamaPlayerIdDefault);
        LoginLogUtils.e(TAG, "initPlayerId mGameMamaPlayerID=" + mGameMamaPlayerID);
    }

    /**
     * Writes any request id set by initOld to storage, then reads the stored value back. When
     * storage is empty, a random UUID is created and saved, so one id persists across restarts.
     * For example, a first run stores a new UUID, and later runs read that same UUID.
     */
    private static void initRequestId(){
        if(mRequestId != null){
            FunctionUtils.setStringForKey(mRequestIdSaveKey, mRequestId);
            LoginLogUtils.e(TAG, "initRequestId oldValue="+mRequestId);
        }
        String requestId = FunctionUtils.getStringForKey(mRequestIdSaveKey, "");
        LoginLogUtils.e(TAG, "initRequestId requestId="+requestId);
        if(requestId.isEmpty()){
            requestId = UUID.randomUUID().toString();
            FunctionUtils.setStringForKey(mRequestIdSaveKey, requestId);
        }
        mRequestId = requestId;
        LoginLogUtils.e(TAG, "initRequestId mRequestId="+mRequestId);
    }

    static String getVersionName(){
        return mVersionName;
    }

    /**
     * Changes only the in-memory id; use storePlayerId when the value must also be written to
     * storage.
     */
    static void setPlayerId(String aPlayerId){
        mGameMamaPlayerID = aPlayerId;
    }

    static void setGamePlayer(GamePlayer aGamePlayer){
        mGamePlayer = aGamePlayer;
    }

    /**
     * Links the current third-party login, identified by provider and uid from LoginLibrary, to a
     * server player. A player already tied to that login is looked up first; otherwise the login
     * is bound to the current player. The resulting userId is then stored, and the player JSON is
     * handed to onLoginServerSuccessCallback.
     */
    public static void loginServer(){
        Runnable fail = new Runnable() {
            @Override
            public void run() {
                if(getLoginMgrListener() != null){
                    getLoginMgrListener().onLoginServerFailCallback();
                }
            }
        };
        if(!checkInvalid(fail, true)){
            LoginLogUtils.e(TAG, "loginServer FAIL! checkInvalid fail");
            return;
        }

        String provider = LoginLibrary.getLoginProvider();
        String openId = LoginLibrary.getLoginUid();
        LoginLogUtils.d(TAG, "loginServer provider="+provider);
        LoginLogUtils.d(TAG, "loginServer openId="+openId);

        // An empty provider or uid fails at once, before any network work.
        if(provider.equals("") || openId.equals("")){
            LoginLogUtils.e(TAG, "loginServer FAIL! provider empty or openId empty");
            LoginSdk.runOnGLThread(fail);
            return;
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean bound = false;
                try {
                    // Any exception here, not only a "not linked" reply, leads to the bind attempt
                    // below.
                    mGamePlayer = mGamemamaClient.getByOpenId(provider, openId);
                    LoginLogUtils.d(TAG, "loginServer getByOpenId mGamePlayer="+mGamePlayer);
                }catch (Exception e){
                    e.printStackTrace();
                    LoginLogUtils.e(TAG, "loginServer getByOpenId err="+e.getMessage());

                    try {
                        // The assignment above threw, so mGamePlayer still holds the current
                        // player, and its userId is the one the login gets bound to.
                        String userId = GamemamaClientUtils.getCurrentGamePlayer().getUserId();
                        GamePlayer gamePlayer = mGamemamaClient.bindThirdSdkAccount(userId, provider, openId);
                        GamemamaClientUtils.setGamePlayer(gamePlayer);
                        LoginLogUtils.d(TAG, "loginServer bindThirdSdkAccount mGamePlayer="+mGamePlayer);
                        bound = true;
                    }catch (Exception e1){
                        e1.printStackTrace();
                        LoginLogUtils.e(TAG, "loginServer bindThirdSdkAccount err="+e1.getMessage());
                        LoginSdk.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                if(getLoginMgrListener() != null){
                                    getLoginMgrListener().onLoginServerFailCallback();
                                }
                            }
                        });
                        return;
                    }
                }

                try {
                    //清理老账号：第三方账号已对应其他用户时，通知服务器删除当前老用户
                    if (!bound && !mGamePlayer.getUserId().equals(getPlayerId())) {
                        try {
                            // The result is only logged. An exception aborts before the new id is
                            // stored, so the old local id stays in place.
                            boolean result = mGamemamaClient.deleteById(getPlayerId());
                            LoginLogUtils.d(TAG, "loginServer deleteById result="+result);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            LoginLogUtils.e(TAG, "loginServer deleteById err="+e1.getMessage());

                            LoginSdk.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(getLoginMgrListener() != null){
                                        getLoginMgrListener().onLoginServerFailCallback();
                                    }
                                }
                            });
                            return;
                        }
                    }

                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // savePlayerId updates both the in-memory id and storage, and it
                                // runs before the JSON is built, so the two stay consistent for
                                // the callback.
                                storePlayerId(mGamePlayer.getUserId());
                                //服务器数据转换成游戏数据(json字符串)
                                final String jsonStr = GamemamaClientUtils.getJsonStrByServerData();
                                LoginSdk.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(getLoginMgrListener() != null){
                                            getLoginMgrListener().onLoginServerSuccessCallback(jsonStr);
                                        }
                                    }
                                });
                            }catch (Exception ex){
                                ex.printStackTrace();
                                LoginLogUtils.e(TAG, "loginServer save and update err="+ex.getMessage());
                                LoginSdk.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(getLoginMgrListener() != null){
                                            getLoginMgrListener().onLoginServerFailCallback();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    LoginLogUtils.e(TAG, "loginServer all err="+e.getMessage());
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getLoginMgrListener() != null){
                                getLoginMgrListener().onLoginServerFailCallback();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Unbinds the current provider from the player on the server, stores the player's userId,
     * reports the player JSON, and clears the third-party login info. It needs a loaded player and
     * a non-empty provider and uid.
     */
    public static void logoutServer(){
        Runnable fail = new Runnable() {
            @Override
            public void run() {
                if(getLoginMgrListener() != null){
                    getLoginMgrListener().onLogoutServerFailCallback();
                }
            }
        };
        if(!checkInvalid(fail, true)){
            LoginLogUtils.e(TAG, "logoutServer FAIL! checkInvalid fail");
            return;
        }

        String provider = LoginLibrary.getLoginProvider();
        String openId = LoginLibrary.getLoginUid();
        LoginLogUtils.d(TAG, "logoutServer provider="+provider);
        LoginLogUtils.d(TAG, "logoutServer openId="+openId);

        if(provider.equals("") || openId.equals("")){
            LoginLogUtils.e(TAG, "logoutServer FAIL! provider empty or openId empty");
            LoginSdk.runOnGLThread(fail);
            return;
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                //通知服务器解绑第三方账号
                try {
                    String userId = GamemamaClientUtils.getCurrentGamePlayer().getUserId();
                    // If unbinding throws, the error is only logged. The flow continues with the
                    // existing mGamePlayer and still reports success if storing and building the
                    // JSON succeed.
                    GamePlayer gamePlayer = mGamemamaClient.unbindThirdSdkAccount(userId, provider);
                    GamemamaClientUtils.setGamePlayer(gamePlayer);
                    LoginLogUtils.d(TAG, "logoutServer bindThirdSdkAccount mGamePlayer="+mGamePlayer);
                }catch (Exception e1){
                    e1.printStackTrace();
                    LoginLogUtils.e(TAG, "logoutServer bindThirdSdkAccount err="+e1.getMessage());
                }

                try {
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                storePlayerId(mGamePlayer.getUserId());
                                //服务器数据转换成游戏数据(json字符串)
                                final String jsonStr = GamemamaClientUtils.getJsonStrByServerData();
                                LoginSdk.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(getLoginMgrListener() != null){
                                            getLoginMgrListener().onLogoutServerSuccessCallback(jsonStr);
                                        }
                                    }
                                });

                                //重置第三方登录信息
                                LoginLibrary.resetLoginInfo();
                            }catch (Exception ex){
                                ex.printStackTrace();
                                LoginLogUtils.e(TAG, "logoutServer save and update err="+ex.getMessage());
                                LoginSdk.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(getLoginMgrListener() != null){
                                            getLoginMgrListener().onLogoutServerFailCallback();
                                        }
                                    }
                                });
                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    LoginLogUtils.e(TAG, "logoutServer all err="+e.getMessage());
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getLoginMgrListener() != null){
                                getLoginMgrListener().onLogoutServerFailCallback();
                            }
                        }
                    });
                }
            }
        });
    }

    // JSONException is rethrown unchecked
    static Map<String, String> parseJsonSafely(String jsonStr) {
        // Code inside Runnable.run cannot declare JSONException, so sneakyThrow lets the error
        // reach the caller's catch (Exception) block without being wrapped.
        try{
            return parseJsonToMap(jsonStr);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**
     * Gives the worker runnables package-level access to the private savePlayerId.
     */
    static void storePlayerId(String aPlayerId) {
        savePlayerId(aPlayerId);
    }

    /**
     * Flattens only the top level of the object. On Android, getString turns non-string values
     * into text, so {"n":1,"o":{"a":2}} gives "1" and "{\"a\":2}". This is why
     * saveGameMamaPlayerInfo can parse nested parts such as "player" again from their text.
     */
    private static Map<String, String> parseJsonToMap(String jsonStr) throws JSONException {
        Map<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject(jsonStr);
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            String value = jsonObject.getString(key);
            map.put(key, value);
        }

        return map;
    }

    /**
     * Builds or updates the player record from game JSON and saves it to the server. The input is
     * an object with an "accounts" array and optional "player" and "properties" objects. Device,
     * timezone, language, country and app version are added before the save, and the userId the
     * server returns is then stored.
     */
    public static void saveGameMamaPlayerInfo(String strJson) {
        if(!checkInvalid(new Runnable() {
            @Override
            public void run() {
                if(getLoginMgrListener() != null){
                    getLoginMgrListener().onSavePlayerInfoFailCallback();
                }
            }
        }, false)){
            LoginLogUtils.e(TAG, "saveGameMamaPlayerInfo FAIL! checkInvalid fail");
            return;
        }

        // The id is known but the record is not loaded, so the player is reloaded instead and the
        // method returns. The listener then hears from initData's callbacks and gets no save
        // callback.
        if(mGamePlayer == null && !mGameMamaPlayerID.equals(mGameMamaPlayerIdDefault)){
            LoginLogUtils.e(TAG, "saveGameMamaPlayerInfo FAIL! mGamePlayer is null, mGameMamaPlayerID not empty(0), try initData");
            initData();
            return;
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // A new, empty GamePlayer is created only when no player id is known. With a known
                // id and still no record, the first setter below throws, and the fail callback is
                // posted.
                if (GamemamaClientUtils.getCurrentGamePlayer() == null) {
                    LoginLogUtils.e(TAG, "saveGameMamaPlayerInfo mGamePlayer is null");
                    if (GamemamaClientUtils.getPlayerId().equals(GamemamaClientUtils.getDefaultPlayerId())) {
                        LoginLogUtils.e(TAG, "saveGameMamaPlayerInfo mGamePlayer is null, create new GamePlayer");
                        GamemamaClientUtils.setGamePlayer(new GamePlayer());
                        GamemamaClientUtils.getCurrentGamePlayer().setRequestId(GamemamaClientUtils.getRequestId());
                    }
                }

                try {
                    Map<String, String> responseData = parseJsonSafely(strJson);
                    String accounts = responseData.get("accounts");
                    List accountsList = new ArrayList<>();
                    LoginLogUtils.d(TAG, "saveGameMamaPlayerInfo accountsStr=" + accounts);
                    // "accounts" must hold JSON array text; anything else makes parsing throw, and
                    // the fail callback fires. Each element is flattened to a string map by
                    // parseJsonSafely.
                    JSONArray jsonArray = new JSONArray(accounts);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject accountsJson = jsonArray.getJSONObject(i);
                        accountsList.add(parseJsonSafely(accountsJson.toString()));
                    }
                    GamemamaClientUtils.getCurrentGamePlayer().setAccounts(accountsList);
                    LoginLogUtils.d(TAG, "saveGameMamaPlayerInfo accounts=" + accountsList);


                    String playerStr = responseData.get("player");
                    LoginLogUtils.d(TAG , "saveGameMamaPlayerInfo payerStr='"+playerStr+"'");
                    if (playerStr != null) {
                        Map<String, String> playerMap = parseJsonSafely(playerStr);
                        String uuid = playerMap.get("uuid");
                        // An empty string keeps the current value. A missing key gives null, which
                        // is not equal to "", so null is written in that case.
                        if (!Objects.equals(uuid, "")) {
                            GamemamaClientUtils.getCurrentGamePlayer().setUuid(uuid);
                        }
                        String userName = playerMap.get("userName");
                        if (!Objects.equals(userName, "")) {
                            GamemamaClientUtils.getCurrentGamePlayer().setUserName(userName);
                        }
                        String avatarData = playerMap.get("avatarData");
                        if (!Objects.equals(avatarData, "")) {
                            GamemamaClientUtils.getCurrentGamePlayer().setAvatarData(avatarData);
                        }
                    }
                    // These device fields are overwritten on every save, and the country code is
                    // stored as the player's location.
                    String devices = Build.DEVICE.toLowerCase();
                    GamemamaClientUtils.getCurrentGamePlayer().setDevices(devices);
                    String timezone = TimeZone.getDefault().getID();
                    GamemamaClientUtils.getCurrentGamePlayer().setTimezone(timezone);
                    String language = Locale.getDefault().getLanguage();
                    GamemamaClientUtils.getCurrentGamePlayer().setLanguage(language);
                    String country = Locale.getDefault().getCountry();
                    GamemamaClientUtils.getCurrentGamePlayer().setLocation(country);

                    LoginLogUtils.d(TAG, "saveGameMamaPlayerInfo playerStr=" + playerStr);

                    String properties = responseData.get("properties");
                    if (properties != null) {
                        Map<String, String> propertiesMap = parseJsonSafely(properties);
                        // The properties are stored as an unmodifiable view, so later code cannot
                        // add to this map through the player object.
                        GamemamaClientUtils.getCurrentGamePlayer().setMetadata(Collections.unmodifiableMap(propertiesMap));
                    }
                    LoginLogUtils.d(TAG, "saveGameMamaPlayerInfo properties=" + properties);
                    GamemamaClientUtils.getCurrentGamePlayer().setVersion(GamemamaClientUtils.getVersionName());

                    LoginLogUtils.d(TAG, "saveGameMamaPlayerInfo playerId=" + GamemamaClientUtils.getPlayerId() + ", mGamePlayer=" + GamemamaClientUtils.getGson().toJson(GamemamaClientUtils.getCurrentGamePlayer()));

                    // The save runs under the current player id, which is "0" for a newly created
                    // player. The server's reply then replaces mGamePlayer.
                    GamePlayer gamePlayer = GamemamaClientUtils.getClientInstance().savePlayer(GamemamaClientUtils.getPlayerId(), GamemamaClientUtils.getCurrentGamePlayer());
                    GamemamaClientUtils.setGamePlayer(gamePlayer);


                    LoginLogUtils.d(TAG, "saveGameMamaPlayerInfo savePlayer success, mGamePlayer=" + GamemamaClientUtils.getGson().toJson(GamemamaClientUtils.getCurrentGamePlayer()));
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            // The userId from the saved record is written to memory and storage
                            // before the success callback. A new player is therefore known under
                            // its server id from then on.
                            storePlayerId(GamemamaClientUtils.getCurrentGamePlayer().getUserId());
                            if(getLoginMgrListener() != null){
                                getLoginMgrListener().onSavePlayerInfoSuccessCallback();
                            }

                            LoginLogUtils.d(TAG, "saveGameMamaPlayerInfo all success");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    LoginLogUtils.e(TAG , "saveGameMamaPlayerInfo all err="+e.getMessage());
                    LoginSdk.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            if(getLoginMgrListener() != null){
                                getLoginMgrListener().onSavePlayerInfoFailCallback();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The id is set in memory first and then persisted under mGameMamaPlayerIdKey, so initPlayerId
     * reads it back on the next start.
     */
    private static void savePlayerId(String aPlayerId){
        LoginLogUtils.e(TAG, "savePlayerId playerId="+aPlayerId);
        GamemamaClientUtils.mGameMamaPlayerID = aPlayerId;
        FunctionUtils.setStringForKey(mGameMamaPlayerIdKey, aPlayerId);
    }

    /**
     * Writes aContent to a ".tmp" file in the activity's files directory and then renames it over
     * the target, so the target is replaced only once the new content has been written. It does
     * nothing when LoginSdk.getActivity() returns null. The text is encoded with the platform's
     * default charset.
     */
    private static void writeFile(String aContent, String aFileName){
        Context context = LoginSdk.getActivity();
        if(context == null){
            LoginLogUtils.e(TAG, "writeFile fail, activity is null");
            return;
        }
        String defaultFilePath = context.getFilesDir().getAbsolutePath() + "/";
        LoginLogUtils.i(TAG, "writeFile fileName="+aFileName);

        String tmpPathName = defaultFilePath + "/" + aFileName + ".tmp";
        String writablePath = defaultFilePath + "/" + aFileName;

        File tempFile = new File(tmpPathName);

        // A non-empty temp file is first truncated by printing an empty string over it.
        if(tempFile.length() > 0) {
            try {
                PrintWriter pwt = new PrintWriter(tempFile);
                pwt.print("");
                pwt.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                LoginLogUtils.e(TAG, "writeFile remove temp file content fail ex="+e.getMessage());
            }
        }
        try {
            FileOutputStream outStream = new FileOutputStream(tempFile);
            byte[] buff = aContent.getBytes();
            outStream.write(buff);

            //The temporary file represents a complete information in the context,
            //so it is renamed to the old file
            File oldFile = new File(writablePath);
            // The rename goes ahead only when the target either did not exist or could be deleted;
            // otherwise the new content stays in the ".tmp" file.
            boolean removeError = false;
            if (oldFile.exists()) {
                if (oldFile.isDirectory()) {
                    LoginLogUtils.e(TAG, "writeFile dest file is directory:" + oldFile.getAbsolutePath());
                    removeError = true;
                }
                if (!oldFile.delete()) {
                    LoginLogUtils.e(TAG, "writeFile Can't remove old file:" + oldFile.getAbsolutePath());
                    removeError = true;
                }
            }
            if (!removeError)
            {
                tempFile.renameTo(oldFile);
                LoginLogUtils.e(TAG, "writeFile write file success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoginLogUtils.e(TAG, "writeFile write fail, err="+e.getMessage());
        }
    }

    /**
     * At the call site T is inferred as RuntimeException, and the cast is erased, so any
     * Throwable, checked or not, is rethrown unchanged. The method never returns normally; its
     * return type only lets callers write "throw sneakyThrow(t)" so the compiler sees that the
     * path ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

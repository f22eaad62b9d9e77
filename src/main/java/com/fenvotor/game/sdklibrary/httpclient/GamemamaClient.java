/*
 * Wraps a set of HTTP endpoints for players, linked accounts, events, server time and leaderboards
 * in typed Java calls. Each request method validates its arguments, builds a path (mostly under
 * /api/{appCode}), stamps the call with a timestamp in seconds and a random UUID nonce, and hands
 * it to the static Gm3JavaSdkClient helper, which is re-created with this object's settings just
 * before the call. Responses are parsed with org.json to check the envelope fields code, message
 * and data, and Gson maps the payload into entity classes. Server and parsing failures surface as
 * GamemamaException, while null or empty required arguments raise IllegalArgumentException before
 * any request is made.
 */
package com.fenvotor.game.sdklibrary.httpclient;

import com.fenvotor.game.sdklibrary.entity.GameActivityRecord;
import com.fenvotor.game.sdklibrary.entity.GamePlayer;
import com.fenvotor.game.sdklibrary.entity.GameSettlementRecord;
import com.fenvotor.game.sdklibrary.entity.request.ConfirmLeaderboardSettlementRecordsRequest;
import com.fenvotor.game.sdklibrary.entity.request.GetLeaderboardSettlementRecordsRequest;
import com.fenvotor.game.sdklibrary.entity.request.GetStandardLeaderboardRequest;
import com.fenvotor.game.sdklibrary.entity.response.GetStandardLeaderboardResponse;
import com.fenvotor.game.sdklibrary.excption.GamemamaException;
import com.fenvotor.game.sdklibrary.util.Gm3JavaSdkClient;
import com.fenvotor.game.sdklibrary.util.LogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one app's code, base URL and secret key in final fields that every request method reads,
 * so an instance stays bound to a single app for its whole lifetime.
 */
public class GamemamaClient {
    /**
     * Log tag passed to every LogUtils call in this class.
     */
    private static String TAG = "GamemamaClient"; //调试用
    /**
     * Used both as a path segment in most endpoint URLs and as the appCode entry in the header
     * maps.
     */
    private final String appCode;
    private final String baseUrl;
    /**
     * Handed only to Gm3JavaSdkClient.createInstance; this class never puts it into a URL, a map
     * or a log line.
     */
    private final String appSecretKey;

    /**
     * One shared Gson instance serializes request bodies and also maps response payloads into
     * entity objects.
     */
    private final Gson gson = new GsonBuilder()
            .disableHtmlEscaping() //防止gson自动将 = / 等变成utf8格式
            .create();

    /**
     * Stores the three settings exactly as given, with no null or format checks, and primes the
     * static helper once with the same arguments that are repeated before each request.
     */
    public GamemamaClient(String app_code, String base_url, String app_secret_key) {
        this.appCode = app_code;
        this.baseUrl = base_url;
        this.appSecretKey = app_secret_key;

        Gm3JavaSdkClient.createInstance(baseUrl,appCode,appSecretKey,15*1000,15*1000,true);
    }

    /**
     * Links an external provider account to an existing player by POSTing userId, provider and
     * providerUserId as a flat JSON object to /player/linkAccount, and returns the player built
     * from the response's data field.
     */
    public GamePlayer bindThirdSdkAccount(
            String userId,
            String provider,
            String providerUserId
    ) {
        // All three ids are required, and null and empty string are rejected alike; this exception
        // is thrown before the try block, so it reaches the caller as IllegalArgumentException and
        // is not wrapped in GamemamaException.
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("userId is null");
        }
        if (provider == null || provider.isEmpty()) {
            throw new IllegalArgumentException("provider is null");
        }
        if (providerUserId == null || providerUserId.isEmpty()) {
            throw new IllegalArgumentException("providerUserId is null");
        }

        String strUrl = "/api/" + appCode + "/player/linkAccount";
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("appCode",appCode);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("userId", userId);
        paramsMap.put("provider", provider);
        paramsMap.put("providerUserId", providerUserId);
        // For example, userId u1, provider p and providerUserId x give a three-key object such as
        // {"provider":"p","userId":"u1","providerUserId":"x"}; because the source is a HashMap,
        // the key order is not fixed.
        String requestJsonStr = gson.toJson(paramsMap);
        // The timestamp is in whole seconds: 1700000000123 ms divided by 1000 gives 1700000000,
        // and the integer division drops the remainder.
        long timestamp = System.currentTimeMillis() / 1000L;
        // A fresh random nonce is drawn on every call, so two calls made within the same second
        // still carry different nonces.
        String nonce = UUID.randomUUID().toString();

        LogUtils.i(TAG,"bindThirdSdkAccount timestamp='" + timestamp + "'");
        LogUtils.i(TAG,"bindThirdSdkAccount nonce='" + nonce + "'");

        // errCode and errMsg are assigned on every path out of the try that does not return, and
        // the catch always throws, which lets the final throw compile without initial values.
        int errCode;
        String errMsg;
        try {
            // Re-created right before the request so the static helper receives this object's URL,
            // code and secret rather than whatever it was configured with most recently.
            Gm3JavaSdkClient.createInstance(baseUrl,appCode,appSecretKey,15*1000,15*1000,true);
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticPost(strUrl, requestJsonStr, nonce,String.valueOf(timestamp));
            LogUtils.i(TAG,"bindThirdSdkAccount statusCode=" + response.getStatusCode());
            LogUtils.i(TAG,"bindThirdSdkAccount body=" + response.getBody());
            // Only HTTP 200 goes on to envelope parsing; any other status goes straight to the
            // else branch, with the raw body used as the message.
            if (response.getStatusCode() == 200) {
                //{"code":0,"message":"success"}
                String responseJsonStr = response.getBody();
                // A 200 body that is not a JSON object makes this constructor throw, and the catch
                // below turns that into a GamemamaException.
                JSONObject responseJson = new JSONObject(responseJsonStr);
                // Success needs all four checks to pass: code whose string form is "0" (so both
                // numeric 0 and string "0" pass), message equal to success ignoring case, and a
                // data key. {"code":0,"message":"Success","data":{...}} passes; the same body
                // without data falls into the error branch with code 0.
                if (responseJson.has("code") && responseJson.get("code").toString().equals("0") && responseJson.has("message") && responseJson.get("message").toString().toLowerCase().equals("success") && responseJson.has("data")){
                    String dataStr = responseJson.get("data").toString();
                    LogUtils.i(TAG,"bindThirdSdkAccount dataStr='" + dataStr + "'");
                    // data is turned back into a string by org.json and then mapped by Gson, so
                    // the GamePlayer field names must match the JSON keys.
                    GamePlayer gamePlayer = gson.fromJson(dataStr, GamePlayer.class);
                    return gamePlayer;
                }else{
                    // Fallback values for an envelope that lacks code or message: -1 and a generic
                    // text.
                    errCode = -1;
                    errMsg = "bindThirdSdkAccount error, message=user defined response err." ;
                    if(responseJson.has("code")){
                        LogUtils.i(TAG,"bindThirdSdkAccount responseJson has code");
                        // getInt throws if code is not numeric; the catch below rethrows that as a
                        // GamemamaException built from a message only.
                        errCode = responseJson.getInt("code");
                        LogUtils.i(TAG,"bindThirdSdkAccount responseJson has code errCode=" + errCode);
                    }
                    if(responseJson.has("message")){
                        errMsg = responseJson.getString("message");
                    }
                }
            } else {
                // For a non-200 status the HTTP status becomes the error code, for example 500,
                // and the server's body text becomes the message.
                errCode = response.getStatusCode();
                errMsg = response.getBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("bindThirdSdkAccount error,message="+ e.getMessage());
        }
        // Reached only when the server answered but did not report success; it carries either the
        // envelope's code and message or the HTTP status and body.
        throw new GamemamaException(errMsg, errCode);
    }

    /**
     * Deletes a player by POSTing an empty JSON object to a URL that ends in the userId, and
     * returns true on a success envelope. It never returns false, because every other outcome
     * throws.
     */
    public boolean deleteById(String userId) {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("userId is null");
        }

        // userId is concatenated into the path with no encoding step in this method.
        String strUrl = "/api/" + appCode + "/player/deleteById/" + userId;
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("appCode",appCode);
        headersMap.put("userId", userId);
        Map<String, String> paramsMap = new HashMap<>();
        // An empty HashMap serializes to {}, and that is the body that gets sent.
        String requestJsonStr = gson.toJson(paramsMap);
        long timestamp = System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();

        LogUtils.i(TAG,"deleteById timestamp='" + timestamp + "'");
        LogUtils.i(TAG,"deleteById nonce='" + nonce + "'");

        int errCode;
        String errMsg;
        try {
            Gm3JavaSdkClient.createInstance(baseUrl,appCode,appSecretKey,15*1000,15*1000,true);
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticPost(strUrl, requestJsonStr, nonce,String.valueOf(timestamp));
            LogUtils.i(TAG,"deleteById statusCode=" + response.getStatusCode());
            LogUtils.i(TAG,"deleteById body=" + response.getBody());
            if (response.getStatusCode() == 200) {
                //{"code":0,"message":"success"}
                String responseJsonStr = response.getBody();
                JSONObject responseJson = new JSONObject(responseJsonStr);
                // Unlike the calls that return a player, this one requires no data key; code 0
                // with message success is enough.
                if (responseJson.has("code") && responseJson.get("code").toString().equals("0") && responseJson.has("message") && responseJson.get("message").toString().toLowerCase().equals("success") ){
                    return true;
                }else{
                    errCode = -1;
                    errMsg = "deleteById error, message=user defined response err." ;
                    if(responseJson.has("code")){
                        LogUtils.i(TAG,"deleteById responseJson has code");
                        errCode = responseJson.getInt("code");
                        LogUtils.i(TAG,"deleteById responseJson has code errCode=" + errCode);
                    }
                    if(responseJson.has("message")){
                        errMsg = responseJson.getString("message");
                    }
                }
            } else {
                errCode = response.getStatusCode();
                errMsg = response.getBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("deleteById error,message="+ e.getMessage());
        }
        throw new GamemamaException(errMsg, errCode);
    }

    /**
     * Fetches the app's event list with a GET to /api/{appCode}/event, passing only the appCode
     * entry, and returns one GameActivityRecord for each element of the data array.
     */
    public List<GameActivityRecord> getActivityInfo() {
        LogUtils.i(TAG,"getActivityInfo");
        String strUrl = "/api/" + appCode + "/event";
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("appCode", appCode);
        long timestamp = System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();

        LogUtils.i(TAG,"deleteById timestamp='" + timestamp + "'");
        LogUtils.i(TAG,"deleteById nonce='" + nonce + "'");

        int errCode;
        String errMsg;
        try {
            Gm3JavaSdkClient.createInstance(baseUrl,appCode,appSecretKey,15*1000,15*1000,true);
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticGet(strUrl, nonce,String.valueOf(timestamp), headersMap,null);
            LogUtils.i(TAG,"getActivityInfo statusCode=" + response.getStatusCode());
            LogUtils.i(TAG,"getActivityInfo body=" + response.getBody());
            if (response.getStatusCode() == 200) {
                // "data" holds an array of activity records
                String responseJsonStr = response.getBody();
                JSONObject responseJson = new JSONObject(responseJsonStr);
                if (responseJson.has("code") && responseJson.get("code").toString().equals("0") && responseJson.has("message") && responseJson.get("message").toString().toLowerCase().equals("success") && responseJson.has("data")){
                    // getJSONArray throws if data is present but is not an array, and that ends up
                    // in the catch below as a GamemamaException.
                    JSONArray dataList = responseJson.getJSONArray("data");
                    LogUtils.i(TAG,"getActivityInfo dataList='" + dataList + "'");
                    List<GameActivityRecord> list = new ArrayList<>();
                    // Each element is read back as a string and mapped on its own, so the list
                    // keeps the server's order; an empty array gives an empty list, not an
                    // exception.
                    for (int i = 0; i < dataList.length(); ++i) {
                        String itemStr = dataList.getString(i);
                        LogUtils.i(TAG,"getActivityInfo itemStr='" + itemStr + "'");
                        GameActivityRecord gameActivityRecord = gson.fromJson(itemStr, GameActivityRecord.class);
                        list.add(gameActivityRecord);
                    }
                    return list;
                }else{
                    errCode = -1;
                    errMsg = "getActivityInfo error, message=user defined response err." ;
                    if(responseJson.has("code")){
                        LogUtils.i(TAG,"getActivityInfo responseJson has code");
                        errCode = responseJson.getInt("code");
                        LogUtils.i(TAG,"getActivityInfo responseJson has code errCode=" + errCode);
                    }
                    if(responseJson.has("message")){
                        errMsg = responseJson.getString("message");
                    }
                }
            } else {
                errCode = response.getStatusCode();
                errMsg = response.getBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("getActivityInfo error,message="+ e.getMessage());
        }
        throw new GamemamaException(errMsg, errCode);
    }

    /**
     * Looks up a player by id with a GET whose path ends in the userId; the userId is also put
     * into the header map passed to staticGet.
     */
    public GamePlayer getById(String userId) {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("userId is null");
        }

        String strUrl = "/api/" + appCode + "/player/getById/" + userId;
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("appCode",appCode);
        headersMap.put("userId", userId);
        long timestamp = System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();

        LogUtils.i(TAG,"getById timestamp=" + timestamp + ", nonce=" + nonce);

        int errCode;
        String errMsg;
        try {
            Gm3JavaSdkClient.createInstance(baseUrl,appCode,appSecretKey,15*1000,15*1000,true);
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticGet(strUrl, nonce,String.valueOf(timestamp), headersMap, null);
            LogUtils.i(TAG,"getById statusCode=" + response.getStatusCode());
            LogUtils.i(TAG,"getById body=" + response.getBody());
            if (response.getStatusCode() == 200) {
                // "data" holds the player object
                String responseJsonStr = response.getBody();
                JSONObject responseJson = new JSONObject(responseJsonStr);
                // This success test is looser than the one in the POST calls because message is
                // not checked: {"code":0,"data":{...}} is accepted whatever message says, or with
                // no message at all.
                if (responseJson.has("code") && responseJson.get("code").toString().equals("0") && responseJson.has("data")){
                    String dataStr = responseJson.get("data").toString();
                    LogUtils.i(TAG,"getById dataStr='" + dataStr + "'");
                    // If data is JSON null, org.json renders it as the string null and Gson maps
                    // that to null, so this method can return null rather than throw.
                    GamePlayer gamePlayer = gson.fromJson(dataStr, GamePlayer.class);
                    return gamePlayer;
                }else{
                    errCode = -1;
                    errMsg = "getById error, message=user defined response err." ;
                    if(responseJson.has("code")){
                        LogUtils.i(TAG,"getById responseJson has code");
                        errCode = responseJson.getInt("code");
                        LogUtils.i(TAG,"getById responseJson has code errCode=" + errCode);
                    }
                    if(responseJson.has("message")){
                        errMsg = responseJson.getString("message");
                    }
                }
            } else {
                // A non-200 GET reports the HTTP status, for example 404, as the error code.
                errCode = response.getStatusCode();
                errMsg = response.getBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("getById error,message="+ e.getMessage());
        }
        throw new GamemamaException(errMsg, errCode);
    }


    /**
     * Finds the player linked to an external provider account. provider and openId go into the
     * header map given to staticGet, not into the fixed path.
     */
    public GamePlayer getByOpenId(String provider, String openId) {
        if (provider == null || provider.isEmpty()) {
            throw new IllegalArgumentException("provider is null");
        }

        if (openId == null || openId.isEmpty()) {
            throw new IllegalArgumentException("openId is null");
        }

        String strUrl = "/api/" + appCode + "/player/getByOpenId";
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("appCode",appCode);
        headersMap.put("provider", provider);
        headersMap.put("openId", openId);
        long timestamp = System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        int errCode;
        String errMsg;
        try {
            Gm3JavaSdkClient.createInstance(baseUrl,appCode,appSecretKey,15*1000,15*1000,true);
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticGet(strUrl, nonce,String.valueOf(timestamp), headersMap, null);
            LogUtils.i(TAG,"getByOpenId statusCode=" + response.getStatusCode());
            LogUtils.i(TAG,"getByOpenId body=" + response.getBody());
            if (response.getStatusCode() == 200) {
                // "data" holds the player object
                String responseJsonStr = response.getBody();
                JSONObject responseJson = new JSONObject(responseJsonStr);
                // The same message-agnostic success test as getById: code "0" plus a data key.
                if (responseJson.has("code") && responseJson.get("code").toString().equals("0") && responseJson.has("data")){
                    String dataStr = responseJson.get("data").toString();
                    LogUtils.i(TAG,"getByOpenId dataStr='" + dataStr + "'");
                    GamePlayer gamePlayer = gson.fromJson(dataStr, GamePlayer.class);
                    return gamePlayer;
                }else{
                    errCode = -1;
                    errMsg = "getByOpenId error, message=user defined response err." ;
                    if(responseJson.has("code")){
                        LogUtils.i(TAG,"getByOpenId responseJson has code");
                        errCode = responseJson.getInt("code");
                        LogUtils.i(TAG,"getByOpenId responseJson has code errCode=" + errCode);
                    }
                    if(responseJson.has("message")){
                        errMsg = responseJson.getString("message");
                    }
                }
            } else {
                errCode = response.getStatusCode();
                errMsg = response.getBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("getByOpenId error,message="+ e.getMessage());
        }
        throw new GamemamaException(errMsg, errCode);
    }

    /**
     * Returns the server clock in milliseconds, read from unixTimeMilliseconds, while the request
     * itself is stamped with local time in seconds.
     */
    public long getServerTime() {
        LogUtils.i(TAG,"getServerTime");
        // A fixed path with no appCode segment, sent with an empty header map.
        String strUrl = "/api/system/time";
        HashMap<String, String> headersMap = new HashMap<>();

        long timestamp = System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();

        LogUtils.i(TAG,"deleteById timestamp='" + timestamp + "'");
        LogUtils.i(TAG,"deleteById nonce='" + nonce + "'");

        int errCode;
        String errMsg;
        try {
            Gm3JavaSdkClient.createInstance(baseUrl,appCode,appSecretKey,15*1000,15*1000,true);
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticGet(strUrl, nonce,String.valueOf(timestamp), headersMap,null);
            LogUtils.i(TAG,"getServerTime statusCode=" + response.getStatusCode());
            LogUtils.i(TAG,"getServerTime body=" + response.getBody());
            if (response.getStatusCode() == 200) {
                // {"unixTimeMilliseconds": <server time in ms>}
                String responseJsonStr = response.getBody();
                JSONObject responseJson = new JSONObject(responseJsonStr);
                // Here the key alone decides success, and no code or message envelope is needed; a
                // body such as {"unixTimeMilliseconds":1700000000123} returns 1700000000123
                // unchanged.
                if (responseJson.has("unixTimeMilliseconds")){
                    long timestamp1 = responseJson.getLong("unixTimeMilliseconds");
                    LogUtils.i(TAG,"getServerTime timestamp='" + timestamp1 + "'");
                    return timestamp1;
                }else{
                    errCode = -1;
                    errMsg = "getServerTime error, message=user defined response err." ;
                    // Reached only when the key is missing; an envelope code, if the body has one,
                    // is reported in its place.
                    if(responseJson.has("code")){
                        LogUtils.i(TAG,"getServerTime responseJson has code");
                        errCode = responseJson.getInt("code");
                        LogUtils.i(TAG,"getServerTime responseJson has code errCode=" + errCode);
                    }
                    if(responseJson.has("message")){
                        errMsg = responseJson.getString("message");
                    }
                }
            } else {
                errCode = response.getStatusCode();
                errMsg = response.getBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("getServerTime error,message="+ e.getMessage());
        }
        throw new GamemamaException(errMsg, errCode);
    }

    /**
     * Reads one page of a leaderboard: page, pageSize, leaderboardCode and location go into the
     * header map of a GET, and the whole response body, envelope included, is mapped onto
     * GetStandardLeaderboardResponse.
     */
    public GetStandardLeaderboardResponse getStandardLeaderboard(GetStandardLeaderboardRequest request) {
        if (request == null ) {
            throw new IllegalArgumentException("request is null");
        }

        String strUrl = "/api/"+ appCode +"/standardLeaderboard/getRecords";
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("appCode", appCode);
        // Page numbers are turned into strings with String.valueOf; a null leaderboardCode or
        // location is stored as a null map value, since HashMap accepts nulls.
        headersMap.put("page", String.valueOf(request.getPage()));
        headersMap.put("pageSize", String.valueOf(request.getPageSize()));
        headersMap.put("leaderboardCode", request.getLeaderboardCode());
        headersMap.put("location", request.getLocation());

        long timestamp = System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();

        LogUtils.i(TAG,"deleteById timestamp='" + timestamp + "'");
        LogUtils.i(TAG,"deleteById nonce='" + nonce + "'");

        int errCode;
        String errMsg;
        try {
            Gm3JavaSdkClient.createInstance(baseUrl,appCode,appSecretKey,15*1000,15*1000,true);
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticGet(strUrl, nonce,String.valueOf(timestamp), headersMap,null);
            LogUtils.i(TAG,"getStandardLeaderboard statusCode=" + response.getStatusCode());
            LogUtils.i(TAG,"getStandardLeaderboard body=" + response.getBody());
            if (response.getStatusCode() == 200) {
                // the whole response body is mapped onto GetStandardLeaderboardResponse
                String responseJsonStr = response.getBody();
                JSONObject responseJson = new JSONObject(responseJsonStr);
                if (responseJson.has("code") && responseJson.get("code").toString().equals("0") && responseJson.has("message") && responseJson.get("message").toString().toLowerCase().equals("success") ){
                    // Gson maps the full body rather than the data field, so the response class
                    // has to mirror the top-level keys.
                    GetStandardLeaderboardResponse standardLeaderboardResponse = gson.fromJson(responseJsonStr, GetStandardLeaderboardResponse.class);
                    return standardLeaderboardResponse;
                }else{
                    errCode = -1;
                    errMsg = "getStandardLeaderboard error, message=user defined response err." ;
                    if(responseJson.has("code")){
                        LogUtils.i(TAG,"getStandardLeaderboard responseJson has code");
                        errCode = responseJson.getInt("code");
                        LogUtils.i(TAG,"getStandardLeaderboard responseJson has code errCode=" + errCode);
                    }
                    if(responseJson.has("message")){
                        errMsg = responseJson.getString("message");
                    }
                }
            } else {
                errCode = response.getStatusCode();
                errMsg = response.getBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("getStandardLeaderboard error,message="+ e.getMessage());
        }
        throw new GamemamaException(errMsg, errCode);
    }

    /**
     * Sends a player to /player/save as a JSON body produced by the shared Gson, and returns the
     * player parsed from the response's data field.
     */
    public GamePlayer savePlayer( String uid, GamePlayer player) {
        // uid is required and checked here, while the request body is built from player alone.
        if (uid == null || uid.isEmpty()) {
            throw new IllegalArgumentException("uid is null");
        }

        // Serialization happens before the try block, so a Gson failure at this point is not
        // wrapped in GamemamaException.
        String requestJsonStr = gson.toJson(player);
        String strUrl = "/api/" + appCode + "/player/save";
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("appCode",appCode);

        long timestamp = System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();

        LogUtils.i(TAG,"savePlayer timestamp='" + timestamp + "'");
        LogUtils.i(TAG,"savePlayer nonce='" + nonce + "'");

        int errCode;
        String errMsg;
        try {
            Gm3JavaSdkClient.createInstance(baseUrl,appCode,appSecretKey,15*1000,15*1000,true);
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticPost(strUrl, requestJsonStr, nonce,String.valueOf(timestamp));
            LogUtils.i(TAG,"savePlayer statusCode=" + response.getStatusCode());
            LogUtils.i(TAG,"savePlayer body=" + response.getBody());
            if (response.getStatusCode() == 200) {
                //{"code":0,"message":"success"}
                String responseJsonStr = response.getBody();
                JSONObject responseJson = new JSONObject(responseJsonStr);
                if (responseJson.has("code") && responseJson.get("code").toString().equals("0") && responseJson.has("message") && responseJson.get("message").toString().toLowerCase().equals("success") && responseJson.has("data")){
                    String dataStr = responseJson.get("data").toString();
                    LogUtils.i(TAG,"savePlayer dataStr='" + dataStr + "'");
                    GamePlayer gamePlayer = gson.fromJson(dataStr, GamePlayer.class);
                    return gamePlayer;
                }else{
                    errCode = -1;
                    errMsg = "savePlayer error, message=user defined response err." ;
                    if(responseJson.has("code")){
                        LogUtils.i(TAG,"savePlayer responseJson has code");
                        errCode = responseJson.getInt("code");
                        LogUtils.i(TAG,"savePlayer responseJson has code errCode=" + errCode);
                    }
                    if(responseJson.has("message")){
                        errMsg = responseJson.getString("message");
                    }
                }
            } else {
                errCode = response.getStatusCode();
                errMsg = response.getBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("savePlayer error,message="+ e.getMessage());
        }
        throw new GamemamaException(errMsg, errCode);
    }

    /**
     * Counterpart of bindThirdSdkAccount: POSTs only userId and provider to /player/unlinkAccount
     * and returns the player parsed from the response data.
     */
    public GamePlayer unbindThirdSdkAccount(String userId, String provider) {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("userId is null");
        }
        if (provider == null || provider.isEmpty()) {
            throw new IllegalArgumentException("provider is null");
        }

        String strUrl = "/api/" + appCode + "/player/unlinkAccount";
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("appCode",appCode);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("userId", userId);
        paramsMap.put("provider", provider);
        // The body has two keys, for example {"provider":"p","userId":"u1"}, in HashMap order.
        String requestJsonStr = gson.toJson(paramsMap);
        long timestamp = System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();

        LogUtils.i(TAG,"unbindThirdSdkAccount timestamp='" + timestamp + "'");
        LogUtils.i(TAG,"unbindThirdSdkAccount nonce='" + nonce + "'");

        int errCode;
        String errMsg;
        try {
            Gm3JavaSdkClient.createInstance(baseUrl,appCode,appSecretKey,15*1000,15*1000,true);
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticPost(strUrl, requestJsonStr, nonce,String.valueOf(timestamp));
            LogUtils.i(TAG,"unbindThirdSdkAccount statusCode=" + response.getStatusCode());
            LogUtils.i(TAG,"unbindThirdSdkAccount body=" + response.getBody());
            if (response.getStatusCode() == 200) {
                //{"code":0,"message":"success"}
                String responseJsonStr = response.getBody();
                JSONObject responseJson = new JSONObject(responseJsonStr);
                // The same four-part success test as bindThirdSdkAccount, including the required
                // data key.
                if (responseJson.has("code") && responseJson.get("code").toString().equals("0") && responseJson.has("message") && responseJson.get("message").toString().toLowerCase().equals("success") && responseJson.has("data")){
                    String dataStr = responseJson.get("data").toString();
                    LogUtils.i(TAG,"unbindThirdSdkAccount dataStr='" + dataStr + "'");
                    GamePlayer gamePlayer = gson.fromJson(dataStr, GamePlayer.class);
                    return gamePlayer;
                }else{
                    errCode = -1;
                    errMsg = "unbindThirdSdkAccount error, message=user defined response err." ;
                    if(responseJson.has("code")){
                        LogUtils.i(TAG,"unbindThirdSdkAccount responseJson has code");
                        errCode = responseJson.getInt("code");
                        LogUtils.i(TAG,"unbindThirdSdkAccount responseJson has code errCode=" + errCode);
                    }
                    if(responseJson.has("message")){
                        errMsg = responseJson.getString("message");
                    }
                }
            } else {
                errCode = response.getStatusCode();
                errMsg = response.getBody();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("unbindThirdSdkAccount error,message="+ e.getMessage());
        }
        throw new GamemamaException(errMsg, errCode);
    }

    public List<GameSettlementRecord> confirmLeaderboardSettlementRecords(ConfirmLeaderboardSettlementRecordsRequest request) {
        return null;
    }

    public List<GameSettlementRecord> getLeaderboardSettlementRecords(GetLeaderboardSettlementRecordsRequest request) {
        return null;
    }
}

/*
 * Wraps the server's player, standard-leaderboard, settlement-record, event and server-time HTTP
 * endpoints behind blocking methods that either return Gson-built entities or throw
 * GamemamaException. The constructor passes the connection settings to
 * Gm3JavaSdkClient.createInstance, and every request method later calls that class's static
 * staticGet or staticPost, so an instance must be built before any request is sent. Each method
 * checks its arguments and builds a path under /api/<appCode>/, except the server-time call. It
 * then stamps the call with a seconds timestamp and a random UUID nonce, checks the HTTP status
 * and the JSON envelope's code, message and data fields, and only then deserializes. The instance
 * holds fixed configuration plus one Gson that is used both for request bodies and for replies.
 */
package com.fenvotor.game.sdklibrary.login.httpclient;

import com.fenvotor.game.sdklibrary.login.LoginSdk;
import com.fenvotor.game.sdklibrary.login.entity.GameActivityRecord;
import com.fenvotor.game.sdklibrary.login.entity.GamePlayer;
import com.fenvotor.game.sdklibrary.login.entity.GameSettlementRecord;
import com.fenvotor.game.sdklibrary.login.entity.request.ConfirmLeaderboardSettlementRecordsRequest;
import com.fenvotor.game.sdklibrary.login.entity.request.GetLeaderboardSettlementRecordsRequest;
import com.fenvotor.game.sdklibrary.login.entity.request.GetStandardLeaderboardRequest;
import com.fenvotor.game.sdklibrary.login.entity.response.GetStandardLeaderboardResponse;
import com.fenvotor.game.sdklibrary.login.excption.GamemamaException;
import com.fenvotor.game.sdklibrary.login.util.Gm3JavaSdkClient;
import com.fenvotor.game.sdklibrary.login.util.LoginLogUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are immutable once built: every field is final except the static log TAG, so one
 * client can be reused for many calls, and each call keeps its own timestamp and nonce in local
 * variables.
 */
public class GamemamaClient {
    private final String baseUrl;
    private final String appCode;
    private final String appSecretKey;
    /**
     * Shared by every method, both to serialize request bodies and to turn the envelope's data
     * (or, for the leaderboard, the whole body) into entities.
     */
    private final Gson gson;
    private static String TAG = "GamemamaClient";
    /**
     * The argument order here is appCode, baseUrl, secret, while createInstance receives baseUrl
     * first; callers of the two must not mix them up.
     */
    public GamemamaClient(String appCode, String baseUrl, String appSecretKey) {
        this.gson = new GsonBuilder().disableHtmlEscaping()
                .create();
        this.appCode = appCode;
        this.baseUrl = baseUrl;
        this.appSecretKey = appSecretKey;
        // The two 15000 arguments and the debug flag from LoginSdk go to the shared client at
        // construction. The request methods below never pass these settings again; they depend on
        // the static calls using whatever this call set up.
        Gm3JavaSdkClient.createInstance(baseUrl,appCode,appSecretKey,15000,15000,LoginSdk.getDebugMode());
    }
    /**
     * Returns all of the player's settlement records (received or not) from the reply's "data".
     */
    public List<GameSettlementRecord>  getLeaderboardSettlementRecords(GetLeaderboardSettlementRecordsRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request is null");
        }
        // The app code is part of the URL path and is also sent again as the appCode parameter.
        String path = "/api/" + this.appCode + "/standardLeaderboard/getSettlementRecords";
        Map<String, String> pathParams = new HashMap();
        pathParams.put("appCode", this.appCode);
        pathParams.put("playerId", request.getPlayerId());

        // The timestamp is in whole seconds, not milliseconds: for example, 12345678 ms becomes
        // 12345. It is sent together with a fresh UUID nonce, so two calls within the same second
        // still differ by their nonce.
        long timestamp=System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        LoginLogUtils.i(TAG,"getLeaderboardSettlementRecords timestamp="+timestamp+", nonce="+nonce);
        try{
            // GET requests carry their parameters in the map passed as the fourth argument; the
            // fifth argument is always null in this class.
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticGet(path,  nonce, String.valueOf(timestamp), pathParams,null);
            LoginLogUtils.i(TAG,"getLeaderboardSettlementRecords statusCode="+response.getStatusCode());
            LoginLogUtils.i(TAG,"getLeaderboardSettlementRecords body="+response.getBody());
            // All decoding and the success checks are left to parseSettlementRecords, which either
            // returns the list or throws.
            return parseSettlementRecords(response);
        }catch (GamemamaException e){
            throw e;
        }catch (Exception e){
            e.printStackTrace();
            throw new GamemamaException("getLeaderboardSettlementRecords error,message="+e.getMessage());
        }
    }
    /**
     * Marks the records as received; returns the confirmed records from the reply's "data".
     */
    public List<GameSettlementRecord>  confirmLeaderboardSettlementRecords(ConfirmLeaderboardSettlementRecordsRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request is null");
        }
        String path = "/api/" + this.appCode + "/standardLeaderboard/confirmSettlementRecords";
        // The whole request object is serialized by Gson into the POST body, so the JSON field
        // names follow the request class's fields.
        String requestBody = this.gson.toJson(request);

        long timestamp=System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        LoginLogUtils.i(TAG,"confirmLeaderboardSettlementRecords timestamp="+timestamp+", nonce="+nonce);
        try{
            // POST calls get only the body, nonce and timestamp; no parameter map is passed to
            // staticPost.
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticPost(path, requestBody, nonce, String.valueOf(timestamp));
            LoginLogUtils.i(TAG,"confirmLeaderboardSettlementRecords statusCode="+response.getStatusCode());
            LoginLogUtils.i(TAG,"confirmLeaderboardSettlementRecords body="+response.getBody());
            return parseSettlementRecords(response);
        }catch (GamemamaException e){
            throw e;
        }catch (Exception e){
            e.printStackTrace();
            throw new GamemamaException("confirmLeaderboardSettlementRecords error,message="+e.getMessage());
        }
    }
    /**
     * Same success rule as getActivityInfo: status 200, code "0", message "success" and a "data"
     * array; anything else throws GamemamaException with the server's code (or the status).
     */
    private List<GameSettlementRecord> parseSettlementRecords(Gm3JavaSdkClient.ApiResponse response) throws Exception {
        // A non-200 status is thrown first, with the raw body as the message and the status as the
        // code, before any JSON parsing; for example, status 503 with body "busy" gives ("busy",
        // 503).
        if (response.getStatusCode() != 200) {
            throw new GamemamaException(response.getBody(), response.getStatusCode());
        }
        // This throws JSONException if the body is not a JSON object; the callers' catch
        // (Exception) turns that into a message-only GamemamaException.
        JSONObject responseJson = new JSONObject(response.getBody());
        // code is compared through toString, so both the number 0 and the string "0" pass. message
        // is lowercased, so "Success" and "SUCCESS" also pass. All five conditions must hold,
        // including the presence of "data".
        if(responseJson.has("code")&&
                responseJson.get("code").toString().equals("0")&&
                responseJson.has("message")&&
                responseJson.get("message").toString().toLowerCase().equals("success")&&
                responseJson.has("data")){
            // The data array is turned back into text and parsed by Gson with a TypeToken, because
            // a plain List.class would lose the element type. An empty array gives an empty list.
            return this.gson.fromJson(responseJson.getJSONArray("data").toString(),
                    new TypeToken<List<GameSettlementRecord>>(){}.getType());
        }
        // A code that is present but not numeric, such as "E1", makes getInt throw, and the caller
        // wraps that failure. A missing code becomes -1; for example, {"message":"denied"} gives
        // ("denied", -1).
        int errCode = responseJson.has("code") ? responseJson.getInt("code") : -1;
        // The server message is used whenever one is present, even if code was "0" and only "data"
        // was missing.
        String errMsg = responseJson.has("message") ? responseJson.getString("message") : "settlement records error, message=user defined response err.";
        throw new GamemamaException(errMsg, errCode);
    }
    /**
     * Fetches one page of a leaderboard and returns the whole reply body, not only its "data",
     * decoded as GetStandardLeaderboardResponse. Success requires status 200, code "0" and message
     * "success" (case-insensitive); unlike the other list calls, "data" is not required.
     */
    public GetStandardLeaderboardResponse getStandardLeaderboard(GetStandardLeaderboardRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request is null");
        }
        String path = "/api/" + this.appCode + "/standardLeaderboard/getRecords";
        Map<String, String> pathParams = new HashMap();
        pathParams.put("appCode", this.appCode);
        // page and pageSize are turned into text, so the defaults of the request's fields travel
        // as given, including 0.
        pathParams.put("page", String.valueOf(request.getPage()));
        pathParams.put("pageSize", String.valueOf(request.getPageSize()));
        pathParams.put("leaderboardCode", request.getLeaderboardCode());
        // leaderboardCode and location are put in the map as they are; a null value from the
        // request is not rejected here.
        pathParams.put("location", request.getLocation());

        long timestamp=System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        LoginLogUtils.i(TAG,"getStandardLeaderboard timestamp='"+timestamp+"'");
        LoginLogUtils.i(TAG,"getStandardLeaderboard nonce='"+nonce+"'");
        // Every path through the try block either returns or assigns both errCode and errMsg,
        // which is what lets the throw after the block compile.
        int errCode;
        String errMsg;
        try{
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticGet(path,  nonce, String.valueOf(timestamp),pathParams, null);
            int retCode= response.getStatusCode();
            String retBody= response.getBody();
            LoginLogUtils.i(TAG,"getStandardLeaderboard statusCode="+retCode);
            LoginLogUtils.i(TAG,"getStandardLeaderboard body="+retBody);
            if (retCode == 200) {
                String responseBody = retBody;
                JSONObject responseJson = new JSONObject(responseBody);
                if(responseJson.has("code")&&
                        responseJson.get("code").toString().equals("0")&&
                        responseJson.has("message")&&
                        responseJson.get("message").toString().toLowerCase().equals("success")){
                    // The entire body goes to Gson, so the response class has to model the
                    // envelope fields as well as the payload.
                    return this.gson.fromJson(responseBody, GetStandardLeaderboardResponse.class);
                }else{
                    // This fallback is replaced by the server's code when one is present; for
                    // example, {"code":4001,"message":"bad page"} ends as ("bad page", 4001).
                    errCode=-1;
                    if(responseJson.has("code")){
                        LoginLogUtils.i(TAG,"getStandardLeaderboard responseJson has code");
                        errCode=responseJson.getInt("code");
                        LoginLogUtils.i(TAG,"getStandardLeaderboard responseJson has code errCode="+errCode);
                    }
                    errMsg="getStandardLeaderboard error, message=user defined response err.";
                    if(responseJson.has("message")){
                        errMsg=responseJson.getString("message");
                    }
                }
            } else {
                // For a non-200 status, the status becomes the error code and the raw body becomes
                // the message, without any JSON parsing.
                errCode=retCode;
                errMsg=retBody;
            }
        }catch (Exception e){
            e.printStackTrace();
            throw new GamemamaException("getStandardLeaderboard error,message="+e.getMessage());
        }
        // Because this throw sits outside the try block, it is not rewrapped by the catch above;
        // moving it inside the block would drop errCode.
        throw new GamemamaException(errMsg,errCode);
    }
    /**
     * Looks up a player by an external provider's identity. Both arguments must be non-empty, and
     * both are sent as GET parameters.
     */
    public GamePlayer getByOpenId(String provider, String openId) {
        if (provider == null || provider.isEmpty()) {
            throw new IllegalArgumentException("provider is null");
        }
        if (openId == null || openId.isEmpty()) {
            throw new IllegalArgumentException("openId is null");
        }

        String path = "/api/" + this.appCode + "/player/getByOpenId";
        Map<String, String> pathParams = new HashMap();
        pathParams.put("appCode", this.appCode);
        pathParams.put("provider", provider);
        pathParams.put("openId", openId);

        long timestamp=System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        int errCode;
        String errMsg;
        try{
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticGet(path,  nonce, String.valueOf(timestamp), pathParams,null);
            int retCode= response.getStatusCode();
            String retBody= response.getBody();
            LoginLogUtils.i(TAG,"getByOpenId statusCode="+retCode);
            LoginLogUtils.i(TAG,"getByOpenId body="+retBody);
            if (retCode == 200) {
                String responseBody = retBody;
                JSONObject responseJson = new JSONObject(responseBody);
                // Unlike the POST calls, this success test does not look at "message":
                // {"code":0,"data":{...}} is enough to return a player.
                if(responseJson.has("code")&&
                        responseJson.get("code").toString().equals("0")&&
                        responseJson.has("data")){
                    // data is turned back into text so that Gson can map it; a JSON null here is
                    // passed on to Gson as text rather than checked first.
                    String dataStr = responseJson.get("data").toString();
                    LoginLogUtils.i(TAG,"getByOpenId dataStr='"+dataStr+"'");
                    return this.gson.fromJson(dataStr, GamePlayer.class);
                }else{
                    errCode=-1;
                    if(responseJson.has("code")){
                        LoginLogUtils.i(TAG,"getByOpenId responseJson has code");
                        errCode=responseJson.getInt("code");
                        LoginLogUtils.i(TAG,"getByOpenId responseJson has code errCode="+errCode);
                    }
                    errMsg="getByOpenId error, message=user defined response err.";
                    if(responseJson.has("message")){
                        errMsg=responseJson.getString("message");
                    }
                }
            } else {
                errCode=retCode;
                errMsg=retBody;
            }
        }catch (Exception e){
            e.printStackTrace();
            throw new GamemamaException("getByOpenId error,message="+e.getMessage());
        }
        throw new GamemamaException(errMsg,errCode);
    }
    /**
     * Links an external account to an existing user and returns the updated player from "data".
     * The openId argument travels as providerUserId, which is why that name appears in its error
     * text.
     */
    public GamePlayer bindThirdSdkAccount(String userId, String provider, String openId) {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("userId is null");
        }
        if (provider == null || provider.isEmpty()) {
            throw new IllegalArgumentException("provider is null");
        }
        if (openId == null || openId.isEmpty()) {
            throw new IllegalArgumentException("providerUserId is null");
        }
        String path = "/api/" + this.appCode + "/player/linkAccount";
        Map<String, String> pathParams = new HashMap();
        pathParams.put("appCode", this.appCode);

        // The body is a flat map with exactly three keys: userId, provider and providerUserId,
        // taken from openId.
        Map<String,String> mm=new HashMap<>();
        mm.put("userId",userId);
        mm.put("provider",provider);
        mm.put("providerUserId",openId);
        String requestBody = this.gson.toJson(mm);
        long timestamp=System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        LoginLogUtils.i(TAG,"bindThirdSdkAccount timestamp='"+timestamp+"'");
        LoginLogUtils.i(TAG,"bindThirdSdkAccount nonce='"+nonce+"'");
        int errCode;
        String errMsg;
       try{
           // The parameter map built above is not handed to staticPost; the app code reaches the
           // server only through the path.
           Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticPost(path, requestBody, nonce, String.valueOf(timestamp));

           int retCode= response.getStatusCode();
           String retBody= response.getBody();
           LoginLogUtils.i(TAG,"bindThirdSdkAccount statusCode="+retCode);
           LoginLogUtils.i(TAG,"bindThirdSdkAccount body="+retBody);

           if (retCode == 200) {
               String responseBody = retBody;
               JSONObject responseJson = new JSONObject(responseBody);
               // Uses the full success rule: status 200, code "0", case-insensitive "success" and
               // a "data" field must all be present.
               if (responseJson.has("code") &&
                       responseJson.get("code").toString().equals("0") &&
                       responseJson.has("message") &&
                       responseJson.get("message").toString().toLowerCase().equals("success") &&
                       responseJson.has("data")) {
                   String dataStr = responseJson.get("data").toString();
                   LoginLogUtils.i(TAG, "bindThirdSdkAccount dataStr='" + dataStr + "'");
                   return this.gson.fromJson(dataStr, GamePlayer.class);
               } else {
                   errCode = -1;
                   if (responseJson.has("code")) {
                       LoginLogUtils.i(TAG, "bindThirdSdkAccount responseJson has code");
                       errCode = responseJson.getInt("code");
                       LoginLogUtils.i(TAG, "bindThirdSdkAccount responseJson has code errCode=" + errCode);
                   }
                   errMsg = "bindThirdSdkAccount error, message=user defined response err.";
                   if (responseJson.has("message")) {
                       errMsg = responseJson.getString("message");
                   }
               }
           } else {
               errCode = retCode;
               errMsg = retBody;
           }
       } catch (Exception e) {
           e.printStackTrace();
           throw new GamemamaException("bindThirdSdkAccount error,message="+e.getMessage());
       }
       throw new GamemamaException(errMsg,errCode);
    }
    /**
     * Removes the link between a user and one provider and returns the player from "data". It
     * follows the same envelope rule and error mapping as bindThirdSdkAccount.
     */
    public GamePlayer unbindThirdSdkAccount(String userId, String provider) {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("userId is null");
        }
        if (provider == null || provider.isEmpty()) {
            throw new IllegalArgumentException("provider is null");
        }
        String path = "/api/" + this.appCode + "/player/unlinkAccount";
        Map<String, String> pathParams = new HashMap();
        pathParams.put("appCode", this.appCode);

        // The body has only userId and provider. No provider-side id is sent, so the provider name
        // alone selects which link to remove.
        Map<String,String> mm=new HashMap<>();
        mm.put("userId",userId);
        mm.put("provider",provider);

        String requestBody = this.gson.toJson(mm);
        long timestamp=System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        LoginLogUtils.i(TAG,"unbindThirdSdkAccount timestamp='"+timestamp+"'");
        LoginLogUtils.i(TAG,"unbindThirdSdkAccount nonce='"+nonce+"'");
        int errCode;
        String errMsg;
        try{
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticPost(path, requestBody, nonce, String.valueOf(timestamp));

            int retCode= response.getStatusCode();
            String retBody= response.getBody();
            LoginLogUtils.i(TAG,"unbindThirdSdkAccount statusCode="+retCode);
            LoginLogUtils.i(TAG,"unbindThirdSdkAccount body="+retBody);
            if (retCode == 200) {
                String responseBody = retBody;
                JSONObject responseJson = new JSONObject(responseBody);
                if(responseJson.has("code")&&
                        responseJson.get("code").toString().equals("0")&&
                        responseJson.has("message")&&
                        responseJson.get("message").toString().toLowerCase().equals("success")&&
                        responseJson.has("data")){
                    String dataStr = responseJson.get("data").toString();
                    LoginLogUtils.i(TAG,"unbindThirdSdkAccount dataStr='"+dataStr+"'");
                    return this.gson.fromJson(dataStr, GamePlayer.class);
                }else{
                    errCode=-1;
                    if(responseJson.has("code")){
                        LoginLogUtils.i(TAG,"unbindThirdSdkAccount responseJson has code");
                        errCode=responseJson.getInt("code");
                        LoginLogUtils.i(TAG,"unbindThirdSdkAccount responseJson has code errCode="+errCode);
                    }
                    errMsg="unbindThirdSdkAccount error, message=user defined response err.";
                    if(responseJson.has("message")){
                        errMsg=responseJson.getString("message");
                    }
                }
            } else {
                errCode=retCode;
                errMsg=retBody;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("unbindThirdSdkAccount error,message="+e.getMessage());
        }
        throw new GamemamaException(errMsg,errCode);
    }
    /**
     * Fetches a player by user id. The id goes into the path and also into the GET parameters.
     */
    public GamePlayer getById(String userId) {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("userId is null");
        }
        // userId is appended to the path exactly as given, with no encoding, so its characters
        // become part of the URL path.
        String path = "/api/" + this.appCode + "/player/getById/" + userId;
        Map<String, String> pathParams = new HashMap();
        pathParams.put("appCode", this.appCode);
        pathParams.put("userId", userId);

        long timestamp=System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        LoginLogUtils.i(TAG,"getById timestamp="+timestamp+", nonce="+nonce);
        int errCode;
        String errMsg;
        try{
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticGet(path,  nonce, String.valueOf(timestamp), pathParams,null);
            int retCode= response.getStatusCode();
            String retBody= response.getBody();
            LoginLogUtils.i(TAG,"getById statusCode="+retCode);
            LoginLogUtils.i(TAG,"getById body="+retBody);
            if (retCode == 200) {
                String responseBody = retBody;
                JSONObject responseJson = new JSONObject(responseBody);
                // Like getByOpenId, this success test checks only code "0" and the presence of
                // "data", not the message.
                if(responseJson.has("code")&&
                        responseJson.get("code").toString().equals("0")&&
                        responseJson.has("data")){
                    String dataStr = responseJson.get("data").toString();
                    LoginLogUtils.i(TAG,"getById dataStr='"+dataStr+"'");
                    return this.gson.fromJson(dataStr, GamePlayer.class);
                }else{
                    errCode=-1;
                    if(responseJson.has("code")){
                        LoginLogUtils.i(TAG,"getById responseJson has code");
                        errCode=responseJson.getInt("code");
                        LoginLogUtils.i(TAG,"getById responseJson has code errCode="+errCode);
                    }
                    errMsg="getById error, message=user defined response err.";
                    if(responseJson.has("message")){
                        errMsg=responseJson.getString("message");
                    }
                }
            } else {
                errCode=retCode;
                errMsg=retBody;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("getById error,message="+e.getMessage());
        }
        throw new GamemamaException(errMsg,errCode);
    }
    /**
     * Sends the given player as the POST body and returns the stored version parsed from "data".
     * Only userId is checked for emptiness.
     */
    public GamePlayer savePlayer(String userId,GamePlayer player) {
        if (userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("uid is null");
        }
        // The player is serialized before the path is built. Gson writes a null player as the
        // literal null instead of throwing.
        String requestBody = this.gson.toJson(player);

        String path = "/api/" + this.appCode + "/player/save";
        Map<String, String> pathParams = new HashMap();
        pathParams.put("appCode",this.appCode);

        long timestamp=System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        LoginLogUtils.i(TAG,"savePlayer timestamp='"+timestamp+"'");
        LoginLogUtils.i(TAG,"savePlayer nonce='"+nonce+"'");
        int errCode;
        String errMsg;
       try{
           Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticPost(path, requestBody, nonce, String.valueOf(timestamp));
           int retCode= response.getStatusCode();
           String retBody= response.getBody();
           LoginLogUtils.i(TAG,"savePlayer statusCode="+retCode);
           LoginLogUtils.i(TAG,"savePlayer body="+retBody);
           if (retCode== 200) {
               String responseBody = retBody;
               JSONObject responseJson = new JSONObject(responseBody);
               // A 200 reply counts as a success only if code, message and data all match;
               // otherwise the server's code and message are thrown after the try block.
               if(responseJson.has("code")&&
                       responseJson.get("code").toString().equals("0")&&
                       responseJson.has("message")&&
                       responseJson.get("message").toString().toLowerCase().equals("success")&&
                       responseJson.has("data")){
                   String dataStr = responseJson.get("data").toString();
                   LoginLogUtils.i(TAG,"savePlayer dataStr='"+dataStr+"'");
                   return this.gson.fromJson(dataStr, GamePlayer.class);
               }else{
                   errCode=-1;
                   if(responseJson.has("code")){
                       LoginLogUtils.i(TAG,"savePlayer responseJson has code");
                       errCode=responseJson.getInt("code");
                       LoginLogUtils.i(TAG,"savePlayer responseJson has code errCode="+errCode);
                   }
                   errMsg="savePlayer error, message=user defined response err.";
                   if(responseJson.has("message")){
                       errMsg=responseJson.getString("message");
                   }
               }

           } else {
               errCode=retCode;
               errMsg=retBody;
           }
       } catch (Exception e) {
           e.printStackTrace();
           throw new GamemamaException("savePlayer error,message="+e.getMessage());
       }
       throw new GamemamaException(errMsg,errCode);
    }
    /**
     * Deletes a player by id and returns true on success. It never returns false: every failure
     * throws GamemamaException, so a caller only needs to handle the exception.
     */
    public boolean deleteById(String userId) {
        if(userId == null || userId.isEmpty()) {
            throw new IllegalArgumentException("userId is null");
        }
        String path = "/api/" + this.appCode + "/player/deleteById/" + userId;
        Map<String, String> pathParams = new HashMap();
        pathParams.put("appCode", this.appCode);
        pathParams.put("userId", userId);

        // An empty map is used so that the POST body is the JSON object {} rather than an empty
        // string.
        Object requestBody = new HashMap();

        String requestBodyStr = this.gson.toJson(requestBody);

        long timestamp=System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        LoginLogUtils.i(TAG,"deleteById timestamp='"+timestamp+"'");
        LoginLogUtils.i(TAG,"deleteById nonce='"+nonce+"'");
        int errCode;
        String errMsg;
        try{

            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticPost(path, requestBodyStr, nonce, String.valueOf(timestamp));
            int retCode= response.getStatusCode();
            String retBody= response.getBody();
            LoginLogUtils.i(TAG,"deleteById statusCode="+retCode);
            LoginLogUtils.i(TAG,"deleteById body="+retBody);
            if (retCode== 200) {
                String responseBody = retBody;
                JSONObject responseJson = new JSONObject(responseBody);
                // A delete needs no "data": code "0" and a case-insensitive "success" are enough.
                if(responseJson.has("code")&&
                        responseJson.get("code").toString().equals("0")&&
                        responseJson.has("message")&&
                        responseJson.get("message").toString().toLowerCase().equals("success")){
                    return true;
                }else{
                    errCode=-1;
                    if(responseJson.has("code")){
                        LoginLogUtils.i(TAG,"deleteById responseJson has code");
                        errCode=responseJson.getInt("code");
                        LoginLogUtils.i(TAG,"deleteById responseJson has code errCode="+errCode);
                    }
                    errMsg="deleteById error, message=user defined response err.";
                    if(responseJson.has("message")){
                        errMsg=responseJson.getString("message");
                    }
                }
            } else {
                errCode=retCode;
                errMsg=retBody;
            }
        }catch (Exception e){
            e.printStackTrace();
            throw new GamemamaException("deleteById error,message="+e.getMessage());
        }
        throw new GamemamaException(errMsg,errCode);
    }
    /**
     * Loads the app's event list. It takes no arguments, so nothing is checked before the request
     * is sent.
     */
    public List<GameActivityRecord> getActivityInfo() {
        LoginLogUtils.i(TAG,"getActivityInfo");
        String path = "/api/" + this.appCode + "/event";
        Map<String, String> pathParams = new HashMap();
        pathParams.put("appCode", this.appCode);

        long timestamp=System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        LoginLogUtils.i(TAG,"getActivityInfo timestamp='"+timestamp+"'");
        LoginLogUtils.i(TAG,"getActivityInfo nonce='"+nonce+"'");
        int errCode;
        String errMsg;
        try{

            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticGet(path,  nonce, String.valueOf(timestamp), pathParams,null);
            int retCode= response.getStatusCode();
            String retBody= response.getBody();
            LoginLogUtils.i(TAG,"getActivityInfo statusCode="+retCode);
            LoginLogUtils.i(TAG,"getActivityInfo body="+retBody);
            if (retCode == 200) {
                String responseBody = retBody;
                JSONObject responseJson = new JSONObject(responseBody);
                if(responseJson.has("code")&&
                        responseJson.get("code").toString().equals("0")&&
                        responseJson.has("message")&&
                        responseJson.get("message").toString().toLowerCase().equals("success")&&
                        responseJson.has("data")){
                    // getJSONArray throws if "data" holds an object or null instead of an array,
                    // and the catch below then wraps that failure.
                    JSONArray dataList=responseJson.getJSONArray("data");
                    LoginLogUtils.i(TAG,"getActivityInfo dataList='"+dataList+"'");
                    List<GameActivityRecord> activityList=new ArrayList<GameActivityRecord>();
                    // Each element is read as text and parsed on its own, keeping the server's
                    // order; one bad element makes the whole call fail instead of being skipped.
                    // An empty array gives an empty list.
                    for(int i=0;i<dataList.length();i++){
                        String itemStr=dataList.getString(i);
                        LoginLogUtils.i(TAG,"getActivityInfo itemStr='"+itemStr+"'");
                        GameActivityRecord activityRecord=this.gson.fromJson(itemStr,GameActivityRecord.class);
                        activityList.add(activityRecord);
                    }
                    return activityList;
                } else{
                    errCode=-1;
                    if(responseJson.has("code")){
                        LoginLogUtils.i(TAG,"getActivityInfo responseJson has code");
                        errCode=responseJson.getInt("code");
                        LoginLogUtils.i(TAG,"getActivityInfo responseJson has code errCode="+errCode);
                    }
                    errMsg="getActivityInfo error, message=user defined response err.";
                    if(responseJson.has("message")){
                        errMsg=responseJson.getString("message");
                    }
                }
            } else {
                errCode=retCode;
                errMsg=retBody;
            }
        }catch (Exception e){
            e.printStackTrace();
            throw new GamemamaException("getActivityInfo error,message="+e.getMessage());
        }
        throw new GamemamaException(errMsg,errCode);
    }
    /**
     * Returns the server clock as it is read from unixTimeMilliseconds, so the result is in
     * milliseconds, while the timestamp sent with every request is in seconds.
     */
    public long getServerTime() {
        LoginLogUtils.i(TAG,"getServerTime");
        // This path sits outside /api/<appCode>/, and no app code is sent in the parameters.
        String path = "/api/system/time";

        // The parameter map is left empty on purpose; the GET call still needs a map argument.
        Map<String, String> pathParams = new HashMap();

        long timestamp=System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        LoginLogUtils.i(TAG,"getServerTime timestamp='"+timestamp+"'");
        LoginLogUtils.i(TAG,"getServerTime nonce='"+nonce+"'");
        int errCode;
        String errMsg;
        try{
            Gm3JavaSdkClient.ApiResponse response = Gm3JavaSdkClient.staticGet(path,  nonce, String.valueOf(timestamp), pathParams,null);
            int retCode= response.getStatusCode();
            String retBody= response.getBody();
            LoginLogUtils.i(TAG,"getServerTime statusCode="+retCode);
            LoginLogUtils.i(TAG,"getServerTime body="+retBody);
            if (retCode== 200) {
                String responseBody = retBody;
                JSONObject responseJson = new JSONObject(responseBody);
                // Success depends only on the presence of unixTimeMilliseconds. The code and
                // message fields are read only when it is missing, so a 200 reply containing that
                // field returns even if it also carries an error code.
                if(responseJson.has("unixTimeMilliseconds")){
                    long timestampResult=responseJson.getLong("unixTimeMilliseconds");
                    LoginLogUtils.i(TAG,"getServerTime timestamp='"+timestampResult+"'");
                    return timestampResult;
                }else{
                    // Without the time field, the reply is treated as an envelope error: its code,
                    // or -1 if absent, and its message, or the fixed text below, become the
                    // exception.
                    errCode=-1;
                    if(responseJson.has("code")){
                        LoginLogUtils.i(TAG,"getServerTime responseJson has code");
                        errCode=responseJson.getInt("code");
                        LoginLogUtils.i(TAG,"getServerTime responseJson has code errCode="+errCode);
                    }
                    errMsg="getServerTime error, message=user defined response err.";
                    if(responseJson.has("message")){
                        errMsg=responseJson.getString("message");
                    }
                }
            } else {
                errCode=retCode;
                errMsg=retBody;
            }
        }catch (Exception e){
            e.printStackTrace();
            throw new GamemamaException("getServerTime error,message="+e.getMessage());
        }
        // As in the other methods, the error is thrown outside the try block so that the catch
        // does not replace errCode with a message-only exception.
        throw new GamemamaException(errMsg,errCode);
    }
}

/*
 * Wraps a game backend's player and leaderboard HTTP API: each public method checks its arguments,
 * builds an endpoint URL from baseUrl, makes one synchronous call through OkHttpUtils and maps the
 * JSON reply with a shared Gson instance. Reads use GET with query parameters, while savePlayer
 * and confirmLeaderboardSettlementRecords POST a Gson-made JSON body signed with appSecretKey. A
 * failed call is printed with printStackTrace and rethrown as GamemamaException carrying the
 * original message. getById and getByOpenId catch only IOException, so a Gson parse error from
 * them passes through unchanged, whereas the other methods wrap every Exception.
 */
package com.fenvotor.httpclient;

import com.fenvotor.entity.GamePlayer;
import com.fenvotor.entity.GameSettlementRecord;
import com.fenvotor.entity.request.ConfirmLeaderboardSettlementRecordsRequest;
import com.fenvotor.entity.request.GetLeaderboardRequest;
import com.fenvotor.entity.request.GetLeaderboardSettlementRecordsRequest;
import com.fenvotor.entity.response.GetLeaderboardResponse;
import com.fenvotor.excption.GamemamaException;
import com.fenvotor.util.OkHttpUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.HttpUrl;

import java.io.IOException;
import java.util.List;

public class GamemamaClient {

    /**
     * Endpoint paths beginning with a slash are appended directly, so a base URL that ends in a
     * slash yields a doubled slash in every path.
     */
    private final String baseUrl;
    /**
     * Used only as the HMAC key inside OkHttpUtils.postWithSign; the key itself is never sent.
     */
    private final String appSecretKey;

    private final Gson gson = new Gson();

    /**
     * 构造方法
     *
     * @param baseUrl      baseUrl
     * @param appSecretKey appSecretKey
     */
    public GamemamaClient(String baseUrl, String appSecretKey) {
        // Neither value is checked here; a malformed base URL only surfaces when a method builds
        // its request URL.
        this.baseUrl = baseUrl;
        this.appSecretKey = appSecretKey;
    }

    /**
     * 根据ID获取玩家信息
     *
     * @param appId appId
     * @param id    id
     * @param props props
     * @return GamePlayer
     */
    public GamePlayer getById(String appId, String id, String props) {
        // appId and id must be non-empty, but props is passed to the URL builder unchecked.
        if (null == appId || appId.isEmpty()) {
            throw new IllegalArgumentException("appId is null");
        }

        if (null == id || id.isEmpty()) {
            throw new IllegalArgumentException("id is null");
        }

        // query parameters are added (and encoded) by the URL builder only
        String url = HttpUrl.get(this.baseUrl + "/api/Players/GetById").newBuilder().addQueryParameter("appId", appId).addQueryParameter("uid", id).addQueryParameter("props", props).build().toString();

        try {
            // A null body string makes Gson return null, so callers can get a null player without
            // an exception.
            String response = OkHttpUtils.get(url);
            return gson.fromJson(response, GamePlayer.class);
        } catch (IOException e) {
            e.printStackTrace();
            throw new GamemamaException("getById error,message=" + e.getMessage());
        }

    }

    /**
     * 根据OPENID获取玩家信息
     *
     * @param appId    appId
     * @param provider provider
     * @param openId   openId
     * @param ext      ext
     * @return GamePlayer
     */
    public GamePlayer getByOpenId(String appId, String provider, String openId, String ext) {
        if (null == appId || appId.isEmpty()) {
            throw new IllegalArgumentException("appId is null");
        }

        if (null == provider || provider.isEmpty()) {
            throw new IllegalArgumentException("provider is null");
        }

        if (null == openId || openId.isEmpty()) {
            throw new IllegalArgumentException("openId is null");
        }

        // The ext argument is sent under the query name props, the same name getById uses.
        String url = HttpUrl.get(this.baseUrl + "/api/Players/GetByOpenId")
                .newBuilder()
                .addQueryParameter("appId", appId)
                .addQueryParameter("provider", provider)
                .addQueryParameter("openId", openId)
                .addQueryParameter("props", ext)
                .build().toString();

        try {
            String response = OkHttpUtils.get(url);
            return gson.fromJson(response, GamePlayer.class);
        } catch (IOException e) {
            e.printStackTrace();
            throw new GamemamaException("getByOpenId error,message=" + e.getMessage());
        }
    }


    /**
     * 保存玩家信息
     *
     * @param appId   appId
     * @param uid     uid
     * @param request 玩家请求
     * @return 保存后的玩家信息
     */
    public GamePlayer savePlayer(String appId, String uid, GamePlayer request) {

        if (null == appId || appId.isEmpty()) {
            throw new IllegalArgumentException("appId is null");
        }

        if (null == uid || uid.isEmpty()) {
            throw new IllegalArgumentException("uid is null");
        }

        // The appid and uid in this query are part of the signed content, so the signature covers
        // them along with the player JSON.
        String json = gson.toJson(request);
        String url = this.baseUrl + "/api/Players/SaveV2?appid=" + appId + "&uid=" + uid;
        try {
            String response = OkHttpUtils.postWithSign(url, json, appSecretKey);
            return gson.fromJson(response, GamePlayer.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("savePlayer error,message=" + e.getMessage());
        }
    }

    /**
     * 获取排行榜信息
     *
     * @param request request
     * @return GetLeaderboardResponse
     */
    public GetLeaderboardResponse getLeaderboard(GetLeaderboardRequest request) {

        if (request == null) {
            throw new IllegalArgumentException("request is null");
        }

        // Page and Size are always added from their getters' text, so with page 1 and size 20 the
        // query carries Page=1&Size=20; parameter names here are capitalized.
        HttpUrl.Builder url = HttpUrl.get(this.baseUrl + "/api/Rank/GetLeaderboard")
                .newBuilder()
                .addQueryParameter("AppId", request.getAppId())
                .addQueryParameter("LeaderboardCode", request.getLeaderboardCode())
                .addQueryParameter("Page", "" + request.getPage())
                .addQueryParameter("Size", "" + request.getSize());

        // Timestamp is sent only when non-null and above zero, so 0 or a negative value omits it;
        // Location is sent only when non-empty.
        if (null != request.getTimestamp() && request.getTimestamp() > 0) {
            url.addQueryParameter("Timestamp", "" + request.getTimestamp());
        }

        if (null != request.getLocation() && !request.getLocation().isEmpty()) {
            url.addQueryParameter("Location", request.getLocation());
        }

        String targetUrl = url.build().toString();
        try {
            String response = OkHttpUtils.get(targetUrl);
            return gson.fromJson(response, GetLeaderboardResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("getLeaderboard error,message=" + e.getMessage());
        }
    }

    /**
     * 根据PlayerID获取结算记录
     *
     * @param request request
     * @return List<GameSettlementRecord>
     */
    public List<GameSettlementRecord> getLeaderboardSettlementRecords(GetLeaderboardSettlementRecordsRequest request) {

        // Only the request object is checked; AppId and PlayerId go to the builder as they are.
        if (request == null) {
            throw new IllegalArgumentException("request is null");
        }

        String url = HttpUrl.get(this.baseUrl + "/api/Rank/GetLeaderboardSettlementRecords")
                .newBuilder()
                .addQueryParameter("AppId", request.getAppId())
                .addQueryParameter("PlayerId", request.getPlayerId())
                .build()
                .toString();

        try {
            String response = OkHttpUtils.get(url);
            // The anonymous TypeToken keeps the generic List<GameSettlementRecord> type, so Gson
            // builds record objects rather than generic maps.
            return gson.fromJson(response, new TypeToken<List<GameSettlementRecord>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("getLeaderboardSettlementRecords error,message=" + e.getMessage());
        }
    }

    /**
     * 确认排行榜结算记录
     *
     * @param request request
     * @return List<GameSettlementRecord>
     */
    public List<GameSettlementRecord> confirmLeaderboardSettlementRecords(ConfirmLeaderboardSettlementRecordsRequest request) {

        if (request == null) {
            throw new IllegalArgumentException("request is null");
        }

        // This URL has no query, so the signature covers only the path and the Base64 of this
        // JSON.
        String json = gson.toJson(request);
        String url = this.baseUrl + "/api/Rank/ConfirmLeaderboardSettlementRecords";

        try {
            String response = OkHttpUtils.postWithSign(url, json, appSecretKey);
            return gson.fromJson(response, new TypeToken<List<GameSettlementRecord>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw new GamemamaException("confirmLeaderboardSettlementRecords error,message=" + e.getMessage());
        }
    }

}

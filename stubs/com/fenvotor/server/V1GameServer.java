/*
 * Stand-in for the older (v1) game server that com.fenvotor.Main calls through
 * com.fenvotor.httpclient.GamemamaClient: players and leaderboard settlement records kept in
 * memory, HTTPS on localhost with the self-signed certificate in localhost.p12 beside this file.
 */
package com.fenvotor.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class V1GameServer {

    public static final int DEFAULT_PORT = 7276;
    /** The secret Main signs its writes with. */
    public static final String APP_SECRET_KEY = "YOUR_APP_SECRET_KEY";
    /** Key store (and trust store for the client) holding the certificate for localhost. */
    public static final String KEYSTORE = "stubs/com/fenvotor/server/localhost.p12";
    public static final String KEYSTORE_PASSWORD = "localhost";

    private final Gson gson = new Gson();
    private final Map<String, JsonObject> players = new LinkedHashMap<>();
    private final Map<String, JsonObject> records = new LinkedHashMap<>();
    /** Last settlement tag by appId + "/" + leaderboard code. */
    private final Map<String, String> settlementTags = new HashMap<>();
    private long nextId = 1;
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new V1GameServer().start(port);
        System.out.println("v1 game server on https://localhost:" + port);
    }

    /** Starts on the loopback address; port 0 picks a free one. Returns the port. */
    public int start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/api/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Closes a leaderboard period: each player ranked on the board gets a settlement record with
     * the place held now.
     */
    public synchronized void settle(String appId, String leaderboardCode, String settlementInterval, String settlementTag) {
        List<JsonObject> board = board(appId, leaderboardCode, null);
        for (int i = 0; i < board.size(); i++) {
            JsonObject record = new JsonObject();
            record.addProperty("id", newId());
            record.addProperty("appId", appId);
            record.addProperty("playerId", board.get(i).get("id").getAsString());
            record.addProperty("leaderboardCode", leaderboardCode);
            record.addProperty("settlementTag", settlementTag);
            record.addProperty("settlementInterval", settlementInterval);
            record.addProperty("rankingInLeaderboard", i + 1);
            record.addProperty("gotIt", false);
            records.put(record.get("id").getAsString(), record);
        }
        settlementTags.put(appId + "/" + leaderboardCode, settlementTag);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean post = "POST".equals(exchange.getRequestMethod());
            Object result;
            synchronized (this) {
                if (!post && path.equals("/api/Players/GetById")) {
                    result = player(query.get("appId"), query.get("uid"));
                } else if (!post && path.equals("/api/Players/GetByOpenId")) {
                    result = playerByOpenId(query.get("appId"), query.get("provider"), query.get("openId"));
                } else if (post && path.equals("/api/Players/SaveV2")) {
                    if (!signed(exchange, body)) {
                        send(exchange, 401, "bad sign");
                        return;
                    }
                    result = save(query.get("appid"), query.get("uid"), gson.fromJson(body, JsonObject.class));
                } else if (!post && path.equals("/api/Rank/GetLeaderboard")) {
                    result = leaderboard(query);
                } else if (!post && path.equals("/api/Rank/GetLeaderboardSettlementRecords")) {
                    result = settlementRecords(query.get("AppId"), query.get("PlayerId"));
                } else if (post && path.equals("/api/Rank/ConfirmLeaderboardSettlementRecords")) {
                    if (!signed(exchange, body)) {
                        send(exchange, 401, "bad sign");
                        return;
                    }
                    result = confirm(gson.fromJson(body, JsonObject.class));
                } else {
                    send(exchange, 404, "no such endpoint");
                    return;
                }
            }
            // A player that is not there answers 204 without a body.
            if (result == null) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else {
                send(exchange, 200, gson.toJson(result));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private JsonObject player(String appId, String id) {
        JsonObject player = players.get(id);
        return player != null && appId != null && appId.equals(str(player, "appId")) ? player : null;
    }

    private JsonObject playerByOpenId(String appId, String provider, String openId) {
        for (JsonObject player : players.values()) {
            JsonObject auths = player.has("auths") && player.get("auths").isJsonObject() ? player.getAsJsonObject("auths") : null;
            if (appId != null && appId.equals(str(player, "appId")) && auths != null && openId != null
                    && openId.equals(str(auths, provider))) {
                return player;
            }
        }
        return null;
    }

    /** A uid that is not stored (such as "0") makes a new player. */
    private JsonObject save(String appId, String uid, JsonObject player) {
        String id = uid != null && players.containsKey(uid) ? uid : newId();
        player.addProperty("id", id);
        player.addProperty("appId", appId);
        players.put(id, player);
        return player;
    }

    private JsonObject leaderboard(Map<String, String> query) {
        String appId = query.get("AppId");
        String code = query.get("LeaderboardCode");
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("Page", "1")));
        int size = Math.max(1, Integer.parseInt(query.getOrDefault("Size", "10")));
        // Timestamp is not used: only the current board is kept.
        List<JsonObject> board = board(appId, code, query.get("Location"));
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(board.size(), page * size); i++) {
            JsonObject player = board.get(i);
            JsonObject row = new JsonObject();
            row.addProperty("playerId", str(player, "id"));
            row.addProperty("name", str(player, "name"));
            row.addProperty("avatar", str(player, "avatar"));
            row.addProperty("score", str(player.getAsJsonObject("ranks"), code));
            row.addProperty("rank", i + 1);
            rows.add(row);
        }
        JsonObject response = new JsonObject();
        response.addProperty("leaderBoardCode", code);
        response.add("records", rows);
        response.addProperty("page", page);
        response.addProperty("size", size);
        response.addProperty("settlementTag", settlementTags.get(appId + "/" + code));
        return response;
    }

    /** Players of the app with a numeric score under the code in their ranks, highest first. */
    private List<JsonObject> board(String appId, String code, String location) {
        List<JsonObject> board = new ArrayList<>();
        for (JsonObject player : players.values()) {
            JsonElement ranks = player.get("ranks");
            if (appId == null || !appId.equals(str(player, "appId")) || ranks == null || !ranks.isJsonObject()
                    || (location != null && !location.equals(str(player, "location")))) {
                continue;
            }
            try {
                Double.parseDouble(str(ranks.getAsJsonObject(), code));
                board.add(player);
            } catch (NullPointerException | NumberFormatException e) {
                // not on this board
            }
        }
        board.sort((p1, p2) -> Double.compare(score(p2, code), score(p1, code)));
        return board;
    }

    private static double score(JsonObject player, String code) {
        return Double.parseDouble(str(player.getAsJsonObject("ranks"), code));
    }

    private JsonArray settlementRecords(String appId, String playerId) {
        JsonArray result = new JsonArray();
        for (JsonObject record : records.values()) {
            if (str(record, "appId").equals(appId) && str(record, "playerId").equals(playerId)) {
                result.add(record);
            }
        }
        return result;
    }

    /** Marks the app's records with the given ids as received and returns them. */
    private JsonArray confirm(JsonObject request) {
        JsonArray result = new JsonArray();
        String appId = str(request, "appId");
        for (JsonElement id : request.getAsJsonArray("recordIds")) {
            JsonObject record = records.get(id.getAsString());
            if (record != null && str(record, "appId").equals(appId)) {
                record.addProperty("gotIt", true);
                result.add(record);
            }
        }
        return result;
    }

    /** Checks the Sign header as the client makes it: path, query and Base64 of the body without whitespace. */
    private static boolean signed(HttpExchange exchange, String body) {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String content = exchange.getRequestURI().getRawPath() + (query == null || query.isEmpty() ? "" : "?" + query)
                    + Base64.getEncoder().encodeToString(body.replaceAll("\\s+", "").getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(APP_SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString().equals(exchange.getRequestHeaders().getFirst("Sign"));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = key == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private String newId() {
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, nextId++);
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

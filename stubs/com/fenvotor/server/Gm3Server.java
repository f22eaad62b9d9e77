/*
 * Stand-in for the game server's GM3 API (the login SDK's calls): players and their linked
 * third-party accounts, standard leaderboards, events, leaderboard settlement records and the server
 * time, all kept in memory; and the tools SDK's calls: IAP orders (verify, finalize, sync, query,
 * migrate), device registration and the ad adapter version report. A plain JDK HTTP server on
 * 127.0.0.1. Every request must carry a valid x-gm3 v2 signature made with its app's secret (one
 * game may use several app codes, see addApp); replies are {"code":..,"message":..,"data":..}
 * (code 0 = success). Subclasses add paths with route().
 * The server cannot ask Google Play about a purchase, so it finds none valid (verify answers
 * status 3) unless test code says otherwise (setPlayPurchasesValid).
 *
 * Run: java com.fenvotor.server.Gm3Server [port] [seed.json] [appCode appSecret]... (default: the
 * login app YOUR_APP_CODE and the IAP app YOUR_GM3_APP_CODE with their placeholder secrets)
 * The seed file holds "players", "leaderboardRecords", "events", "settlementRecords" and "iapOrders"
 * ({token, productId, productType, finalized, expiresAt (ms, 0 = none)}) arrays.
 */
package com.fenvotor.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each request runs through serve, which reads the whole body, checks the x-gm3 signature against
 * the secret of the appCode header and then calls dispatch. Dispatch holds the instance lock, so
 * the in-memory maps are shared with the synchronized test helpers. It rewrites a path under
 * /api/{header appCode}/ onto this server's own code, tries the routes in the order they were
 * added and wraps a plain handler's result as code 0 with its data. A Fail still answers HTTP 200
 * with its code, any other exception gives 500 and a path that no route matches gives 404.
 */
public class Gm3Server {
    public static final int PLAYER_NOT_FOUND = 5;
    public static final int ACCOUNT_OF_OTHER_PLAYER = 6;
    public static final int BAD_REQUEST = 400;
    public static final int ORDER_NOT_FOUND = 7;
    /** iap/verify's data.status: valid, finalize it; already finalized; not valid. */
    public static final int PURCHASE_VALID = 1;
    public static final int PURCHASE_FINALIZED = 2;
    public static final int PURCHASE_INVALID = 3;

    /** A call that fails: the reply carries this code and message. */
    public static class Fail extends RuntimeException {
        final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: the path's captured groups, the decoded query and the JSON body (or null). */
    public static class Call {
        public final String[] groups;
        public final Map<String, String> query;
        public final JsonObject body;

        Call(String[] groups, Map<String, String> query, JsonObject body) {
            this.groups = groups;
            this.query = query;
            this.body = body;
        }

        public String param(String name) {
            String value = query.get(name);
            if (value == null && body != null && body.has(name) && !body.get(name).isJsonNull()) {
                value = body.get(name).getAsString();
            }
            if (value == null || value.isEmpty()) {
                throw new Fail(BAD_REQUEST, name + " is required");
            }
            return value;
        }
    }

    /** Serves one path: returns the reply's data (or the whole reply for a raw route), or throws Fail. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final boolean raw;
        final Handler handler;

        Route(String method, Pattern path, boolean raw, Handler handler) {
            this.method = method;
            this.path = path;
            this.raw = raw;
            this.handler = handler;
        }
    }

    protected final Gson gson = new Gson();
    private final String appCode;
    /** appCode → secret of every app served; all share this server's data and paths. */
    private final Map<String, String> appSecrets = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    private final Map<String, JsonObject> players = new LinkedHashMap<>();
    /** "provider:openId" → userId */
    private final Map<String, String> links = new HashMap<>();
    private final List<JsonObject> leaderboardRecords = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, JsonObject> settlementRecords = new LinkedHashMap<>();
    /** IAP orders by purchase token. */
    private final Map<String, JsonObject> iapOrders = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<String, JsonObject> adapterReports = new HashMap<>();
    private boolean playPurchasesValid;

    public Gm3Server(String appCode, String appSecret) {
        this.appCode = appCode;
        appSecrets.put(appCode, appSecret);
        routeRaw("GET", "/api/system/time", call -> {
            JsonObject reply = new JsonObject();
            reply.addProperty("unixTimeMilliseconds", System.currentTimeMillis());
            return reply;
        });
        route("GET", "player/getById/([^/]+)", call -> player(call.groups[0]));
        route("GET", "player/getByOpenId", call -> {
            String userId = links.get(call.param("provider") + ":" + call.param("openId"));
            if (userId == null) {
                throw new Fail(PLAYER_NOT_FOUND, "no player for this account");
            }
            return player(userId);
        });
        route("POST", "player/save", this::savePlayer);
        route("POST", "player/linkAccount", call -> {
            JsonObject player = player(call.param("userId"));
            String key = call.param("provider") + ":" + call.param("providerUserId");
            String owner = links.get(key);
            if (owner != null && !owner.equals(call.param("userId"))) {
                throw new Fail(ACCOUNT_OF_OTHER_PLAYER, "account belongs to another player");
            }
            links.put(key, call.param("userId"));
            return player;
        });
        route("POST", "player/unlinkAccount", call -> {
            JsonObject player = player(call.param("userId"));
            String prefix = call.param("provider") + ":";
            links.entrySet().removeIf(e -> e.getKey().startsWith(prefix) && e.getValue().equals(call.param("userId")));
            return player;
        });
        route("POST", "player/deleteById/([^/]+)", call -> {
            String userId = call.groups[0];
            player(userId);
            players.remove(userId);
            links.values().removeIf(userId::equals);
            return null;
        });
        route("GET", "event", call -> events);
        route("GET", "standardLeaderboard/getRecords", this::leaderboardPage);
        route("GET", "standardLeaderboard/getSettlementRecords", call -> {
            List<JsonObject> result = new ArrayList<>();
            for (JsonObject record : settlementRecords.values()) {
                if (record.get("userId").getAsString().equals(call.param("playerId"))) {
                    result.add(record);
                }
            }
            return result;
        });
        route("POST", "standardLeaderboard/confirmSettlementRecords", call -> {
            List<JsonObject> result = new ArrayList<>();
            JsonArray ids = call.body == null ? null : call.body.getAsJsonArray("recordIds");
            if (ids == null) {
                throw new Fail(BAD_REQUEST, "recordIds is required");
            }
            for (JsonElement id : ids) {
                JsonObject record = settlementRecords.get(id.getAsString());
                if (record != null) {
                    record.addProperty("gotIt", true);
                    result.add(record);
                }
            }
            return result;
        });
        route("POST", "iap/verify", call -> {
            String token = call.param("platformCredential");
            JsonObject data = new JsonObject();
            if (!playPurchasesValid) {
                data.addProperty("status", PURCHASE_INVALID);
                return data;
            }
            JsonObject order = iapOrders.get(token);
            if (order == null) {
                order = new JsonObject();
                order.addProperty("orderNo", UUID.randomUUID().toString().replace("-", ""));
                order.addProperty("token", token);
                order.addProperty("productId", call.param("productId"));
                order.addProperty("productType", Integer.parseInt(call.param("productType")));
                order.addProperty("userId", call.body.get("userId").getAsString());
                order.addProperty("finalized", false);
                order.addProperty("expiresAt", 0L);
                iapOrders.put(token, order);
            }
            data.addProperty("status", order.get("finalized").getAsBoolean() ? PURCHASE_FINALIZED : PURCHASE_VALID);
            data.addProperty("orderNo", order.get("orderNo").getAsString());
            return data;
        });
        route("POST", "iap/finalize", call -> {
            JsonObject order = order(call.param("platformCredential"));
            order.addProperty("finalized", true);
            return order;
        });
        route("POST", "iap/sync", call -> {
            JsonArray entitlements = new JsonArray();
            JsonArray validatedOrders = new JsonArray();
            for (JsonElement token : array(call.body, "platformCredentials")) {
                JsonObject order = iapOrders.get(token.getAsString());
                if (order == null) {
                    continue;
                }
                int type = order.get("productType").getAsInt();
                long expiresAt = order.get("expiresAt").getAsLong();
                boolean expired = expiresAt > 0 && expiresAt <= System.currentTimeMillis();
                if (type != 1) {
                    JsonObject entitlement = new JsonObject();
                    entitlement.add("productId", order.get("productId"));
                    entitlement.addProperty("isExpired", expired);
                    entitlement.addProperty("isActive", !expired && order.get("finalized").getAsBoolean());
                    entitlements.add(entitlement);
                }
                JsonObject validated = new JsonObject();
                validated.add("productId", order.get("productId"));
                validated.add("token", order.get("token"));
                validated.addProperty("isEntitlementOrder", type != 1);
                validated.addProperty("isValidOrder", true);
                validated.addProperty("productType", type);
                validated.addProperty("requiresFinalize", !order.get("finalized").getAsBoolean());
                validatedOrders.add(validated);
            }
            JsonObject data = new JsonObject();
            data.add("entitlements", entitlements);
            data.add("validatedOrders", validatedOrders);
            return data;
        });
        route("POST", "iap/order/query", call -> {
            for (JsonObject order : iapOrders.values()) {
                if (order.get("orderNo").getAsString().equals(call.param("orderNo"))
                        && order.get("userId").getAsString().equals(call.param("userId"))) {
                    return order;
                }
            }
            throw new Fail(ORDER_NOT_FOUND, "no such order");
        });
        route("POST", "iap/migrate", call -> {
            List<JsonObject> moved = new ArrayList<>();
            for (JsonElement token : array(call.body, "platformCredentials")) {
                JsonObject order = order(token.getAsString());
                order.addProperty("userId", call.param("userId"));
                moved.add(order);
            }
            return moved;
        });
        route("POST", "player/device/register", call -> {
            player(call.param("userId"));
            devices.put(call.param("deviceId"), call.body);
            return call.body;
        });
        route("POST", "sdk/adapter/version", call -> {
            adapterReports.put(call.param("deviceId"), call.body);
            return call.body;
        });
    }

    /** Another app code of the game, signing with its own secret. */
    public synchronized Gm3Server addApp(String code, String secret) {
        appSecrets.put(code, secret);
        return this;
    }

    /** Test switch: Google Play's answer for every purchase verified from now on. */
    public synchronized void setPlayPurchasesValid(boolean valid) {
        playPurchasesValid = valid;
    }

    /** A copy of the IAP order of a purchase token, or null. */
    public synchronized JsonObject getIapOrder(String token) {
        JsonObject order = iapOrders.get(token);
        return order == null ? null : order.deepCopy();
    }

    /** Copies of the registered devices' requests. */
    public synchronized List<JsonObject> getDevices() {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject device : devices.values()) {
            copies.add(device.deepCopy());
        }
        return copies;
    }

    /**
     * A path without a leading '/' is taken under /api/{appCode}/; groups in it are passed on.
     */
    protected void route(String method, String path, Handler handler) {
        addRoute(method, path, false, handler);
    }

    /** As route(), but the handler's object is the whole reply. */
    protected void routeRaw(String method, String path, Handler handler) {
        addRoute(method, path, true, handler);
    }

    private void addRoute(String method, String path, boolean raw, Handler handler) {
        String full = path.startsWith("/") ? path : "/api/" + Pattern.quote(appCode) + "/" + path;
        routes.add(new Route(method, Pattern.compile(full), raw, handler));
    }

    public Gm3Server start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds the seed's players (with "linkedAccounts": [{provider, providerUserId}]) and records. */
    public synchronized void load(JsonObject seed) {
        for (JsonElement each : array(seed, "players")) {
            JsonObject player = each.getAsJsonObject().deepCopy();
            JsonArray linked = array(player, "linkedAccounts");
            player.remove("linkedAccounts");
            players.put(player.get("userId").getAsString(), player);
            for (JsonElement link : linked) {
                JsonObject l = link.getAsJsonObject();
                links.put(l.get("provider").getAsString() + ":" + l.get("providerUserId").getAsString(),
                        player.get("userId").getAsString());
            }
        }
        for (JsonElement each : array(seed, "leaderboardRecords")) {
            leaderboardRecords.add(each.getAsJsonObject().deepCopy());
        }
        for (JsonElement each : array(seed, "events")) {
            events.add(each.getAsJsonObject().deepCopy());
        }
        for (JsonElement each : array(seed, "settlementRecords")) {
            JsonObject record = each.getAsJsonObject().deepCopy();
            if (!record.has("gotIt")) {
                record.addProperty("gotIt", false);
            }
            settlementRecords.put(record.get("id").getAsString(), record);
        }
        for (JsonElement each : array(seed, "iapOrders")) {
            JsonObject order = each.getAsJsonObject().deepCopy();
            if (!order.has("orderNo")) {
                order.addProperty("orderNo", UUID.randomUUID().toString().replace("-", ""));
            }
            if (!order.has("userId")) {
                order.addProperty("userId", "");
            }
            if (!order.has("expiresAt")) {
                order.addProperty("expiresAt", 0L);
            }
            iapOrders.put(order.get("token").getAsString(), order);
        }
    }

    /** A copy of the stored player, or null. */
    public synchronized JsonObject getPlayer(String userId) {
        JsonObject player = players.get(userId);
        return player == null ? null : player.deepCopy();
    }

    /** The player that owns a third-party account, or null. */
    public synchronized String getLinkedPlayer(String provider, String openId) {
        return links.get(provider + ":" + openId);
    }

    public synchronized boolean isSettlementRecordConfirmed(String id) {
        return settlementRecords.get(id).get("gotIt").getAsBoolean();
    }

    private static JsonArray array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    private JsonObject order(String token) {
        JsonObject order = iapOrders.get(token);
        if (order == null) {
            throw new Fail(ORDER_NOT_FOUND, "no order for this purchase");
        }
        return order;
    }

    private JsonObject player(String userId) {
        JsonObject player = players.get(userId);
        if (player == null) {
            throw new Fail(PLAYER_NOT_FOUND, "player does not exist");
        }
        return player;
    }

    /** A player without userId is created; otherwise the stored player takes the sent fields. */
    private Object savePlayer(Call call) {
        if (call.body == null) {
            throw new Fail(BAD_REQUEST, "player is required");
        }
        JsonObject sent = call.body;
        String userId = sent.has("userId") ? sent.get("userId").getAsString() : "";
        if (userId.isEmpty()) {
            userId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            JsonObject player = new JsonObject();
            player.addProperty("userId", userId);
            players.put(userId, player);
        }
        JsonObject player = player(userId);
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            if (!field.getKey().equals("userId")) {
                player.add(field.getKey(), field.getValue());
            }
        }
        return player;
    }

    /** Records of one board (and location, when given), best score first, one page of them. */
    private Object leaderboardPage(Call call) {
        String code = call.param("leaderboardCode");
        String location = call.query.get("location");
        int page = Integer.parseInt(call.query.getOrDefault("page", "1"));
        int pageSize = Integer.parseInt(call.query.getOrDefault("pageSize", "100"));
        List<JsonObject> board = new ArrayList<>();
        for (JsonObject record : leaderboardRecords) {
            if (record.get("leaderboardCode").getAsString().equals(code) && (location == null || location.isEmpty()
                    || (record.has("location") && record.get("location").getAsString().equals(location)))) {
                board.add(record);
            }
        }
        board.sort(Comparator.comparingDouble((JsonObject r) -> r.get("score").getAsDouble()).reversed());
        JsonArray records = new JsonArray();
        for (int i = (page - 1) * pageSize; i >= 0 && i < board.size() && i < page * pageSize; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("rank", i + 1);
            for (String key : new String[]{"userId", "username", "score", "location"}) {
                if (board.get(i).has(key)) {
                    row.add(key, board.get(i).get(key));
                }
            }
            records.add(row);
        }
        JsonObject data = new JsonObject();
        data.addProperty("leaderboardCode", code);
        data.addProperty("location", location);
        data.addProperty("page", page);
        data.addProperty("pageSize", pageSize);
        data.add("records", records);
        return data;
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        JsonObject reply;
        try {
            if (!signatureValid(exchange, body)) {
                status = 401;
                reply = failure(401, "invalid signature");
            } else {
                reply = dispatch(exchange, body);
            }
        } catch (Fail f) {
            reply = failure(f.code, f.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = failure(500, String.valueOf(e));
        }
        if (reply == null) {
            status = 404;
            reply = failure(404, "no such path");
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonObject dispatch(HttpExchange exchange, byte[] body) throws Exception {
        URI uri = exchange.getRequestURI();
        String prefix = "/api/" + exchange.getRequestHeaders().getFirst("appCode") + "/";
        String path = uri.getPath().startsWith(prefix)
                ? "/api/" + appCode + "/" + uri.getPath().substring(prefix.length()) : uri.getPath();
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !m.matches()) {
                continue;
            }
            String[] groups = new String[m.groupCount()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = m.group(i + 1);
            }
            Map<String, String> query = new HashMap<>();
            for (String[] pair : queryPairs(uri.getRawQuery())) {
                query.put(pair[0], pair[1]);
            }
            JsonObject json = null;
            if (body.length > 0) {
                try {
                    json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new Fail(BAD_REQUEST, "body is no JSON object");
                }
            }
            Object result = route.handler.handle(new Call(groups, query, json));
            if (route.raw) {
                return (JsonObject) result;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("code", 0);
            reply.addProperty("message", "success");
            if (result != null) {
                reply.add("data", gson.toJsonTree(result));
            }
            return reply;
        }
        return null;
    }

    private static JsonObject failure(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    // ==== GM3 v2 signature check (HMAC-SHA256 over the canonical request) ====

    private boolean signatureValid(HttpExchange exchange, byte[] body) throws Exception {
        Headers h = exchange.getRequestHeaders();
        String timestamp = h.getFirst("x-gm3-timestamp");
        String nonce = h.getFirst("x-gm3-nonce");
        String signature = h.getFirst("x-gm3-signature");
        String code = h.getFirst("appCode");
        String secret = code == null ? null : appSecrets.get(code);
        if (timestamp == null || nonce == null || signature == null
                || !"v2".equals(h.getFirst("x-gm3-sign-version")) || secret == null) {
            return false;
        }
        URI uri = exchange.getRequestURI();
        StringBuilder path = new StringBuilder();
        String[] segments = uri.getPath().split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            path.append(i > 0 ? "/" : "").append(encode(segments[i]));
        }
        List<String[]> pairs = new ArrayList<>();
        for (String[] pair : queryPairs(uri.getRawQuery())) {
            pairs.add(new String[]{encode(pair[0]), encode(pair[1])});
        }
        pairs.sort(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]));
        StringBuilder query = new StringBuilder();
        for (String[] pair : pairs) {
            query.append(query.length() > 0 ? "&" : "").append(pair[0]).append('=').append(pair[1]);
        }
        String canonical = exchange.getRequestMethod() + "\n" + path + "\n" + query + "\n"
                + "host:" + h.getFirst("Host") + "\n" + "x-gm3-nonce:" + nonce + "\n"
                + "x-gm3-sign-version:v2\n" + "x-gm3-timestamp:" + timestamp + "\n"
                + "\n" + "host;x-gm3-nonce;x-gm3-sign-version;x-gm3-timestamp" + "\n" + sha256Hex(body);
        String stringToSign = "GM3-HMAC-SHA256\n" + code + "\n" + nonce + "\n" + timestamp + "\n"
                + sha256Hex(canonical.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8))).equals(signature);
    }

    /** Decoded key/value pairs of a raw query; '+' stays '+'. */
    private static List<String[]> queryPairs(String rawQuery) throws Exception {
        List<String[]> pairs = new ArrayList<>();
        if (rawQuery == null) {
            return pairs;
        }
        for (String token : rawQuery.split("&")) {
            if (token.isEmpty()) {
                continue;
            }
            int eq = token.indexOf('=');
            String key = eq < 0 ? token : token.substring(0, eq);
            String value = eq < 0 ? "" : token.substring(eq + 1);
            pairs.add(new String[]{URLDecoder.decode(key.replace("+", "%2B"), "UTF-8"),
                    URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")});
        }
        return pairs;
    }

    /** RFC 3986: unreserved characters stay, every other UTF-8 byte becomes %XX. */
    private static String encode(String value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if (Character.isLetterOrDigit(c) && c < 128 || c == '-' || c == '.' || c == '_' || c == '~') {
                out.append((char) c);
            } else {
                out.append(String.format("%%%02X", c));
            }
        }
        return out.toString();
    }

    private static String sha256Hex(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Gm3Server server = args.length > 3 ? new Gm3Server(args[2], args[3])
                : new Gm3Server("YOUR_APP_CODE", "YOUR_APP_SECRET").addApp("YOUR_GM3_APP_CODE", "YOUR_GM3_SECRET_KEY");
        for (int i = 4; i + 1 < args.length; i += 2) {
            server.addApp(args[i], args[i + 1]);
        }
        if (args.length > 1) {
            server.load(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[1])),
                    StandardCharsets.UTF_8)).getAsJsonObject());
        }
        server.start(port);
        System.out.println("GM3 server stand-in at " + server.getBaseUrl());
    }
}

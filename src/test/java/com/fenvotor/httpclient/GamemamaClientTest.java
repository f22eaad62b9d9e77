/*
 * Exercises GamemamaClient and OkHttpUtils.postWithSign over real HTTP. Class setup points the JVM
 * trust store at V1GameServer's keystore so the client accepts that server's HTTPS certificate,
 * and class teardown puts the earlier values back. The first test walks one player store through
 * save, lookups, leaderboard, settlement and confirmation, then checks that a wrong secret is
 * refused. The second test uses a JDK HttpServer to capture the Sign header and body of two signed
 * posts.
 */
package com.fenvotor.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvotor.entity.GamePlayer;
import com.fenvotor.entity.GameSettlementRecord;
import com.fenvotor.entity.request.ConfirmLeaderboardSettlementRecordsRequest;
import com.fenvotor.entity.request.GetLeaderboardRequest;
import com.fenvotor.entity.request.GetLeaderboardSettlementRecordsRequest;
import com.fenvotor.entity.response.GetLeaderboardResponse;
import com.fenvotor.excption.GamemamaException;
import com.fenvotor.server.V1GameServer;
import com.fenvotor.util.OkHttpUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Main's v1 client against the v1 server stand-in (HTTPS), and the Sign header of its writes. */
public class GamemamaClientTest {

    private static final Gson GSON = new Gson();
    /**
     * These hold the values the two properties had before the class ran, or null when they were
     * unset.
     */
    private static String oldTrustStore;
    private static String oldTrustStorePassword;

    @BeforeClass
    public static void trustStandInCertificate() {
        // OkHttpUtils reads the platform trust store once, when its client is built.
        oldTrustStore = System.setProperty("javax.net.ssl.trustStore", V1GameServer.KEYSTORE);
        // System.setProperty returns the previous value, which restoreTrustStore puts back after
        // the class.
        oldTrustStorePassword = System.setProperty("javax.net.ssl.trustStorePassword", V1GameServer.KEYSTORE_PASSWORD);
    }

    @AfterClass
    public static void restoreTrustStore() {
        restore("javax.net.ssl.trustStore", oldTrustStore);
        restore("javax.net.ssl.trustStorePassword", oldTrustStorePassword);
    }

    private static void restore(String key, String value) {
        // System.setProperty throws on a null value, so a property that was unset is cleared
        // instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * Serializes an entity through Gson, so tests read fields by their JSON names, such as id or
     * gotIt, without entity getters.
     */
    private static JsonObject json(Object o) {
        return GSON.toJsonTree(o).getAsJsonObject();
    }

    /**
     * Builds a player with one MonthRank score and one open id under the gp auth key. The
     * leaderboard and getByOpenId checks below key on these.
     */
    private static GamePlayer player(String name, String score, String openId) {
        GamePlayer player = new GamePlayer();
        player.setName(name);
        player.setAppId("app");
        player.setRanks(Collections.singletonMap("MonthRank", score));
        player.setAuths(Collections.singletonMap("gp", openId));
        return player;
    }

    @Test
    public void clientCallsEachEndpoint() throws Exception {
        V1GameServer server = new V1GameServer();
        // Port 0 lets the server take a free port, which start returns.
        int port = server.start(0);
        try {
            GamemamaClient client = new GamemamaClient("https://127.0.0.1:" + port, V1GameServer.APP_SECRET_KEY);

            GamePlayer saved = client.savePlayer("app", "0", player("Ada", "30", "open-ada"));
            // The server assigns the id, so it is read back from the returned player.
            String adaId = json(saved).get("id").getAsString();
            client.savePlayer("app", "0", player("Ben", "50", "open-ben"));

            assertEquals("Ada", json(client.getById("app", adaId, "")).get("name").getAsString());
            assertEquals(adaId, json(client.getByOpenId("app", "gp", "open-ada", "")).get("id").getAsString());

            GetLeaderboardRequest boardRequest = new GetLeaderboardRequest();
            boardRequest.setAppId("app");
            boardRequest.setLeaderboardCode("MonthRank");
            GetLeaderboardResponse board = client.getLeaderboard(boardRequest);
            assertEquals("MonthRank", board.getLeaderBoardCode());
            // Ben's 50 outranks Ada's 30, which puts Ada at index 1 of the two records.
            assertEquals(2, board.getRecords().size());
            assertEquals(adaId, board.getRecords().get(1).get("playerId"));

            // Settlement is triggered on the server object directly; the client only reads and
            // confirms its records.
            server.settle("app", "MonthRank", "Month", "2026-12");
            GetLeaderboardSettlementRecordsRequest recordsRequest = new GetLeaderboardSettlementRecordsRequest();
            recordsRequest.setAppId("app");
            recordsRequest.setPlayerId(adaId);
            List<GameSettlementRecord> records = client.getLeaderboardSettlementRecords(recordsRequest);
            assertEquals(1, records.size());
            JsonObject record = json(records.get(0));
            assertEquals("2026-12", record.get("settlementTag").getAsString());
            // Rank 2 in the settlement record matches Ada's second place on the board.
            assertEquals(2, record.get("rankingInLeaderboard").getAsInt());
            // A new record is unclaimed until the confirm call below.
            assertFalse(record.get("gotIt").getAsBoolean());

            ConfirmLeaderboardSettlementRecordsRequest confirm = new ConfirmLeaderboardSettlementRecordsRequest();
            confirm.setAppId("app");
            confirm.setRecordIds(new HashSet<>(Collections.singletonList(record.get("id").getAsString())));
            List<GameSettlementRecord> confirmed = client.confirmLeaderboardSettlementRecords(confirm);
            assertEquals(1, confirmed.size());
            assertTrue(json(confirmed.get(0)).get("gotIt").getAsBoolean());

            // A write signed with another secret is refused, and the client reports it.
            try {
                new GamemamaClient("https://127.0.0.1:" + port, "other").savePlayer("app", "0", new GamePlayer());
                fail("refused write did not throw");
            } catch (GamemamaException expected) {
                assertTrue(expected.getMessage().startsWith("savePlayer error"));
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void postWithSignSignsPathQueryAndBodyWithoutWhitespace() throws Exception {
        List<String> signs = new ArrayList<>();
        List<String> bodies = new ArrayList<>();
        // A loopback server on a free port records each request's Sign header and raw body, then
        // answers 200 with an empty JSON object.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            signs.add(exchange.getRequestHeaders().getFirst(OkHttpUtils.SIGN));
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] ok = "{}".getBytes(StandardCharsets.UTF_8);
            // The content length is the exact byte count of the {} reply.
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The body holds spaces and a newline, so a signature over the raw text would differ
            // from one over the stripped text.
            String body = "{\"appId\": \"testApp\",\n \"recordIds\": [\"66601898e248215dc0a2d390\"]}";
            OkHttpUtils.postWithSign(base + "/api/Rank/ConfirmLeaderboardSettlementRecords", body, "YOUR_APP_SECRET_KEY");
            // This call carries a query string, which the signature covers together with the path.
            OkHttpUtils.postWithSign(base + "/api/Players/SaveV2?appid=wode&uid=0", "{\"name\":\"Ada Moss\",\"version\":1}", "YOUR_APP_SECRET_KEY");

            // HMAC-SHA256 (key YOUR_APP_SECRET_KEY) of path [+ "?" + query] + Base64 of the body
            // with all whitespace removed, worked out outside the project's code.
            assertEquals("02fc244e2713c7970fdff6ca9074a66cb027a752bc490937823ff64d9d7fe37b", signs.get(0));
            assertEquals("2bedb3c2cc81a9801b38f3aea24c78906ceac3a3364ee657565fbe84990a2179", signs.get(1));
            // The body goes out unchanged; only the signed copy loses its whitespace.
            assertEquals(body, bodies.get(0));
        } finally {
            server.stop(0);
        }
    }
}

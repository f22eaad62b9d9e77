/*
 * Runs a scripted series of calls against the game backend client from one main method and prints
 * each result to standard output. A fixed player is first printed as Gson JSON and as its toString
 * form, then saved, then looked up by ID and by open ID. A second player with fresh random
 * identifiers is saved under APP_ID, then a leaderboard page is read, and settlement records are
 * fetched and confirmed. Nothing here catches exceptions, so a failed validation or request ends
 * the run and skips the remaining steps.
 */
package com.fenvotor;

import c2.a_2;

import com.fenvotor.entity.GamePlayer;
import com.fenvotor.entity.GameSettlementRecord;
import com.fenvotor.entity.request.ConfirmLeaderboardSettlementRecordsRequest;
import com.fenvotor.entity.request.GetLeaderboardRequest;
import com.fenvotor.entity.request.GetLeaderboardSettlementRecordsRequest;
import com.fenvotor.entity.response.GetLeaderboardResponse;
import com.fenvotor.httpclient.GamemamaClient;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Main {

    /**
     * The generated player uses this value both as its appId field and as the appid of its save
     * call, while the other requests pass literal app ids.
     */
    public static final String APP_ID = "wode";

    public static void main(String[] args) {

        GamePlayer gamePlayer = new GamePlayer();
        gamePlayer.setName("ID#52006");
        gamePlayer.setDistinctId("48c1e034-d88b-4aa6-b422-5de7b807b4c1");
        gamePlayer.setUuid("97cc1269-180e-4763-a0f4-4a86ac587497");
        gamePlayer.setAppId("pianofire2");
        gamePlayer.setLocation("english");
        gamePlayer.setLastLoginIP("127.0.0.1");
        // Rank values are strings, so numeric scores such as 10475 are stored as text.
        Map<String, String> ranks = new HashMap<>(2);
        ranks.put("totalStar", "3");
        ranks.put("totalWave", "115");
        ranks.put("weekWave", "50");
        ranks.put("totalScore", "10475");
        ranks.put("monthWave", "50");
        gamePlayer.setRanks(ranks);
        gamePlayer.setAvatar("0_19002_0_Aearth");
        gamePlayer.setVersion(18);
        // Gson skips null fields by default, so any field left null on this player is absent from
        // the JSON printed below.
        Gson gson = new Gson();
        String playerStr = gson.toJson(gamePlayer);
        System.out.println(playerStr);
        System.out.println(gamePlayer);
        // Fixed text in the toString layout, printed as is and not parsed or compared with
        // anything.
        String playerStr2 = "GamePlayer{id='null', name='ID#52006', distinctId='48c1e034-d88b-4aa6-b422-5de7b807b4c1', lastLoginIP='127.0.0.1', uuid='97cc1269-180e-4763-a0f4-4a86ac587497', appId='pianofire2', location='english', ranks={totalStar=3, totalWave=115, weekWave=50, totalScore=10475, monthWave=50}, avatar='0_19002_0_Aearth', data='null', version=18, properties=null, auths=null}";
        System.out.println(playerStr2);

        // The secret key is used only to sign the two POST calls, savePlayer and
        // confirmLeaderboardSettlementRecords; the GET calls send no signature.
        GamemamaClient client = new GamemamaClient("https://localhost:7276", "YOUR_APP_SECRET_KEY");
        // The uid must be non-empty or savePlayer throws IllegalArgumentException before any
        // request is sent.
        GamePlayer savePlayer = client.savePlayer("pianofire2", "0", gamePlayer);
        System.out.println(savePlayer);

        // props is not checked by getById, so the empty string goes out as an empty props query
        // parameter.
        GamePlayer getPlayerById = client.getById("wode", "6656e6f86e5e63c2bb446698", "");
        System.out.println(getPlayerById);

        // The last argument is sent under the props query name, here empty.
        GamePlayer getPlayerByOpenId = client.getByOpenId("wode", "additionalProp1", "string", "");
        System.out.println(getPlayerByOpenId);

        // Distinct id, uuid and openid come from random UUIDs, so each run builds a player with
        // new identifiers.
        GamePlayer savePlayer2 = new GamePlayer();
        savePlayer2.setName(a_2.c().k());
        savePlayer2.setDistinctId(UUID.randomUUID().toString());
        savePlayer2.setLastLoginIP(a_2.b().g());
        savePlayer2.setUuid(UUID.randomUUID().toString());
        savePlayer2.setAppId(APP_ID);
        savePlayer2.setLocation(a_2.a().h().b());
        savePlayer2.setAvatar(a_2.b().h("jpg"));
        // The same version value feeds the level property and level rank; with version 1 and exp
        // 100, properties become {level=1, exp=100, gold=100} and ranks become {level="1",
        // exp="100", gold="100"}.
        int version = 1;
        savePlayer2.setVersion(version);
        Map<String, String> auths = new HashMap<>();
        auths.put("openid", UUID.randomUUID().toString());
        savePlayer2.setAuths(auths);
        // Properties keep numbers as Integer objects, whereas ranks need strings, hence the + ""
        // conversions below.
        Map<String, Object> properties = new HashMap<>();
        properties.put("level", version);
        int exp = 100;
        properties.put("exp", exp);
        properties.put("gold", exp);
        savePlayer2.setProperties(properties);
        Map<String, String> ranks2 = new HashMap<>();
        ranks2.put("level", version + "");
        ranks2.put("exp", exp + "");
        ranks2.put("gold", exp + "");
        savePlayer2.setRanks(ranks2);

        GamePlayer savePlayer3 = client.savePlayer(Main.APP_ID, "0", savePlayer2);
        System.out.println(savePlayer3);

        // Page and size are not set here, yet getLeaderboard always sends both as the text of
        // their getters; timestamp and location are left out of the URL because they are not set.
        GetLeaderboardRequest getLeaderboardRequest = new GetLeaderboardRequest();
        getLeaderboardRequest.setAppId("testApp");
        getLeaderboardRequest.setLeaderboardCode("MonthRank");
        GetLeaderboardResponse leaderboard = client.getLeaderboard(getLeaderboardRequest);
        System.out.println(leaderboard);

        GetLeaderboardSettlementRecordsRequest request = new GetLeaderboardSettlementRecordsRequest();
        request.setPlayerId("665ffe21b87dddd3897c7155");
        request.setAppId("testApp");
        List<GameSettlementRecord> gameSettlementRecords = client.getLeaderboardSettlementRecords(request);
        System.out.println(gameSettlementRecords);

        ConfirmLeaderboardSettlementRecordsRequest confirmLeaderboardSettlementRecordsRequest = new ConfirmLeaderboardSettlementRecordsRequest();
        confirmLeaderboardSettlementRecordsRequest.setAppId("testApp");
        // The single record id is wrapped in a set and serialized into the signed JSON body of the
        // confirm call.
        confirmLeaderboardSettlementRecordsRequest.setRecordIds(new HashSet<>(Collections.singletonList("66601898e248215dc0a2d390")));
        List<GameSettlementRecord> gameSettlementRecords1 = client.confirmLeaderboardSettlementRecords(confirmLeaderboardSettlementRecordsRequest);
        System.out.println(gameSettlementRecords1);
    }
}

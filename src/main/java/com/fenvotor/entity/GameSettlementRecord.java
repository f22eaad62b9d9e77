package com.fenvotor.entity;

/**
 * A player's place on a leaderboard when one of its periods was settled; confirmed by id.
 */
public class GameSettlementRecord {

    private String id;
    private String leaderboardCode;
    private String settlementTag;
    private String settlementInterval;
    private int rankingInLeaderboard;
    private boolean gotIt;

    @Override
    public String toString() {
        return "GameSettlementRecord{" +
                "id='" + id + '\'' +
                ", leaderboardCode='" + leaderboardCode + '\'' +
                ", settlementTag='" + settlementTag + '\'' +
                ", settlementInterval='" + settlementInterval + '\'' +
                ", rankingInLeaderboard=" + rankingInLeaderboard +
                ", gotIt=" + gotIt +
                '}';
    }
}

package com.fenvotor.game.sdklibrary.login.entity;

/**
 * A player's ranking in a settled leaderboard period; gotIt turns true once the player has
 * confirmed (received) it.
 */
public class GameSettlementRecord {
    private String leaderboardCode;
    private String settlementTag;
    private String settlementInterval;
    private int rankingInLeaderboard;
    private boolean gotIt;

    public String getLeaderboardCode() {
        return leaderboardCode;
    }

    public String getSettlementTag() {
        return settlementTag;
    }

    public String getSettlementInterval() {
        return settlementInterval;
    }

    public int getRankingInLeaderboard() {
        return rankingInLeaderboard;
    }

    public boolean getGotIt() {
        return gotIt;
    }
}

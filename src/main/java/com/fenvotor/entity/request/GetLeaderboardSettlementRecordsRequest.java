/*
 * Mutable holder with no logic: appId and playerId start null, and each setter stores its argument
 * as given, without checking for null or blank values.
 */
package com.fenvotor.entity.request;

/**
 * Names one player within one app.
 */
public class GetLeaderboardSettlementRecordsRequest
{
    private String appId;

    private String playerId;

    public String getAppId () {
        return appId;
    }

    public String getPlayerId () {
        return playerId;
    }

    public void setAppId (String appId) {
        this.appId = appId;
    }

    public void setPlayerId (String playerId) {
        this.playerId = playerId;
    }
}

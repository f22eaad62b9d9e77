/*
 * Holds an app identifier and a player identifier as a plain mutable holder, with getters and
 * setters that store and return the values unchanged.
 */
package com.fenvotor.game.sdklibrary.login.entity.request;

public class GetLeaderboardSettlementRecordsRequest {

    /**
     * appId
     */
    private String appId;

    /**
     * 玩家id
     */
    private String playerId;

    public String getAppId() {
        return appId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }
}

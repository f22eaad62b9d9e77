package com.fenvotor.game.sdklibrary.login.entity.response;

/**
 * The whole reply of standardLeaderboard/getRecords: code, message and the page in data.
 */
public class GetStandardLeaderboardResponse {
    private int code;
    private String message;
    private GetStandardLeaderboardData data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public GetStandardLeaderboardData getData() {
        return data;
    }
}

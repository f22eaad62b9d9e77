/*
 * Holds the parameters for fetching one page of a leaderboard: app and leaderboard identifiers, an
 * optional location and timestamp, and paging values. Page starts at 1 and size at 10 unless a
 * setter replaces them.
 */
package com.fenvotor.game.sdklibrary.login.entity.request;

public class GetLeaderboardRequest {
    /**
     * appId
     */
    private String appId;
    /**
     * 排行榜唯一标识
     */
    private String leaderboardCode;

    /**
     * 排行榜地区限制，可为空
     */
    private String location;
    /**
     * 分页参数，页码从1开始，默认第一页
     */
    private int page=1;
    /**
     * 每页记录数，默认10
     */
    private int size=10;
    /**
     * 时间戳，可为空
     */
    private Long timestamp;

    public String getAppId() {
        return appId;
    }

    public String getLeaderboardCode() {
        return leaderboardCode;
    }

    public String getLocation() {
        return location;
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setLeaderboardCode(String leaderboardCode) {
        this.leaderboardCode = leaderboardCode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Stores the value unchecked, so zero or negative pages pass through even though the field
     * comment expects numbering from 1.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * The timestamp is a boxed Long so it can stay null when unset.
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}

/*
 * Mutable holder for a paged leaderboard query: app id, leaderboard code, optional timestamp and
 * location, plus page and size.
 */
package com.fenvotor.entity.request;

public class GetLeaderboardRequest
{
    /**
     * 应用id
     */
    private String appId;
    /**
     * 排行榜code
     */
    private String leaderboardCode;
    /**
     * 时间戳
     */
    private Long timestamp;
    /**
     * 区域
     */
    private String location;
    /**
     * 当前页
     */
    private int page = 1;
    /**
     * 分页大小
     */
    private int size = 10;

    public String getAppId () {
        return appId;
    }

    public String getLeaderboardCode () {
        return leaderboardCode;
    }

    public String getLocation () {
        return location;
    }

    /**
     * Returns 1 unless changed, as the field starts at 1; setPage stores any int, zero or negative
     * included, with no check.
     */
    public int getPage () {
        return page;
    }

    /**
     * Returns 10 until setSize changes it.
     */
    public int getSize () {
        return size;
    }

    /**
     * Boxed Long, so it is null until setTimestamp is called, unlike page and size, which always
     * hold a number.
     */
    public Long getTimestamp () {
        return timestamp;
    }

    public void setAppId (String appId) {
        this.appId = appId;
    }

    public void setLeaderboardCode (String leaderboardCode) {
        this.leaderboardCode = leaderboardCode;
    }

    public void setLocation (String location) {
        this.location = location;
    }

    public void setPage (int page) {
        this.page = page;
    }

    public void setSize (int size) {
        this.size = size;
    }

    public void setTimestamp (Long timestamp) {
        this.timestamp = timestamp;
    }
}

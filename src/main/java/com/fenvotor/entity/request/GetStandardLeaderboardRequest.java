/*
 * Mutable holder for a paged standard leaderboard query keyed by appCode, with leaderboard code,
 * location, page and pageSize.
 */
package com.fenvotor.entity.request;

public class GetStandardLeaderboardRequest
{

    /**
     * 应用id
     */
    private String appCode;

    /**
     * 排行榜code
     */
    private String leaderboardCode;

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
    private int pageSize = 10;

    public String getAppCode () {
        return appCode;
    }

    public String getLeaderboardCode () {
        return leaderboardCode;
    }

    public String getLocation () {
        return location;
    }

    /**
     * Returns 1 until setPage is called; setPage stores any int without range checks.
     */
    public int getPage () {
        return page;
    }

    /**
     * Returns 10 until setPageSize changes it; note the name differs from size in
     * GetLeaderboardRequest.
     */
    public int getPageSize () {
        return pageSize;
    }

    public void setAppCode (String appCode) {
        this.appCode = appCode;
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

    public void setPageSize (int pageSize) {
        this.pageSize = pageSize;
    }
}

/*
 * Holds the parameters for one page of a standard leaderboard, keyed by an app code rather than an
 * app ID, with location and paging fields. Page defaults to 1 and pageSize to 10, and the setters
 * store values without checking them.
 */
package com.fenvotor.game.sdklibrary.login.entity.request;

public class GetStandardLeaderboardRequest {
    /**
     * appCode
     */
    private String appCode;
    /**
     * 排行榜唯一标识
     */
    private String leaderboardCode;

    /**
     * 排行榜地区限制
     */
    private String location;
    /**
     * 分页参数，页码从1开始，默认第一页
     */
    private int page=1;
    /**
     * 分页参数，每页记录数，默认10
     */
    private int pageSize=10;
    public String getAppCode() {
        return appCode;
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

    public int getPageSize() {
        return pageSize;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setLeaderboardCode(String leaderboardCode) {
        this.leaderboardCode = leaderboardCode;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Accepts any int, including zero or negatives, since no bound is enforced here.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}

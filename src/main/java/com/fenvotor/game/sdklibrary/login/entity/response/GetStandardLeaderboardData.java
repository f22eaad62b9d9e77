/*
 * Holds one page of a standard leaderboard: its code, location, page number, page size and records
 * as key-value maps. It uses pageSize like GetStandardLeaderboardRequest, unlike
 * GetLeaderboardResponse, which uses size and carries a settlement tag instead of a location.
 */
package com.fenvotor.game.sdklibrary.login.entity.response;

import java.util.List;
import java.util.Map;

public class GetStandardLeaderboardData {
    /**
     * 当前排行榜的唯一编码
     */
    private String leaderboardCode;

    /**
     * 当前排行榜的地区限制
     */
    private String location;

    /**
     * 当前分页码
     */
    private int page;

    /**
     * 每页记录数
     */
    private int pageSize;

    /**
     * 当前分页的记录列表
     */
    private List<Map<String, Object>> records;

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

    public List<Map<String, Object>> getRecords() {
        return records;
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

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Stores the list reference as given, so later changes by the caller show through getRecords.
     */
    public void setRecords(List<Map<String, Object>> records) {
        this.records = records;
    }
}

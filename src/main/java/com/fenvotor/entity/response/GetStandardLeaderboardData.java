/*
 * Mutable holder for one page of standard leaderboard results, echoing code, location, page and
 * pageSize with records as a list of string-keyed maps.
 */
package com.fenvotor.entity.response;

import java.util.List;
import java.util.Map;

public class GetStandardLeaderboardData
{
    private String leaderboardCode;

    private String location;

    /**
     * Defaults to 0, not 1, because it is a primitive field with no initializer.
     */
    private int page;

    private int pageSize;

    private List<Map<String, Object>> records;

    public String getLeaderboardCode () {
        return leaderboardCode;
    }

    public String getLocation () {
        return location;
    }

    public int getPage () {
        return page;
    }

    public int getPageSize () {
        return pageSize;
    }

    public List<Map<String, Object>> getRecords () {
        return records;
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

    /**
     * Stores the list reference as given; getRecords returns it unchanged, or null if never set.
     */
    public void setRecords (List<Map<String, Object>> records) {
        this.records = records;
    }
}

/*
 * Mutable holder for one page of leaderboard results: the code, a settlement tag, the page number
 * and size, and records as a list of string-keyed maps.
 */
package com.fenvotor.entity.response;

import java.util.List;
import java.util.Map;

public class GetLeaderboardResponse
{
    private String leaderBoardCode;

    private String settlementTag;

    /**
     * Primitive int, so 0 until setPage is called, unlike the request class, which starts at 1.
     */
    private int page;

    private int size;

    private List<Map<String, Object>> records;

    public String getLeaderBoardCode () {
        return leaderBoardCode;
    }

    public int getPage () {
        return page;
    }

    public List<Map<String, Object>> getRecords () {
        return records;
    }

    public String getSettlementTag () {
        return settlementTag;
    }

    public int getSize () {
        return size;
    }

    public void setLeaderBoardCode (String leaderBoardCode) {
        this.leaderBoardCode = leaderBoardCode;
    }

    public void setPage (int page) {
        this.page = page;
    }

    /**
     * Keeps the given list itself rather than a copy.
     */
    public void setRecords (List<Map<String, Object>> records) {
        this.records = records;
    }

    public void setSettlementTag (String settlementTag) {
        this.settlementTag = settlementTag;
    }

    public void setSize (int size) {
        this.size = size;
    }
}

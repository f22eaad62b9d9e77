/*
 * Holds one page of leaderboard results: the leaderboard code, the records as a list of key-value
 * maps, the page number and size, and a settlement tag. Setters and getters pass references
 * straight through, so the records list is not copied.
 */
package com.fenvotor.game.sdklibrary.login.entity.response;

import java.util.List;
import java.util.Map;

public class GetLeaderboardResponse {
    /**
     * 当前排行榜的唯一编码
     */
    private String leaderBoardCode;

    /**
     * 当前分页的记录列表
     */
    private List<Map<String,Object>> records;

    /**
     * 当前分页码
     */
    private int page;

    /**
     * 每页记录数
     */
    private int size;

    /**
     * 结算标识
     */
    private String settlementTag;

    public String getLeaderBoardCode() {
        return leaderBoardCode;
    }

    public int getPage() {
        return page;
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }

    public String getSettlementTag() {
        return settlementTag;
    }

    public int getSize() {
        return size;
    }

    public void setLeaderBoardCode(String leaderBoardCode) {
        this.leaderBoardCode = leaderBoardCode;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Each record is an untyped map, so readers must know the keys and cast the values themselves.
     */
    public void setRecords(List<Map<String, Object>> records) {
        this.records = records;
    }

    public void setSettlementTag(String settlementTag) {
        this.settlementTag = settlementTag;
    }

    public void setSize(int size) {
        this.size = size;
    }
}

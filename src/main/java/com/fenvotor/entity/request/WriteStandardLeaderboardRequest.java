/*
 * Mutable holder for one standard leaderboard write: the user, the leaderboard code, a main score,
 * a sub score and a metadata map.
 */
package com.fenvotor.entity.request;

import java.util.Map;

public class WriteStandardLeaderboardRequest
{
    /**
     * 排行榜code
     */
    private String leaderboardCode;
    /**
     * 主分数
     */
    private Long score;
    /**
     * 子分数
     */
    private Long subScore;
    /**
     * 排行榜记录元数据
     */
    private Map<String, Object> metadata;
    /**
     * 用户id
     */
    private String userId;

    public String getLeaderboardCode () {
        return leaderboardCode;
    }

    public Map<String, Object> getMetadata () {
        return metadata;
    }

    /**
     * Boxed Long, so null when no score was set; callers must check before unboxing.
     */
    public Long getScore () {
        return score;
    }

    /**
     * Also nullable, for the same reason.
     */
    public Long getSubScore () {
        return subScore;
    }

    public String getUserId () {
        return userId;
    }

    public void setLeaderboardCode (String leaderboardCode) {
        this.leaderboardCode = leaderboardCode;
    }

    /**
     * Stores the caller's map reference without copying, so later changes to that map are seen
     * through getMetadata.
     */
    public void setMetadata (Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public void setScore (Long score) {
        this.score = score;
    }

    public void setSubScore (Long subScore) {
        this.subScore = subScore;
    }

    public void setUserId (String userId) {
        this.userId = userId;
    }
}

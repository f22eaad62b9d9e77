/*
 * Holds one player's score submission to a standard leaderboard: leaderboard code, user ID,
 * metadata map, main score and optional sub-score. Fields start null and setters store references
 * directly, so the metadata map is shared with the caller.
 */
package com.fenvotor.game.sdklibrary.login.entity.request;

import java.util.Map;

public class WriteStandardLeaderboardRequest {
    /**
     * 排行榜唯一标识
     */
    private String leaderboardCode;
    /**
     * 用户唯一id
     */
    private String userId;

    /**
     * 创建该玩家数据的metadata数据
     */
    private Map<String,Object> metadata;

    /**
     * 分数
     */
    private Long score;

    /**
     * 副分（次要次序),可选
     */
    private Long subScore;

    public String getLeaderboardCode() {
        return leaderboardCode;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public Long getScore() {
        return score;
    }

    public Long getSubScore() {
        return subScore;
    }

    public String getUserId() {
        return userId;
    }

    public void setLeaderboardCode(String leaderboardCode) {
        this.leaderboardCode = leaderboardCode;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public void setScore(Long score) {
        this.score = score;
    }

    /**
     * The sub-score is a boxed Long and stays null when not set; the field comment marks it as
     * optional, a secondary ordering key.
     */
    public void setSubScore(Long subScore) {
        this.subScore = subScore;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}

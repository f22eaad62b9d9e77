/*
 * Carries an app identifier and a set of record IDs as a plain mutable holder; getters return the
 * stored references as given, with no copying or checks.
 */
package com.fenvotor.game.sdklibrary.login.entity.request;

import java.util.Set;

public class ConfirmLeaderboardSettlementRecordsRequest {

    /**
     * appId
     */
    private String appId;

    /**
     * 结算记录ID列表
     */
    private Set<String> recordIds;

    public String getAppId() {
        return appId;
    }

    public Set<String> getRecordIds() {
        return recordIds;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRecordIds(Set<String> recordIds) {
        this.recordIds = recordIds;
    }
}

/*
 * Mutable holder pairing an app id with a set of record ids, which by the Set contract holds no
 * duplicates.
 */
package com.fenvotor.entity.request;

import java.util.Set;

public class ConfirmLeaderboardSettlementRecordsRequest
{
    private String appId;

    private Set<String> recordIds;

    public String getAppId () {
        return appId;
    }

    public Set<String> getRecordIds () {
        return recordIds;
    }

    public void setAppId (String appId) {
        this.appId = appId;
    }

    /**
     * Stores the caller's set itself, not a copy.
     */
    public void setRecordIds (Set<String> recordIds) {
        this.recordIds = recordIds;
    }
}

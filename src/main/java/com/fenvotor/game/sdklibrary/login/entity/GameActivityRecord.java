package com.fenvotor.game.sdklibrary.login.entity;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * One event (activity) of the GM3 API. The times come in milliseconds; metadata is a list of
 * {"key":..,"value":..} entries, one of which is the "actId".
 */
public class GameActivityRecord {
    private boolean hasEffectiveTime;
    private long effectiveStartTime;
    private long effectiveEndTime;
    private List<Map<String, Object>> metadata;

    public boolean getHasEffectiveTime() {
        return hasEffectiveTime;
    }

    public long getEffectiveStartTime() {
        return effectiveStartTime;
    }

    public void setEffectiveStartTime(long effectiveStartTime) {
        this.effectiveStartTime = effectiveStartTime;
    }

    public long getEffectiveEndTime() {
        return effectiveEndTime;
    }

    public void setEffectiveEndTime(long effectiveEndTime) {
        this.effectiveEndTime = effectiveEndTime;
    }

    public List<Map<String, Object>> getMetadata() {
        return metadata;
    }

    /**
     * The record as JSON, handed to the game.
     */
    public String getJsonString() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return getJsonString();
    }
}

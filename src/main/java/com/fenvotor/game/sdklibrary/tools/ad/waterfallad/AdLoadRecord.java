package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import java.util.ArrayList;
import java.util.List;

/**
 * Times and per-ad entries of one load round. Each entry is a list of its fields.
 */
public final class AdLoadRecord {
    public long startTime;
    public long endTime;
    public ArrayList<List<Object>> adInfoList = new ArrayList<>();

    @Override
    public final String toString() {
        return "startTime=" +
                startTime +
                ", endTime=" +
                endTime +
                ", adInfoList=" +
                adInfoList;
    }
}

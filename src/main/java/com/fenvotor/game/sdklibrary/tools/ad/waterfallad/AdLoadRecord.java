package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

import java.util.ArrayList;

/**
 * Times and per-ad entries of one load round. The list is untyped.
 */
public final class AdLoadRecord {
    public long startTime;
    public long endTime;
    public ArrayList adInfoList = new ArrayList<>();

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

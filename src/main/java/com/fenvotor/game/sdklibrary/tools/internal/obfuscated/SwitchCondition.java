package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rule for switching a campaign route from its primary to its secondary ad list, read from a
 * remote value of "day-showNum" pairs separated by ';', e.g. "0-5;3-2". Pairs that do not parse
 * are skipped; with no pair left the condition is disabled.
 */
public final class SwitchCondition {
    /** Pairs {day, showNum}, ascending by day. */
    private final List<int[]> mConditions;

    private SwitchCondition(List<int[]> conditions) {
        mConditions = conditions;
    }

    public static SwitchCondition parse(String remoteValue) {
        List<int[]> conditions = new ArrayList<>();
        if (remoteValue != null) {
            for (String itemStr : remoteValue.split(";")) {
                String[] termList = itemStr.trim().split("-");
                if (termList.length < 2) {
                    continue;
                }
                try {
                    conditions.add(new int[]{Integer.parseInt(termList[0].trim()), Integer.parseInt(termList[1].trim())});
                } catch (NumberFormatException ignored) {
                    // skipped like any other malformed pair
                }
            }
        }
        Collections.sort(conditions, (o1, o2) -> Integer.compare(o1[0], o2[0]));
        return new SwitchCondition(conditions);
    }

    public static SwitchCondition defaults() {
        return new SwitchCondition(new ArrayList<int[]>());
    }

    public static SwitchCondition createDefault() { return defaults(); }

    public static SwitchCondition defaultCondition() { return defaults(); }

    public boolean isEnabled() {
        return !mConditions.isEmpty();
    }

    /**
     * The pair with the highest day not above the given day decides: showCount must reach its
     * showNum. Example: "0-5;3-2" on day 4 with 2 shows matches; on day 1 with 4 shows it does not.
     */
    public boolean matches(int day, int fullShowCount) {
        for (int i = mConditions.size() - 1; i >= 0; i--) {
            int[] item = mConditions.get(i);
            if (day < item[0]) {
                continue;
            }
            return fullShowCount >= item[1];
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (int[] item : mConditions) {
            text.append(item[0]).append('-').append(item[1]).append(';');
        }
        return text.toString();
    }
}

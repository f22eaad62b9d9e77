/*
 * Configuration entry for one waterfall slot that pairs an ad type with a priority and a unit id.
 * Entries sort by ascending priority, and priorities closer than 0.0001 count as equal.
 */
package app.banner;

/**
 * 광고 설정 리스트 항목(광고포맷,우선순위,광고id)
 */
public final class WaterfallAdEntry implements Comparable {

    @Override
    public final int compareTo(Object object) {
        WaterfallAdEntry anotherEntityItem = (WaterfallAdEntry) object;
        double result = priority - anotherEntityItem.priority;
        // Example: 1.00005 against 1.0 differs by 0.00005, so the result is 0.
        return result >= 0.0001 ? 1 : (result <= -0.0001 ? -1 : 0);
    }

    @Override
    public final String toString() {
        return "[adType=" + type.toString() + ", priority=" + priority + ", adId=" + adId + "]";
    }

    public AdType type;
    public float priority;
    public String adId;

    public WaterfallAdEntry() {
        this.type = AdType.Unknown;
        // The default of 9999 sorts an unset entry after any entry with a smaller priority.
        this.priority = 9999;
        this.adId = "";
    }
}

package com.fenvotor.game.sdklibrary.tools.ad.waterfallad;

public final class AdCandidate implements Comparable  {
    public AdType adType = AdType.Unknown;
    public float priority = 9999.0f;
    public String adId = "";

    /**
     * Orders by ascending priority with a 0.0001 tolerance, so 1.00005 and 1.0 compare equal. The
     * default of 9999 sorts late.
     */
    @Override
    public final int compareTo(Object o) {
        AdCandidate converted = (AdCandidate) o;
        double d = this.priority - converted.priority;

        if (d >= 0.0001) {
            return 1;
        } else if (d <= -0.0001) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public final String toString() {
        return "[adType=" + adType.toString() + ", priority=" + priority + ", adId=" + adId + "]";
    }
}

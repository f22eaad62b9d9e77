/* Stand-in for Google Mobile Ads: the ad source that answered a request. */
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    private final String adSourceName;
    private final long latencyMillis;

    AdapterResponseInfo(String adSourceName, long latencyMillis) {
        this.adSourceName = adSourceName;
        this.latencyMillis = latencyMillis;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    @Override
    public String toString() {
        return "{Ad Source Name: " + adSourceName + ", Latency: " + latencyMillis + "}";
    }
}

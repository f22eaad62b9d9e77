/*
 * Stand-in for AppsFlyer's ad revenue record (see AppsFlyerLib).
 */
package com.appsflyer.share;

public class AFAdRevenueData {
    public final String monetizationNetwork;
    public final MediationNetwork mediationNetwork;
    public final String currencyIso4217Code;
    public final double revenue;

    public AFAdRevenueData(String monetizationNetwork, MediationNetwork mediationNetwork,
                           String currencyIso4217Code, double revenue) {
        this.monetizationNetwork = monetizationNetwork;
        this.mediationNetwork = mediationNetwork;
        this.currencyIso4217Code = currencyIso4217Code;
        this.revenue = revenue;
    }

    @Override
    public String toString() {
        return "AFAdRevenueData{monetizationNetwork=" + monetizationNetwork + ", mediationNetwork="
                + mediationNetwork + ", currency=" + currencyIso4217Code + ", revenue=" + revenue + "}";
    }
}

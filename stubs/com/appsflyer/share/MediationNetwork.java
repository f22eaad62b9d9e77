/*
 * Stand-in for AppsFlyer's mediation network names (see AppsFlyerLib).
 */
package com.appsflyer.share;

public enum MediationNetwork {
    GOOGLE_ADMOB,
    CUSTOM_MEDIATION
}

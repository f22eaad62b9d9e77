/*
 * Stand-in for the AppLovin SDK's configuration after initialisation.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    private final String mediationProvider;

    AppLovinSdkConfiguration(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }
}

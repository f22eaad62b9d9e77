/* Stand-in for the LormeTix SDK: the privacy flags the app and the adapter set. */
package com.lormetix.adn.ads;

public class LormeTixPrivacyConfiguration {
    private static Boolean ageRestrictedUser;
    private static Boolean doNotSell;
    private static Boolean userConsent;
    private static Boolean nonPersonalizedAds;

    public static void setAgeRestrictedUser(boolean value) {
        ageRestrictedUser = value;
    }

    public static void setDoNotSell(boolean value) {
        doNotSell = value;
    }

    public static void setUserConsent(boolean value) {
        userConsent = value;
    }

    public static void setNonPersonalizedAds(boolean value) {
        nonPersonalizedAds = value;
    }
}

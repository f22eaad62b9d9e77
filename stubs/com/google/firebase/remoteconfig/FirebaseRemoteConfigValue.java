/*
 * Stand-in for one Remote Config value and where it came from (see FirebaseRemoteConfig).
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    String asString();

    long asLong();

    double asDouble();

    boolean asBoolean();

    int getSource();
}

/*
 * Stand-in for the Remote Config fetch state (see FirebaseRemoteConfig).
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    long getFetchTimeMillis();

    int getLastFetchStatus();
}

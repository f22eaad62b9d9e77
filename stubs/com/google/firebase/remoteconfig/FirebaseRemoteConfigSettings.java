/*
 * Stand-in for Remote Config settings (see FirebaseRemoteConfig); the project only uses the
 * library defaults and passes the fetch interval to each fetch.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}

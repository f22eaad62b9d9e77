/*
 * Stand-in for Firebase Analytics: keeps the logged events and user properties in memory and
 * writes them to the Android log; nothing is uploaded.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    /** Logged events in order: name and a copy of its parameters. */
    public final List<Map.Entry<String, Bundle>> events = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();

    public static final class Param {
        public static final String LEVEL = "level";
        public static final String SCREEN_NAME = "screen_name";
    }

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params == null ? new Bundle() : new Bundle(params);
        synchronized (events) {
            events.add(new HashMap.SimpleImmutableEntry<>(name, copy));
        }
        Log.d(TAG, "logEvent " + name + " " + copy);
    }

    public void setUserProperty(String name, String value) {
        synchronized (userProperties) {
            userProperties.put(name, value);
        }
        Log.d(TAG, "setUserProperty " + name + "=" + value);
    }
}

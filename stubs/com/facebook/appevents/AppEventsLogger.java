/*
 * Stand-in for the Facebook app events logger: keeps the logged events in memory (nothing is
 * uploaded) and writes them to the Android log while APP_EVENTS logging is on.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    /** Logged events in order: name, value and a copy of the parameters. */
    public static final List<Object[]> events = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("The Facebook SDK has not been initialized");
        }
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Bundle copy = parameters == null ? new Bundle() : new Bundle(parameters);
        synchronized (events) {
            events.add(new Object[]{eventName, valueToSum, copy});
        }
        if (FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.APP_EVENTS)) {
            Log.d(TAG, "logEvent " + eventName + " value=" + valueToSum + " " + copy);
        }
    }
}

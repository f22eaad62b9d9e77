/*
 * Stand-in for the Facebook SDK core: sdkInitialize(Context) reads the app id and client token
 * from the manifest meta-data, as the real SDK does; debug mode and the logging behaviors decide
 * whether the AppEventsLogger stand-in logs.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {
    static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";
    static final String CLIENT_TOKEN_PROPERTY = "com.facebook.sdk.ClientToken";

    private static volatile boolean sInitialized;
    private static volatile boolean sDebugEnabled;
    private static volatile String sApplicationId;
    private static volatile String sClientToken;
    /**
     * Starts empty here, while the Facebook SDK starts its set holding DEVELOPER_ERRORS.
     */
    private static final Set<LoggingBehavior> sLoggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static synchronized void sdkInitialize(Context context) {
        if (sInitialized) {
            return;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                Object appId = metaData.get(APPLICATION_ID_PROPERTY);
                sApplicationId = appId == null ? null : String.valueOf(appId);
                sClientToken = metaData.getString(CLIENT_TOKEN_PROPERTY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // No meta-data: app id and client token stay null.
        }
        // Set even when no app id was found; the Facebook SDK instead throws a FacebookException
        // for a missing app id.
        sInitialized = true;
    }

    public static String getApplicationId() {
        // Null before initialization here; the SDK throws instead.
        return sApplicationId;
    }

    public static String getClientToken() {
        return sClientToken;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    /** Read by the AppEventsLogger stand-in. */
    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        synchronized (sLoggingBehaviors) {
            return sDebugEnabled && sLoggingBehaviors.contains(behavior);
        }
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (sLoggingBehaviors) {
            sLoggingBehaviors.add(behavior);
        }
    }

    public static void removeLoggingBehavior(LoggingBehavior behavior) {
        synchronized (sLoggingBehaviors) {
            sLoggingBehaviors.remove(behavior);
        }
    }
}

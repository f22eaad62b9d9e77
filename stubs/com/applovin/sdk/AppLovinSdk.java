/*
 * Stand-in for the AppLovin SDK entry point: initialisation answers on the main looper.
 */
package com.applovin.sdk;

import android.content.Context;

import standin.StandInFullScreenAd;

public class AppLovinSdk {
    public static final int VERSION_CODE = 13000100;

    private static AppLovinSdk sInstance;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    /**
     * Ignored here; AppLovin's SDK records the given mediation provider.
     */
    public void setMediationProvider(String provider) {
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration();
        StandInFullScreenAd.post(new Runnable() {
            @Override
            public void run() {
                listener.onSdkInitialized(configuration);
            }
        });
    }
}

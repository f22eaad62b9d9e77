/*
 * Stand-in for the Vungle SDK entry point: init succeeds for an app id and fails without one;
 * answers on the main looper.
 */
package com.vungle.ads;

import android.content.Context;

import standin.StandInFullScreenAd;

public class VungleAds {
    private static volatile boolean sInitialized;

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void init(Context context, final String appId, final InitializationListener listener) {
        StandInFullScreenAd.post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || appId.isEmpty()) {
                    listener.onError(new VungleError(6, "app id is empty"));
                } else {
                    sInitialized = true;
                    listener.onSuccess();
                }
            }
        });
    }
}

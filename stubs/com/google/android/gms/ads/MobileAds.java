/*
 * Stand-in for Google Mobile Ads: SDK start and global settings. Initialization completes on
 * the main looper with the SDK itself ready.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    private static final VersionInfo VERSION = new VersionInfo(25, 2, 0);
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        final long start = SystemClock.elapsedRealtime();
        StandInAds.post(new Runnable() {
            @Override
            public void run() {
                final AdapterStatus sdk = new AdapterStatus(AdapterStatus.State.READY, "Ready.",
                        (int) (SystemClock.elapsedRealtime() - start));
                listener.onInitializationComplete(new InitializationStatus(
                        Collections.singletonMap(MobileAds.class.getName(), sdk)));
            }
        });
    }

    /**
     * A fixed version here, not that of an SDK in use.
     */
    public static VersionInfo getVersion() {
        return VERSION;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}

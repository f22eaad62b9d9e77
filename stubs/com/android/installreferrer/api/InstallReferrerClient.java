/*
 * Stand-in for the Play Install Referrer client. There is no Play Store here: the connection
 * answers SERVICE_UNAVAILABLE unless a referrer was set with setInstallReferrer (tests), then OK
 * with that referrer. Setup results are delivered on the main looper.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InstallReferrerClient {
    private static volatile String sInstallReferrer;
    private boolean connected;

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
    }

    public static final class Builder {
        Builder(Context context) {
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** The referrer the store would report for this install; null means no store (tests only). */
    public static void setInstallReferrer(String referrer) {
        sInstallReferrer = referrer;
    }

    public void startConnection(final InstallReferrerStateListener listener) {
        final String referrer = sInstallReferrer;
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = referrer != null;
            listener.onInstallReferrerSetupFinished(connected
                    ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
        });
    }

    public ReferrerDetails getInstallReferrer() {
        if (!connected) {
            throw new IllegalStateException("Service not connected");
        }
        return new ReferrerDetails(sInstallReferrer);
    }

    public void endConnection() {
        connected = false;
    }
}

/*
 * Stand-in for the Pangle SDK entry point: init succeeds for an app id and fails without one;
 * answers on the main looper.
 */
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;

import standin.StandInFullScreenAd;

public class PAGSdk {
    public static final int INIT_LOCAL_FAIL_CODE = 4000;

    private static volatile boolean sInitSuccess;
    private static Context sContext;

    public interface PAGInitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, final PAGConfig config, final PAGInitCallback callback) {
        sContext = context.getApplicationContext();
        StandInFullScreenAd.post(new Runnable() {
            @Override
            public void run() {
                if (config.getAppId() == null || config.getAppId().isEmpty()) {
                    callback.fail(INIT_LOCAL_FAIL_CODE, "app id is empty");
                } else {
                    sInitSuccess = true;
                    callback.success();
                }
            }
        });
    }

    public static boolean isInitSuccess() {
        return sInitSuccess;
    }

    /** The application context ads are built with (stand-in only). */
    public static Context getContext() {
        return sContext;
    }
}

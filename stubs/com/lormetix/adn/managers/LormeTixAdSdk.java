/*
 * Stand-in for the LormeTix SDK: its start and its ad requests. There is no ad server; a request is
 * answered on the main looper, filled while the device has a network connection and failed with a
 * network error otherwise.
 */
package com.lormetix.adn.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lormetix.adn.ads.LormeTixAdError;

import java.util.function.Consumer;

public class LormeTixAdSdk {
    private static final String TAG = "LormeTixAdSdk";
    private static final String SDK_VERSION = "4.3.1";
    private static final LormeTixAdSdk INSTANCE = new LormeTixAdSdk();

    private String appId;

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static LormeTixAdSdk getInstance() {
        return INSTANCE;
    }

    public void init(LormeTixAdSdkInitConfig config, final OnStartListener listener) {
        final boolean valid = config.context != null && !TextUtils.isEmpty(config.appId);
        if (valid) {
            appId = config.appId;
        }
        Log.d(TAG, "init appId=" + config.appId + " valid=" + valid);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (valid) {
                    listener.onStartComplete();
                } else {
                    listener.onStartFailed(new LormeTixAdError(LormeTixAdError.INIT_ERROR, "Missing context or app id"));
                }
            }
        });
    }

    /** Answers one ad request on the main looper: onFill when online, else onError. */
    public void requestAd(Context context, final String adUnitId, final Runnable onFill,
            final Consumer<LormeTixAdError> onError) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        Log.d(TAG, "requestAd appId=" + appId + " adUnitId=" + adUnitId + " online=" + online);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (online) {
                    onFill.run();
                } else {
                    onError.accept(new LormeTixAdError(LormeTixAdError.NETWORK_ERROR, "No network connection"));
                }
            }
        });
    }
}

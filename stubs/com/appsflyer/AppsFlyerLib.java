/*
 * Stand-in for the AppsFlyer SDK: no attribution server is reachable, so start() reports this
 * install as organic (first launch kept in prefs) unless a test set conversion data first; the
 * conversion data comes a second after start, as a server's answer would. Events and ad revenue
 * are kept in memory and logged, nothing is sent. Callbacks run on the main looper.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.share.AFAdRevenueData;
import com.appsflyer.share.AppsFlyerConversionListener;
import com.appsflyer.share.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final int ERROR_NOT_INITIALIZED = 41;
    private static final long CONVERSION_DELAY_MS = 1000;
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public interface SessionReadyListener {
        void onSessionReady();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String devKey;
    private Context context;
    private AppsFlyerConversionListener conversionListener;
    private boolean debugLog;
    private boolean tcfDataCollection;
    private Map<String, Object> conversionData;
    /** Logged in-app events (name, parameters) and ad revenue records, in order. */
    public final List<Object[]> events = new ArrayList<>();
    public final List<Object[]> adRevenues = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context ctx) {
        devKey = key;
        conversionListener = listener;
        context = ctx.getApplicationContext();
        log("init devKey set");
        return this;
    }

    /** The conversion data the next start() delivers (tests only). */
    public synchronized void setConversionData(Map<String, Object> data) {
        conversionData = data == null ? null : new HashMap<>(data);
    }

    /**
     * Only stored and echoed in the revenue log here; AppsFlyer's SDK reads the device's TCF
     * consent strings when this is enabled.
     */
    public synchronized void enableTCFDataCollection(boolean enabled) {
        tcfDataCollection = enabled;
        log("enableTCFDataCollection " + enabled);
    }

    public synchronized void setDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    /** The session is ready as soon as the SDK has a dev key. */
    public void registerSessionReadyListener(SessionReadyListener listener) {
        mainHandler.post(() -> {
            if (isInitialized()) {
                listener.onSessionReady();
            }
        });
    }

    public void start(AppsFlyerRequestListener listener) {
        mainHandler.post(() -> {
            if (!isInitialized()) {
                listener.onError(ERROR_NOT_INITIALIZED, "No dev key");
                return;
            }
            listener.onSuccess();
            AppsFlyerConversionListener target;
            Map<String, Object> data;
            synchronized (this) {
                target = conversionListener;
                data = conversionData != null ? new HashMap<>(conversionData) : organicConversion();
            }
            if (target != null) {
                mainHandler.postDelayed(() -> target.onConversionDataSuccess(data), CONVERSION_DELAY_MS);
            }
        });
    }

    private Map<String, Object> organicConversion() {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-stand-in", Context.MODE_PRIVATE);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).apply();
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Organic");
        data.put("is_first_launch", firstLaunch);
        return data;
    }

    public void logEvent(Context ctx, String eventName, Map<String, Object> values,
                         AppsFlyerRequestListener listener) {
        if (!isInitialized()) {
            mainHandler.post(() -> listener.onError(ERROR_NOT_INITIALIZED, "No dev key"));
            return;
        }
        synchronized (this) {
            events.add(new Object[]{eventName, values == null ? new HashMap<>() : new HashMap<>(values)});
        }
        log("logEvent " + eventName + " " + values);
        mainHandler.post(listener::onSuccess);
    }

    public void logAdRevenue(AFAdRevenueData data, Map<String, Object> additionalParameters) {
        if (!isInitialized()) {
            log("logAdRevenue dropped: no dev key");
            return;
        }
        synchronized (this) {
            adRevenues.add(new Object[]{data, additionalParameters == null ? new HashMap<>() : new HashMap<>(additionalParameters)});
        }
        log("logAdRevenue " + data + " " + additionalParameters + ", tcf=" + tcfDataCollection);
    }

    private synchronized boolean isInitialized() {
        return devKey != null && !devKey.isEmpty();
    }

    private void log(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }
}

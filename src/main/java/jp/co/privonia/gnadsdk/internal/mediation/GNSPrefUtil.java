/*
 * Keeps SDK values in one private SharedPreferences file, and each getter supplies a default when
 * a key is absent. The user agent is worked out once, from WebView defaults or the http.agent
 * property, and then cached. The advertising-id getters refresh the stored id only when called off
 * the main thread, so main-thread callers see the last stored value. Zone-type values use a fixed
 * prefix plus the zone-type key; reward video, with key "", is stored under the bare prefix, such
 * as "preload_flag_". Writes use apply, so later reads in the process see them at once.
 */
package jp.co.privonia.gnadsdk.internal.mediation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebSettings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

/**
 * SDK values kept in SharedPreferences: user agent, advertising id, and the per-zone-type preload
 * flag, show rate and adapter version. Zone-type keys are "" for reward video and the ZoneType
 * name otherwise.
 */
public class GNSPrefUtil {

    private static final String TAG = "GNSPrefUtil";
    private static final String PREF_NAME = "privonia_gnadsdk_pref";
    private static final String KEY_USER_AGENT = "user_agent";
    private static final String KEY_GAID = "gaid";
    private static final String KEY_GAID_LIMIT_TRACKING = "gaid_limit_tracking";
    private static final String KEY_PRELOAD_FLAG = "preload_flag_";
    private static final String KEY_SHOW_RATE = "show_rate_";
    private static final String KEY_ADAPTER_VERSION = "adapter_version_";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getUserAgent(Context context) {
        String ua = prefs(context).getString(KEY_USER_AGENT, "");
        // An empty stored value means nothing is cached yet, so it is computed here.
        if (ua.isEmpty()) {
            try {
                ua = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                GNAdLogger.getInstance().debug_w(TAG, "user agent: " + e.getMessage());
                // Falls back to the JVM http.agent property, or "" when that is unset.
                ua = System.getProperty("http.agent", "");
            }
            // Only non-empty values are cached, so an empty result is tried again on the next
            // call.
            if (ua != null && !ua.isEmpty()) {
                prefs(context).edit().putString(KEY_USER_AGENT, ua).apply();
            }
        }
        return ua != null ? ua : "";
    }

    /**
     * Off the main thread the id is read from Play services and stored; on the main thread the
     * stored one is returned ("" until first read).
     */
    public static String getGaid(Context context) {
        updateAdvertisingId(context);
        return prefs(context).getString(KEY_GAID, "");
    }

    public static Boolean getGaidIsLimitTracking(Context context) {
        updateAdvertisingId(context);
        return prefs(context).getBoolean(KEY_GAID_LIMIT_TRACKING, false);
    }

    private static void updateAdvertisingId(Context context) {
        // Play services' advertising-id lookup blocks and must not run on the main thread, so the
        // main thread only reads what an earlier background call stored.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // The id and its limit-tracking flag are stored together, and only when an id came
            // back; otherwise the previous values stay.
            if (info != null && info.getId() != null) {
                prefs(context).edit()
                        .putString(KEY_GAID, info.getId())
                        .putBoolean(KEY_GAID_LIMIT_TRACKING, info.isLimitAdTrackingEnabled())
                        .apply();
            }
        } catch (Exception e) {
            // A failure, for example when Play services is unavailable, is only logged and the
            // stored values stay.
            GNAdLogger.getInstance().debug_w(TAG, "advertising id: " + e);
        }
    }

    public static boolean getPreloadFlag(Context context, String zoneTypeKey) {
        return prefs(context).getBoolean(KEY_PRELOAD_FLAG + zoneTypeKey, false);
    }

    public static void savePreloadFlag(Context context, String zoneTypeKey, boolean preload) {
        prefs(context).edit().putBoolean(KEY_PRELOAD_FLAG + zoneTypeKey, preload).apply();
    }

    /**
     * Percentage of load requests let through (default 100).
     */
    public static int getShowRate(Context context, String zoneTypeKey) {
        // Until a zone-info response stores a rate, the default of 100 lets every request through.
        return prefs(context).getInt(KEY_SHOW_RATE + zoneTypeKey, 100);
    }

    public static void saveShowRate(Context context, String zoneTypeKey, int rate) {
        prefs(context).edit().putInt(KEY_SHOW_RATE + zoneTypeKey, rate).apply();
    }

    public static String getAdapterVersion(Context context, String zoneTypeName) {
        return prefs(context).getString(KEY_ADAPTER_VERSION + zoneTypeName, "");
    }

    public static void saveAdapterVersion(Context context, String zoneTypeName, String version) {
        // A null version is stored as "", which matches the getter's default.
        prefs(context).edit().putString(KEY_ADAPTER_VERSION + zoneTypeName, version != null ? version : "").apply();
    }
}

/*
 * Holds process-wide static state for the game's tools layer and offers helpers built on it:
 * SharedPreferences access, app version lookup, a hashed device id, a country lookup by IP,
 * attribution reporting and a set of purchase-server requests. initialize has to run first,
 * because it stores the Activity and the application context that the preference helpers and the
 * device id depend on. Before that, preference getters return their defaults and setters drop
 * their writes. Network work runs on new threads or on OkHttp callback threads, and results come
 * back through static fields, saved preferences or a StringCallback run on the worker thread.
 * Attribution is reported only when its identity differs from the last one saved in preferences,
 * so repeated conversion callbacks do not send duplicate events.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.pm.PackageInfoCompat;

import com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Every member is static, so the class acts as one shared instance per process. Fields set by
 * initialize stay set until clearReferences is called or the process ends.
 */
public class FunctionMgr {

    private static final String TAG = "FuncLib";

    /**
     * Selects how runOnGLThread dispatches work. UNITY posts to the Activity's UI thread; any
     * other value, UNKNOWN included, queues onto the GLSurfaceView found during initialize.
     */
    public enum GameEngineType {
        GAME_ENGINE_UNKNOWN,
        GAME_ENGINE_COCOS,
        GAME_ENGINE_UNITY,
    }

    /**
     * Preference key that caches the looked-up country code. requestCountryCodeByIpWho skips the
     * network request whenever this key already holds a value.
     */
    private static final String mCountryCodeByIpWhoKey = "country_code_by_ip_who";
    /** System property that overrides the IP-country lookup URL (runs point it at this machine). */
    public static final String IP_WHO_URL_PROPERTY = "tools.ipwho.url";
    /**
     * Version of the traffic event layout. reportAttribution re-sends an unchanged attribution
     * while the stored version is below this, so raising it forces one more report per install.
     */
    private static final int TRAFFIC_PAYLOAD_VERSION = 2;
    /**
     * These keys store the identity of the last reported attribution. reportAttribution compares
     * them against a new attribution to skip duplicates.
     */
    private static final String mLastReportedAfStatusKey = "last_reported_af_status";
    private static final String mLastReportedNetworkKey = "last_reported_network";
    private static final String mLastReportedCampaignKey = "last_reported_campaign";
    private static final String mLastReportedAttrSourceKey = "last_reported_attr_source";
    private static final String mLastReportedTrafficPayloadVersionKey =
            "last_reported_traffic_payload_version";
    /**
     * Default preference file name, replaced in initialize. Every key-only getter and setter reads
     * and writes this file.
     */
    private static String mPrefName = "ToolsSDKPrefsFile";

    /**
     * Built once from the JVM's locale data. The set below gives fast membership checks for
     * getRemoteConfigCountryCode.
     */
    private static final String[] ISO_COUNTRY_CODE_ARRAY = Locale.getISOCountries();
    private static final Set<String> ISO_COUNTRY_CODES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(ISO_COUNTRY_CODE_ARRAY)));

    /**
     * Application context behind every SharedPreferences call. It is null until initialize or
     * setApplicationContext runs, and while it is null, preference reads return their defaults.
     */
    private static Context mApplicationContext = null;
    /**
     * Used for UI-thread dispatch, telephony lookups and the device id. After clearReferences
     * nulls it, reportAttribution returns early and Unity-mode runOnGLThread logs and drops the
     * work.
     */
    private static Activity mActivity = null;
    private static GLSurfaceView mGLSurfaceView = null;
    /**
     * One shared client, so every request reuses its connection pool and dispatcher.
     * getOKHttpClient hands it to other code.
     */
    private static final OkHttpClient mOKHttpClient = new OkHttpClient();
    /**
     * HTML escaping is off, so characters such as <, >, & and = in tokens and ids are written
     * literally in request bodies rather than as unicode escapes.
     */
    private static final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * In-memory country code. It is "" until requestCountryCodeByIpWho loads it from preferences,
     * becomes "empty" when nothing was stored, and becomes the code once a lookup succeeds.
     */
    private static String mCountryCodeByIpWho = "";
    /**
     * Set before the request goes out and never cleared, so a failed lookup is not retried in this
     * process.
     */
    private static boolean mHasRequestIpWho = false;
    private static String mAppVersionName = "";
    /**
     * -1 means the version code has not been read yet; see getAppVersionCode.
     */
    private static int mAppVersionCode = -1;
    private static GameEngineType mGEType = GameEngineType.GAME_ENGINE_UNKNOWN;
    /**
     * Hashed device id, loaded or created by initAndroidId during initialize. It is empty before
     * that, which makes tryRegisterDevice return without registering.
     */
    private static String mAndroidId = "";

    /**
     * volatile because the registration thread sets it while callers on other threads read it in
     * tryRegisterDevice.
     */
    private static volatile boolean mHasRegisterDevice = false;
    /**
     * Lets only one registration thread run at a time. The thread clears it in a finally block,
     * whatever the outcome.
     */
    private static final AtomicBoolean mIsRegisteringDevice = new AtomicBoolean(false);
    /**
     * Keys in the default preference file for the reported network and for the serialized
     * conversion map.
     */
    private static String mFirebaseUserChannelKey = "firebase_user_channel_appsflyer";
    private static String mAppsFlyerConversionMapKey = "apps_flyer_conversion";
    /**
     * Campaign override kept only in memory and never saved, so it resets to "" on each launch.
     */
    private static String mTestSongListCampaign = "";
    /**
     * Cache of the last saved conversion data. getAppsFlyerConversion fills it lazily from
     * preferences, and saveAppsFlyerConversion replaces it.
     */
    private static Map<String, String> mAfConversionMap = new HashMap();

    /**
     * The order of steps matters. The application context is set before FirstOpenVersionStore and
     * the version getters use it, and mPrefName is assigned before initAndroidId reads and writes
     * through it. The content view is searched for a GLSurfaceView even under Unity, where a null
     * result has no effect because runOnGLThread then uses the Activity instead.
     */
    public static void initialize(Activity activity, String prefName, GameEngineType gameEngineType) {
        mActivity = activity;
        setApplicationContext(activity);
        mPrefName = prefName;
        FirstOpenVersionStore.initialize(mApplicationContext, prefName, getAppVersionCode(),
                getAppVersionName());
        mGEType = gameEngineType;
        // 初始化 GLSurfaceView
        ViewGroup contentView = mActivity.findViewById(android.R.id.content);
        // android.R.id.content is the root of the Activity's own layout, so the search covers
        // every view the engine added there.
        mGLSurfaceView = (GLSurfaceView) findGLSurfaceView(contentView);
        initAndroidId();
    }

    /**
     * Depth-first search of the view tree that returns the first GLSurfaceView in child order. The
     * not-found log is written by every nested call that finds nothing, so one failed search over
     * a deep tree can log several times.
     */
    private static View findGLSurfaceView(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View view = viewGroup.getChildAt(i);

            if(view instanceof GLSurfaceView) {
                return view;
            } else if(view instanceof ViewGroup){
                View found = findGLSurfaceView((ViewGroup)view);
                if (found != null) {
                    return found;
                }
            }
        }
        ToolsLogUtils.d(TAG, "GLSurfaceView not found");
        return null;
    }

    /**
     * Writes to the default preference file with apply(), which updates memory at once and disk
     * asynchronously. Without a context, the write is logged and dropped.
     */
    public static void setIntegerForKey(String key, int value) {
        SharedPreferences prefs = getSharedPreferences(mPrefName);
        if (prefs == null) {
            ToolsLogUtils.e(TAG, "setIntegerForKey empty application context");
            return;
        }
        SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
        sharedPrefsEditor.putInt(key, value);
        sharedPrefsEditor.apply();
    }

    public static void setStringForKey(String key, String value) {
        setStringInPrefs(mPrefName, key, value);
    }

    /**
     * Same write path as setIntegerForKey, but into the named file, so other code can use
     * preference files apart from mPrefName.
     */
    public static void setStringInPrefs(String prefName, String key, String value) {
        SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            ToolsLogUtils.e(TAG, "setStringForKey empty application context");
            return;
        }
        SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
        sharedPrefsEditor.putString(key, value);
        sharedPrefsEditor.apply();
    }

    /**
     * Boolean counterpart of setStringInPrefs; with no context the value is not stored.
     */
    public static void setBooleanInPrefs(String prefName, String key, boolean value) {
        SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            ToolsLogUtils.e(TAG, "setBooleanForKey empty application context");
            return;
        }
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the application context when there is one, so this static field does not hold the
     * Activity; otherwise it stores the given context. A null argument leaves the previous context
     * in place.
     */
    public static void setApplicationContext(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        mApplicationContext = appContext != null ? appContext : context;
    }

    /**
     * Drops only the Activity and the GL view. Preference helpers keep working through the
     * application context, while runOnGLThread, the SIM fields of getCountryCodeList and
     * reportAttribution stop doing their work.
     */
    public static void clearReferences() {
        mActivity = null;
        mGLSurfaceView = null;
    }

    public static String getStringForKey(String key, String defaultValue) {
        return getStringFromPrefs(mPrefName, key, defaultValue);
    }

    /**
     * If the stored value is not a String, getString throws and the fallback returns the raw
     * value's text. For example, an int 5 stored under the key reads back as "5".
     */
    public static String getStringFromPrefs(String prefName, String key, String defaultValue) {
        SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            ToolsLogUtils.e(TAG, "getStringForKey empty application context");
            return defaultValue;
        }
        try {
            return prefs.getString(key, defaultValue);
        } catch (Exception ex) {
            ex.printStackTrace();
            return prefs.getAll().get(key).toString();
        }
    }

    /**
     * On a type mismatch the raw value is converted instead: a String "42" gives 42, a Float 3.9f
     * gives 3 because the fraction is truncated, true gives 1, and false or any other type gives
     * defaultValue.
     */
    public static int getIntegerForKey(String key, int defaultValue) {
        SharedPreferences prefs = getSharedPreferences(mPrefName);
        if (prefs == null) {
            ToolsLogUtils.e(TAG, "getIntegerForKey empty application context");
            return defaultValue;
        }
        try {
            return prefs.getInt(key, defaultValue);
        } catch (Exception ex) {
            ex.printStackTrace();
            Object value = prefs.getAll().get(key);
            if(value instanceof String) {
                return Integer.parseInt(value.toString());
            } else if(value instanceof Float) {
                return ((Float) value).intValue();
            } else if(value instanceof Boolean && (Boolean)value) {
                return 1;
            }
        }
        return defaultValue;
    }

    /**
     * A mismatched type is parsed from its text, so a stored String "TRUE" reads as true, while
     * anything else, such as an int 1, reads as false.
     */
    public static boolean getBooleanFromPrefs(String prefName, String key, boolean defaultValue) {
        SharedPreferences prefs = getSharedPreferences(prefName);
        if (prefs == null) {
            ToolsLogUtils.e(TAG, "getBooleanForKey empty application context");
            return defaultValue;
        }
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException ignored) {
            Object value = prefs.getAll().get(key);
            if (value != null) {
                return Boolean.parseBoolean(value.toString());
            }
            return defaultValue;
        }
    }

    /**
     * Shared null check: every preference helper returns its default or skips its write when this
     * returns null.
     */
    private static SharedPreferences getSharedPreferences(String prefName) {
        if (mApplicationContext == null) {
            return null;
        }
        return mApplicationContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public static String getAndroidId() {
        return mAndroidId;
    }


    // 获取版本号
    public static int getAppVersionCode() {
        // -1 marks "not read yet". A failed lookup leaves it at -1, so the next call tries again.
        // The long version code is cast to int, which keeps only its low 32 bits.
        if(mAppVersionCode == -1) {
            try {
                // Falls back to the Activity when no application context is set. If both are null,
                // it returns -1 without caching anything.
                Context applicationContext = mApplicationContext != null ? mApplicationContext : mActivity;
                if (applicationContext == null) {
                    return mAppVersionCode;
                }
                String pkgName = applicationContext.getPackageName();
                mAppVersionCode = (int)PackageInfoCompat.getLongVersionCode(
                        applicationContext.getPackageManager().getPackageInfo(pkgName, 0));
            } catch (Exception ex) {
                ex.printStackTrace();
                ToolsLogUtils.e(TAG, "getAppVersionCode fail. ex="+ex.getMessage());
            }
        }
        return mAppVersionCode;
    }

    // 获取版本名称
    public static String getAppVersionName() {
        // An empty string marks "not read yet", so a null or empty versionName is looked up again
        // on every call.
        if(mAppVersionName.isEmpty()) {
            try {
                Context applicationContext = mApplicationContext != null ? mApplicationContext : mActivity;
                if (applicationContext == null) {
                    return mAppVersionName;
                }
                String pkgName = applicationContext.getPackageName();
                String appVersionName = applicationContext.getPackageManager()
                        .getPackageInfo(pkgName, 0).versionName;
                mAppVersionName = appVersionName != null ? appVersionName : "";
            } catch (Exception ex) {
                ex.printStackTrace();
                ToolsLogUtils.e(TAG, "getAppVersionName fail. ex="+ex.getMessage());
            }
        }
        return mAppVersionName;
    }

    public static long getTodayStartTimestamp() {
        // Calendar.getInstance uses the default time zone, so the result is local midnight of
        // today in epoch milliseconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0); // 设置小时为0
        calendar.set(Calendar.MINUTE, 0);      // 设置分钟为0
        calendar.set(Calendar.SECOND, 0);      // 设置秒为0
        calendar.set(Calendar.MILLISECOND, 0); // 设置毫秒为0

        return calendar.getTimeInMillis(); // 返回当天0点的时间戳
    }

    /**
     * True only when the active network advertises internet capability. This means the network
     * claims internet access, not that a server was actually reached.
     */
    public static boolean isNetworkConnected() {
        Context applicationContext = mApplicationContext != null ? mApplicationContext : mActivity;
        if (applicationContext == null) {
            return false;
        }
        try {
            // 获取系统网络信息
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(null == connectivityManager) return false;

            Network network = connectivityManager.getActiveNetwork();
            if (null == network) return false;

            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            return  (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
        } catch (Exception ex) {
            ex.printStackTrace();
            ToolsLogUtils.e(TAG, "isNetworkConnected ex="+ex.getMessage());
            return false;
        }
    }

    /**
     * Synchronized together with reportAttribution, which replaces the cache through
     * saveAppsFlyerConversion, so a reader never sees a half-filled map. Stored data looks like
     * "a|||1|||b|||2|||". Split gives [a,1,b,2] because Java drops trailing empty strings, and the
     * entries are paired two by two. An odd trailing element is skipped, and an empty string
     * yields no pairs, so prefs are read again on the next call.
     */
    public static synchronized Map<String, String> getAppsFlyerConversion() {
        if(mAfConversionMap.isEmpty()) {
            String afConversionMapStr = getStringForKey(mAppsFlyerConversionMapKey, "");
            ToolsLogUtils.d(TAG, "getAppsFlyerConversion afConversionMapStr=" + afConversionMapStr);
            // Pattern.quote is needed because | means alternation in a regex. Pairs stay aligned
            // only while no key or value contains the separator.
            String[] afConversionArr = afConversionMapStr.split(Pattern.quote("|||"));
            for(int i=0; i < afConversionArr.length; i+=2) {
                if(afConversionArr.length > i+1) {
                    String key = afConversionArr[i];
                    String value = afConversionArr[i+1];
                    mAfConversionMap.put(key, value);
                }
            }
        }
        ToolsLogUtils.d(TAG, "getAppsFlyerConversion mAfConversionMap=" + mAfConversionMap);
        // Returns a copy, so callers cannot change the shared cache.
        return new HashMap<String, String>(mAfConversionMap);
    }

    /**
     * Returns "" before any lookup, "empty" when requestCountryCodeByIpWho found nothing cached
     * and no response has arrived yet, and the country code after success.
     */
    public static String getCountryCodeByIpWho() {
        return mCountryCodeByIpWho;
    }

    public static String getAppsFlyerAttributionNetwork() {
        // Reads the network that reportAttribution saved; it is "" until the first report.
        return getStringForKey(mFirebaseUserChannelKey, "");
    }

    public static String getAttributionCampaign() {
        return getStringForKey(mLastReportedCampaignKey, "");
    }

    /**
     * Accepts only two uppercase ASCII letters that also form a known ISO country code. So "us",
     * "USA" and "ZZ" each give "unknown", as does a null value.
     */
    public static String getRemoteConfigCountryCode() {
        String country = RemoteConfigMgr.getString("sdk_country_code");
        if(null != country && country.length() == 2
                && country.charAt(0) >= 'A' && country.charAt(0) <= 'Z'
                && country.charAt(1) >= 'A' && country.charAt(1) <= 'Z'
                && ISO_COUNTRY_CODES.contains(country)) {
            return country;
        } else {
            return "unknown";
        }
    }

    /**
     * Joins the locale, network and SIM country codes with ';' in that fixed order, each one
     * trimmed and uppercased. A missing part stays empty, so a US-locale device without a SIM
     * gives "US;;".
     */
    public static String getCountryCodeList() {
        ToolsLogUtils.d(TAG, "getCountryCodeList");

        String defLocaleCountry = Locale.getDefault().getCountry().trim()
                .toUpperCase(Locale.ROOT);
        String simNetCountry = "";
        String simCountry = "";

        try {
            // Telephony values are read only while an Activity is held; after clearReferences both
            // SIM fields stay empty.
            if(mActivity != null) {
                TelephonyManager telManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
                if(telManager != null) {
                    simNetCountry = telManager.getNetworkCountryIso().trim()
                            .toUpperCase(Locale.ROOT);
                    simCountry = telManager.getSimCountryIso().trim()
                            .toUpperCase(Locale.ROOT);
                    ToolsLogUtils.d(TAG, "1111 Country = "+simNetCountry);
                    ToolsLogUtils.d(TAG, "2222 Country = "+simCountry);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ToolsLogUtils.e(TAG, "getCountryCodeList err="+ex.getMessage());
        }
        String locationList = String.join(";", defLocaleCountry, simNetCountry, simCountry);
        ToolsLogUtils.d(TAG, "country code list="+locationList);
        return locationList;
    }

    /**
     * Registration needs an FCM token, the device id and a user id. If any of them is empty the
     * call returns, and a later call can try again. Once a request succeeds, mHasRegisterDevice
     * blocks further attempts for this process; a failed request does not set it.
     */
    public static void tryRegisterDevice() {
        ToolsLogUtils.i(TAG, "tryRegisterDevice");
        if(mHasRegisterDevice) {
            return;
        }

        String fcmToken = FirebaseAnalyticsMgr.getFcmToken();
        String deviceID = mAndroidId;
        String userId = IAPServiceMgr.getUserId();
        ToolsLogUtils.i(TAG, "tryRegisterDevice fcmToken=" + fcmToken
                +", deviceId=" + deviceID +", userId=" +userId);
        if(fcmToken.isEmpty() || deviceID.isEmpty() || userId.isEmpty()) {
            return;
        }
        // compareAndSet lets only one caller start a thread; any concurrent caller returns at
        // once.
        if(!mIsRegisteringDevice.compareAndSet(false, true)) {
            ToolsLogUtils.i(TAG, "tryRegisterDevice request already in progress");
            return;
        }
        new Thread(() -> {
            try {
                requestRegisterDevice(userId, deviceID, fcmToken);
            } finally {
                mIsRegisteringDevice.set(false);
            }
        }, "ToolsSDK-device-register").start();
    }

    /**
     * Posts the device record with a fresh nonce and a timestamp in seconds, both passed to
     * Gm3JavaSdkClient.staticPost. Success needs HTTP 200, a "code" whose text is "0" (as a number
     * or a string, since toString is compared) and a "data" field. Anything else, exceptions
     * included, leaves registration pending.
     */
    private static void requestRegisterDevice(String userId, String deviceID, String fcmToken) {
        ToolsLogUtils.i(TAG, "requestRegisterDevice");

        long timestamp = (System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString();

        String path = "/api/" + com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr.getGm3AppCode()
                + "/player/device/register";

        Map<String, String> headersMap= new HashMap<String, String>();

        Map<String, Object> params= new HashMap<String, Object>();
        params.put("userId", userId);
        params.put("deviceId", deviceID);
        // Stored as Integer objects, so Gson writes these as JSON numbers rather than strings.
        params.put("platform", 1);
        params.put("channelType", 1);
        params.put("token", fcmToken);

        String jsonBody = mGson.toJson(params);
        ToolsLogUtils.i(TAG, "requestRegisterDevice jsonBody=" + jsonBody);

        try {
            Gm3JavaSdkClient.ApiResponse res =  Gm3JavaSdkClient.staticPost(path, jsonBody, nonce, String.valueOf(timestamp));
            ToolsLogUtils.i(TAG, "requestRegisterDevice post statusCode=" + res.getStatusCode());
            ToolsLogUtils.i(TAG, "requestRegisterDevice post body=" + res.getBody());

            if(res.getStatusCode() == 200) {
                String jsonStr = res.getBody();
                JSONObject jsonObject = new JSONObject(jsonStr);
                if(jsonObject.has("code") && jsonObject.get("code").toString().equals("0")) {
                    if (jsonObject.has("data")) {
                        ToolsLogUtils.i(TAG, "requestRegisterDevice success");
                        mHasRegisterDevice = true;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            ToolsLogUtils.e(TAG, "requestRegisterDevice onFailure err="+ex.getMessage());
        }
    }

    /**
     * Runs r in the engine's context. The Unity path posts to the Activity's UI thread, and every
     * other engine type uses GLSurfaceView.queueEvent, which runs r on the GL thread. The work is
     * dropped with a log when the needed reference is null, for example after clearReferences.
     */
    public static void runOnGLThread(Runnable r) {
        if (r == null) {
            return;
        }
        if(mGEType == GameEngineType.GAME_ENGINE_UNITY) {
            if(mActivity == null) {
                ToolsLogUtils.e(TAG, "runOnGLThread error mActivity is null");
                return;
            }
            mActivity.runOnUiThread(r);
        } else {
            if(mGLSurfaceView == null) {
                ToolsLogUtils.e(TAG, "runOnGLThread error mGLSurfaceView is null");
                return;
            }
            mGLSurfaceView.queueEvent(r);
        }
    }

    public static OkHttpClient getOKHttpClient() {
        return mOKHttpClient;
    }

    /**
     * Loads the cached code first; "empty" means nothing was ever stored, and only then is a
     * lookup started. A "" stored after an earlier success counts as cached, so no new request is
     * made.
     */
    public static void requestCountryCodeByIpWho() {
        mCountryCodeByIpWho = getStringForKey(mCountryCodeByIpWhoKey, "empty");
        if(!mCountryCodeByIpWho.equals("empty")) {
            return;
        }

        // This thread only builds and enqueues the call; the request itself is asynchronous.
        new Thread(
                new Runnable() {
                    public void run() {
                        requestCountryCodeByIp();
                    }
                }
        ).start();
    }

    /**
     * Updates the in-memory copy only. Callers save to preferences separately.
     */
    static void setCountryCodeByIpWho(String country) {
        mCountryCodeByIpWho = country;
    }

    /**
     * Package-level entry point to the private error-JSON builder.
     */
    static String buildErrorResponse(String message) {
        return buildIAPErrorResponse(message);
    }

    /**
     * Package-level entry point to the private lookup.
     */
    static void requestCountryCodeByIp() {
        requestCountryCodeByIpWhoImpl();
    }

    /**
     * Uses the URL from the system property when set, otherwise the default endpoint.
     * FirebasePerfOkHttpClient.enqueue lets Firebase Performance record the call and runs it on
     * OkHttp's dispatcher, so both callbacks run on an OkHttp thread.
     */
    private static void requestCountryCodeByIpWhoImpl() {
        ToolsLogUtils.i(TAG, "requestCountryCodeByIpWhoImpl");
        if(mHasRequestIpWho) {return;}
        mHasRequestIpWho = true;
        // https://ipwho.is/ unless the system property points elsewhere
        String urlStr = System.getProperty(IP_WHO_URL_PROPERTY, "https://ipwho.is/");
        Request request = new Request.Builder().url(urlStr).build();

        FirebasePerfOkHttpClient.enqueue(mOKHttpClient.newCall(request), new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                ToolsLogUtils.e(TAG, "requestCountryCodeByIpWhoImpl onFailure err="+e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ToolsLogUtils.i(TAG, "requestCountryCodeByIpWhoImpl response="+response);
                // Non-2xx responses are closed here. On the success path, body().string() reads
                // the whole body and closes it.
                if(!response.isSuccessful()) {
                    ToolsLogUtils.e(TAG, "requestCountryCodeByIpWhoImpl onResponse not successful: " + response.message());
                    response.close();
                    return;
                }
                String jsonStr = response.body() != null ? response.body().string() : null;
                ToolsLogUtils.i(TAG, "requestCountryCodeByIpWhoImpl jsonStr="+jsonStr);
                if(null != jsonStr) {
                    // Parsing and reporting move to another thread, so the OkHttp callback returns
                    // as soon as the body is read.
                    new Thread(
                            new Runnable() {
                                public void run() {
                                    try {
                                        JSONObject jsonObject = new JSONObject(jsonStr);
                                        ToolsLogUtils.i(TAG, "requestCountryCodeByIpWhoImpl jsonObject="+jsonObject);
                                        // Only "success": true stores a code. Both branches log
                                        // one analytics event whose key list "result;detail" lines
                                        // up with a value list of outcome and detail text.
                                        if(jsonObject.optBoolean("success", false)){
                                            String country = jsonObject.optString("country_code");
                                            FirebaseAnalyticsMgr.trackMultiEvent("REQ_IP_WHO",
                                                    "result;detail", "success;" + country, true);

                                            // A missing country_code comes back from optString as
                                            // "". That "" is then cached, and
                                            // requestCountryCodeByIpWho treats it as a stored
                                            // answer.
                                            String countryCode = country != null ? country : "";
                                            setCountryCodeByIpWho(countryCode);
                                            setStringForKey(mCountryCodeByIpWhoKey, countryCode);
                                            ToolsLogUtils.d(TAG, "User Country: " + country);
                                        } else {
                                            String errMsg = jsonObject.optString("message");
                                            FirebaseAnalyticsMgr.trackMultiEvent("REQ_IP_WHO",
                                                    "result;detail", "fai;" + errMsg, true);
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        ToolsLogUtils.e(TAG, "requestCountryCodeByIpWhoImpl onResponse err="+ex.getMessage());
                                    }
                                }
                            }
                    ).start();

                }
            }
        });
    }

    /**
     * Parses raw conversion data with AttributionParser, passing an unknown pair as the second
     * argument, then reports the result. Null or empty input returns before any parsing.
     */
    public static void setUserChannelProperty(Map<String, Object> afConversionMap) {
        ToolsLogUtils.i(TAG, "setUserChannelProperty afConversionMap=" + afConversionMap);
        if (afConversionMap == null || afConversionMap.isEmpty()) {
            ToolsLogUtils.w(TAG, "setUserChannelProperty conversion data is empty");
            return;
        }
        AttributionParser.AttributionData attribution = AttributionParser.fromAppsFlyer(
                AttributionParser.parseAppsFlyerAttribution(afConversionMap),
                AttributionParser.AttributionPair.unknown());
        reportAttribution(attribution);
    }

    /**
     * Synchronized, so concurrent reports cannot interleave their compare-then-save steps, and the
     * conversion cache shared with getAppsFlyerConversion is replaced as one unit. Conversion data
     * is saved even when the report itself is then skipped as unchanged.
     */
    public static synchronized void reportAttribution(AttributionParser.AttributionData attribution) {
        if (attribution == null) {
            ToolsLogUtils.w(TAG, "setUserChannelProperty attribution is null");
            return;
        }
        // Reports need initialize to have run, and they are dropped after clearReferences even
        // though preferences would still work.
        if(null == FunctionMgr.mActivity) {
            ToolsLogUtils.w(TAG, "setUserChannelProperty FunctionMgr is not initialized");
            return;
        }
        if (!attribution.conversionData.isEmpty()) {
            saveAppsFlyerConversion(attribution.conversionData);
        }
        String lastReportedStatus = getStringForKey(mLastReportedAfStatusKey, "");
        String lastReportedNetwork = getStringForKey(mLastReportedNetworkKey, "");
        String lastReportedCampaign = getStringForKey(mLastReportedCampaignKey, "");
        String lastReportedAttrSource = getStringForKey(mLastReportedAttrSourceKey, "");
        int lastReportedPayloadVersion = getIntegerForKey(
                mLastReportedTrafficPayloadVersionKey, 0);
        // Skips only when the identity matches the saved one and the saved payload version is at
        // least TRAFFIC_PAYLOAD_VERSION. For example, a saved version 1 with an identical identity
        // still re-sends once, then stores 2.
        if (AttributionParser.hasSameReportIdentity(attribution, lastReportedStatus,
                lastReportedNetwork, lastReportedCampaign, lastReportedAttrSource)
                && (lastReportedPayloadVersion >= TRAFFIC_PAYLOAD_VERSION)) {
            ToolsLogUtils.i(TAG, "setUserChannelProperty attribution unchanged, skip."
                    + " status=" + attribution.afStatus
                    + ", network=" + attribution.network
                    + ", campaign=" + attribution.campaign
                    + ", source=" + attribution.attrSource
                    + ", payloadVersion=" + lastReportedPayloadVersion);
            return;
        }
        // The user property and the traffic event go out first, and the identity is saved
        // afterwards; the next call compares against these saved fields.
        Bundle bundle = getAttributionBundle(attribution);
        ToolsLogUtils.d(TAG, "setUserChannelProperty userProperty network=" + attribution.network);
        FirebaseAnalyticsMgr.setUserProperty("UserChannel", attribution.network);
        ToolsLogUtils.d(TAG, "setUserChannelProperty traffic bundle=" + bundle);
        FirebaseAnalyticsMgr.trackBundleEvent("traffic", bundle, true);
        setStringForKey(mFirebaseUserChannelKey, attribution.network);
        setStringForKey(mLastReportedAfStatusKey, attribution.afStatus);
        setStringForKey(mLastReportedNetworkKey, attribution.network);
        setStringForKey(mLastReportedCampaignKey, attribution.campaign);
        setStringForKey(mLastReportedAttrSourceKey, attribution.attrSource);
        // The version is saved only while FirstOpenVersionStore is initialized, the same condition
        // under which the bundle carries first_open_version_name. Until then, an identical
        // attribution keeps being reported.
        if (FirstOpenVersionStore.isInitialized()) {
            setIntegerForKey(mLastReportedTrafficPayloadVersionKey, TRAFFIC_PAYLOAD_VERSION);
        }
        ToolsLogUtils.i(TAG, "setUserChannelProperty reported status=" + attribution.afStatus
                + ", network=" + attribution.network
                + ", campaign=" + attribution.campaign
                + ", source=" + attribution.attrSource);
    }

    /**
     * Copies the attribution fields into string entries of the traffic event. The first-open
     * version is left out when FirstOpenVersionStore is not initialized.
     */
    private static Bundle getAttributionBundle(AttributionParser.AttributionData attribution) {
        Bundle bundle = new Bundle();
        bundle.putString("af_status", attribution.afStatus);
        bundle.putString("network", attribution.network);
        bundle.putString("campaign", attribution.campaign);
        bundle.putString("attr_source", attribution.attrSource);
        bundle.putString("af_network", attribution.afNetwork);
        bundle.putString("af_campaign", attribution.afCampaign);
        bundle.putString("ref_network", attribution.refNetwork);
        bundle.putString("ref_campaign", attribution.refCampaign);
        if (FirstOpenVersionStore.isInitialized()) {
            bundle.putString("first_open_version_name", FirstOpenVersionStore.getVersionName());
        }
        return bundle;
    }

    /**
     * Replaces the cache rather than merging into it. Null values are skipped, and the rest are
     * stored by toString. For example, {af_status: "Organic", is_first_launch: true} becomes
     * "af_status|||Organic|||is_first_launch|||true|||", in the map's iteration order.
     */
    private static void saveAppsFlyerConversion(Map<String, Object> afConversionMap) {
        if(null == afConversionMap || afConversionMap.isEmpty()) return;

        mAfConversionMap.clear();
        StringBuilder strBuilder = new StringBuilder();

        for (String attrName : afConversionMap.keySet()) {
            ToolsLogUtils.d(TAG, "saveAppsFlyerConversion attribute: " + attrName + " = " + afConversionMap.get(attrName));

            Object valueObj = afConversionMap.get(attrName);
            if(null == valueObj) continue;
            String attrValue = valueObj.toString();

            strBuilder.append(attrName);
            strBuilder.append("|||");
            strBuilder.append(attrValue);
            strBuilder.append("|||");
            mAfConversionMap.put(attrName, attrValue);
        }
        String afConversionMapStr = strBuilder.toString();
        ToolsLogUtils.d(TAG, "saveAppsFlyerConversion str=" + afConversionMapStr);
        setStringForKey(mAppsFlyerConversionMapKey, afConversionMapStr);
    }

    /**
     * Returns the in-memory override set by setTestSongListCampaign, or "".
     */
    public static String getTestSongListCampaign() {
        return mTestSongListCampaign;
    }

    public static void setTestSongListCampaign(String campaign) {
        mTestSongListCampaign = campaign;
    }

    public static String getSongList() {
        // Forwards to RemoteSongListMgr, which supplies the actual list.
        return RemoteSongListMgr.getSongList();
    }

    /**
     * Builds the device id from the platform ANDROID_ID. When that is null, empty or equal to the
     * fixed value below, it uses a random UUID kept under backup_uuid in the device_meta
     * preference file, so the value survives across runs. The result is then MD5-hashed to 32
     * lowercase hex characters.
     */
    public static String readAndroidId() {
        String localUid = "";

        localUid = FunctionMgr.getStringForKey("base_android_id","");

        String androidId = Settings.Secure.getString(mActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        ToolsLogUtils.i(TAG, "readAndroidId androidId=" + androidId);
        if (androidId == null || androidId.isEmpty()) {
            // Null and empty ids are mapped to the same fixed value, so they follow the backup
            // path below.
            androidId = "9774d56d682e549c";
        }

        if ("9774d56d682e549c".equals(androidId)) {
            // 尝试读取备份标识符
            SharedPreferences prefs = mActivity
                    .getSharedPreferences("device_meta", Context.MODE_PRIVATE);
            localUid = prefs.getString("backup_uuid", null);
            ToolsLogUtils.i(TAG, "readAndroidId read device_meta localUuid=" + localUid);
            if (localUid == null) {
                // 创建新标识符
                localUid = UUID.randomUUID().toString();
                prefs.edit().putString("backup_uuid", localUid).apply();
                ToolsLogUtils.i(TAG, "readAndroidId create localUuid=" + localUid);
            }
            androidId = localUid;
        }

        return getMD5(androidId);
    }

    /**
     * Hashes the bytes of input in the default charset. Each digest byte is masked to 0..255 and
     * written as two hex digits, so the 16-byte digest gives 32 characters. Returns "" if hashing
     * throws.
     */
    private static String getMD5(String input) {
        try {
            ToolsLogUtils.i(TAG, "getMD5 input=" + input);
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(input.getBytes());
            byte[] digest = md.digest();

            StringBuffer hexString = new StringBuffer();
            for (byte aDigest : digest) {
                String tmp = Integer.toHexString(0xFF & aDigest);
                // Pads single-digit values, so byte 0x0A becomes "0a" rather than "a" and every
                // byte keeps a fixed width.
                if (tmp.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(tmp);
            }
            return hexString.toString().toLowerCase(Locale.US);
        } catch (Exception ex) {
            ex.printStackTrace();
            ToolsLogUtils.e(TAG, "getMD5 ex=" + ex.getMessage());
        }
        return "";
    }

    /**
     * Reads the cached id from the default preference file, and only when it is empty derives and
     * saves a new one. The id therefore stays the same across launches unless that file is cleared
     * or mPrefName changes.
     */
    private static void initAndroidId() {
        mAndroidId = getStringForKey("base_android_id","");
        ToolsLogUtils.i(TAG ,"initAndroidId mAndroidId="+mAndroidId);
        if(mAndroidId.isEmpty() ) {
            mAndroidId = readAndroidId();
            setStringForKey("base_android_id", mAndroidId);
        }
    }

    /**
     * Builds {"code":-1,"message":...} in the same JSON shape as server responses. A null message
     * gets generic text, and the literal fallback keeps that shape if JSONObject.put throws.
     */
    private static String buildIAPErrorResponse(String message) {
        try {
            JSONObject response = new JSONObject();
            response.put("code", -1);
            response.put("message", message == null ? "IAP request failed" : message);
            return response.toString();
        } catch (Exception ignored) {
            return "{\"code\":-1,\"message\":\"IAP request failed\"}";
        }
    }

    /**
     * Sends the purchase token and product id from orderInfo, plus the current user id and the
     * hashed device id as anonymousId. Missing orderInfo fields are sent as "" because optString
     * is used.
     */
    public static void IAPVerify(int productType, JSONObject orderInfo, IAPServiceMgr.StringCallback callback) {
        ToolsLogUtils.i(TAG, "IAPVerify");
        String path = "/api/" + com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr.getGm3AppCode() + "/iap/verify";

        Map<String, String> headersMap= new HashMap<String, String>();
        headersMap.put("appCode", com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr.getGm3AppCode());
        long timestamp = (System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString();
        String userId = IAPServiceMgr.getUserId();
        String purchaseToken = orderInfo.optString("token");
        String productId = orderInfo.optString("productId");

        Map<String, Object> params= new HashMap<String, Object> ();
        params.put("platform", 1);
        params.put("platformCredential", purchaseToken);
        params.put("productId", productId);
        params.put("userId", userId);
        params.put("productType", productType);
        params.put("anonymousId", mAndroidId);

        String jsonBody = mGson.toJson(params);
        runIAPRequestAsync("IAPVerify", path, headersMap, jsonBody, timestamp, nonce, callback);
    }

    /**
     * Looks up one order by its number for the current user; the reply comes through callback on a
     * worker thread.
     */
    public static void IAPQuery(String orderNo, IAPServiceMgr.StringCallback callback) {
        ToolsLogUtils.i(TAG, "IAPQuery");
        String path = "/api/" + com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr.getGm3AppCode() + "/iap/order/query";

        Map<String, String> headersMap= new HashMap<String, String>();
        headersMap.put("appCode", com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr.getGm3AppCode());

        long timestamp = (System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString();

        Map<String, Object> params= new HashMap<String, Object> ();
        params.put("userId", IAPServiceMgr.getUserId());
        params.put("orderNo", orderNo);

        String jsonBody = mGson.toJson(params);
        runIAPRequestAsync("IAPQuery", path, headersMap, jsonBody, timestamp, nonce, callback);
    }

    /**
     * syncMode is 2 when getUserId() is empty and 3 otherwise. The token list is written as a JSON
     * array, and includeDetails is always true.
     */
    public static void IAPSync(List<String> purchaseTokens, int operation, IAPServiceMgr.StringCallback callback) {
        ToolsLogUtils.i(TAG, "IAPSync");
        String path = "/api/" + com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr.getGm3AppCode() + "/iap/sync";

        Map<String, String> headersMap= new HashMap<String, String>();
        headersMap.put("appCode", com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr.getGm3AppCode());

        long timestamp = (System.currentTimeMillis() / 1000);
        String nonce = UUID.randomUUID().toString();

        String userId = IAPServiceMgr.getUserId();
        int syncMode = userId.isEmpty() ? 2 : 3;

        Map<String, Object> params= new HashMap<String, Object> ();
        params.put("userId", userId);
        params.put("syncMode", syncMode);
        params.put("platform", 1);
        params.put("platformCredentials", purchaseTokens);
        params.put("syncType", operation);
        params.put("includeDetails", true);

        String jsonBody = mGson.toJson(params);
        runIAPRequestAsync("IAPSync", path, headersMap, jsonBody, timestamp, nonce, callback);
    }

    /**
     * Wraps a bare token in an orderInfo object so both overloads share one body builder.
     * productId then goes out as "".
     */
    public static void IAPFinalize(int productType, String purchaseToken, IAPServiceMgr.StringCallback callback) {
        JSONObject orderInfo = new JSONObject();
        try {
            orderInfo.put("token", purchaseToken);
        } catch (Exception ex) {
            ex.printStackTrace();
            ToolsLogUtils.e(TAG, "IAPFinalize build order ex=" + ex.getMessage());
        }
        IAPFinalize(productType, orderInfo, callback);
    }

    /**
     * Same body as IAPVerify without anonymousId, posted to the finalize path.
     */
    public static void IAPFinalize(int productType, JSONObject orderInfo, IAPServiceMgr.StringCallback callback) {
        ToolsLogUtils.i(TAG, "IAPFinalize");
        String path = "/api/" + com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr.getGm3AppCode() + "/iap/finalize";

        Map<String, String> headersMap= new HashMap<String, String>();
        headersMap.put("appCode", com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr.getGm3AppCode());

        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = UUID.randomUUID().toString();

        String userId = IAPServiceMgr.getUserId();
        String purchaseToken = orderInfo.optString("token");
        String productId = orderInfo.optString("productId");

        Map<String, Object> params= new HashMap<String, Object> ();
        params.put("platform", 1);
        params.put("platformCredential", purchaseToken);
        params.put("productId", productId);
        params.put("userId", userId);
        params.put("productType", productType);

        String jsonBody = mGson.toJson(params);
        runIAPRequestAsync("IAPFinalize", path, headersMap, jsonBody, timestamp, nonce, callback);
    }

    /**
     * Checks the request before any network work. An invalid request is answered on the caller's
     * thread with the error JSON; a valid one calls back later on a worker thread.
     */
    public static void IAPMigrate(String fromUserId,
                                  List<String> platformCredentials,
                                  IAPServiceMgr.StringCallback callback) {
        ToolsLogUtils.i(TAG, "IAPMigrate");
        final String jsonBody;
        try {
            Map<String, Object> params = buildMigrationRequest(fromUserId, platformCredentials);
            jsonBody = mGson.toJson(params);
        } catch (IllegalArgumentException e) {
            if (callback != null) {
                callback.onResult(buildIAPErrorResponse("Invalid migration request"));
            }
            return;
        }
        String path = "/api/" + com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr.getGm3AppCode() + "/iap/migrate";

        Map<String, String> headersMap= new HashMap<String, String>();
        headersMap.put("appCode", com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr.getGm3AppCode());

        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = UUID.randomUUID().toString();
        runIAPRequestAsync("IAPMigrate", path, headersMap, jsonBody, timestamp, nonce, callback);
    }

    /**
     * Rules: fromUserId must be non-blank and at most 32 characters, with the length counted
     * before trimming. The credential list must be non-empty, with no null or blank entries. The
     * list is copied, so later changes to the caller's list do not alter the request.
     */
    public static Map buildMigrationRequest(String fromUserId,
                                            List platformCredentials) {
        if (fromUserId == null || fromUserId.trim().isEmpty()
                || fromUserId.length() > 32 || platformCredentials == null || platformCredentials.isEmpty()) {
            throw new IllegalArgumentException("Invalid migration request");
        }
        for (String credential : (List<String>) platformCredentials) {
            if (credential == null || credential.trim().isEmpty()) {
                throw new IllegalArgumentException("Invalid migration credential");
            }
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", fromUserId);
        params.put("platform", 1);
        params.put("platformCredentials", new ArrayList<String>(platformCredentials));
        return params;
    }

    /**
     * Each call starts its own thread, so requests run concurrently and callbacks can arrive out
     * of order. An exception from the post becomes the code -1 error JSON, so the callback always
     * receives a string. Non-200 responses pass through as their raw body. Exceptions thrown by
     * the callback are logged and not rethrown.
     */
    private static void runIAPRequestAsync(String tag, String path, Map<String, String> headersMap,
                                           String jsonBody, long timestamp, String nonce,
                                           IAPServiceMgr.StringCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String responseBody;
                try {
                    Gm3JavaSdkClient.ApiResponse res = Gm3JavaSdkClient.staticPost(path, jsonBody, nonce, String.valueOf(timestamp));
                    ToolsLogUtils.i(TAG, tag + " post statusCode=" + res.getStatusCode());
                    responseBody = res.getBody();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToolsLogUtils.e(TAG, tag + " onFailure ex=" + ex.getClass().getName() + ", message=" + ex.getMessage());
                    responseBody = buildErrorResponse(ex.getMessage());
                }
                // The request is still sent when there is no callback; only its result is
                // discarded.
                if (callback == null) {
                    ToolsLogUtils.e(TAG, tag + " callback is null");
                    return;
                }
                try {
                    callback.onResult(responseBody);
                } catch (Exception ex) {
                    ToolsLogUtils.e(TAG, tag + " callback failed. ex=" + ex.getClass().getName() + ", message=" + ex.getMessage());
                }
            }
        }).start();
    }

}

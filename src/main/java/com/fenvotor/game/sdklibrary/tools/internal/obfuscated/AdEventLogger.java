/*
 * Turns ad and config events into one-line logs that carry the request token's id, lifecycle,
 * revision and config hash, together with the ad format and ad unit. Every public method ends in
 * logEvent, which drops the line while logging is off. Event names get a prefix by kind (ad_,
 * show_, callback_, config_, rc_), so one grep finds a whole group. Several methods are aliases
 * that pass their arguments straight through.
 */
package com.fenvotor.game.sdklibrary.tools.internal.obfuscated;

import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ad.config.ParsedAdConfig;
import com.google.android.gms.ads.LoadAdError;

/**
 * Structured ad-config log: one line per event, "event=<name> desc=<text> <key=value,...>".
 * Off until setLogEnabled(true); the lines then go out through ToolsLogUtils under TAG.
 */
public final class AdEventLogger {
    private static final String TAG = "AdConfigLog";
    /**
     * Volatile, so a toggle made on one thread is seen by the threads that log, without locking.
     */
    private static volatile boolean mLogEnabled = false;

    private AdEventLogger() {
    }

    public static void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    public static boolean isEnabled() {
        return mLogEnabled;
    }

    public static void logEvent(String name, String desc, String detail) {
        // The caller has already built the strings, so this check only skips the output itself.
        if (!mLogEnabled) {
            return;
        }
        ToolsLogUtils.i(TAG, "event=" + name + " desc=" + desc + " " + detail);
    }

    public static void logStage(String name, String desc, String detail) {
        logEvent(name, desc, detail);
    }

    public static void logFlow(String step, String desc, String detail) {
        // Remote-config steps get an "rc_" prefix; for example, step "fetch" logs event=rc_fetch.
        logEvent("rc_" + step, desc, detail);
    }

    public static void logSdkInit(String detail) {
        logEvent("sdk_init", "SDK 初始化入口", detail);
    }

    public static void logConfigValue(String key, String source, String value) {
        logEvent("config_value", "读取远程配置值", "key=" + key + ",source=" + source + ",value=" + value);
    }

    /**
     * The stage names the event; for example, "loaded" gives event=ad_loaded. The current flag is
     * taken as passed in and is not checked against any holder here.
     */
    public static void logStage(String format, AdCallbackHolder.AdCallback callback, String adUnitId,
                                String stage, boolean current) {
        logEvent("ad_" + stage, "广告阶段", "format=" + format + "," + callbackFacts(callback)
                + ",ad_unit=" + adUnitId + ",current=" + current);
    }

    public static void logShowState(String format, AdCallbackHolder.AdCallback callback, String adUnitId,
                                    String state, boolean current) {
        logEvent("show_" + state, "广告展示状态", "format=" + format + "," + callbackFacts(callback)
                + ",ad_unit=" + adUnitId + ",current=" + current);
    }

    public static void logRequest(String format, AdCallbackHolder.AdCallback callback, String adUnitId,
                                  boolean last) {
        logEvent("ad_request", "发出广告请求", "format=" + format + "," + callbackFacts(callback)
                + ",ad_unit=" + adUnitId + ",last=" + last);
    }

    public static void logCallback(String format, AdCallbackHolder.AdCallback callback, String adUnitId,
                                   String stage, String status, int revision, String detail) {
        // The detail text is appended unchanged; the LoadAdError overloads first render the error
        // through errorText.
        logEvent("callback_" + stage, "广告回调", "format=" + format + "," + callbackFacts(callback)
                + ",ad_unit=" + adUnitId + ",status=" + status + ",revision=" + revision + ",detail=" + detail);
    }

    public static void logCallback(String format, AdCallbackHolder.AdCallback callback, String adUnitId,
                                   String stage, String status, int revision, LoadAdError error) {
        logCallback(format, callback, adUnitId, stage, status, revision, errorText(error));
    }

    public static void logLoaded(String format, AdCallbackHolder.AdCallback callback, String adUnitId,
                                 String stage, String status, int revision, String detail) {
        logCallback(format, callback, adUnitId, stage, status, revision, detail);
    }

    public static void logLoadFailed(String format, AdCallbackHolder.AdCallback callback, String adUnitId,
                                     String stage, String status, int revision, LoadAdError error) {
        logCallback(format, callback, adUnitId, stage, status, revision, errorText(error));
    }

    public static void logConfig(String format, String trigger, ParsedAdConfig config, String oldHash,
                                 String result, int revision) {
        // Checked before building the facts string, so a disabled logger does no string work for
        // config events.
        if (!mLogEnabled) {
            return;
        }
        // A null config is logged as config=null rather than failing on its fields.
        String facts = config == null ? "config=null" : "origin=" + config.origin + ",label=" + config.label
                + ",country=" + config.countryCode + ",status=" + config.status + ",hash=" + config.contentHash;
        // The result names the event; for example, result "applied" gives event=config_applied.
        logEvent("config_" + result, "广告配置决定", "format=" + format + ",trigger=" + trigger + "," + facts
                + ",old_hash=" + oldHash + ",revision=" + revision);
    }

    public static void logConfigDecision(String format, String trigger, ParsedAdConfig config, String oldHash,
                                         String result, int revision) {
        logConfig(format, trigger, config, oldHash, result, revision);
    }

    private static String callbackFacts(AdCallbackHolder.AdCallback callback) {
        // A null token still produces a line, marked callback=null, so events without a request
        // are not lost.
        return callback == null ? "callback=null"
                : "request=" + callback.requestId + ",lifecycle=" + callback.lifecycle + ",revision=" + callback.revision + ",config=" + callback.configHash;
    }

    private static String errorText(LoadAdError error) {
        // Gives "code:message"; for example, code 2 with message "x" gives "2:x". A null error
        // gives "null".
        return error == null ? "null" : error.getCode() + ":" + error.getMessage();
    }
}

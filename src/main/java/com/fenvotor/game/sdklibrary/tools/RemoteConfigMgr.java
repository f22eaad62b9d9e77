/*
 * Wraps the Firebase Remote Config singleton. Initialization applies settings and, optionally,
 * defaults. fetch waits on that initialization task, then fetches with a 12-hour cache and
 * activates the result, and each stage reports a result event to analytics and a flow log. A
 * static lifecycle counter is captured by every asynchronous callback and compared when the
 * callback runs, so results from before a later init or destroy are dropped. When defaults are
 * ready and after each successful activation, the ad module is asked to refresh its config; the
 * host listener is notified only after activation. Getters read the current instance and fall back
 * to fixed values when init never reached it.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.AdEventLogger;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.Map;

import org.json.JSONObject;

public class RemoteConfigMgr {
    private static final String TAG = "RemoteConfig";
    public static final String KEY_BANNER_ON_80 = "ads_banner_enable_8";
    public static final String KEY_FULL_ON_80 = "ads_full_enable_8";

    /**
     * Host listener, replaced by each init and cleared by destroy; it is only called after a
     * successful activation.
     */
    private static RemoteConfigListener mListener = null;
    /**
     * Assigned by init; the getters and track check it for null to detect that getInstance was
     * never reached.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig = null;
    /**
     * Completes once settings and optional defaults are applied, and fetch chains on it. It is
     * null before init and after destroy, and holds a failed task if init threw.
     */
    private static Task<Void> mInitialization = null;
    /**
     * Set true only after a successful activation; each init resets it to false.
     */
    private static boolean mIsRemoteConfigFetched = false;
    // 每次初始化或销毁都会递增；回调中与捕获的值比较，忽略旧生命周期的回调。
    private static long mLifecycle = 0L;
    /**
     * True from the start of fetch until the prerequisite, fetch or activate step ends the chain,
     * so overlapping fetch calls merge into the running one; init and destroy clear it.
     */
    private static boolean mFetching = false;
    /**
     * Counts fetch starts for the flow log only; callbacks are filtered by lifecycle, not by this
     * value.
     */
    private static long mFetchSequence = 0L;

    /**
     * A defaults resource of -1 means no defaults resource is applied.
     */
    public static void init(Context context) {
        initWithDefaults(context, -1);
    }

    public static void initWithDefaults(Context context, int defaultsResource) {
        initWithListener(context, defaultsResource, null);
    }

    /**
     * May be called again. Each call bumps the lifecycle and replaces the listener. Example: the
     * first init takes lifecycle 1 and a second init takes 2, so the first init's completion
     * listener sees 1 != 2 and returns.
     */
    public static void initWithListener(Context context,
                                        int defaultsResource,
                                        RemoteConfigListener callback) {
        final long lifecycle = ++mLifecycle;
        mFetching = false;
        mIsRemoteConfigFetched = false;
        mListener = callback;
        // Start time for the elapsed_ms value in the result event.
        final long startedAtMs = SystemClock.elapsedRealtime();

        flow("rc_init_start", "开始初始化远程配置",
                "defaults_res=" + defaultsResource
                        + ",has_host_listener=" + (callback != null));
        try {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            Task<Void> settings = mFirebaseRemoteConfig.setConfigSettingsAsync(
                    new FirebaseRemoteConfigSettings.Builder().build());
            // defaultsResource 为 -1 时不设置默认值资源
            Task<Void> initialization = defaultsResource == -1
                    ? settings
                    : Tasks.whenAll(settings,
                    mFirebaseRemoteConfig.setDefaultsAsync(defaultsResource));
            mInitialization = initialization;

            // Success only means local settings and defaults are ready, so the ads module first
            // refreshes from defaults before any remote fetch. A failed init is reported and
            // leaves mInitialization failed, so later fetches fail at their prerequisite.
            initialization.addOnCompleteListener(task -> {
                if (lifecycle != mLifecycle) {
                    flow("rc_callback_ignored", "忽略旧生命周期的远程配置回调",
                            "callback_lifecycle=" + lifecycle);
                    return;
                }
                flow("rc_init_ready", "远程配置默认值及设置初始化结束",
                        "success=" + task.isSuccessful());
                if (!task.isSuccessful()) {
                    track("Remote_Config_Init", false, startedAtMs,
                            task.getException(), null);
                    return;
                }
                flow("rc_notify_ads", "默认配置就绪，通知广告模块",
                        "trigger=defaults_ready");
                AdmobAdMgr.refreshAdConfig("defaults_ready");
            });
        } catch (Exception exception) {
            // A failed task lets a later fetch end with this exception instead of waiting.
            mInitialization = Tasks.forException(exception);
            track("Remote_Config_Init", false, startedAtMs, exception, null);
        }
    }

    /**
     * Can be called from any thread and any number of times; while one fetch-and-activate chain is
     * running, further calls return without starting another.
     */
    public static void fetch() {
        // 所有拉取状态都在主线程上修改
        onMain(() -> {
            if (mFetching) {
                flow("rc_fetch_coalesced", "复用正在进行的配置拉取", "");
                ToolsLogUtils.i(TAG, "event=fetch_coalesced");
                return;
            }

            // Captured so the prerequisite, fetch and activate callbacks can each detect an init
            // or destroy that happened in the meantime.
            final long lifecycle = mLifecycle;
            final long startedAtMs = SystemClock.elapsedRealtime();
            mFetching = true;
            mFetchSequence++;
            flow("rc_fetch_wait_init", "等待远程配置本地初始化后拉取",
                    "init_exists=" + (mInitialization != null)
                            + ",init_complete="
                            + (mInitialization != null && mInitialization.isComplete()));
            Task<Void> prerequisite = mInitialization;
            if (prerequisite == null) {
                // 未初始化时以失败结束本次拉取
                prerequisite = Tasks.forException(
                        new IllegalStateException("RemoteConfig not initialized"));
            }

            // Runs at once if initialization already completed, otherwise when it completes; a
            // missing or failed init clears mFetching so a later fetch can try again.
            prerequisite.addOnCompleteListener(prerequisiteTask -> {
                if (lifecycle != mLifecycle) {
                    flow("rc_callback_ignored", "忽略旧生命周期的远程配置回调",
                            "callback_lifecycle=" + lifecycle);
                    return;
                }
                if (!prerequisiteTask.isSuccessful()) {
                    mFetching = false;
                    track("Remote_Config_Fetch", false, startedAtMs,
                            prerequisiteTask.getException(), null);
                    return;
                }

                try {
                    flow("rc_fetch_start", "开始拉取远程配置", "cache_seconds=43200");
                    // Minimum fetch interval of 12 * 60 * 60 = 43200 seconds; within that window
                    // Firebase may answer from its cached fetch instead of the network.
                    mFirebaseRemoteConfig.fetch(12 * 60 * 60)
                            .addOnCompleteListener(task -> {
                                if (lifecycle != mLifecycle) {
                                    flow("rc_callback_ignored", "忽略旧生命周期的远程配置回调",
                                            "callback_lifecycle=" + lifecycle);
                                    return;
                                }
                                track("Remote_Config_Fetch", task.isSuccessful(),
                                        startedAtMs, task.getException(), null);
                                if (!task.isSuccessful()) {
                                    mFetching = false;
                                    return;
                                }
                                // Fetched values are not visible to the getters until activated,
                                // and mFetching stays true until activation finishes.
                                activateFetched(lifecycle);
                            });
                } catch (Exception exception) {
                    mFetching = false;
                    track("Remote_Config_Fetch", false, startedAtMs,
                            exception, null);
                }
            });
        });
    }

    /**
     * Second half of the fetch chain, called only from a successful fetch callback with that
     * fetch's lifecycle. It clears mFetching when activation ends and reports whether new values
     * took effect.
     */
    private static void activateFetched(long lifecycle) {
        final long startedAtMs = SystemClock.elapsedRealtime();
        flow("rc_activate_start", "开始激活已拉取的远程配置", "");
        try {
            mFirebaseRemoteConfig.activate()
                    .addOnCompleteListener(task -> {
                        if (lifecycle != mLifecycle) {
                            flow("rc_callback_ignored", "忽略旧生命周期的远程配置回调",
                                    "callback_lifecycle=" + lifecycle);
                            return;
                        }
                        mFetching = false;
                        track("Remote_Config_Activate", task.isSuccessful(),
                                startedAtMs, task.getException(),
                                task.isSuccessful() ? task.getResult() : null);
                        if (!task.isSuccessful()) {
                            return;
                        }
                        mIsRemoteConfigFetched = true;
                        flow("rc_notify_ads", "远程配置激活成功，通知广告模块",
                                "trigger=remote_activated");
                        AdmobAdMgr.refreshAdConfig("remote_activated");
                        // Checked again because the ad refresh above runs in between; if that led
                        // to an init or destroy, the listener from the old lifecycle is not
                        // called.
                        if (lifecycle != mLifecycle) {
                            flow("rc_callback_ignored", "忽略旧生命周期的远程配置回调",
                                    "callback_lifecycle=" + lifecycle);
                            return;
                        }
                        // Copied to a local so that the null check and the call use the same
                        // listener; a RuntimeException from the host is logged and does not escape
                        // the completion callback.
                        RemoteConfigListener listener = mListener;
                        if (listener != null) {
                            try {
                                flow("rc_notify_host", "开始通知宿主配置已激活", "");
                                listener.onFetchSuccessCallback();
                                flow("rc_host_notified", "宿主配置回调已返回", "");
                            } catch (RuntimeException exception) {
                                flow("rc_host_listener_error", "宿主配置回调发生异常",
                                        "error=" + exception);
                                ToolsLogUtils.e(TAG,
                                        "Host RemoteConfig listener failed: "
                                                + exception.getMessage());
                            }
                        }
                    });
        } catch (Exception exception) {
            mFetching = false;
            track("Remote_Config_Activate", false, startedAtMs, exception, null);
        }
    }

    /**
     * Builds the analytics bundle for one stage. Example: a fetch that started 350 ms earlier and
     * failed with a 250-character message sends result=failure, elapsed_ms=350, error_type and the
     * first 100 characters of the message. activated_new is added only for activation.
     */
    private static void track(String eventName,
                              boolean success,
                              long startedAtMs,
                              Throwable error,
                              Boolean activatedNew) {
        Bundle params = new Bundle();
        params.putString("result", success ? "success" : "failure");
        params.putLong("elapsed_ms",
                SystemClock.elapsedRealtime() - startedAtMs);
        if (activatedNew != null) {
            params.putInt("activated_new", activatedNew ? 1 : 0);
        }
        if (error != null) {
            params.putString("error_type", error.getClass().getSimpleName());
            // String.valueOf turns a null message into "null", so substring never sees null.
            String message = String.valueOf(error.getMessage());
            params.putString("error_message",
                    message.substring(0, Math.min(100, message.length())));
        }
        // Fetch info comes from the instance, so it is left out if getInstance was never reached.
        if (mFirebaseRemoteConfig != null) {
            params.putLong("last_fetch_time",
                    mFirebaseRemoteConfig.getInfo().getFetchTimeMillis());
            params.putInt("last_fetch_status",
                    mFirebaseRemoteConfig.getInfo().getLastFetchStatus());
        }
        FirebaseAnalyticsMgr.trackBundleEvent(eventName, params, true);
        ToolsLogUtils.i(TAG, "event=" + eventName + " " + params);
        // Maps the event name to a stage label; any name other than the fetch or activate event is
        // labeled init.
        String stage = "Remote_Config_Fetch".equals(eventName) ? "fetch"
                : "Remote_Config_Activate".equals(eventName)
                ? "activate" : "init";
        flow("rc_" + stage + "_result", "远程配置阶段结束",
                "stage=" + stage + ",result=" + params
                        + ",error=" + (error == null ? "none" : error));
    }

    /**
     * On the main thread the task runs inline, so it starts before fetch returns; from other
     * threads it is posted and runs later.
     */
    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    // 记录流程步骤，并附带当前生命周期与拉取状态
    private static void flow(String step,
                             String description,
                             String facts) {
        AdEventLogger.logFlow(step, description,
                "rc_lifecycle=" + mLifecycle
                        + ",fetch_id=" + mFetchSequence
                        + ",fetching=" + mFetching
                        + "," + facts);
    }

    /**
     * Returns null before init, unlike the scalar getters, which return a neutral value.
     */
    public static Map<String, FirebaseRemoteConfigValue> getAll() {
        if (mFirebaseRemoteConfig != null) {
            return mFirebaseRemoteConfig.getAll();
        } else {
            return null;
        }
    }

    public static boolean getBoolean(String key) {
        if (mFirebaseRemoteConfig != null) {
            return mFirebaseRemoteConfig.getBoolean(key);
        } else {
            return false;
        }
    }

    public static double getDouble(String key) {
        if (mFirebaseRemoteConfig != null) {
            return mFirebaseRemoteConfig.getDouble(key);
        } else {
            return 0;
        }
    }

    /**
     * Returns null both before init and when the stored string is not a valid JSON object, so
     * callers cannot tell these two cases apart.
     */
    public static JSONObject getJSON(String key) {
        if (mFirebaseRemoteConfig != null) {
            String value = mFirebaseRemoteConfig.getString(key);
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(value);
                ToolsLogUtils.i(TAG, "getJSON jsonObject=" + jsonObject);
                return jsonObject;
            } catch (Exception ex) {
                ex.printStackTrace();
                ToolsLogUtils.e(TAG,
                        "getJSON config json parse fail. ex=" + ex.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    public static long getLong(String key) {
        if (mFirebaseRemoteConfig != null) {
            // Logs the raw string value before getLong converts it.
            ToolsLogUtils.i(TAG, key + ": "
                    + mFirebaseRemoteConfig.getString(key));
            return mFirebaseRemoteConfig.getLong(key);
        } else {
            return 0;
        }
    }

    /**
     * Returns "remote" for fetched and activated values and "default" for values from setDefaults.
     * Any other source, or no instance, gives "static".
     */
    public static String getSource(String key) {
        if (mFirebaseRemoteConfig == null) {
            return "static";
        }
        int source = mFirebaseRemoteConfig.getValue(key).getSource();
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
            return "remote";
        }
        if (source == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT) {
            return "default";
        }
        return "static";
    }

    public static String getString(String key) {
        if (mFirebaseRemoteConfig != null) {
            return mFirebaseRemoteConfig.getString(key);
        } else {
            return "";
        }
    }

    /**
     * Bumps the lifecycle so every pending init, fetch and activate callback returns without
     * acting. The instance itself stays set, so the getters keep returning its current values.
     */
    public static void destroy() {
        flow("rc_destroy", "销毁远程配置监听器", "");
        mLifecycle++;
        mFetching = false;
        mInitialization = null;
        mListener = null;
    }
}

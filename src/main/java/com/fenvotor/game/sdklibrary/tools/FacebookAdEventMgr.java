/*
 * Adds up USD ad revenue in SharedPreferences and counts local days since the app's first install.
 * When the running total passes a fixed or remote-configured threshold inside that event's day
 * window, it logs that milestone once to the Facebook app events logger and then to Firebase.
 * Every public entry point except setDebugMode only queues a task on one single-thread worker, so
 * the static fields are read and written in queue order. A generation counter, bumped by init and
 * destroy, makes queued tasks from an earlier generation skip. Facebook SDK setup can be deferred
 * until initFacebookSdk; revenue still accumulates meanwhile, and the first dispatch after the
 * logger exists catches up on eligible events.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class FacebookAdEventMgr {
    private static final String TAG = "FacebookAdEventMgr";

    /**
     * Remote config keys for the day-7 and day-1 high thresholds, in USD;
     * getRemoteHighThresholdUsd reads them on every dispatch.
     */
    private static final String DEFAULT_DAY7_HIGH_THRESHOLD_REMOTE_CONFIG_KEY =
            "facebook_ltv_d7_high_threshold_usd";
    private static final String DEFAULT_DAY1_HIGH_THRESHOLD_REMOTE_CONFIG_KEY =
            "facebook_ltv_d1_high_threshold_usd";

    /**
     * Conversion factor between USD and micros, so 1.5 USD is 1_500_000 micros.
     */
    private static final long MICROS_PER_USD = 1_000_000L;

    private static final String CURRENCY_USD = "USD";

    /**
     * Caller-supplied settings; init copies them, so later changes to the caller's object do not
     * affect the running manager. When debugMode is true, debugAdRevenue (in USD) replaces the
     * value of every paid event.
     */
    public static class FacebookAdEventConfig {
        public boolean enabled = false;
        public boolean deferFacebookSdkInitialization = false;
        public boolean debugMode = false;
        public double debugAdRevenue = 0.0d;
    }

    /**
     * Holding this lock while reading or bumping GENERATION and submitting the task keeps queue
     * order equal to generation order. Without it, a paid event could read the new generation but
     * be queued before the init that created it, and then run with no preferences loaded.
     */
    private static final Object ENQUEUE_LOCK = new Object();
    /**
     * init and destroy increment this counter; other tasks capture the current value. A task whose
     * captured value no longer matches when it runs is skipped.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * The single worker thread runs every state change one at a time, so the static fields below
     * need no further locking.
     */
    private static final ExecutorService WORKER = newBackgroundExecutor();

    private static Context mApplicationContext = null;
    private static SharedPreferences mPreferences = null;
    private static AppEventsLogger mFacebookLogger = null;
    private static FacebookAdEventConfig mConfig = new FacebookAdEventConfig();

    @Keep
    public static ExecutorService newBackgroundExecutor() {
        // Named non-daemon thread; the name identifies the worker in thread dumps and logs.
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Tools-FacebookAdEvent");
            thread.setDaemon(false);
            return thread;
        });
    }

    /**
     * 初始化 Facebook 广告事件。
     * 这里只缓存运行参数，不在调用线程触发 Facebook SDK 初始化。
     */
    public static void init(Activity activity, FacebookAdEventConfig newConfig) {
        // A null config yields defaults with enabled false, so init then leaves the feature off.
        FacebookAdEventConfig config = copyConfig(newConfig);
        Context applicationContext =
                activity != null ? activity.getApplicationContext() : null;
        // Falls back to the activity itself if it has no application context; a null activity
        // leaves target null, and the background init logs a failure.
        if (applicationContext == null) {
            applicationContext = activity;
        }

        Context target = applicationContext;
        synchronized (ENQUEUE_LOCK) {
            // A new generation makes queued paid events and facebook-init tasks from before this
            // call skip when they reach the worker.
            long generation = GENERATION.incrementAndGet();
            executeInBackground(generation, "init", () ->
                initInBackground(generation, target, config)
            );
        }
    }

    public static void destroy() {
        synchronized (ENQUEUE_LOCK) {
            // Bumping the generation drops all pending tasks; resetState then clears the in-memory
            // state on the worker, after anything already running finishes.
            long generation = GENERATION.incrementAndGet();
            executeInBackground(generation, "destroy", FacebookAdEventMgr::resetState);
        }
    }

    public static void initFacebookSdk() {
        synchronized (ENQUEUE_LOCK) {
            // Uses the current generation without bumping it, so this request is dropped if an
            // init or destroy is queued before it runs. It is only needed when
            // deferFacebookSdkInitialization was set.
            long generation = GENERATION.get();
            executeInBackground(generation, "facebook-init", () ->
                initializeFacebookSdkInBackground(generation)
            );
        }
    }

    /**
     * 接收广告收益，并异步完成本地状态写入。
     */
    public static void onPaidEvent(long valueMicros,
                                   String currencyCode,
                                   long eventTimeMillis) {
        // Arguments are captured now and handled later in queue order, after any init queued
        // before this call.
        synchronized (ENQUEUE_LOCK) {
            long generation = GENERATION.get();
            executeInBackground(generation, "paid-event", () ->
                handlePaidEvent(generation, valueMicros, currencyCode, eventTimeMillis)
            );
        }
    }

    /**
     * Runs on the worker: clears previous state, loads preferences and the install day, then
     * creates the logger unless that is deferred.
     */
    private static void initInBackground(long generation,
                                         Context applicationContext,
                                         FacebookAdEventConfig config) {
        // Clearing first drops any earlier logger, so a repeated init builds a fresh one for the
        // new context.
        resetState();
        mConfig = config;
        ToolsLogUtils.i(TAG,
                "init enabled=" + mConfig.enabled
                        + ", deferFacebookSdkInitialization=" + mConfig.deferFacebookSdkInitialization
                        + ", debugMode=" + mConfig.debugMode
                        + ", debugAdRevenue=" + mConfig.debugAdRevenue
        );

        // Returning here leaves mConfig disabled and mPreferences null, so later paid events are
        // skipped at their first check.
        if (!mConfig.enabled) {
            ToolsLogUtils.i(TAG, "init disabled");
            return;
        }
        if (applicationContext == null) {
            ToolsLogUtils.e(TAG, "init fail, target is null");
            return;
        }
        // Both fields must be set before initInstallDay, which reads them. On failure mPreferences
        // stays set but no install day is stored, so paid events later stop at the day-number
        // check.
        mApplicationContext = applicationContext;
        mPreferences =
                applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (!initInstallDay()) {
            ToolsLogUtils.e(TAG, "init fail, install day unavailable");
            return;
        }

        // Checked again after the package manager call and the synchronous commit, because an init
        // or destroy may have been queued meanwhile.
        if (GENERATION.get() != generation) {
            ToolsLogUtils.d(TAG, "init skipped, generation expired");
            return;
        }
        // When deferred, the logger stays null until initFacebookSdk runs; dispatch returns early
        // until then, so nothing is claimed.
        if (mConfig.deferFacebookSdkInitialization) {
            ToolsLogUtils.i(TAG, "Facebook SDK initialization deferred");
            return;
        }

        initializeFacebookSdkInBackground(generation);
    }

    /*
     ==========================================
     本地收益持久化
     ==========================================
     */

    private static final String PREF_NAME = "FacebookAdEventPrefsFile";

    /**
     * Lifetime total of counted revenue in micros; resetState does not clear preferences, so the
     * total survives destroy, re-init and restarts.
     */
    private static final String KEY_REVENUE_MICROS = "revenue_micros";

    /**
     * String set of event names already claimed, which keeps an event from being logged twice,
     * across sessions too.
     */
    private static final String KEY_CLAIMED_EVENTS = "claimed_events";

    /**
     * Milliseconds in a UTC day, used to turn a UTC midnight into an epoch day number.
     */
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    /**
     * The install day and the zone it was computed in are stored together; day numbers are always
     * computed in the stored zone, so a later change of device zone does not move day 0.
     */
    private static final String KEY_INSTALL_DAY = "install_day";

    private static final String KEY_INSTALL_TIME_ZONE = "install_time_zone";

    /**
     * Per-event id key; the id is kept after a rollback, so a retried event reuses the same
     * event_id.
     */
    private static final String KEY_EVENT_ID_PREFIX = "event_id_";

    /**
     * Returns true when both install keys exist; otherwise it derives them from the package's
     * first install time in the current default zone.
     */
    private static boolean initInstallDay() {
        // If only one of the two keys exists, both are computed again and overwritten.
        if (mPreferences.contains(KEY_INSTALL_DAY)
                && mPreferences.contains(KEY_INSTALL_TIME_ZONE)) {
            ToolsLogUtils.i(TAG, "Install day loaded, installDay="
                    + mPreferences.getLong(KEY_INSTALL_DAY, Long.MIN_VALUE)
                    + ", timeZone="
                    + mPreferences.getString(KEY_INSTALL_TIME_ZONE, "")
            );
            return true;
        }

        try {
            PackageInfo packageInfo = mApplicationContext.getPackageManager().getPackageInfo(
                    mApplicationContext.getPackageName(), 0);
            long firstInstallTimeMillis = packageInfo.firstInstallTime;
            // A non-positive install time is treated as unavailable, and init stops.
            if (firstInstallTimeMillis <= 0L) {
                ToolsLogUtils.e(TAG, "Invalid first install time");
                return false;
            }

            String timeZoneId = TimeZone.getDefault().getID();
            long installDay =
                    getLocalDay(firstInstallTimeMillis, TimeZone.getTimeZone(timeZoneId));
            // commit is synchronous, so a failed write is detected here and init aborts.
            boolean saved = mPreferences.edit()
                    .putLong(KEY_INSTALL_DAY, installDay)
                    .putString(KEY_INSTALL_TIME_ZONE, timeZoneId)
                    .commit();
            if (!saved) {
                ToolsLogUtils.e(TAG, "Save install day fail");
                return false;
            }

            ToolsLogUtils.i(TAG, "Install day saved, firstInstallTime="
                    + firstInstallTimeMillis
                    + ", installDay=" + installDay
                    + ", timeZone=" + timeZoneId
            );
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToolsLogUtils.e(TAG, "Init install day fail, err=" + e.getMessage());
            return false;
        }
    }

    /*
     ==========================================
     Facebook 广告事件
     ==========================================
     */

    private static final long[] FIXED_EVENT_THRESHOLD_MICROS = {
            30_000L,      // ltv_d0_003
            50_000L,      // ltv_d0_005
            100_000L,     // ltv_d0_010
            500_000L,     // ltv_d1_050
            1_000_000L,   // ltv_d3_100
            1_500_000L,   // ltv_d3_150
            2_000_000L    // ltv_d7_200
    };

    /**
     * Parallel to the threshold array above and to the deadline array below: index i in all three
     * describes one event, so lengths and order must match. For example, index 3 is 500_000 micros
     * (0.50 USD), ltv_d1_050, deadline day 1.
     */
    private static final String[] FIXED_EVENT_NAMES = {
            "ltv_d0_003",
            "ltv_d0_005",
            "ltv_d0_010",
            "ltv_d1_050",
            "ltv_d3_100",
            "ltv_d3_150",
            "ltv_d7_200"
    };

    /**
     * Last day number on which each event can still fire; day 0 is the local install date.
     */
    private static final int[] FIXED_EVENT_DEADLINE_DAYS = {
            0, // ltv_d0_003
            0, // ltv_d0_005
            0, // ltv_d0_010
            1, // ltv_d1_050
            3, // ltv_d3_100
            3, // ltv_d3_150
            7  // ltv_d7_200
    };

    // 构造 Facebook 事件 Bundle
    private static Bundle buildFacebookBundle(String eventId,
                                              double thresholdUsd,
                                              int dayNumber) {
        // The cumulative revenue is not in this bundle; logEvent passes it to the logger as the
        // value to sum.
        Bundle params = new Bundle();
        params.putString("event_id", eventId);
        params.putString("fb_currency", CURRENCY_USD);
        params.putDouble("threshold_usd", thresholdUsd);
        params.putInt("days_since_install", dayNumber);
        return params;
    }

    private static Bundle buildFirebaseBundle(String eventId,
                                              double cumulativeValueUsd,
                                              double thresholdUsd,
                                              int dayNumber) {
        // Unlike the Facebook bundle, this one also carries the cumulative USD value under
        // "value", next to the threshold that was crossed.
        Bundle params = new Bundle();
        params.putString("event_id", eventId);
        params.putString("currency", CURRENCY_USD);
        params.putDouble("value", cumulativeValueUsd);
        params.putDouble("threshold_usd", thresholdUsd);
        params.putInt("days_since_install", dayNumber);
        return params;
    }

    /**
     * Gives the threshold reported with an event. High events convert the same USD values used
     * when choosing eligibility, and unknown names give 0.
     */
    private static long getEventThresholdMicros(String eventName,
                                                double day1HighThresholdUsd,
                                                double day7HighThresholdUsd) {
        //遍历固定名字列表
        for (int i = 0; i < FIXED_EVENT_NAMES.length; i++) {
            if (FIXED_EVENT_NAMES[i].equals(eventName)) {
                return FIXED_EVENT_THRESHOLD_MICROS[i];
            }
        }

        if ("ltv_d1_high".equals(eventName)) {
            return usdToMicros(day1HighThresholdUsd);
        }

        if ("ltv_d7_high".equals(eventName)) {
            return usdToMicros(day7HighThresholdUsd);
        }

        return 0L;
    }

    /**
     * Only positive USD amounts count; the currency match ignores case, and a null currency fails
     * it.
     */
    public static boolean isTrackableRevenue(long valueMicros, String currencyCode) {
        return valueMicros > 0L && CURRENCY_USD.equalsIgnoreCase(currencyCode);
    }

    /**
     * 返回指定时区下该时间所在本地日期对应的纪元天数。
     */
    public static long getLocalDay(long timeMillis, TimeZone timeZone) {
        // Reads the calendar date of the instant in the given zone, rebuilds that date at UTC
        // midnight and divides by a day. For example, timeMillis 3_600_000 in a UTC-05:00 zone
        // falls on the day before the epoch date, so the result is -1.
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timeMillis);

        Calendar dayStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds and other fields, so the UTC midnight is an exact
        // multiple of MILLIS_PER_DAY and the division is exact, even for negative values.
        dayStart.clear();
        dayStart.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0
        );
        return dayStart.getTimeInMillis() / MILLIS_PER_DAY;
    }

    public static List<String> getEligibleEventNames(long cumulativeValueMicros,
                                                     int dayNumber,
                                                     FacebookAdEventConfig config,
                                                     double day1HighThresholdUsd,
                                                     double day7HighThresholdUsd,
                                                     Set<String> claimedEvents) {
        // Only day numbers 0 through 7 can qualify, matching the largest deadline. Names come back
        // in fixed-table order, then ltv_d1_high, then ltv_d7_high.
        if (config == null || !config.enabled || cumulativeValueMicros <= 0L ||
                dayNumber < 0 || dayNumber > 7) {
            return Collections.emptyList();
        }

        // A null claim set counts as empty. Example: 600_000 micros on day 1 with no claims gives
        // ltv_d1_050 only; the day-0 events are past their deadline, and ltv_d3_100 needs
        // 1_000_000.
        Set<String> claims = claimedEvents != null ? claimedEvents : Collections.emptySet();
        List<String> eventNames = new ArrayList<>();
        for (int i = 0; i < FIXED_EVENT_NAMES.length; i++) {
            if (dayNumber <= FIXED_EVENT_DEADLINE_DAYS[i] &&
                cumulativeValueMicros >= FIXED_EVENT_THRESHOLD_MICROS[i] &&
                !claims.contains(FIXED_EVENT_NAMES[i])) {
                eventNames.add(FIXED_EVENT_NAMES[i]);
            }
        }

        // A high threshold of 0 or an invalid one converts to -1, which addHighEvent rejects.
        addHighEvent(eventNames, claims, "ltv_d1_high",
                dayNumber, 1, cumulativeValueMicros, usdToMicros(day1HighThresholdUsd));
        addHighEvent(eventNames, claims, "ltv_d7_high",
                dayNumber, 7, cumulativeValueMicros, usdToMicros(day7HighThresholdUsd));
        return eventNames;
    }

    // 添加高阈值事件
    private static void addHighEvent(List<String> eventNames,
                                     Set<String> claimedEvents,
                                     String eventName,
                                     int dayNumber,
                                     int deadlineDay,
                                     long cumulativeValueMicros,
                                     long thresholdMicros) {
        // A non-positive threshold turns the event off, which is how a remote value of 0 disables
        // it.
        if (thresholdMicros > 0L &&
                dayNumber <= deadlineDay &&
                cumulativeValueMicros >= thresholdMicros &&
                !claimedEvents.contains(eventName)) {
            eventNames.add(eventName);
        }
    }

    /** USD 转换为微美元 */
    public static long usdToMicros(double usd) {
        // Returns -1 for NaN, infinity, zero, negative values, or amounts whose micros would
        // overflow a long. For example, 1.25 gives 1_250_000.
        if (!Double.isFinite(usd) || usd <= 0d || usd > Long.MAX_VALUE / (double) MICROS_PER_USD) {
            return -1L;
        }
        long micros = Math.round(usd * MICROS_PER_USD);
        // Tiny amounts that round to 0 micros, such as 0.0000004 USD, also give -1.
        return micros > 0L ? micros : -1L;
    }

    /** 微美元转换为USD */
    private static double microsToUsd(long micros) {
        return micros / (double) MICROS_PER_USD;
    }

    private static void executeInBackground(long generation,
                                            String operation,
                                            Runnable task) {
        WORKER.execute(() -> {
            // The generation is compared when the task runs, not when it is queued; tasks
            // invalidated while waiting log and return.
            if (GENERATION.get() != generation) {
                ToolsLogUtils.d(TAG, operation + " skipped, generation expired");
                return;
            }
            // Exceptions are caught and logged, so one failed task does not stop the later tasks
            // on the worker.
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
                ToolsLogUtils.e(TAG, operation + " fail, err=" + e.getMessage());
            }
        });
    }

    private static void handlePaidEvent(long generation,
                                        long valueMicros,
                                        String currencyCode,
                                        long eventTimeMillis) {
        // Reads the config once on the worker thread, where it is set.
        FacebookAdEventConfig config = mConfig;
        if (!config.enabled) {
            ToolsLogUtils.d(TAG, "onPaidEvent skipped, feature disabled");
            return;
        }
        if (mPreferences == null) {
            ToolsLogUtils.w(TAG, "onPaidEvent skipped, manager not initialized");
            return;
        }
        long effectiveValueMicros = valueMicros;
        // The cast truncates toward zero; the currency still comes from the real event and must be
        // USD.
        if (config.debugMode) {
            effectiveValueMicros = (long) (config.debugAdRevenue * MICROS_PER_USD);
            ToolsLogUtils.e(TAG,
                    "onPaidEvent debug revenueMicros=" + effectiveValueMicros);
        }
        if (!isTrackableRevenue(effectiveValueMicros, currencyCode)) {
            ToolsLogUtils.w(TAG, "onPaidEvent skipped, invalid revenueMicros="
                    + effectiveValueMicros + ", currencyCode=" + currencyCode);
            return;
        }

        // The day comes from the event's own timestamp. Revenue earned before the install day or
        // after day 7 is never added to the total.
        int dayNumber = getCurrentDayNumber(eventTimeMillis);
        if (dayNumber < 0 || dayNumber > 7) {
            ToolsLogUtils.w(TAG, "Skip paid event, dayNumber=" + dayNumber);
            return;
        }

        long previousMicros = mPreferences.getLong(KEY_REVENUE_MICROS, 0L);
        // The stored total is never negative, since only positive values are added, so this check
        // keeps the sum within a long.
        if (effectiveValueMicros > Long.MAX_VALUE - previousMicros) {
            ToolsLogUtils.e(TAG, "Skip paid event, revenue overflow");
            return;
        }

        long cumulativeValueMicros = previousMicros + effectiveValueMicros;
        // apply updates the in-memory copy at once, so the next event's read sees this total even
        // before the disk write ends.
        mPreferences.edit()
                .putLong(KEY_REVENUE_MICROS, cumulativeValueMicros)
                .apply();
        ToolsLogUtils.i(TAG, "Revenue accumulated, previousMicros=" + previousMicros
                + ", currentMicros=" + cumulativeValueMicros
                + ", dayNumber=" + dayNumber);

        // The revenue stays stored even when the generation has changed; only the dispatch is
        // skipped.
        if (GENERATION.get() == generation) {
            // Passing the event time keeps the dispatch's day number equal to the one just
            // checked.
            dispatchEligibleEvents(eventTimeMillis);
        }
    }

    /**
     * 针对符合条件，但是没有上报的事件，进行上报
     */
    private static void dispatchEligibleEvents(long nowTimeMillis) {
        // The logger is null while SDK setup is deferred or failed; nothing is claimed then, so a
        // later dispatch can still log these events.
        if (mFacebookLogger == null || mPreferences == null) {
            ToolsLogUtils.d(TAG, "dispatchEligibleEvents skipped, logger or preferences is null");
            return;
        }

        int dayNumber = getCurrentDayNumber(nowTimeMillis);
        if (dayNumber < 0 || dayNumber > 7) {
            return;
        }

        // Eligibility uses the stored total, not just the latest event's value.
        long cumulativeRevenueMicros = mPreferences.getLong(KEY_REVENUE_MICROS, 0L);
        // Remote thresholds are read on each dispatch, and the same values drive eligibility and
        // the threshold_usd parameter.
        double previewDay1HighThresholdUsd =
                getRemoteHighThresholdUsd(DEFAULT_DAY1_HIGH_THRESHOLD_REMOTE_CONFIG_KEY);
        double previewDay7HighThresholdUsd =
                getRemoteHighThresholdUsd(DEFAULT_DAY7_HIGH_THRESHOLD_REMOTE_CONFIG_KEY);
        Set<String> claimedEvents = getClaimedEvents();
        List<String> eventNames = getEligibleEventNames(cumulativeRevenueMicros, dayNumber,
                mConfig,
                previewDay1HighThresholdUsd,
                previewDay7HighThresholdUsd,
                claimedEvents);
        ToolsLogUtils.i(TAG,
                "dispatchEligibleEvents dayNumber=" + dayNumber
                        + ", cumulativeRevenueMicros=" + cumulativeRevenueMicros
                        + ", day1HighThresholdUsd=" + previewDay1HighThresholdUsd
                        + ", day7HighThresholdUsd=" + previewDay7HighThresholdUsd
                        + ", eventNames=" + eventNames
        );
        // logEvent checks claims again for each name, so a repeated name cannot be logged twice.
        for (String eventName : eventNames) {
            logEvent(eventName, cumulativeRevenueMicros,
                    getEventThresholdMicros(eventName,
                            previewDay1HighThresholdUsd,
                            previewDay7HighThresholdUsd),
                    dayNumber
            );
        }
    }

    /**
     * Claims first, then sends: the claim and the id are committed before the Facebook call, so a
     * crash after sending cannot resend. If Facebook throws, the claim is undone for a later
     * retry. A Firebase failure keeps the claim.
     */
    private static void logEvent(String eventName,
                                 long cumulativeValueMicros,
                                 long thresholdMicros,
                                 int dayNumber) {
        ToolsLogUtils.i(TAG, "logEvent eventName=" + eventName + ", cumulativeRevenueMicros=" + cumulativeValueMicros
                + ", thresholdMicros=" + thresholdMicros
                + ", dayNumber=" + dayNumber);
        // Read again from preferences so the check matches the latest committed claims.
        Set<String> claimedEvents = getClaimedEvents();
        if (claimedEvents.contains(eventName)) {
            ToolsLogUtils.d(TAG, "logEvent skipped, event already claimed, eventName=" + eventName);
            return;
        }

        String eventIdKey = KEY_EVENT_ID_PREFIX + eventName;
        // Reuses an id stored by an earlier attempt whose claim was rolled back; otherwise it
        // makes a new random UUID.
        String eventId = mPreferences.getString(eventIdKey, "");
        if (eventId == null || eventId.isEmpty()) {
            eventId = UUID.randomUUID().toString();
        }

        // getClaimedEvents returns a copy, so adding to it and storing it does not modify the set
        // held by SharedPreferences.
        claimedEvents.add(eventName);
        boolean claimed = mPreferences.edit()
                .putStringSet(KEY_CLAIMED_EVENTS, claimedEvents)
                .putString(eventIdKey, eventId)
                .commit();
        if (!claimed) {
            ToolsLogUtils.e(TAG, "Claim Facebook event fail, eventName=" + eventName);
            return;
        }

        double valueUsd = microsToUsd(cumulativeValueMicros);
        double thresholdUsd = microsToUsd(thresholdMicros);
        try {
            Bundle facebookBundle = buildFacebookBundle(eventId, thresholdUsd, dayNumber);
            // The cumulative revenue in USD is the event's value to sum; the threshold goes in the
            // parameters.
            mFacebookLogger.logEvent(eventName, valueUsd, facebookBundle);
            ToolsLogUtils.i(TAG, "Facebook event logged, eventName=" + eventName
                    + ", eventId=" + eventId
                    + ", revenueUsd=" + valueUsd
                    + ", thresholdUsd=" + thresholdUsd
                    + ", day=" + dayNumber);
        } catch (Exception e) {
            e.printStackTrace();
            // The rollback reads the stored claims again and removes only this name, keeping any
            // other claims.
            Set<String> rollbackClaimedEvents =
                    removeClaimedEvent(getClaimedEvents(), eventName);
            boolean rollbackSaved = mPreferences.edit()
                    .putStringSet(KEY_CLAIMED_EVENTS, rollbackClaimedEvents)
                    .commit();
            if (!rollbackSaved) {
                ToolsLogUtils.e(TAG,
                        "Rollback Facebook event fail, eventName=" + eventName);
            }
            ToolsLogUtils.e(TAG, "Facebook event log fail, eventName=" + eventName
                    + ", err=" + e.getMessage());
            return;
        }

        // Firebase is sent only after Facebook logging succeeded, with the same event id.
        try {
            Bundle firebaseBundle = buildFirebaseBundle(
                    eventId, valueUsd, thresholdUsd, dayNumber);
            FirebaseAnalyticsMgr.trackBundleEvent(
                    eventName, firebaseBundle, true);
            ToolsLogUtils.i(TAG, "Firebase event submitted, eventName=" + eventName
                    + ", eventId=" + eventId
                    + ", bundle=" + firebaseBundle);
        } catch (Exception e) {
            e.printStackTrace();
            ToolsLogUtils.e(TAG, "Firebase event submit fail, eventName=" + eventName
                    + ", err=" + e.getMessage());
        }
    }

    private static Set<String> getClaimedEvents() {
        // SharedPreferences sets must not be changed in place, so callers always get a new
        // HashSet.
        Set<String> storedEvents =
                mPreferences.getStringSet(KEY_CLAIMED_EVENTS, Collections.emptySet());
        if (storedEvents == null) {
            return new HashSet<>();
        }
        return new HashSet<>(storedEvents);
    }

    @Keep
    public static Set<String> removeClaimedEvent(Set<String> claimedEvents,
                                                 String eventName) {
        // Returns a new set and leaves the input untouched; a null input gives an empty set.
        Set<String> updated;
        if (claimedEvents == null) {
            updated = new HashSet<>();
        } else {
            updated = new HashSet<>(claimedEvents);
        }
        updated.remove(eventName);
        return updated;
    }

    private static int getCurrentDayNumber(long nowTimeMillis) {
        // Day 0 is the local install date. Example: install day 100 with a current local day of
        // 103 gives 3.
        long installDay = mPreferences.getLong(KEY_INSTALL_DAY, Long.MIN_VALUE);
        String installTimeZone = mPreferences.getString(KEY_INSTALL_TIME_ZONE, "");
        // Missing install data gives -1, which callers treat as outside the window.
        if (installDay == Long.MIN_VALUE ||
                installTimeZone == null ||
                installTimeZone.isEmpty()) {
            return -1;
        }

        // Negative when the time is before the install date; callers reject it.
        long dayDistance =
                getLocalDay(nowTimeMillis, TimeZone.getTimeZone(installTimeZone)) - installDay;

        // Values outside the int range also map to -1 rather than wrapping in the cast.
        if (dayDistance < Integer.MIN_VALUE || dayDistance > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) dayDistance;
    }

    private static double getRemoteHighThresholdUsd(String configKey) {
        // Returns 0, meaning the high event is off, for a blank key, a failed read or an invalid
        // value.
        if (configKey == null || configKey.trim().isEmpty()) {
            ToolsLogUtils.w(TAG, "Ignore empty high threshold remote config key");
            return 0d;
        }

        String key = configKey.trim();
        double thresholdUsd;
        try {
            thresholdUsd = RemoteConfigMgr.getDouble(key);
        } catch (Exception e) {
            e.printStackTrace();
            ToolsLogUtils.e(TAG, "Read remote high threshold fail, key=" + key
                    + ", err=" + e.getMessage());
            return 0d;
        }

        // 0 passes through as an explicit off value. A negative or non-finite value, such as -1.5,
        // fails usdToMicros and also becomes 0.
        if (thresholdUsd == 0d || usdToMicros(thresholdUsd) > 0L) {
            return thresholdUsd;
        }

        ToolsLogUtils.w(TAG, "Ignore invalid remote high threshold, key=" + key
                + ", value=" + thresholdUsd);
        return 0d;
    }

    private static void initFacebookLogger() {
        ToolsLogUtils.i(TAG, "initFacebookLogger");
        try {
            // Initializes the SDK with the stored application context only if it is not
            // initialized yet.
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(mApplicationContext);
            }
            String appId = FacebookSdk.getApplicationId();
            String clientToken = FacebookSdk.getClientToken();
            // Without an app id and client token the logger stays null, so dispatch keeps skipping
            // and no event is claimed.
            if (appId == null || appId.isEmpty() ||
                clientToken == null || clientToken.isEmpty()) {
                ToolsLogUtils.e(TAG, "Facebook app id or client token is empty");
                return;
            }
            mFacebookLogger = AppEventsLogger.newLogger(mApplicationContext);
            ToolsLogUtils.i(TAG, "Facebook ad event init success");
        } catch (Exception e) {
            e.printStackTrace();
            ToolsLogUtils.e(TAG, "Facebook ad event init fail, err=" + e.getMessage());
        }
    }

    private static void initializeFacebookSdkInBackground(long generation) {
        if (GENERATION.get() != generation) {
            ToolsLogUtils.d(TAG, "Facebook SDK init skipped, generation expired");
            return;
        }
        // Requires an enabled config and loaded preferences, so a request that runs before a
        // successful init, or after destroy, does nothing.
        if (!mConfig.enabled || mPreferences == null) {
            ToolsLogUtils.w(TAG, "Facebook SDK init skipped, manager not initialized");
            return;
        }
        // Makes initFacebookSdk harmless after a non-deferred init already created the logger.
        if (mFacebookLogger != null) {
            ToolsLogUtils.d(TAG, "Facebook SDK init skipped, already initialized");
            return;
        }

        initFacebookLogger();
        // Dispatches with the current time to log events whose revenue piled up while setup was
        // deferred.
        if (GENERATION.get() == generation) {
            dispatchEligibleEvents(System.currentTimeMillis());
        }
    }

    /**
     * Runs directly on the caller's thread and is not queued; it turns the SDK debug flag and
     * app-event logging behavior on or off.
     */
    public static void setDebugMode(boolean enabled) {
        if (enabled) {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            return;
        }
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.removeLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    private static FacebookAdEventConfig copyConfig(FacebookAdEventConfig source) {
        // Field-by-field copy; a null source gives defaults with the feature disabled.
        FacebookAdEventConfig config = new FacebookAdEventConfig();
        if (source != null) {
            config.enabled = source.enabled;
            config.deferFacebookSdkInitialization =
                    source.deferFacebookSdkInitialization;
            config.debugMode = source.debugMode;
            config.debugAdRevenue = source.debugAdRevenue;
        }
        return config;
    }

    private static void resetState() {
        // Clears only in-memory state; the stored revenue, claims, event ids and install day stay
        // in preferences. The disabled config makes later paid events return early.
        mConfig = new FacebookAdEventConfig();
        mFacebookLogger = null;
        mPreferences = null;
        mApplicationContext = null;
    }
}

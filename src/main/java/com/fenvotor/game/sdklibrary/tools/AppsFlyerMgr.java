/*
 * Wraps the AppsFlyer SDK for start-up, custom events, ad revenue and install attribution.
 * onCreate initialises AppsFlyer and starts the install referrer fetch. Both feed handlers that
 * merge the AppsFlyer and referrer results under mAttributionLock and pass them to
 * FunctionMgr.reportAttribution. Attribution and custom events wait in queues until initData
 * supplies an Activity, which releases both. After AppsFlyer conversion data arrives, later
 * referrer results are kept only as secondary input. Ad revenue goes straight to the SDK without
 * queueing.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.share.AFAdRevenueData;
import com.appsflyer.share.AppsFlyerConversionListener;
import com.appsflyer.share.MediationNetwork;
import com.appsflyer.share.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppsFlyerMgr {

    /**
     * Mirrors the flag last passed to setDebugMode; nothing else in this class reads it.
     */
    public static boolean debugMode = false;
    /**
     * Set by onCreate only when the dev key is non-blank. While it is null,
     * handleAppsFlyerAttribution skips the InstallReferrerMgr fallback.
     */
    private static Context mApplicationContext;
    private static String mDevKey = "";
    /**
     * Null means custom events are queued instead of sent. initData sets it and clearActivity
     * resets it.
     */
    public static Activity currentActivity = null;
    private static final Object mAttributionLock = new Object();
    private static final List<AttributionParser.AttributionData> mPendingAttributionList = new ArrayList<>();
    /**
     * False until initData first flushes, and while false every dispatched attribution is queued.
     * Nothing in this class sets it back to false.
     */
    private static boolean mAttributionReportingReady = false;
    /**
     * Once true, install referrer results are stored but not dispatched. onCreate seeds it from
     * InstallReferrerMgr, and each AppsFlyer conversion callback sets it.
     */
    private static boolean mAppsFlyerAttributionFinal = false;
    /**
     * Latest parsed conversion data, merged into any later referrer-based attribution.
     */
    private static AttributionParser.AppsFlyerAttribution mLatestAppsFlyerAttribution = null;
    /**
     * Latest referrer result, used before asking InstallReferrerMgr when AppsFlyer data arrives.
     */
    private static AttributionParser.AttributionPair mLatestReferrerAttribution = null;
    /**
     * Guards AppsFlyerLib.start so that only the first session-ready callback starts the SDK.
     */
    private static final AtomicBoolean mStartRequested = new AtomicBoolean(false);
    public static class PendingEvent{
        /**
         * Copies the parameter map, so later changes by the caller do not alter a queued event.
         * trackEvent always passes a non-null map here.
         */
        public PendingEvent(String name, Map params)
        {
            eventName = name;
            eventParameters = new HashMap(params);
        }
        public final String eventName;

        public final Map eventParameters;
    }
    private static final Object mEventLock = new Object();
    /**
     * Events logged while no Activity was set, kept in arrival order and guarded by mEventLock.
     */
    private static final List<PendingEvent> mPendingEventList = new ArrayList<>();

    /**
     * 清除当前Activity引用
     */
    public static void clearActivity() {
        // Events tracked after this are queued until initData supplies an Activity again.
        currentActivity = null;
    }

    /**
     * 上报之前缓存的事件
     */
    public static void flushPendingEvents() {
        List<PendingEvent> list;

        //取出缓存的事件
        synchronized (mEventLock) {
            // The snapshot is taken and the list cleared under the lock, so events are sent
            // outside it. If currentActivity is null when they are sent, trackEvent queues them
            // again.
            List<PendingEvent> list2 = mPendingEventList;
            ToolsLogUtils.i("AppsFlyerMgr", "pushTrack pendingEventCount=" + list2.size());
            list = new ArrayList<>(list2);
            list2.clear();
        }
        //遍历上报
        for (PendingEvent event : list) {
            ToolsLogUtils.i("AppsFlyerMgr","pushTrack eventName=" + event.eventName);
            trackEvent(event.eventName, event.eventParameters);
        }
    }

    /**
     * Package-private access to the start guard, used by the session-ready listener.
     */
    static AtomicBoolean getStartRequested() {
        return mStartRequested;
    }
    static void forwardConversionData(Map<String, Object> conversionData) {
        handleAppsFlyerAttribution(conversionData);
    }

    /**
     * Callers must hold mAttributionLock. Before initData's first flush, the data joins
     * mPendingAttributionList instead of being reported.
     */
    private static void dispatchAttributionLocked(AttributionParser.AttributionData attributionData) {
        ToolsLogUtils.i("AppsFlyerMgr", "dispatchAttributionLocked");
        if (!mAttributionReportingReady) {
            mPendingAttributionList.add(attributionData);
            ToolsLogUtils.d("AppsFlyerMgr", "attribution queued until Activity initialization, source=" + attributionData.attrSource);
            return;
        }
        FunctionMgr.reportAttribution(attributionData);
    }

    static void forwardInstallReferrerAttribution(AttributionParser.AttributionPair installReferrerAttribution) {
        handleInstallReferrerAttribution(installReferrerAttribution);
    }

    private static void flushPendingAttribution() {
        synchronized (mAttributionLock) {
            // The flag is set inside the same lock before the list is drained, so a later dispatch
            // goes straight to FunctionMgr and cannot land in a list that has already been
            // emptied. Reporting inside the lock keeps queued entries ahead of later ones.
            mAttributionReportingReady = true;
            List<AttributionParser.AttributionData> list = mPendingAttributionList;
            if (list.isEmpty()) {
                return;
            }
            ArrayList arrayList = new ArrayList(list);
            list.clear();

            for (int i = 0; i < arrayList.size(); i++) {
                FunctionMgr.reportAttribution((AttributionParser.AttributionData) arrayList.get(i));
            }
        }
    }
    private static void handleAppsFlyerAttribution(Map<String, Object> attributionData) {
        // Parsing happens before the lock is taken. Each conversion callback dispatches a freshly
        // merged result, even after an earlier one.
        AttributionParser.AppsFlyerAttribution appsFlyerAttribution = AttributionParser.parseAppsFlyerAttribution(attributionData);
        synchronized (mAttributionLock) {
            mLatestAppsFlyerAttribution = appsFlyerAttribution;
            mAppsFlyerAttributionFinal = true;
            InstallReferrerMgr.onAppsFlyerAttributionFinal();
            AttributionParser.AttributionPair referrerAttribution = mLatestReferrerAttribution;
            //尚无referrer数据时从InstallReferrerMgr获取
            if(referrerAttribution==null&&mApplicationContext!=null)
            {
                referrerAttribution = InstallReferrerMgr.getReferrerAttribution();
            }
            dispatchAttributionLocked(AttributionParser.fromAppsFlyer(appsFlyerAttribution, referrerAttribution));
        }
    }
    private static void handleInstallReferrerAttribution(AttributionParser.AttributionPair installReferrerAttribution) {
        synchronized (mAttributionLock) {
            // The referrer result is stored in every case, so a later AppsFlyer callback can merge
            // it.
            mLatestReferrerAttribution = installReferrerAttribution;
            if (mAppsFlyerAttributionFinal) {
                ToolsLogUtils.d("AppsFlyerMgr", "install referrer kept as secondary data because AppsFlyer is final");
                return;
            }
            // A referrer result without a recognised network is not dispatched on its own.
            if (!installReferrerAttribution.hasKnownNetwork()) {
                ToolsLogUtils.d("AppsFlyerMgr", "install referrer attribution skipped because network is unknown");
                return;
            }
            // mLatestAppsFlyerAttribution may still be null here if no conversion data has
            // arrived.
            AttributionParser.AttributionData attributionData = AttributionParser.fromInstallReferrer(installReferrerAttribution, mLatestAppsFlyerAttribution);
            dispatchAttributionLocked(attributionData);
        }
    }

    /**
     * AppsFlyer初始化数据
     *
     * @param srcActivity - 初始化数据需要用到的Activity对象
     */
    public static void initData(Activity srcActivity) {
        // currentActivity is set before flushPendingEvents. Otherwise the flushed events would
        // find no Activity and be queued again.
        ToolsLogUtils.i("AppsFlyerMgr", "initData");

        //当前最新的Activity
        currentActivity = srcActivity;

        //上报AppsFlyer attribution数据
        flushPendingAttribution();

        //上报缓存的事件
        flushPendingEvents();
    }

    /**
     * AppsFlyer的onCreate事件
     *
     * @param srcContext - 传入Context
     */
    public static void onCreate(Context srcContext, String srcAppsFlyerDevKey) {
        ToolsLogUtils.i("AppsFlyerMgr", "onCreate");
        // A null or blank key returns before any state is touched, so neither InstallReferrerMgr
        // nor AppsFlyer is initialised and mApplicationContext stays null.
        if (srcAppsFlyerDevKey == null || srcAppsFlyerDevKey.trim().isEmpty()) {
            ToolsLogUtils.e("AppsFlyerMgr", "initData AppsFlyer dev key is empty");
            return;
        }
        mDevKey = srcAppsFlyerDevKey;
        // Keeping the application context means this static field holds no Activity.
        mApplicationContext = srcContext.getApplicationContext();
        FunctionMgr.setApplicationContext(srcContext);
        synchronized (mAttributionLock) {
            // If InstallReferrerMgr already reports AppsFlyer as final, referrer results are
            // suppressed from the start.
            mAppsFlyerAttributionFinal = InstallReferrerMgr.isAppsFlyerAttributionFinal();
        }

        //初始化InstallReferrerMgr
        InstallReferrerMgr.fetch(mApplicationContext, new InstallReferrerMgr.AttributionListener() {
            @Override
            public void onAttributionAvailable(AttributionParser.AttributionPair attributionPair) {
                ToolsLogUtils.i("AppsFlyerMgr", "onCreate InstallReferrerMgr onAttributionAvailable");
                forwardInstallReferrerAttribution(attributionPair);
            }
        });

        //初始化AppsFlyer
        AppsFlyerLib.getInstance().init(
                mDevKey,
                new AppsFlyerConversionListener() {
                    @Override
                    public void onConversionDataSuccess(Map conversionData) {
                        ToolsLogUtils.d("AppsFlyerMgr", "conversion data success map=" + conversionData);
                        // A null map is ignored, so no attribution is dispatched for it.
                        if (conversionData == null) {
                            return;
                        }
                        for (String attrName : (Set<String>) conversionData.keySet()) {
                            ToolsLogUtils.d("AppsFlyerMgr", "Conversion attribute: " + attrName + " = " + conversionData.get(attrName));
                        }

                        //转发
                        forwardConversionData(conversionData);
                    }

                    @Override
                    public void onConversionDataFail(String errorMessage) {
                        ToolsLogUtils.e("AppsFlyerMgr", "conversion data fail ex=" + errorMessage);
                    }
                },
                srcContext);

        // GDPR 范围国家开启 TCF 数据收集
        if (AdmobAdMgr.isEuroCountry()) {
            // TCF data collection is enabled only when AdmobAdMgr reports a GDPR-region country;
            // otherwise the SDK default is left as is.
            ToolsLogUtils.i("AppsFlyerMgr", "onCreate enableTCFDataCollection true");
            AppsFlyerLib.getInstance().enableTCFDataCollection(true);
        }

        //AppsFlyer SessionReady
        AppsFlyerLib.getInstance().registerSessionReadyListener(() -> {
            ToolsLogUtils.i("AppsFlyerMgr", "onSessionReady");
            // compareAndSet lets only the first session-ready callback call start; repeats are
            // logged and ignored.
            if (!getStartRequested().compareAndSet(false, true)) {
                ToolsLogUtils.i("AppsFlyerMgr", "start skipped: already requested");
                return;
            }

            AppsFlyerLib.getInstance().start(new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    ToolsLogUtils.i("AppsFlyerMgr", "start request success");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    ToolsLogUtils.e("AppsFlyerMgr", "start request fail code=" + errorCode + ", msg=" + errorMessage);
                }
            });
        });
    }

    /**
     * AppsFlyer的setDebugMode事件
     */
    public static void setDebugMode(boolean isDebug) {
        debugMode = isDebug;
        // Also forwards the flag to AppsFlyerLib's debug logging.
        AppsFlyerLib.getInstance().setDebugLog(debugMode);
    }

    public static void trackEvent(String eventName) {
        // Shorthand for an event with an empty parameter map.
        trackEvent(eventName, new HashMap<>());
    }

    /**
     * 上报广告收益
     *
     * @param adSource          广告来源（monetization network）
     * @param currency          货币代码（ISO 4217）
     * @param revenue           收益
     * @param adUnitName        广告单元名称
     * @param adFormat          广告格式
     * @param adFormatDisplayed 实际展示的广告格式
     * @param isCustom          是否自定义 mediation
     */
    public static void trackAdRevenue(String adSource, String currency,
                                      double revenue, String adUnitName,
                                      String adFormat, String adFormatDisplayed,
                                      boolean isCustom) {
        // isCustom selects both the platform name from AdmobAdMgr and the mediation network: true
        // gives CUSTOM_MEDIATION, false GOOGLE_ADMOB. Revenue is sent at once, without the
        // Activity queue that trackEvent uses.
        String adPlatform = AdmobAdMgr.getAdPlatformName(isCustom);
        MediationNetwork mediationNetwork = getMediationNetwork(isCustom);

        ToolsLogUtils.i("AppsFlyerMgr", "trackAdRevenue " +
                "adSource=" + adSource + ", " +
                "currency=" + currency + ", " +
                "revenue=" + revenue + ", " +
                "adUnitName=" + adUnitName + ", " +
                "adFormat=" + adFormat + ", " +
                "adFormatDisplayed=" + adFormatDisplayed + ", " +
                "adPlatform=" + adPlatform + ", " +
                "mediationNetwork=" + mediationNetwork);

        //上报ad revenue
        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
        AFAdRevenueData adRevenueData =
                new AFAdRevenueData(
                        /*monetizationNetwork*/ adSource,
                        /*mediationNetwork*/ mediationNetwork,
                        /*currencyIso4217Code*/ currency,
                        /*eventRevenue*/ revenue);

        // Extra fields travel alongside the revenue data, and null arguments are put into the map
        // as they are.
        Map<String, Object> additionalParameters = new HashMap<>();
        additionalParameters.put("ad_unit_name", adUnitName);
        additionalParameters.put("ad_format", adFormat);
        additionalParameters.put("ad_format_displayed", adFormatDisplayed);
        additionalParameters.put("ad_platform", adPlatform);
        ToolsLogUtils.i("AppsFlyerMgr", "trackAdRevenue adRevenueData=" + adRevenueData + ", additionalParameters=" + additionalParameters);

        appsFlyerLib.logAdRevenue(
                adRevenueData,
                additionalParameters);
    }


    /**
     * 自定义事件
     *
     * @param eventName       - event名称
     * @param eventParameters - AppsFlyer默认参数以参数形式传入
     */
    public static void trackEvent(String eventName, Map<String, Object> eventParameters) {
        //基本非空判断，eventName是必填项
        if (eventName == null || eventName.trim().isEmpty()) {
            ToolsLogUtils.e("AppsFlyerMgr", "trackEvent eventName is empty");
            return;
        }

        //非空判断，定义AppsFlyer追踪参数
        Map<String, Object> safeEventParameters = eventParameters == null ? new HashMap<>() : new HashMap<>(eventParameters);
        // The copy above turns null parameters into an empty map, so queued and posted events
        // never share the caller's map. Reading currentActivity once keeps the null check and the
        // later use on the same Activity.
        final Activity finalCtx = currentActivity;
        if (finalCtx == null) {
            //Activity是空，缓存此事件
            ToolsLogUtils.e("AppsFlyerMgr", "trackEvent, AppsFlyer not init eventName=" + eventName);
            synchronized (mEventLock) {
                // Rechecked under the lock: if initData set an Activity in between, the event is
                // sent rather than added after the flush has already emptied the list.
                if (currentActivity == null) {
                    mPendingEventList.add(new PendingEvent(eventName, safeEventParameters));
                    return;
                }
            }
            // The recursive call reads currentActivity again and normally takes the posting
            // branch.
            trackEvent(eventName, safeEventParameters);
        } else {
            final Context appContext = finalCtx.getApplicationContext();
            //Activity非空，可以追踪事件
            finalCtx.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Runs later on the UI thread with the application context taken before
                    // posting.
                    AppsFlyerLib.getInstance().logEvent(appContext, eventName, safeEventParameters, new AppsFlyerRequestListener() {
                        @Override
                        public void onSuccess() {
                            ToolsLogUtils.d("AppsFlyerMgr", "Event sent successfully, eventName=" + eventName);
                        }

                        @Override
                        public void onError(int errorCode, String errorDesc) {
                            ToolsLogUtils.e("AppsFlyerMgr", "Event failed to be sent, eventName=" + eventName + ", errorCode=" + errorCode + ", errorDescription=" + errorDesc);
                        }
                    });
                    // Logged right after logEvent is called, not after its result callback fires.
                    ToolsLogUtils.i("AppsFlyerMgr", "trackEvent eventName=" + eventName + ", parameterNames=" + safeEventParameters.keySet());

                }
            });
        }
    }

    /**
     * 获取上报参数Media 是否自定义
     *
     * @param isCustom true 是自定义， false 不是
     * @return 上报参数
     */
    public static MediationNetwork getMediationNetwork(boolean isCustom) {
        // Defaults to CUSTOM_MEDIATION and switches to GOOGLE_ADMOB only when isCustom is false.
        MediationNetwork mediationNetwork = MediationNetwork.CUSTOM_MEDIATION;
        if (!isCustom) {
            mediationNetwork = MediationNetwork.GOOGLE_ADMOB;
        }
        return mediationNetwork;
    }
}

package com.fenvotor.game.sdklibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.fenvotor.game.sdklibrary.tools.ad.AdmobAppOpenAd;
import com.fenvotor.game.sdklibrary.tools.ad.AdmobMgrListener;
import com.fenvotor.game.sdklibrary.tools.ad.config.CampaignAdRouteResolver;
import com.fenvotor.game.sdklibrary.tools.ad.config.CampaignAdRouteLogs;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobAppOpenAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobFullAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobVideoAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallContainer;
import com.fenvotor.game.sdklibrary.tools.gm3Sdk.Gm3Sdk;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.AdEventLogger;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.BannerAdMgr;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.RewardedAdManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AdmobAdMgr {

    /**
     * Looked up with Class.forName at consent time, so nothing in this class links to that class
     * at compile time.
     */
    private static final String LORMETIX_PRIVACY_CONFIGURATION_CLASS = "com.lormetix.adn.ads.LormeTixPrivacyConfiguration";
    /**
     * Token for UMP consent requests. requestUmpConsent advances it and captures the new value,
     * and setup and onDestroy advance it too, so a consent callback carrying an older value fails
     * isConsentRequestCurrent and is ignored.
     */
    private static final AsyncGeneration mConsentRequestGeneration = new AsyncGeneration();
    /**
     * Set with getAndSet in initializeMobileAds, so only the first of the consent paths that reach
     * it starts SDK init. onDestroy clears it for the next setup.
     */
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    // init Finish trace key
    private static final String mInitFinishTraceKey = "admob_init_finish";
    // first load ad trace key
    private static final String mFistLoadAdTraceKey = "req_first_water_fall_ad";
    // no network delay time
    private static final int mNoNetworkDelayTime = 1000 * 5;
    private static final int LOW_MEMORY_DEVICE_MB = 512;
    private static final String TAG = "AdmobLibrary";
    private static Activity mAppActivity;
    private static FrameLayout mFrameTarget;
    private static ConsentInformation mConsentInformation;
    /**
     * Row index for getAdsLTVThreshold, chosen from the device region on every paid event: 1 to 9
     * for the regions listed there, 0 for any other region.
     */
    private static int mCountryID;
    /**
     * Set once initializeMobileAds has passed its atomic guard in this lifecycle; reset by
     * onDestroy.
     */
    private static boolean mIsInitializeMobileAds;
    /**
     * Set to true on the main thread right after the SDK reports completion and before the
     * waterfall starts. While it is true, initializeMobileAds starts no further init thread.
     */
    private static boolean mIsAdmobInitFinish;
    /**
     * Guard for initWaterfallAd. It is flipped to true before the ad managers are created, so a
     * second completion cannot build them twice, and refreshAdConfig defers until it is set.
     */
    private static boolean mInitWaterfallFinish = false;
    // app open ads switch
    private static boolean mIsShowAppOpenAds = false;
    // output screen
    private static boolean mIsScreenOutAds = false;
    // is show native ad (true:show ,false:hide)
    private static boolean mIsDisplayNativeAd;
    // is display admob privacy options button
    private static boolean mIsShowPrivacyOptions = false;
    // mobile ad version
    private static String mAdmobVersion = "";
    /**
     * True once initWaterfallAd has captured campaign and country. refreshAdConfig does nothing
     * before that, because re-resolution must use the same inputs as startup.
     */
    private static boolean mConfigInputsFrozen = false;
    // campaign route inputs, frozen when the ad config is created
    private static String mConfigCampaign = "";
    private static String mConfigCountry = "";
    /**
     * Route chosen at startup, or empty when the legacy config was used. A non-empty value pins
     * later refreshes: if a refresh cannot resolve it, the refresh is rejected and the live config
     * is kept.
     */
    private static String mConfigRouteId = "";
    // performance traces
    private static long mInitFinishTime = 0L;
    /**
     * Traces are started in setup and stopped by the end methods. Setting them to null after stop
     * makes each end call act only once.
     */
    private static Trace mInitFinishReqAdTrace = null;
    private static long mFistLoadAdTime = 0L;
    private static Trace mFistLoadAdReqAdTrace = null;

    /**
     * May stay null, in which case initWaterfallAd uses empty strings for every local and high/low
     * unit string.
     */
    private static AdmobAdConfig mAdConfig = null;
    // callback listener
    private static AdmobMgrListener mAdCallbackListener = null;
    /**
     * When false, route lookups return empty strings, so startup falls back to the legacy config
     * of each format, and refreshAdConfig skips every trigger except "initial".
     */
    private static boolean mUseRemoteConfig = true;

    // total ads revenue track enable
    private static boolean mTotalAdsRevenueTrackEnabled = true;
    /**
     * Gates the MMP_Rev_Rate multiplier applied to revenue before it is passed to AppsFlyerMgr.
     */
    private static boolean mRevenueTrackRateEnabled = true;
    // waterfall ad as rewarded video
    private static boolean mWaterfallAdAsRewardedVideo = true;

    // is IIG immersive display popup ad show
    private static boolean mIIGImmersiveDisplayPopupAdShow = false;

    /**
     * check screen output ads
     *
     * @return is screen output ads(true:is output ad,false:no output ads)
     */
    public static boolean IsScreenOutAds() {
        return mIsScreenOutAds;
    }

    /**
     * check app open ads
     *
     * @return is show app open ads(true:allow show ad,false:no allow show ad)
     */
    public static boolean IsShowAppOpenAds() {
        return mIsShowAppOpenAds;
    }

    /**
     * Lifecycle token for ad config work. setup and onDestroy advance it. refreshAdConfig,
     * initializeMobileAds and initWaterfallAd capture current() before posting work, and that work
     * is dropped if isCurrent later fails.
     */
    private static final AsyncGeneration mAdConfigLifecycle = new AsyncGeneration();

    static AsyncGeneration getAdConfigLifecycle() {
        return mAdConfigLifecycle;
    }

    // grant LormeTix privacy consent for users in Brazil
    private static void grantLormeTixPrivacyConsentForBrazil() {
        try {
            // Runs only when the country code list contains BR; for every other country the
            // setters are never touched.
            if (!isBrazilCountry()) {
                return;
            }
            // Loaded by reflection, so this runs with or without the LormeTix SDK on the classpath.
            // When the class is absent, the ReflectiveOperationException branch logs it and
            // nothing else happens.
            Class<?> privacyConfigurationClass = Class.forName(LORMETIX_PRIVACY_CONFIGURATION_CLASS);
            Method[] setters = resolveLormeTixPrivacySetters(privacyConfigurationClass);
            // The setters run in the order returned by resolveLormeTixPrivacySetters, with false,
            // true, false. They are invoked with a null receiver, so they must be static;
            // otherwise the call throws and the RuntimeException branch logs it.
            setters[0].invoke(null, false);
            setters[1].invoke(null, true);
            setters[2].invoke(null, false);
            ToolsLogUtils.i(TAG, "LormeTix privacy consent granted for BR");
        } catch (InvocationTargetException error) {
            // Reports the setter's own exception instead of the reflection wrapper, and falls back
            // to the wrapper when there is no cause.
            Throwable cause = error.getCause() != null ? error.getCause() : error;
            ToolsLogUtils.e(TAG, "LormeTix privacy setter invocation failed", cause);
        } catch (ReflectiveOperationException | LinkageError error) {
            ToolsLogUtils.e(TAG, "LormeTix privacy configuration failed", error);
        } catch (RuntimeException error) {
            ToolsLogUtils.e(TAG, "Unexpected LormeTix privacy configuration failure", error);
        }
    }

    /**
     * Looks up three public boolean setters by name. If any one is missing, NoSuchMethodException
     * reaches the caller's ReflectiveOperationException branch before a single setter has been
     * invoked.
     */
    private static Method[] resolveLormeTixPrivacySetters(Class<?> privacyConfigurationClass)
            throws NoSuchMethodException {
        return new Method[]{
                privacyConfigurationClass.getMethod("setDoNotSell", boolean.class),
                privacyConfigurationClass.getMethod("setUserConsent", boolean.class),
                privacyConfigurationClass.getMethod("setNonPersonalizedAds", boolean.class)
        };
    }

    /**
     * Splits the semicolon-separated list and matches case-insensitively, so "US;br" returns true,
     * while an empty list splits to one empty entry and returns false.
     */
    private static boolean isBrazilCountry() {
        String countryCodeList = FunctionMgr.getCountryCodeList();
        String[] countryCodes = countryCodeList.split(";");
        for (String code : countryCodes) {
            if ("BR".equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 广告配置初始化完成后，在主线程重新解析广告路由并刷新各类广告配置；尚未初始化时只记录并跳过。
     */
    public static void refreshAdConfig(final String trigger) {
        // The token and the activity are captured now, so the UI-thread task can tell whether
        // onDestroy or a new setup happened in between.
        final long lifecycleId = mAdConfigLifecycle.current();
        final Activity activity = mAppActivity;
        AdEventLogger.logEvent("refresh_requested", "收到广告配置刷新通知", "trigger=" + trigger
                + ",ad_lifecycle=" + lifecycleId + ",has_activity=" + (activity != null)
                + ",ad_config_initialized=" + mInitWaterfallFinish
                + ",inputs_frozen=" + mConfigInputsFrozen
                + ",use_remote=" + mUseRemoteConfig);
        // Until initWaterfallAd has frozen its inputs there is nothing to refresh. The first init
        // reads whatever config is in effect at that point.
        if (activity == null || !mInitWaterfallFinish || !mConfigInputsFrozen) {
            AdEventLogger.logEvent("refresh_deferred", "广告尚未初始化，稍后正常初始化会读取已生效配置", "trigger=" + trigger);
            return;
        }
        activity.runOnUiThread(() -> {
            // Rechecked on the UI thread. && binds tighter than ||, so a disabled remote config
            // skips only triggers other than "initial", and the refresh that initWaterfallAd
            // issues still runs.
            if (!mAdConfigLifecycle.isCurrent(lifecycleId) || mAppActivity != activity
                    || !mInitWaterfallFinish
                    || !mUseRemoteConfig && !"initial".equals(trigger)) {
                AdEventLogger.logEvent("refresh_skipped", "跳过已失效或已关闭远程配置的刷新", "trigger=" + trigger
                        + ",ad_lifecycle=" + lifecycleId + ",use_remote=" + mUseRemoteConfig);
                return;
            }
            AdEventLogger.logEvent("refresh_start", "开始刷新广告配置", "trigger=" + trigger
                    + ",campaign=" + mConfigCampaign + ",country=" + mConfigCountry
                    + ",frozen_route=" + mConfigRouteId);
            // The extra remote-config reads for logging happen only when AdEventLogger is enabled
            // and remote config is in use.
            if (AdEventLogger.isEnabled() && mUseRemoteConfig) {
                AdEventLogger.logConfigValue("waterfall_campaign_route_config",
                        RemoteConfigMgr.getSource("waterfall_campaign_route_config"),
                        RemoteConfigMgr.getString("waterfall_campaign_route_config"));
            }

            // Re-resolves with the campaign and country frozen at startup plus the current route
            // id, so between startup and this call only the remote-config values can differ. With
            // remote config off, the route JSON and every per-key lookup are empty strings.
            CampaignAdRouteResolver.RouteResult routeResult = CampaignAdRouteResolver.resolveCampaign(
                    mConfigCampaign,
                    mUseRemoteConfig ? RemoteConfigMgr.getString("waterfall_campaign_route_config") : "",
                    key -> {
                        String value = mUseRemoteConfig ? RemoteConfigMgr.getString(key) : "";
                        AdEventLogger.logConfigValue(key, mUseRemoteConfig ? RemoteConfigMgr.getSource(key) : "disabled", value);
                        return value;
                    },
                    mConfigCountry,
                    mConfigRouteId
            );
            CampaignAdRouteResolver.SelectedRoute route = routeResult.route;
            AdEventLogger.logEvent("refresh_route", "解析刷新使用的广告路由", "trigger=" + trigger
                    + ",route_id=" + (route == null ? "legacy" : route.routeId)
                    + ",reason=" + routeResult.reason);
            // A pinned route that no longer resolves is reported as an Ad_Config_Update event with
            // result "rejected" and the reason, and the existing ad config is left unchanged.
            if (!mConfigRouteId.isEmpty() && route == null) {
                Bundle rejected = new Bundle();
                rejected.putString("ad_format", "route");
                rejected.putString("result", "rejected");
                rejected.putString("reason", routeResult.reason);
                rejected.putString("trigger", trigger);
                rejected.putString("route_id", mConfigRouteId);
                FirebaseAnalyticsMgr.trackBundleEvent("Ad_Config_Update", rejected, true);
                AdEventLogger.logEvent("refresh_rejected", "固定路由无效，保留已有广告配置", "trigger=" + trigger
                        + ",reason=" + routeResult.reason);
                ToolsLogUtils.w(TAG, "event=config_refresh_rejected reason=" + routeResult.reason);
                return;
            }
            // Storing the resolved id keeps later refreshes pinned to this route.
            if (route != null) {
                mConfigRouteId = route.routeId;
            }
            // An interstitial section whose primary raw value is null or empty falls back to the
            // legacy waterfall config for the frozen country.
            if (route == null || route.interstitial.primary.rawValue == null
                    || route.interstitial.primary.rawValue.isEmpty()) {
                AdmobWaterfallContainer.refreshLegacyConfig(mConfigCountry, trigger);
            } else {
                AdmobWaterfallContainer.refreshRouteConfig(route.interstitial, route.flags, route.routeId, mConfigCountry, trigger);
            }
            // The day index and full-ad show count are read after the interstitial refresh and
            // passed to the rewarded and banner managers. When no route was selected, those
            // managers receive null route parts and null flags.
            int fullAdGroupIndex = AdmobWaterfallContainer.getDay();
            int fullAdShowedCount = AdmobWaterfallContainer.getFullShowCount();
            RewardedAdManager.updateConfig(route == null ? null : route.rewarded,
                    route == null ? null : route.flags, mConfigCountry, trigger,
                    fullAdGroupIndex, fullAdShowedCount);
            BannerAdMgr.applyCampaignRoute(route == null ? null : route.banner,
                    route == null ? null : route.flags, mConfigCountry, trigger,
                    fullAdGroupIndex, fullAdShowedCount);
            AdEventLogger.logEvent("refresh_complete", "各广告类型的配置刷新检查已结束", "trigger=" + trigger
                    + ",route_id=" + mConfigRouteId + ",day=" + fullAdGroupIndex
                    + ",full_show_count=" + fullAdShowedCount);
        });
    }

    /**
     * 性能分析
     */

    // startInitFinishTrace
    private static void startInitFinishTrace() {
        // Starts a Firebase Performance trace and records the wall-clock start, so
        // endInitFinishTrace can log the elapsed seconds.
        mInitFinishReqAdTrace = FirebasePerformance.getInstance().newTrace(mInitFinishTraceKey);
        mInitFinishReqAdTrace.start();
        ToolsLogUtils.i(TAG, "start admob init finish trace");
        mInitFinishTime = new Date().getTime();
    }

    // startFirstLoadAdTrace
    private static void startFirstLoadAdTrace() {
        mFistLoadAdReqAdTrace = FirebasePerformance.getInstance().newTrace(mFistLoadAdTraceKey);
        mFistLoadAdReqAdTrace.start();
        ToolsLogUtils.i(TAG, "start load ad trace");
        mFistLoadAdTime = new Date().getTime();
    }

    // endFirstLoadAdTrace
    public static void endFirstLoadAdTrace() {
        // Only the first call after startFirstLoadAdTrace stops the trace. costTime is elapsed
        // milliseconds divided by 1000, so 2500 ms is logged as 2.5.
        if (mFistLoadAdReqAdTrace != null) {
            mFistLoadAdReqAdTrace.stop();
            mFistLoadAdReqAdTrace = null;
            ToolsLogUtils.i(TAG, "end load ad trace, costTime="
                    + (float) (new Date().getTime() - mFistLoadAdTime) / 1000.0f);
        }
    }

    // endInitFinishTrace
    public static void endInitFinishTrace() {
        // Called from the SDK completion callback and from onDestroy. The null check turns
        // whichever call comes second into a no-op.
        if (mInitFinishReqAdTrace != null) {
            mInitFinishReqAdTrace.stop();
            mInitFinishReqAdTrace = null;
            ToolsLogUtils.i(TAG, "end admob init finish trace, costTime="
                    + (float) (new Date().getTime() - mInitFinishTime) / 1000.0f);
        }
    }

    // set app info
    public static void setAppResInfo(int iconResID, int appNameResID) {
        // Resource ids are passed straight to AdmobAppOpenAd; nothing is stored here.
        AdmobAppOpenAd.setAppResources(iconResID, appNameResID);
    }

    /**
     * 跨平台回调接口
     */
    public static void onInterstitialClosedCallback() {
        ToolsLogUtils.i(TAG, "onInterstitialClosedCallback");
        // The listener is read inside the GL-thread task, so a callback that is queued but has not
        // run when onDestroy clears the listener does nothing.
        FunctionMgr.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getCallbackListener() != null) {
                    getCallbackListener().onInterstitialClosedCallback();
                }
            }
        });
        // Banner visibility is refreshed at once on the calling thread, not on the GL thread.
        BannerAdMgr.refreshBannerVisible();
    }

    public static void onInterstitialClickClosedCallback() {
        ToolsLogUtils.i(TAG, "onInterstitialClickClosedCallback");
        FunctionMgr.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getCallbackListener() != null) {
                    getCallbackListener().onInterstitialClickClosedCallback();
                }
            }
        });
    }

    public static void onFullAdsLoadedCallback() {
        ToolsLogUtils.i(TAG, "onFullAdsLoadedCallback");
        FunctionMgr.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getCallbackListener() != null) {
                    getCallbackListener().onFullAdsLoadedCallback();
                }
            }
        });
    }

    public static void onBannerLoadedCallback() {
        ToolsLogUtils.i(TAG, "onBannerLoadedCallback");
        FunctionMgr.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getCallbackListener() != null) {
                    getCallbackListener().onBannerLoadedCallback();
                }
            }
        });
    }

    public static void onBannerShowCallback() {
        ToolsLogUtils.i(TAG, "onBannerShowCallback");
        FunctionMgr.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getCallbackListener() != null) {
                    getCallbackListener().onBannerShowCallback();
                }
            }
        });
    }

    // mediation app open ads listener
    private static AdmobAppOpenAdTrackListener mAppOpenAdTrackListener = null;

    // mediation banner ad listener
    private static AdmobBannerAdTrackListener mBannerAdTrackListener = null;

    static Activity getAppActivity() {
        return mAppActivity;
    }

    /**
     * Returns the current list reference. This class only ever replaces the reference and never
     * edits the list in place.
     */
    static List getAdapterInfoItems() {
        return mAdapterInfoList;
    }

    /**
     * Used by showPrivacyOptions to block a second form while one is open.
     */
    static void setPrivacyOptionsShowing(boolean showing) {
        mIsShowPrivacyOptions = showing;
    }

    /**
     * Lets the consent listeners in this package apply the same staleness check that
     * requestUmpConsent uses.
     */
    static boolean isConsentCurrent(long generation, Activity activity, ConsentInformation consentInfo) {
        return isConsentRequestCurrent(generation, activity, consentInfo);
    }

    static String getGmaVersion() {
        return mAdmobVersion;
    }

    static void setGmaVersion(String version) {
        mAdmobVersion = version;
    }

    static AdmobMgrListener getCallbackListener() {
        return mAdCallbackListener;
    }

    static void setAdmobInitFinish(boolean finished) {
        mIsAdmobInitFinish = finished;
    }

    /**
     * 设置banner是否置顶显示
     */
    public static void setBannerIsTop(boolean top) {
        // Passes the flag to BannerAdMgr as a visibility hint; getBannerIsTop reads a different
        // BannerAdMgr state.
        BannerAdMgr.onBannerVisibilityHint(top);
    }

    /**
     * 获取广告展示事件埋点类型
     */
    public static String GetAdmobFullAdTrackEvent(String platform, String value) {
        // For "iig-id" the real format is taken from value, so ("iig-id", "reward") returns
        // reward_ad_impression. Any other format returns an empty string, and the caller then
        // sends no event.
        if ("iig-id".equals(platform)) {
            platform = value;
        }
        if ("full".equals(platform)) {
            return "full_ad_impression";
        }
        if ("reward".equals(platform)) {
            return "reward_ad_impression";
        }
        if ("banner".equals(platform)) {
            return "banner_ad_impression";
        }
        return "";
    }

    static void startWaterfallInit() {
        initWaterfallAd();
    }

    static void onAdapterInfoTracked() {
        onTrackAdmobAdapterInfoCompleted();
    }

    // maps the internal ad format to the reported ad format name
    public static String getAdFormatName(String adFormat) {
        // Null gives "" and unknown formats pass through unchanged. "inline" and "banner" both map
        // to banner, "full" to interstitial and "reward" to rewarded.
        if (adFormat == null) {
            return "";
        }
        switch (adFormat) {
            case "banner":
            case "inline":
                return "banner";
            case "native":
                return "native";
            case "reward":
                return "rewarded";
            case "full":
                return "interstitial";
            default:
                return adFormat;
        }
    }

    public static String getAdPlatformName(boolean isGam) {
        if (isGam) {
            return "GAM";
        }
        return "Admob";
    }

    // micros to currency value
    public static double microsToValue(long valueMicros) {
        // Divides by one million, so 1,500,000 micros gives 1.5.
        return valueMicros / 1E06;
    }

    private static void trackAdmobAdapterInfo(final InitializationStatus p_adStatus) {
        // Scanning runs on a new thread. A new list is filled and then replaces the shared one,
        // and Gm3Sdk is told when it is done.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each scanned adapter is logged and copied into a fresh list. Assigning the
                // volatile mAdapterInfoList then publishes the finished list to other threads in a
                // single step.
                List<AdmobAdapterScanner.AdapterInfoItem> adapterList = AdmobAdapterScanner.getAdapterList();
                List<AdmobAdapterScanner.AdapterInfoItem> adapterInfoList = new ArrayList<AdmobAdapterScanner.AdapterInfoItem>();
                Bundle bundle = new Bundle();
                ToolsLogUtils.i(TAG, "trackAdmobAdapterInfo ad adapter list===============");
                for (AdmobAdapterScanner.AdapterInfoItem adAdapterInfo : adapterList) {
                    ToolsLogUtils.i(TAG, "trackAdmobAdapterInfo ad adapter name=" + adAdapterInfo.adapterName);
                    ToolsLogUtils.i(TAG, "trackAdmobAdapterInfo ad adapter version=" + adAdapterInfo.adapterVersion);
                    ToolsLogUtils.i(TAG, "trackAdmobAdapterInfo ad adapter SDKVersion=" + adAdapterInfo.sdkVersion);
                    ToolsLogUtils.i(TAG, "---------------------------");
                    adapterInfoList.add(adAdapterInfo);
                    bundle.putString(adAdapterInfo.adapterName, adAdapterInfo.adapterVersion + ";" + adAdapterInfo.sdkVersion);
                }
                mAdapterInfoList = adapterInfoList;
                // Gm3Sdk is notified only after the new list has been assigned.
                onTrackAdmobAdapterInfoCompleted();
            }
        }).start();
    }

    private static void trackGamAdImpression(AdValue adValue, String adFormat, String adUnitName, ResponseInfo responseInfo) {
        try {
            String currencyCode = adValue.getCurrencyCode();
            // An impression without a currency code is logged and not sent.
            if (currencyCode == null || currencyCode.isEmpty()) {
                ToolsLogUtils.e(TAG, "trackGamAdImpression ignored, currency is empty");
                return;
            }

            // Builds a Firebase ad_impression bundle with platform GAM. The format name, unit name
            // and ad source are added only when they are non-empty.
            Bundle params = new Bundle();
            params.putString("ad_platform", getAdPlatformName(true));

            String adFormatName = getAdFormatName(adFormat);
            if (!adFormatName.isEmpty()) {
                params.putString("ad_format", adFormatName);
            }

            if (adUnitName != null && !adUnitName.isEmpty()) {
                params.putString("ad_unit_name", adUnitName);
            }

            if (responseInfo != null && responseInfo.getLoadedAdapterResponseInfo() != null) {
                String adSourceName = responseInfo.getLoadedAdapterResponseInfo().getAdSourceName();
                if (adSourceName != null && !adSourceName.isEmpty()) {
                    params.putString("ad_source", adSourceName);
                }
            }

            // The value is in currency units: 250,000 micros becomes 0.25.
            params.putDouble("value", microsToValue(adValue.getValueMicros()));
            params.putString("currency", currencyCode);

            ToolsLogUtils.i(TAG, "trackGamAdImpression event=ad_impression, params=" + params);
            FirebaseAnalyticsMgr.trackBundleEvent("ad_impression", params, true);
        } catch (Exception e) {
            ToolsLogUtils.e(TAG, "trackGamAdImpression error, ex=" + e.getMessage());
        }
    }

    static void trackAdapterInfoOnInit(InitializationStatus status) {
        trackAdmobAdapterInfo(status);
    }

    private static String getAdRevenueFirebaseEventName(int adRevenueAccessNum) {
        // Zero-pads the step to three digits, so 5 gives Total_Ads_Revenue_005 and 25 gives
        // Total_Ads_Revenue_025.
        String adRevenueName = String.format(Locale.US, "Total_Ads_Revenue_%03d", adRevenueAccessNum);
        ToolsLogUtils.i(TAG, "getAdRevenueFirebaseEventName eventName=" + adRevenueName);
        return adRevenueName;
    }

    /**
     * 设置onPaiEvent回调函数
     */
    public static void onMyPaidEvent(AdValue adValue, String adFormat, String adSource, String adUnitName, ResponseInfo responseInfo, String customData) {
        // Treats the impression as non-GAM.
        onMyPaidEvent(adValue, adFormat, adSource, adUnitName, responseInfo, customData, false);
    }

    public static void onMyPaidEvent(AdValue adValue,
                                     String adFormat,
                                     String adSource,
                                     String adUnitName,
                                     ResponseInfo responseInfo,
                                     String customData,
                                     boolean isGamAdImpression) {
        // A null AdValue stops everything, including the GAM impression event.
        if (adValue == null) {
            ToolsLogUtils.e(TAG, "onMyPaidEvent ignored, adValue is null");
            return;
        }

        // GAM impressions also get a standard ad_impression event before the shared revenue path
        // runs.
        if (isGamAdImpression) {
            trackGamAdImpression(adValue, adFormat, adUnitName, responseInfo);
        }

        // The ad source name of the loaded adapter is passed as mediationAdapterClassName and
        // later reported as ad_source. It stays empty when there is no response info.
        String mediationAdapterClassName = "";
        if (responseInfo != null && responseInfo.getLoadedAdapterResponseInfo() != null) {
            mediationAdapterClassName = responseInfo.getLoadedAdapterResponseInfo().getAdSourceName();
        }

        // The GAM flag is forwarded as emitPaidEventCallback, and the AdValue and ResponseInfo are
        // forwarded too. The non-null AdValue is what later makes onMyPaidEventInternal call the
        // host's onPaidEvent.
        onMyPaidEventInternal(adValue.getValueMicros(),
                adValue.getPrecisionType(),
                adValue.getCurrencyCode(),
                adFormat,
                adSource,
                adUnitName,
                mediationAdapterClassName,
                customData,
                isGamAdImpression,
                adValue,
                responseInfo);
    }

    public static void onMyPaidEvent(long valueMicros,
                                     int precisionType,
                                     String currencyCode,
                                     String adFormat,
                                     String adSource,
                                     String adUnitName,
                                     String adSourceName,
                                     String customData) {
        // Rejects a missing currency and negative micros; zero micros is accepted. This path
        // passes false and a null AdValue, so it always reports the Admob platform and never
        // reaches the host onPaidEvent callback.
        if (currencyCode == null || currencyCode.isEmpty() || valueMicros < 0L) {
            ToolsLogUtils.e(TAG, "onMyPaidEvent ignored, invalid revenue fields");
            return;
        }

        onMyPaidEventInternal(valueMicros,
                precisionType,
                currencyCode,
                adFormat == null ? "" : adFormat,
                adSource,
                adUnitName,
                adSourceName,
                customData,
                false,
                null,
                null);
    }

    private static void onMyPaidEventInternal(long valueMicros,
                                              int precisionType,
                                              String currencyCode,
                                              String adFormat,
                                              String adSource,
                                              String adUnitName,
                                              String mediationAdapterClassName,
                                              String customData,
                                              boolean emitPaidEventCallback,
                                              AdValue adValue,
                                              ResponseInfo responseInfo) {
        try {
            // emitPaidEventCallback only picks the platform label, GAM when true and Admob
            // otherwise. The host callback at the end depends on adValue instead.
            String adPlatformName = getAdPlatformName(emitPaidEventCallback);

            ToolsLogUtils.i(TAG, "onMyPaidEvent adPlatform=" + adPlatformName
                    + ", adUnitName=" + adUnitName
                    + ", adFormat=" + adFormat);

            // FacebookAdEventMgr receives the raw micros and currency together with the current
            // time, before any other tracking.
            FacebookAdEventMgr.onPaidEvent(valueMicros, currencyCode, System.currentTimeMillis());

            Bundle bundle = new Bundle();
            // Divides by 1000.0, so 1,500,000 micros is sent as 1500.0 in the per-format
            // impression event.
            bundle.putDouble("adValueInD", valueMicros / 1000.0);

            // Picks full_ad_impression, reward_ad_impression or banner_ad_impression. Any other
            // format sends nothing.
            final String eventName = GetAdmobFullAdTrackEvent(adFormat, adSource);
            if (!eventName.equals("")) {
                FirebaseAnalyticsMgr.trackBundleEvent(eventName, bundle, true);
            }

            // 获取用户国家
            String countryCode = Locale.getDefault().getCountry();
            ToolsLogUtils.i(TAG, "Hello OnPaidEvent country:" + countryCode);
            if (countryCode != null) {
                // Maps the device region to the row that getAdsLTVThreshold uses. For example, JP
                // gives 6, and any unlisted region gives 0, the default row.
                if (countryCode.equals("US")) {
                    mCountryID = 1;
                } else if (countryCode.equals("TW")) {
                    mCountryID = 2;
                } else if (countryCode.equals("FR")) {
                    mCountryID = 3;
                } else if (countryCode.equals("DE")) {
                    mCountryID = 4;
                } else if (countryCode.equals("IT")) {
                    mCountryID = 5;
                } else if (countryCode.equals("JP")) {
                    mCountryID = 6;
                } else if (countryCode.equals("KR")) {
                    mCountryID = 7;
                } else if (countryCode.equals("GB")) {
                    mCountryID = 8;
                } else if (countryCode.equals("CA")) {
                    mCountryID = 9;
                } else {
                    mCountryID = 0;
                }

                // Without an activity, SharedPreferences cannot be opened, so the method returns
                // here and none of the later revenue events are sent.
                if (mAppActivity == null) {
                    return;
                }

                double adValueInD = microsToValue(valueMicros);
                ToolsLogUtils.i(TAG, "Hello OnPaidEvent value:" + adValueInD);

                // 单日广告收益累计
                String key = "TaichitCPAOnedayAdRevenueCache";
                SharedPreferences localCache = mAppActivity.getSharedPreferences(key, Context.MODE_PRIVATE);
                SharedPreferences.Editor localCacheEdit = localCache.edit();
                float prevTaichiTcpaCache = localCache.getFloat(key, 0.00F);
                float currentTaichiTcpaCache = (float) (prevTaichiTcpaCache + adValueInD);
                localCacheEdit.putFloat(key, currentTaichiTcpaCache);
                localCacheEdit.apply();

                LogTaichiTcpaFirebaseAdRevenueEvent(prevTaichiTcpaCache, currentTaichiTcpaCache);
            }

            SharedPreferences localCache = mAppActivity.getSharedPreferences("TaichiTroasCache", Context.MODE_PRIVATE);
            SharedPreferences.Editor localCacheEdit = localCache.edit();

            Bundle params = new Bundle();
            double adValueInD = microsToValue(valueMicros);
            String typeStr;
            // Maps the precision integer to a label: 0 to 3 become UNKNOWN, ESTIMATED,
            // PUBLISHER_PROVIDED and PRECISE, and any other value is reported as Invalid.
            switch (precisionType) {
                case 0:
                    typeStr = "UNKNOWN";
                    break;
                case 1:
                    typeStr = "ESTIMATED";
                    break;
                case 2:
                    typeStr = "PUBLISHER_PROVIDED";
                    break;
                case 3:
                    typeStr = "PRECISE";
                    break;
                default:
                    typeStr = "Invalid";
                    break;
            }

            params.putString("precisionType", typeStr);
            params.putString("ad_format", adFormat);
            // adSource is sent as ad_format_displayed and the mediation source name as ad_source,
            // each only when it is non-empty.
            if (adSource != null && !adSource.isEmpty()) {
                params.putString("ad_format_displayed", adSource);
            }
            String adSourceToUse = mediationAdapterClassName == null ? "" : mediationAdapterClassName;
            if (!adSourceToUse.isEmpty()) {
                params.putString("ad_source", adSourceToUse);
            }
            params.putDouble("value", adValueInD);
            // The currency parameter is the literal USD, whatever currencyCode holds.
            params.putString("currency", "USD");
            String platFormParamValue = "Admob";
            if (emitPaidEventCallback) {
                platFormParamValue = "GAM";
            }
            params.putString("ad_unit_name", adUnitName);
            params.putString("ad_platform", platFormParamValue);

            // customData is split on semicolons. Positions 0 and 1 become scene and action, later
            // non-empty values become param1, param2 and so on, and empty values are skipped
            // without taking a name. "home;click;x;;y" gives scene=home, action=click, param1=x,
            // param2=y.
            if (customData != null) {
                String[] customKey = "scene;action".split(";");
                String[] customValue = customData.split(";");

                int customEventParamsIndex = 1;
                for (int i = 0; i < customValue.length; i++) {
                    if (!customValue[i].equals("")) {
                        String customKeyTemp;
                        if (i < customKey.length) {
                            customKeyTemp = customKey[i];
                        } else {
                            customKeyTemp = "param" + (customEventParamsIndex);
                            customEventParamsIndex++;
                        }
                        params.putString(customKeyTemp, customValue[i]);
                    }
                }
            }

            ToolsLogUtils.i(TAG, "Hello OnPaidEvent revenueValueList=" + customData);
            ToolsLogUtils.i(TAG, "Hello OnPaidEvent PaidParams=" + params);
            ToolsLogUtils.d(TAG, "Hello OnPaidEvent currencyCode=" + currencyCode);
            ToolsLogUtils.d(TAG, "Hello OnPaidEvent valueMicros=" + valueMicros);
            ToolsLogUtils.d(TAG, "Hello OnPaidEvent precisionType=" + precisionType);

            // firebase
            FirebaseAnalyticsMgr.trackBundleEvent("Ad_Impression_Revenue", params, true);

            // Each step in accessNumber keeps its own accumulator, so one impression can trigger
            // any subset of the Total_Ads_Revenue events.
            if (mTotalAdsRevenueTrackEnabled) {
                // 每日廣告收益 1,2,3,5,10,25
                int[] accessNumber = {1, 2, 3, 5, 10, 25};
                for (int i = 0; i < accessNumber.length; i++) {
                    taichiTroasEvent(adValueInD, accessNumber[i]);
                }
            }

            // MMP 廣告收益稅率修正
            adValueInD = microsToValue(valueMicros);
            if (mRevenueTrackRateEnabled) {
                // The remote JSON maps a format key to a multiplier. When it is missing, every
                // known key defaults to 1, which leaves the value unchanged.
                JSONObject adjustParams = RemoteConfigMgr.getJSON("MMP_Rev_Rate");
                if (adjustParams == null) {
                    try {
                        String defaultAdjParam = "{\"open\":1,\"banner\":1,\"reward\":1,\"inters\":1}";
                        adjustParams = new JSONObject(defaultAdjParam);
                        ToolsLogUtils.d(TAG,
                                "Hello OnPaidEvent MMP_Rev_Rate getJSON empty, default adjustParams=" + adjustParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToolsLogUtils.d(TAG,
                                "Hello OnPaidEvent MMP_Rev_Rate getJSON empty, default err=" + e.getMessage());
                    }
                } else {
                    ToolsLogUtils.d(TAG, "Hello OnPaidEvent MMP_Rev_Rate getJSON adjustParams=" +
                            adjustParams);
                }

                // The lookup key is adSource, or adFormat when adSource is empty, with "full"
                // renamed to "inters". For example, adFormat full with rate 0.7 and value 2.0
                // sends 1.4. A key absent from the JSON keeps rate 1.0.
                String adapterName = adSource;
                if (adapterName == null || adapterName.isEmpty()) {
                    adapterName = adFormat;
                }
                if (adapterName.equals("full")) {
                    adapterName = "inters";
                }

                double rate = 1.0;
                if (adjustParams != null) {
                    rate = adjustParams.optDouble(adapterName, 1.0);
                }
                ToolsLogUtils.d(TAG, "Hello OnPaidEvent rate=" + rate);
                adValueInD *= rate;
            }
            // AppsFlyerMgr receives the value after any rate adjustment, in USD, with the
            // mediation source name as the first argument.
            AppsFlyerMgr.trackAdRevenue(adSourceToUse, "USD", adValueInD, adUnitName, adFormat, adSource, emitPaidEventCallback);
            ToolsLogUtils.d(TAG, "Hello OnPaidEvent trackAdRevenue " + adValueInD);

            // Only the AdValue overload passes a non-null adValue, so only that overload reaches
            // the host's onPaidEvent, which runs on the GL thread.
            if (adValue != null) {
                FunctionMgr.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getCallbackListener() != null) {
                            getCallbackListener().onPaidEvent(adValue, adFormat, adSource, responseInfo);
                        }
                    }
                });
            }


        } catch (Exception e) {
            // Any tracking failure is printed and logged. Events sent before the failure stay
            // sent, and the later ones are skipped.
            e.printStackTrace();
            ToolsLogUtils.e(TAG, "onMyPaidEvent error, e=" + e.getMessage());
        }
    }

    /**
     * 在主线程进行授权检查及广告 SDK 初始化
     */
    public static void initializeMobileAdsUIThread() {
        // Order matters: the LormeTix privacy flags are set before UMP consent, and therefore
        // before any SDK init. The task is dropped if the activity was replaced before it ran.
        AdEventLogger.logEvent("ad_init_entry", "宿主触发授权检查及广告初始化", "has_activity=" + (mAppActivity != null));
        ToolsLogUtils.i(TAG, "initializeMobileAdsUIThread");
        Activity activity = mAppActivity;
        // Before setup, or after onDestroy, there is no activity and nothing is queued.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity != getAppActivity()) {
                    return;
                }
                grantLormeTixPrivacyConsentForBrazil();
                requestUmpConsent();

            }
        });
    }

    /**
     * Reached after the consent form closes, with or without an error. The canRequestAds check in
     * initializeMobileAdsIfAllowed decides whether init goes ahead.
     */
    static void onConsentFormDone(ConsentInformation consentInformation, long generation, Activity activity) {
        initializeMobileAdsIfAllowed(consentInformation, generation, activity);

    }

    /**
     * A consent callback counts only if no newer request has started, the activity and
     * ConsentInformation are the stored ones, and the activity is neither finishing nor destroyed.
     * Any mismatch makes the callback a no-op.
     */
    private static boolean isConsentRequestCurrent(long generation, Activity activity, ConsentInformation consentInfo) {
        return mConsentRequestGeneration.isCurrent(generation) && activity == mAppActivity
                && consentInfo == mConsentInformation && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * When the consent info update fails, the SDK is initialized without checking canRequestAds.
     */
    static void onMobileAdsConsentFailed() {
        initializeMobileAds();
    }

    private static void initializeMobileAdsIfAllowed(ConsentInformation consentInformation, long generation, Activity activity) {
        if (AdEventLogger.isEnabled()) {
            AdEventLogger.logEvent("ad_consent_check", "检查广告初始化授权状态", "consent_request=" + generation
                    + ",current=" + isConsentRequestCurrent(generation, activity, consentInformation)
                    + ",can_request_ads=" + consentInformation.canRequestAds());
        }
        // Stale requests stop here, and so do consent states that do not allow ad requests.
        // Repeated calls that pass reach initializeMobileAds, whose atomic flag lets only the
        // first one through.
        if (!isConsentRequestCurrent(generation, activity, consentInformation)
                || !consentInformation.canRequestAds()) {
            return;
        }
        initializeMobileAds();
    }

    private static void initializeMobileAds() {
        AdEventLogger.logEvent("ad_sdk_init_requested", "请求初始化广告 SDK", "use_remote=" + mUseRemoteConfig);
        try {
            ToolsLogUtils.e(TAG, "initializeMobileAds 11 Init!");
            Activity activity = mAppActivity;
            if (activity == null) {
                return;
            }
            // Captured here so that the init thread and the completion callback can detect
            // onDestroy or a new setup.
            final long lifecycleId = mAdConfigLifecycle.current();
            // Only the first caller in each lifecycle passes; later calls from other consent paths
            // return here.
            if (isMobileAdsInitializeCalled.getAndSet(true)) {
                ToolsLogUtils.e(TAG, "initializeMobileAds 22 Init!");
                return;
            }

            if (!mIsInitializeMobileAds) {
                mIsInitializeMobileAds = true;
                if (!mIsAdmobInitFinish) {
                    // SDK init runs on a new thread, not on the caller's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked when the thread starts, in case the lifecycle ended while
                            // the thread was waiting.
                            if (!mAdConfigLifecycle.isCurrent(lifecycleId) || getAppActivity() != activity) {
                                return;
                            }
                            ToolsLogUtils.d(TAG, "MobileAds Initialization!!...");

                            FirebaseAnalyticsMgr.trackEvent("Ad_Mediation_Init", true);
                            // The version string is stored for getAdmobVersion before init begins.
                            setGmaVersion(MobileAds.getVersion().toString());
                            AdEventLogger.logEvent("ad_sdk_init_start", "开始初始化广告 SDK", "ad_lifecycle=" + lifecycleId
                                    + ",gma_version=" + getGmaVersion());
                            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                                @Override
                                public void onInitializationComplete(final InitializationStatus initializationStatus) {
                                    // A completion from an older lifecycle or a replaced activity
                                    // is ignored.
                                    if (!mAdConfigLifecycle.isCurrent(lifecycleId) || getAppActivity() != activity) {
                                        return;
                                    }
                                    // Completion may arrive off the main thread. In that case the
                                    // same method is re-posted to the UI thread and runs all its
                                    // checks again there, so everything below runs on the main
                                    // thread.
                                    if (Looper.myLooper() != Looper.getMainLooper()) {
                                        activity.runOnUiThread(() -> onInitializationComplete(initializationStatus));
                                        return;
                                    }

                                    AdEventLogger.logEvent("ad_sdk_init_complete", "广告 SDK 初始化完成", "ad_lifecycle=" + lifecycleId
                                            + ",adapter_count=" + initializationStatus.getAdapterStatusMap().size());
                                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                                    for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
                                        String className = entry.getKey();
                                        AdapterStatus status = entry.getValue();
                                        AdapterStatus.State state = status.getInitializationState();
                                        ToolsLogUtils.d(TAG, "Hello MobileAds key = " + className + ", state = " + state.name() + ", desc = " + status.getDescription() + ", getLatency=" + status.getLatency());
                                    }
                                    ToolsLogUtils.e(TAG, "MobileAds onInitializationComplete!!");

                                    // endInitFinishTrace
                                    endInitFinishTrace();
                                    FirebaseAnalyticsMgr.trackEvent("Ad_Mediation_Init_Success", true);
                                    // The adapter scan runs on its own thread and does not hold up
                                    // the waterfall start.
                                    trackAdmobAdapterInfo(initializationStatus);
                                    // The init flag is set first and the ad managers are created
                                    // synchronously here. The host is told last, on the GL thread,
                                    // after the ad managers exist.
                                    setAdmobInitFinish(true);
                                    startWaterfallInit();
                                    FunctionMgr.runOnGLThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getCallbackListener() != null) {
                                                AdEventLogger.logEvent("ad_notify_host", "广告配置初始化完成，通知宿主", "ad_lifecycle=" + lifecycleId);
                                                getCallbackListener().onAdmobInitFinishCallback();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void initWaterfallAd() {
        final long lifecycleId = mAdConfigLifecycle.current();
        // Work that arrives off the main thread is re-posted to the UI thread, and the posted call
        // runs only if the activity and lifecycle still match. With no activity, the work is
        // dropped.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Activity activity = mAppActivity;
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (mAppActivity == activity && mAdConfigLifecycle.isCurrent(lifecycleId)) {
                        initWaterfallAd();
                    }
                });
            }
            return;
        }
        // The flag is set before any work, so a repeated call does nothing until onDestroy clears
        // it.
        boolean wasInitialized = mInitWaterfallFinish;
        mInitWaterfallFinish = true;
        if (!wasInitialized) {
            AdEventLogger.logEvent("ad_config_init_start", "开始创建广告配置", "use_remote=" + mUseRemoteConfig
                    + ",ad_lifecycle=" + lifecycleId);
            ToolsLogUtils.i(TAG, "initWaterfallAd");
            // Returns an empty string for blank keys or when remote config is off. Keys are
            // trimmed before lookup and logging.
            CampaignAdRouteResolver.ValueProvider routeProvider = key -> {
                if (mUseRemoteConfig && key != null && !key.trim().isEmpty()) {
                    String value = RemoteConfigMgr.getString(key.trim());
                    AdEventLogger.logConfigValue(key.trim(), RemoteConfigMgr.getSource(key.trim()), value);
                    return value;
                }
                return "";
            };
            String routeConfig = routeProvider.getString("waterfall_campaign_route_config");
            ToolsLogUtils.i(TAG, "initWaterfallAd routeJson=" + routeConfig);
            // The country comes from CampaignAdRouteResolver, which is given FunctionMgr's stored
            // lookup result and the device region.
            String rawCountry = FunctionMgr.getCountryCodeByIpWho();
            String countryCode =
                    CampaignAdRouteResolver.resolveCountryCode(rawCountry, Locale.getDefault().getCountry());
            // Campaign and country are frozen here and mConfigInputsFrozen is set, so every later
            // refreshAdConfig resolves routes from these same inputs.
            mConfigCampaign = FunctionMgr.getAttributionCampaign();
            mConfigCountry = countryCode;
            mConfigInputsFrozen = true;
            CampaignAdRouteResolver.RouteResult routeResult = CampaignAdRouteResolver.resolveCampaign(
                    FunctionMgr.getAttributionCampaign(),
                    routeConfig,
                    routeProvider,
                    countryCode);
            CampaignAdRouteResolver.SelectedRoute route = routeResult.route;
            // An empty route id means the legacy config; refreshAdConfig treats empty as not
            // pinned.
            mConfigRouteId = route == null ? "" : route.routeId;
            AdEventLogger.logEvent("route_selected", "确定启动时广告路由", "campaign=" + mConfigCampaign
                    + ",country=" + mConfigCountry + ",route_id=" + mConfigRouteId
                    + ",reason=" + routeResult.reason);
            ToolsLogUtils.i(TAG, CampaignAdRouteLogs.createLogMessage(routeResult));

            // full Ad Requests
            String localFullAdStr = mAdConfig == null ? "" : mAdConfig.fullLocalConfigStr;
            String highFullAdStr = mAdConfig == null ? "" : mAdConfig.highFullAdStr;
            String lowFullAdStr = mAdConfig == null ? "" : mAdConfig.lowFullAdStr;

            String initIndexGroup = mAdConfig == null ? "" : mAdConfig.fullAdIndexGroupRemoteConfigKey;
            String secondIndexGroup = mAdConfig == null ? "" : mAdConfig.fullAdSecondIndexGroupRemoteConfigKey;
            String configIndexGroup = mAdConfig == null ? "" : mAdConfig.fullAdIndexGroupSwitchRemoteConfigKey;
            // Interstitials use the legacy path when there is no route or the route's interstitial
            // section has no primary config. The index-group remote-config keys are set only on
            // that path.
            if (route == null || !route.interstitial.hasPrimaryConfig()) {
                AdmobWaterfallContainer.setIndexGroupConfigKeys(initIndexGroup, secondIndexGroup, configIndexGroup);
                AdmobWaterfallContainer.init(mAppActivity, mFrameTarget, localFullAdStr, highFullAdStr,
                        lowFullAdStr, mFullAdTrackListener);
            } else AdmobWaterfallContainer.initWithRoute(mAppActivity, mFrameTarget, route.interstitial,
                    route.flags, route.routeId, highFullAdStr, lowFullAdStr, mFullAdTrackListener);
            // Read after the interstitial init, so the rewarded and banner setups receive the
            // current day index and show count.
            int fullAdGroupIndex = AdmobWaterfallContainer.getDay();
            int fullAdShowedCount = AdmobWaterfallContainer.getFullShowCount();
            // A route whose interstitial section fell back to legacy still has that section logged
            // under WaterfallAd.
            if (route != null && !route.interstitial.hasPrimaryConfig()) {
                logCampaignRoute("WaterfallAd", CampaignAdRouteLogs.createRouteLog(
                        new CampaignAdRouteLogs.RouteSection(route.routeId, "full", route.interstitial),
                        fullAdGroupIndex, fullAdShowedCount));
            }

            // video Ad Requests
            String localVideoAdStr = mAdConfig == null ? "" : mAdConfig.videoLocalConfigStr;
            String highVideoAdStr = mAdConfig == null ? "" : mAdConfig.highVideoAdStr;
            String lowVideoAdStr = mAdConfig == null ? "" : mAdConfig.lowVideoAdStr;
            // Rewarded and banner follow the same rule for each format: legacy init when the route
            // section has no primary config, route-based init otherwise. One route can therefore
            // mix legacy and route-based formats.
            if (route == null || !route.rewarded.hasPrimaryConfig()) {
                RewardedAdManager.initData(mAppActivity, localVideoAdStr, highVideoAdStr, lowVideoAdStr, mVideoAdTrackListener);
                if (route != null) {
                    logCampaignRoute("VideoAd", CampaignAdRouteLogs.createRouteLog(
                            new CampaignAdRouteLogs.RouteSection(route.routeId, "rewarded", route.rewarded),
                            fullAdGroupIndex, fullAdShowedCount));
                }
            } else {
                RewardedAdManager.initCampaign(mAppActivity, route.rewarded, route.flags, route.routeId,
                        highVideoAdStr, lowVideoAdStr, fullAdGroupIndex, fullAdShowedCount, mVideoAdTrackListener);
            }
            // banner Ad Requests
            String localBannerAdStr = mAdConfig == null ? "" : mAdConfig.bannerLocalConfigStr;
            if (route == null || !route.banner.hasPrimaryConfig()) {
                BannerAdMgr.initBannerAds(mAppActivity, mFrameTarget, localBannerAdStr, mBannerAdTrackListener);
                if (route != null) {
                    logCampaignRoute("BannerAd", CampaignAdRouteLogs.createRouteLog(
                            new CampaignAdRouteLogs.RouteSection(route.routeId, "banner", route.banner),
                            fullAdGroupIndex, fullAdShowedCount));
                }
            } else {
                BannerAdMgr.startCampaignBanner(mAppActivity, mFrameTarget, route.banner, route.flags, route.routeId,
                        fullAdGroupIndex, fullAdShowedCount, mBannerAdTrackListener);
            }

            // start ads
            AdmobAppOpenAd.attach(mAppActivity, mFrameTarget, mAppOpenAdTrackListener);
            // Queues a refresh with trigger "initial" on the UI thread. It passes even with remote
            // config off, because of that trigger name.
            refreshAdConfig("initial");
        }
    }

    private static void logCampaignRoute(String tag, Iterable<String> lines) {
        for (String line : lines) {
            ToolsLogUtils.i(tag, line);
        }
    }

    private static void onTrackAdmobAdapterInfoCompleted() {
        Gm3Sdk.sendAdapterVersion();
    }

    public static double getWaterfallAdPriority() {
        return AdmobWaterfallContainer.getAdPriority();
    }

    public static double getVideoAdPriority() {
        return RewardedAdManager.getShowAdPriceValue();
    }

    /**
     * Step 1 uses the base name and every other step appends its number, so 10 gives
     * TaichiTroasCache10. The same string names both the preferences file and the key inside it.
     */
    private static String getAdRevenueTaichiTroasCacheKey(int adRevenueAccessNum) {
        String taichiTroasCache = "TaichiTroasCache";

        if (adRevenueAccessNum > 1) {
            taichiTroasCache += adRevenueAccessNum;
        }

        return taichiTroasCache;
    }

    /**
     * Taichi TROAS event
     *
     * @param valueInD
     * @param adRevenueAccessNum
     */
    private static void taichiTroasEvent(double valueInD, int adRevenueAccessNum) {
        // The threshold is 0.01 per step, so step 1 needs 0.01 and step 25 needs 0.25. With step
        // 3, a stored 0.025 plus 0.01 gives 0.035, which reaches 0.03, so the event is sent with
        // 0.035 and the cache is reset to 0. Had the sum stayed below the threshold, it would be
        // saved for the next impression.
        float threshold = 0.01f * adRevenueAccessNum;

        String cacheKey = getAdRevenueTaichiTroasCacheKey(adRevenueAccessNum);
        String eventName = getAdRevenueFirebaseEventName(adRevenueAccessNum);

        ToolsLogUtils.i(TAG, "taichiTroasEvent revenue=" + valueInD
                + ", threshold=" + threshold
                + ", step=" + adRevenueAccessNum
                + ", cacheKey=" + cacheKey
                + ", eventName=" + eventName);

        SharedPreferences localCache = mAppActivity.getSharedPreferences(cacheKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor localCacheEdit = localCache.edit();
        float currentTaichiTroasCache = localCache.getFloat(cacheKey, 0.00F);
        // The double value is added into a float, so the stored total has float precision.
        currentTaichiTroasCache += valueInD;

        ToolsLogUtils.i(TAG, "taichiTroasEvent currentTaichiTroasCache=" + currentTaichiTroasCache);

        if (currentTaichiTroasCache >= threshold) {
            ToolsLogUtils.i(TAG, "taichiTroasEvent >= threshold send event");

            Bundle bundle = new Bundle();
            bundle.putDouble("value", currentTaichiTroasCache);
            bundle.putString("currency", "USD");
            FirebaseAnalyticsMgr.trackBundleEvent(eventName, bundle, true);

            localCacheEdit.putFloat(cacheKey, 0.00F);
        } else {
            ToolsLogUtils.i(TAG, "taichiTroasEvent < threshold save cache");
            localCacheEdit.putFloat(cacheKey, currentTaichiTroasCache);
        }

        localCacheEdit.apply();
    }

    // LTV event
    // US:1, TW：2, FR:3, DE:4, IT:5, JP:6, KR:7, UK:8, CA:9
    private static double[] getAdsLTVThreshold(int showDays) {
        // Rows are indexed by the mCountryID passed in, in the order of the comment above, with
        // row 0 as the default. Each row holds five ascending thresholds that
        // LogTaichiTcpaFirebaseAdRevenueEvent compares against.
        double[][] LTVValue = {
                {0.02, 0.03, 0.05, 0.08, 0.15},// default
                {0.102, 0.144, 0.207, 0.311, 0.54},//US
                {0.058, 0.121, 0.135, 0.177, 0.29},//TW
                {0.03, 0.039, 0.06, 0.075, 0.113},//FR
                {0.015, 0.031, 0.052, 0.077, 0.17},//DE
                {0.015, 0.021, 0.044, 0.055, 0.086},//IT
                {0.072, 0.117, 0.145, 0.2275, 0.358},//JP
                {0.041, 0.055, 0.092, 0.129, 0.268},//KOR
                {0.045, 0.071, 0.103, 0.164, 0.298},//UK
                {0.078, 0.101, 0.163, 0.233, 0.506}//CA
        };
        return LTVValue[showDays];
    }

    private static void LogTaichiTcpaFirebaseAdRevenueEvent(float prevValue, float currValue) {
        double[] prevRevenueArr = getAdsLTVThreshold(mCountryID);
        String platform = Locale.getDefault().getCountry();
        if (platform == null || platform.equals("")) {
            platform = "BASE";
        }
        String eventName = "";

        // An event fires for every threshold that this step crossed, so one jump can fire several.
        // With the default row, going from 0.018 to 0.035 crosses 0.02 and 0.03 and sends
        // Top50Percent, then Top40Percent.
        for (int i = 0; i < prevRevenueArr.length; i++) {
            if ((prevValue < prevRevenueArr[i]) && (currValue >= prevRevenueArr[i])) {
                switch (i) {
                    case 0:
                        eventName = "AdLTV_OneDay_Top50Percent";
                        break;

                    case 1:
                        eventName = "AdLTV_OneDay_Top40Percent";
                        break;

                    case 2:
                        eventName = "AdLTV_OneDay_Top30Percent";
                        break;

                    case 3:
                        eventName = "AdLTV_OneDay_Top20Percent";
                        break;

                    default:
                        eventName = "AdLTV_OneDay_Top10Percent";
                        break;
                }

                // The value sent is the threshold crossed, not the total. The currency field
                // carries the device region, or BASE when the region is empty.
                Bundle bundle = new Bundle();
                bundle.putDouble("value", prevRevenueArr[i]);
                bundle.putString("currency", platform);
                FirebaseAnalyticsMgr.trackBundleEvent(eventName, bundle, true);
            }
        }
    }

    /**
     * 开启延时
     */
    public static int getNoNetworkDelayTime() {
        // Returns 1000 * 5, that is 5000.
        return mNoNetworkDelayTime;
    }

    /**
     * 显示 full 广告
     */
    public static void doShowFullAd(String entrance) {
        doShowFullAd(entrance, false);
    }

    public static void doShowFullAd(String entrance, boolean isShow) {
        // With screen-out ads on, no ad is shown, but the host still receives the interstitial
        // closed callback.
        if (mIsScreenOutAds) {
            onInterstitialClosedCallback();
        } else {
            // A null entrance becomes an empty string; the one-argument overload passes isShow as
            // false.
            AdmobWaterfallContainer.showAd(entrance == null ? "" : entrance, isShow, false);
        }
    }

    /**
     * 请求 full 广告
     */
    public static void requestFullAds() {
        ToolsLogUtils.i(TAG, "admob requestFullAds");
        // By operator precedence the request is skipped when there is no activity, or when the
        // device runs API 27 and matches isNewExcludedDevice, or when it matches
        // isAllSDKLevelExcludedDevice at any API level.
        if (mAppActivity == null || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 && isNewExcludedDevice()
                || isAllSDKLevelExcludedDevice()) {
            return;
        }
        AdmobWaterfallContainer.requestAds();
    }

    /**
     * request video ads with delay
     *
     * @param delayTime delay time
     */
    public static void startRewardAdsWithDelay(int delayTime) {
        // Schedules a single requestRewardedAds call through GameTimerMgr, tagged AdmobLibrary.
        GameTimerMgr.addOneTimeTask(new Runnable() {
            @Override
            public void run() {
                requestRewardedAds();
            }
        }, delayTime, "AdmobLibrary");
    }

    /**
     * request video ads
     */
    public static void requestRewardedAds() {
        RewardedAdManager.requestRewardedAds();
    }

    /**
     * show video ads
     *
     * @param entrance        the launch ad entrance
     * @param onlyVideoAdShow Only request video
     */
    public static void showRewardedAd(String entrance, String onlyVideoAdShow) {
        // Null entrance and null flag become empty strings before reaching RewardedAdManager.
        if (entrance == null) {
            entrance = "";
        }
        if (onlyVideoAdShow == null) {
            onlyVideoAdShow = "";
        }
        RewardedAdManager.showRewardedAd(entrance, onlyVideoAdShow);
    }

    // mediation full ads listener
    private static AdmobFullAdTrackListener mFullAdTrackListener = null;

    // mediation video ad listener
    private static AdmobVideoAdTrackListener mVideoAdTrackListener = null;

    /**
     * 广告返回调用接口
     */
    public static void onBeforeNativeAdHideCallback() {
        ToolsLogUtils.i(TAG, "onBeforeNativeAdHideCallback");
        FunctionMgr.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (AdmobAdMgr.getCallbackListener() != null) {
                    AdmobAdMgr.getCallbackListener().onBeforeNativeAdHideCallback();
                }
            }
        });
        BannerAdMgr.refreshBannerVisible();
    }

    public static void doShowNativeAd(String entrance) {
        // Same screen-out rule as full ads, but it fires the native-hide callback instead;
        // otherwise the waterfall is shown with isShow true.
        if (mIsScreenOutAds) {
            onBeforeNativeAdHideCallback();
        } else {
            AdmobWaterfallContainer.showAd(entrance, true, false);
        }
    }

    public static void showVideoFullAds(String entrance) {
    }

    public static boolean isVideoFullAdLoaded() {
        return false;
    }

    /**
     * 设置画布参数
     *
     * @param layoutParams 画布参数
     */
    public static void updateLayout(FrameLayout.LayoutParams layoutParams) {
        BannerAdMgr.onBannerLayoutChanged(layoutParams);
    }

    /**
     * SHOW app open ads
     */
    public static void showAppOpenAds() {
        return ;
    }

    // request app open ads
    public static void requestAppOpenAds() {
        return ;
    }

    /**
     * 廣告第一個 banner對齊方式
     */
    public static void setHorizontalAlignment(int horizontalAlignment) {
        BannerAdMgr.onAdIndexChanged(horizontalAlignment);
    }

    /**
     * 设置banner visible
     */
    public static void setBannerVisible(boolean visible) {
        BannerAdMgr.setBannerVisible(visible);
    }

    /**
     * 设置app open ads
     */
    public static void setIsShowAppOpenAds(boolean isShowAppOpenAds) {
        mIsShowAppOpenAds = isShowAppOpenAds;
    }

    /**
     * 设置画面輸出的廣告
     */
    public static void setIsScreenOutAds(boolean isScreenOutAds) {
        ToolsLogUtils.e("WaterfallAdOpen", "setIsScreenOutAds isScreenOutAds=" + isScreenOutAds);
        // Read by doShowFullAd, doShowNativeAd and showHotStartAppOpenAd, which skip showing while
        // it is true.
        mIsScreenOutAds = isScreenOutAds;
    }

    /**
     * 显示热启动APP Open ads
     */
    public static void showHotStartAppOpenAd(String adID) {
        // Both completion callbacks are bundled together, so each early exit fires them in the
        // same order.
        Runnable onAppOpenAdsCompletedCallback = new Runnable() {
            @Override
            public void run() {
                onAppOpenAdsCompletedCallback();
                onNativeAppOpenAdsCloseCallback();
            }
        };

        // When ads are suppressed, the callbacks run on a new thread, and each one then posts its
        // host call to the GL thread.
        if (mIsScreenOutAds) {
            new Thread(onAppOpenAdsCompletedCallback).start();
            return;
        }

        // mIsShowAppOpenAds gates only this hot-start path.
        if (!mIsShowAppOpenAds) {
            new Thread(onAppOpenAdsCompletedCallback).start();
            return;
        }

        if (adID == null) {
            adID = "";
        }

        AdmobAppOpenAd.showAd(adID);
    }

    /**
     * 設定IIG immersive display Popup ad show狀態
     */
    public static void setIIGImmersiveDisplayPopupAdShow(boolean isIIGImmersiveDisplayPopupAdShow) {
        // Banner visibility is recomputed right after the flag changes.
        mIIGImmersiveDisplayPopupAdShow = isIIGImmersiveDisplayPopupAdShow;
        BannerAdMgr.refreshBannerVisible();
    }

    /**
     * get IIG immersive display popup ad show
     * true : show IIG immersive display popup.
     * false: hide IIG immersive display popup.
     */
    public static boolean isIIGImmersiveDisplayPopupAdShow() {
        return mIIGImmersiveDisplayPopupAdShow;
    }

    /**
     * 设置waterfall ad is rewarded video
     */
    public static void setIsWaterfallAdAsRewardedVideo(boolean isWaterfallAdAsRewardedVideo) {
        mWaterfallAdAsRewardedVideo = isWaterfallAdAsRewardedVideo;
    }

    public static boolean isWaterfallAdAsRewardedVideo() {
        return mWaterfallAdAsRewardedVideo;
    }

    /**
     * 设置banner开关
     */
    public static void setBannerEnabled(boolean isEnabled) {
        BannerAdMgr.setBannerEnabled(isEnabled);
    }

    public static boolean isBannerEnabled() {
        return BannerAdMgr.isAdsEnabled();
    }

    /**
     * admob all ads pause request
     */
    public static void pauseRequestFullAd() {
        AdmobWaterfallContainer.pauseRequest();
    }

    /**
     * admob all ads resume request
     */
    public static void resumeRequestFullAd() {
        AdmobWaterfallContainer.resumeRequest();

    }


    /**
     * admob video ads pause request
     */
    public static void pauseRequestRewardedAd() {
        RewardedAdManager.pauseRequestAd();
    }

    /**
     * admob video ads resume request
     */
    public static void resumeRequestRewardedAd() {
        RewardedAdManager.resumeRequestAd();
    }

    public static boolean isPauseRequestRewardedAd() {
        return RewardedAdManager.isPauseRequestAd();
    }

    /**
     * admob banner ads pause request
     */
    public static void pauseRequestBannerAd() {
        BannerAdMgr.pauseRequestAd();
    }

    /**
     * admob banner ads resume request
     */
    public static void resumeRequestBannerAd() {
        BannerAdMgr.resumeRequestAd();
    }

    public static boolean isPauseRequestBannerAd() {
        return BannerAdMgr.isRequestPaused();
    }

    /**
     * release all ads and reset state
     */
    public static void onDestroy() {
        // Both tokens are advanced first, so any queued consent, init or refresh task already
        // counts as stale before the state it would touch is cleared.
        mAdConfigLifecycle.advance();
        mConsentRequestGeneration.advance();

        // banner Ad destroy
        BannerAdMgr.resetAll();
        // full Ad destroy
        AdmobWaterfallContainer.onDestroy();
        // video ad destroy
        RewardedAdManager.release();

        // app open ads destroy
        AdmobAppOpenAd.releaseNativeState();
        endInitFinishTrace();
        if (mFistLoadAdReqAdTrace != null) {
            mFistLoadAdReqAdTrace.stop();
            mFistLoadAdReqAdTrace = null;
        }
        // Resetting the init guards lets a later setup followed by initializeMobileAdsUIThread run
        // the whole SDK and waterfall startup again. Campaign and country are left as they are;
        // the next initWaterfallAd overwrites them.
        isMobileAdsInitializeCalled.set(false);
        mIsInitializeMobileAds = false;
        mIsAdmobInitFinish = false;
        mInitWaterfallFinish = false;
        mConfigInputsFrozen = false;
        mConfigRouteId = "";
        mIsDisplayNativeAd = false;
        mIsShowPrivacyOptions = false;
        mConsentInformation = null;
        mAdCallbackListener = null;
        mAppOpenAdTrackListener = null;
        mBannerAdTrackListener = null;
        mFullAdTrackListener = null;
        mVideoAdTrackListener = null;
        mAdConfig = null;
        mFrameTarget = null;
        mAppActivity = null;
    }

    // request full ads with delay
    public static void startFullAdsWithDelay(int delayTime) {
        // Schedules a single requestFullAds call; the exclusion checks run when it fires, not now.
        GameTimerMgr.addOneTimeTask(new Runnable() {
            @Override
            public void run() {
                requestFullAds();
            }
        }, delayTime, "AdmobLibrary");
    }

    /**
     * get admob platform version
     */
    public static String getAdmobVersion() {
        return mAdmobVersion;
    }

    public static List<AdmobAdapterScanner.AdapterInfoItem> getAdapterInfoList() {
        return mAdapterInfoList;
    }

    // 获取Banner的ad size
    public static AdSize getAdSize() {
        return BannerAdMgr.getAdSize();
    }

    // 获取Banner的高度
    public static float getBannerHeight() {
        return BannerAdMgr.getNormalBannerHeight();
    }

    // 获取full ad是否loaded
    public static boolean isFullAdLoaded() {
        return AdmobWaterfallContainer.isFullAdLoaded();
    }

    // 获取video ad是否loaded
    public static boolean isRewardedAdLoaded() {
        return RewardedAdManager.isRewardedAdAvailable();
    }

    // 获取full ad是否显示
    public static boolean isFullAdShow() {
        return AdmobWaterfallContainer.isFullAdShow();
    }

    // 获取video ad是否显示
    public static boolean isRewardedAdShow() {
        return RewardedAdManager.isRealShowingAd();
    }

    public static boolean isEuroCountry() {
        // Uses the device region, not the IP lookup. It includes GB, NO, IS and LI. An empty region
        // gives false.
        Set<String> europeanCountries = new HashSet<>();
        europeanCountries.add("GB");
        europeanCountries.add("AT");
        europeanCountries.add("BE");
        europeanCountries.add("BG");
        europeanCountries.add("HR");
        europeanCountries.add("CY");
        europeanCountries.add("CZ");
        europeanCountries.add("DK");
        europeanCountries.add("EE");
        europeanCountries.add("FI");
        europeanCountries.add("FR");
        europeanCountries.add("DE");
        europeanCountries.add("GR");
        europeanCountries.add("HU");
        europeanCountries.add("IE");
        europeanCountries.add("IT");
        europeanCountries.add("LV");
        europeanCountries.add("LT");
        europeanCountries.add("LU");
        europeanCountries.add("MT");
        europeanCountries.add("NL");
        europeanCountries.add("PL");
        europeanCountries.add("PT");
        europeanCountries.add("RO");
        europeanCountries.add("SK");
        europeanCountries.add("SI");
        europeanCountries.add("ES");
        europeanCountries.add("SE");
        europeanCountries.add("NO"); // 挪威
        europeanCountries.add("IS"); // 冰島
        europeanCountries.add("LI"); // Liechtenstein
        String platform = Locale.getDefault().getCountry(); // 獲取當前區域
        return europeanCountries.contains(platform.toUpperCase()); // 確保國家代碼大寫
    }

    /**
     * UMP
     */
    public static void requestUmpConsent() {
        Activity activity = mAppActivity;
        if (activity == null) {
            return;
        }
        // Each call starts a new consent generation, so callbacks from any earlier call are
        // ignored.
        long requestGeneration = mConsentRequestGeneration.advance();
        // Create a ConsentRequestParameters object.
        try {
            // Consent is requested with the under-age-of-consent tag turned off.
            ConsentRequestParameters params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build();

            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            // Stored so that isConsentRequestCurrent and isPrivacySettingsEnabled compare against
            // the same instance the listeners hold.
            mConsentInformation = consentInformation;

            // On success, AdmobConsentInfoUpdateListener may show the consent form. On failure,
            // ads are initialized without the canRequestAds check.
            consentInformation.requestConsentInfoUpdate(
                    activity,
                    params,
                    new AdmobConsentInfoUpdateListener(requestGeneration, activity, consentInformation),
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(FormError formError) {
                            if (!isConsentRequestCurrent(requestGeneration, activity, consentInformation)) {
                                ToolsLogUtils.i(TAG, "ignore stale UMP consent failure callback");
                                return;
                            }
                            ToolsLogUtils.w(TAG, String.format(
                                    "UMP consent info update failed, code=%s, message=%s, canRequestAds=%s",
                                    formError.getErrorCode(),
                                    formError.getMessage(),
                                    consentInformation.canRequestAds()));
                            onMobileAdsConsentFailed();
                        }
                    });
            // Also checked at once, so that consent already stored on the device that allows ad
            // requests can start init without waiting for the update callbacks.
            initializeMobileAdsIfAllowed(consentInformation, requestGeneration, activity);
        } catch (Exception ex) {
            ex.printStackTrace();
            ToolsLogUtils.e(TAG, "UMP failed to initialize, message=" + ex.getMessage());
            // If building the request throws, any stored ConsentInformation is still checked, so
            // an earlier usable consent can start ads.
            ConsentInformation consentInformation = mConsentInformation;
            if (consentInformation != null) {
                initializeMobileAdsIfAllowed(consentInformation, requestGeneration, activity);
            }
        }
    }

    public static void showPrivacyOptions() {
        Activity activity = mAppActivity;
        // Returns at once when there is no activity or a privacy form is already open.
        if (activity == null || mIsShowPrivacyOptions) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is set before the form is shown and cleared when it is dismissed,
                    // with or without an error. The form uses the activity that is current when
                    // the task runs.
                    setPrivacyOptionsShowing(true);
                    UserMessagingPlatform.showPrivacyOptionsForm(getAppActivity(), new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            if (formError != null) {
                                ToolsLogUtils.w(TAG, String.format(
                                        "UMP privacy options form dismissed with error, code=%s, message=%s",
                                        formError.getErrorCode(),
                                        formError.getMessage()));
                            }
                            setPrivacyOptionsShowing(false);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public static boolean isPrivacySettingsEnabled() {
        if (mConsentInformation == null) return false;
        // False until requestUmpConsent has stored a ConsentInformation, and again after
        // onDestroy.
        return mConsentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    private static boolean isAllSDKLevelExcludedDevice() {
        try {
            // Exact match against a one-entry list after lowercasing; any exception counts as not
            // excluded.
            String device = Build.DEVICE.toLowerCase();
            // 手机品牌和厂商要过滤的列表
            String[] deviceList = {
                    "le_x6"
            };

            int listLength = deviceList.length;
            for (int i = 0; i < listLength; i++) {
                if (deviceList[i].equalsIgnoreCase(device)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isNewExcludedDevice() {
        try {
            // Compares the lowercased device name with a fixed set of names, ignoring case.
            // requestFullAds combines the result with the API 27 check.
            String device = Build.DEVICE.toLowerCase();
            ToolsLogUtils.i(TAG, "Hello Banner and Full device=" + device);

            if (device.equalsIgnoreCase("1816")) {
                return true;
            } else if (device.equalsIgnoreCase("1820")) {
                return true;
            } else if (device.equalsIgnoreCase("1812")) {
                return true;
            } else if (device.equalsIgnoreCase("1801")) {
                return true;
            } else if (device.equalsIgnoreCase("1724")) {
                return true;
            } else if (device.equalsIgnoreCase("ZB500KL")) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isLe2Phone() {
        String[] deviceList = {
                "le_x2_na",
                "le_s2_ww",
                "le_zl1",
                "le_zl0",
                "le_x2"
        };

        String device = Build.DEVICE.toLowerCase();
        int listLength = deviceList.length;
        for (int i = 0; i < listLength; i++) {
            // Matches when the device name occurs inside an entry, not the other way round, so a
            // device named "le_x2" matches both le_x2_na and le_x2.
            if (deviceList[i].contains(device)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isExcludedDevice() {
        String[] deviceList = {
                "galaxy tab4 7.0",
                "galaxy core",
                "galaxy core 2",
                "galaxy grand2",
                "tab 2 a7-30hc",
                "galaxy note 8.0",
                "l90",
                "galaxy note2",
                "galaxy ace4",
                "galaxy tab3v 7.0",
                "chc-u23",
                "galaxy s4 mini",
                "mediapad",
                "galaxy tab3 7.0",
                "l20"
        };

        String device = Build.DEVICE.toLowerCase();
        int listLength = deviceList.length;
        for (int i = 0; i < listLength; i++) {
            // Same substring direction as isLe2Phone: a device named "galaxy core" matches both
            // core entries.
            if (deviceList[i].contains(device)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isNativeAdLoaded() {
        return AdmobWaterfallContainer.isNativeAdLoaded();
    }

    public static boolean isDisplayNativeAd() {
        return mIsDisplayNativeAd;
    }

    public static void setIsDisplayNativeAd(boolean isDisplayNativeAd) {
        mIsDisplayNativeAd = isDisplayNativeAd;
    }

    public static void onRewardedAdLoadedFinishCallback() {
        ToolsLogUtils.i(TAG, "onRewardedAdLoadedFinishCallback");
        FunctionMgr.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getCallbackListener() != null) {
                    getCallbackListener().onRewardedAdLoadedFinishCallback();
                }
            }
        });
    }

    public static void onRewardedAdViewedCallback() {
        ToolsLogUtils.i(TAG, "onRewardedAdViewedCallback");
        FunctionMgr.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getCallbackListener() != null) {
                    getCallbackListener().onRewardedAdViewedCallback();
                }
            }
        });
        // After a rewarded ad is viewed or canceled, and after native and app-open events, banner
        // visibility is refreshed at once on the calling thread.
        BannerAdMgr.refreshBannerVisible();
    }

    public static void onRewardedAdCanceledCallback() {
        ToolsLogUtils.i(TAG, "onRewardedAdCanceledCallback");
        FunctionMgr.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getCallbackListener() != null) {
                    getCallbackListener().onRewardedAdCanceledCallback();
                }
            }
        });
        BannerAdMgr.refreshBannerVisible();
    }

    public static void onNativeAdShowCallback() {
        ToolsLogUtils.i(TAG, "onNativeAdShowCallback");
        FunctionMgr.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getCallbackListener() != null) {
                    getCallbackListener().onNativeAdShowCallback();
                }
            }
        });
        BannerAdMgr.refreshBannerVisible();
    }

    public static void onPause() {
        // On pause the banners get refreshAds and on resume forceRefreshAds; the full and rewarded
        // managers get their matching pause and resume calls.
        BannerAdMgr.refreshAds();
        AdmobWaterfallContainer.onPause();
        RewardedAdManager.onPause();
    }

    public static void onResume() {
        BannerAdMgr.forceRefreshAds();
        AdmobWaterfallContainer.onResume();
        RewardedAdManager.onResume();
    }

    // 获取banner是否loaded
    public static boolean getIsBannerLoaded() {
        return BannerAdMgr.hasShowableBannerItem();
    }

    /**
     * Returns BannerAdMgr.isBannerBlocked(), while setBannerIsTop passes its value to
     * BannerAdMgr.onBannerVisibilityHint.
     */
    public static boolean getBannerIsTop() {
        return BannerAdMgr.isBannerBlocked();
    }


    public static void onNativeAppOpenAdsCloseCallback() {
        ToolsLogUtils.i(TAG, "onNativeAppOpenAdsCloseCallback");
        FunctionMgr.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getCallbackListener() != null) {
                    getCallbackListener().onNativeAppOpenAdsCloseCallback();
                }
            }
        });

        BannerAdMgr.refreshBannerVisible();
    }

    public static boolean isPauseRequestFullAd() {
        return AdmobWaterfallContainer.isPauseRequest();
    }

    public static int getMaxWaterfallAdCacheNum() {
        return AdmobWaterfallContainer.getMaxCacheNum();
    }

    /**
     * waterfall adcache manual management
     *
     * @param totalCounts
     */
    public static void setMaxWaterfallAdCacheNum(int totalCounts) {
        // Forwarded unchanged; any range rule belongs to AdmobWaterfallContainer.
        AdmobWaterfallContainer.setMaxCacheNum(totalCounts);
    }

    /**
     * 设置Banner & FullAd 调试样式
     *
     * @param stype
     */
    public static void setDebugNativeAdStyleConfig(String stype) {
        // A null style becomes an empty string before it is forwarded.
        if (stype == null) {
            stype = "";
        }
        AdmobWaterfallContainer.setDebugNativeAdStyleConfig(stype);
    }

    // adapter list
    private static volatile List<AdmobAdapterScanner.AdapterInfoItem> mAdapterInfoList = new ArrayList<AdmobAdapterScanner.AdapterInfoItem>();

    public static void setup(Activity appActivity, FrameLayout frameTarget, AdmobMgrListener mediationMgrListener, AdmobAdConfig adConfig, AdmobAppOpenAdTrackListener mediationAppOpenAdListener
            , AdmobBannerAdTrackListener mediationBannerAdListener, AdmobFullAdTrackListener mediationFullAdListener, AdmobVideoAdTrackListener mediationVideoAdListener) {
        // Both tokens are advanced first, so callbacks from an earlier setup become stale before
        // the new activity and listeners are stored.
        mConsentRequestGeneration.advance();
        mAdConfigLifecycle.advance();
        mAppActivity = appActivity;
        mFrameTarget = frameTarget;
        mAdCallbackListener = mediationMgrListener;
        mAdConfig = adConfig;
        // tracker listener
        mAppOpenAdTrackListener = mediationAppOpenAdListener;
        mBannerAdTrackListener = mediationBannerAdListener;
        mFullAdTrackListener = mediationFullAdListener;
        mVideoAdTrackListener = mediationVideoAdListener;

        ToolsLogUtils.i(TAG, "game start");
        // Both traces start here. The init trace ends when SDK init completes, and the first-load
        // trace ends on endFirstLoadAdTrace.
        startInitFinishTrace();
        startFirstLoadAdTrace();
        // Schedules a single country lookup request through GameTimerMgr, with delay 1000 * 20 and
        // tag AdmobLibrary.
        GameTimerMgr.addOneTimeTask(new Runnable() {
            @Override
            public void run() {
                FunctionMgr.requestCountryCodeByIpWho();
            }
        }, 1000 * 20, TAG);

    }

    public static void onAppOpenAdsCompletedCallback() {
        ToolsLogUtils.i(TAG, "onAppOpenAdsCompletedCallback");
        FunctionMgr.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (getCallbackListener() != null) {
                    getCallbackListener().onAppOpenAdsCompletedCallback();
                }
            }
        });
    }

    public static boolean getRevenueTrackRateEnabled() {
        return mRevenueTrackRateEnabled;
    }

    public static void setRevenueTrackRateEnabled(boolean revenueTrackRateEnabled) {
        mRevenueTrackRateEnabled = revenueTrackRateEnabled;
    }

    public static boolean getTotalAdsRevenueTrackEnabled() {
        return mTotalAdsRevenueTrackEnabled;
    }

    public static void setTotalAdsRevenueTrackEnabled(boolean totalAdsRevenueTrackEnabled) {
        mTotalAdsRevenueTrackEnabled = totalAdsRevenueTrackEnabled;
    }

    public static boolean useRemoteConfig() {
        return mUseRemoteConfig;
    }

    public static void setUseRemoteConfig(boolean useRemoteConfig) {
        // Takes effect at the next initWaterfallAd and for any refresh that has not yet run its
        // UI-thread check.
        mUseRemoteConfig = useRemoteConfig;
    }

    // local ad unit configs passed in by the host
    public static class AdmobAdConfig {
        /**
         * Every string defaults to empty, which matches what initWaterfallAd uses when no config
         * object was given.
         */
        public String fullLocalConfigStr = "";
        public String highFullAdStr = "";
        public String lowFullAdStr = "";
        /**
         * These three fields hold remote-config key names, not unit strings. They are passed to
         * setIndexGroupConfigKeys only on the legacy interstitial path.
         */
        public String fullAdIndexGroupRemoteConfigKey = "";
        public String fullAdSecondIndexGroupRemoteConfigKey = "";
        public String fullAdIndexGroupSwitchRemoteConfigKey = "";
        public String videoLocalConfigStr = "";
        public String highVideoAdStr = "";
        public String lowVideoAdStr = "";
        public String bannerLocalConfigStr = "";
    }

}

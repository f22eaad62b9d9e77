/*
 * Static facade that a host app uses to drive every SDK manager. The host calls onCreate with the
 * application context first, then initData with the Activity, and forwards its onResume, onPause
 * and onDestroy. initData keeps the Activity in a static field that getActivity exposes, then
 * starts each manager in a fixed order. onDestroy shuts the managers down and clears the stored
 * Activity references. The remaining static methods pass settings such as banner, debug and
 * logging switches straight to the manager that owns them.
 */
package com.fenvotor.game.sdklibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.adjust.sdk.AdjustThirdPartySharing;
import com.fenvotor.game.sdklibrary.tools.ad.AdmobMgrListener;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobAppOpenAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobFullAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobVideoAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallContainer;
import com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr;
import com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgrListener;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.AdEventLogger;
import com.fenvotor.game.sdklibrary.tools.internal.obfuscated.BannerAdMgr;

import java.util.List;

/**
 * SDK 接入入口类
 */
public class ToolsSDK {
    private static final String TAG = "ToolsSDK";
    /**
     * Set by initData and cleared by onDestroy; it is null before initData runs and after
     * onDestroy.
     */
    private static Activity mActivity;

    /**
     * Logs sdk_create with the version name, gives FunctionMgr the application context, then
     * passes fabricInfo unchanged to AppsFlyerMgr.onCreate.
     */
    public static void onCreate(Context application,String fabricInfo) {
        AdEventLogger.logEvent("sdk_create", "创建 SDK", "tools_version="+getSDKVersionName());
        FunctionMgr.setApplicationContext(application);


        ToolsLogUtils.i(TAG, "onCreate version=" + getSDKVersionName() + "(" + getSDKVersionCode() + ")");
        AppsFlyerMgr.onCreate(application,fabricInfo);

    }

    /**
     * Starts Adjust with its app token and third-party sharing options, then does what
     * onCreate(Context, String) does with the AppsFlyer dev key (a blank key leaves AppsFlyer off).
     */
    public static void onCreate(Context application, AdjustThirdPartySharing thirdPartySharing, String adjustAppToken,
                                String appsFlyerDevKey) {
        // Adjust is set up before the shared path runs, so it starts ahead of the sdk_create event
        // and AppsFlyer.
        AdjustMgr.onCreate(application, thirdPartySharing, adjustAppToken);
        onCreate(application, appsFlyerDevKey);
    }

    public static void onResume() {
        AdEventLogger.logEvent("app_resume", "宿主恢复", "");
        AdmobAdMgr.onResume();
        IAPServiceMgr.onResume();
    }

    public static void onPause() {
        AdEventLogger.logEvent("app_pause", "宿主暂停", "");
        AdmobAdMgr.onPause();
        IAPServiceMgr.onPause();
    }

    /**
     * Destroys or releases each manager, then clears the static Activity references, including
     * AdjustMgr's field assigned directly. getActivity returns null until initData runs again.
     */
    public static void onDestroy(){
        AdEventLogger.logEvent("sdk_destroy", "销毁 SDK", "");
        FacebookAdEventMgr.destroy();
        AdmobAdMgr.onDestroy();
        IAPServiceMgr.destroy();
        RemoteConfigMgr.destroy();
        FirebaseAnalyticsMgr.destroy();
        DeviceMgr.clearActivity();
        AppsFlyerMgr.clearActivity();
        AdjustMgr.activity = null;
        FunctionMgr.clearReferences();
        GameTimerMgr.onDestroy();
        mActivity = null;
    }

    public static Activity getActivity() {
        return mActivity;
    }

    /**
     * Same as the full overload, but passes null for the remote config listener, the IAP config,
     * the IAP listener and the Facebook config.
     */
    public static void initData(Activity activity, String firebaseTrackId,
                                FunctionMgr.GameEngineType engineType,
                                int remoteConfigResId,
                                FrameLayout adContainerLayout,
                                AdmobMgrListener listener,
                                AdmobAdMgr.AdmobAdConfig config,
                                AdmobAppOpenAdTrackListener appOpenAdTrackListener,
                                AdmobBannerAdTrackListener bannerAdTrackListeners,
                                AdmobFullAdTrackListener fullAdTrackListener,
                                AdmobVideoAdTrackListener videoAdTrackListener){
        initData(activity, firebaseTrackId, engineType, remoteConfigResId, adContainerLayout, listener, config,
                appOpenAdTrackListener, bannerAdTrackListeners, fullAdTrackListener, videoAdTrackListener,
                null, null, null, null);
    }

    /**
     * activity must be non-null, because its package and class names are read for the init log
     * before any manager runs.
     */
    public static void initData(Activity activity, String firebaseTrackId,
                                FunctionMgr.GameEngineType engineType,
                                int remoteConfigResId,
                                FrameLayout adContainerLayout,
                                AdmobMgrListener listener,
                                AdmobAdMgr.AdmobAdConfig config,
                                AdmobAppOpenAdTrackListener appOpenAdTrackListener,
                                AdmobBannerAdTrackListener bannerAdTrackListeners,
                                AdmobFullAdTrackListener fullAdTrackListener,
                                AdmobVideoAdTrackListener videoAdTrackListener,
                                RemoteConfigListener remoteConfigListener,
                                IAPServiceMgr.IAPServiceConfig iapConfig,
                                IAPServiceMgrListener iapListener,
                                FacebookAdEventMgr.FacebookAdEventConfig facebookConfig) {
        // 记录宿主调用初始化入口时的环境信息
        AdEventLogger.logSdkInit("tools_version=" + getSDKVersionName()
                + ",package=" + activity.getPackageName()
                + ",activity=" + activity.getClass().getSimpleName()
                + ",use_remote=" + AdmobAdMgr.useRemoteConfig()
                + ",defaults_res=" + remoteConfigResId);
        ToolsLogUtils.i(TAG, "initData");
        // Stored before any manager starts, so getActivity already returns this Activity while the
        // managers below initialize.
        mActivity = activity;
        GameTimerMgr.init(activity);
        FunctionMgr.initialize(activity, firebaseTrackId, engineType);
        DeviceMgr.initDeviceInfo(activity);
        FirebaseAnalyticsMgr.init(activity);
        // Remote config gets its defaults resource and listener here, and fetch is started further
        // down only after the other managers have their Activity.
        RemoteConfigMgr.initWithListener(activity, remoteConfigResId, remoteConfigListener);
        FacebookAdEventMgr.init(activity, facebookConfig);
        AppsFlyerMgr.initData(activity);
        AdjustMgr.initData(activity);
        // The fetch is started before ad setup, so AdmobAdMgr.setup runs after it.
        RemoteConfigMgr.fetch();
        IAPServiceMgr.init(activity, iapConfig, iapListener);
        AdmobAdMgr.setup(activity, adContainerLayout, listener, config, appOpenAdTrackListener, bannerAdTrackListeners, fullAdTrackListener, videoAdTrackListener);
        AdEventLogger.logEvent("sdk_init_return", "SDK 初始化入口已返回，异步流程继续执行",
                "use_remote=" + AdmobAdMgr.useRemoteConfig());
    }

    /**
     * A hard-coded value that is written into the sdk_create, onCreate and initData log entries.
     */
    public static String getSDKVersionName() {
        return "0.5.8-iap-feature2";
	}

    public static int getSDKVersionCode() {
        return 58;
    }

    /**
     * Only forwards to BannerAdMgr; isBannerEnabled reads the state back through
     * BannerAdMgr.isAdsEnabled.
     */
    public static void setBannerEnabled(boolean enabled) {
        BannerAdMgr.setBannerEnabled(enabled);
    }
    /**
     * Passing true also makes AdmobAdMgr stop using remote config. Call this before initData so
     * the use_remote value in the init log matches the setting.
     */
    public static void setDebugMode(boolean isDebug) {
        ToolsLogUtils.setDebugMode(isDebug);
        AppsFlyerMgr.setDebugMode(isDebug);
        // 调试模式下不使用远程配置
        AdmobAdMgr.setUseRemoteConfig(!isDebug);
        FacebookAdEventMgr.setDebugMode(isDebug);
    }

    // 开启/关闭广告配置日志
    public static void setAdConfigLogEnabled(boolean enabled) {
        AdEventLogger.setLogEnabled(enabled);
    }

    // 设置 Firebase 屏蔽的 tools 事件名
    public static void setBlockedSdkTrackEventNames(List<String> names) {
        FirebaseAnalyticsMgr.setBlockedSdkTrackEventNames(names);
    }

    public static boolean isBannerEnabled() {
        return BannerAdMgr.isAdsEnabled();
    }

    /**
     * Both accessors forward to AdmobAdMgr, which owns the flag.
     */
    public static boolean getTotalAdsRevenueTrackEnabled() {
        return AdmobAdMgr.getTotalAdsRevenueTrackEnabled();
    }

    public static void setTotalAdsRevenueTrackEnabled(boolean enabled) {
        AdmobAdMgr.setTotalAdsRevenueTrackEnabled(enabled);
    }

    /**
     * This getter and its setter act on static state in AdmobWaterfallContainer.
     */
    public static boolean isWaterFallAdOnlyRequestNativeAd() {
        return AdmobWaterfallContainer.isOnlyRequestNativeAd();
    }

    public static void setWaterFallAdOnlyRequestNativeAd(boolean value) {
        AdmobWaterfallContainer.setOnlyRequestNativeAd(value);
    }

    /**
     * The answer comes from AdmobWaterfallContainer, not from DeviceMgr.
     */
    public static boolean isLowMemoryDevice() {
        return AdmobWaterfallContainer.isLowMemoryDevice();
    }

    // 手动初始化 Facebook 广告事件
    public static void initFacebookAdEvent() {
        // This is a separate call from FacebookAdEventMgr.init, which initData already runs with
        // the Facebook config.
        FacebookAdEventMgr.initFacebookSdk();
    }

}

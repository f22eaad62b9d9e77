/*
 * Holds the app's ad setup in static fields. initConfig fills the config and three listeners, the
 * getters hand out those same objects, and initData then starts the manager. AdmobAdMgr events
 * come back through one listener, which calls a no-argument native method for each event.
 * Waterfall and reward-video steps become analytics events through ThinkingAnalyticsLibrary. The
 * lifecycle methods pass straight through to AdmobAdMgr.
 */
package cn.garnovex.toolkit;

import android.widget.FrameLayout;

import com.DordaLio.garnovex.AppActivity;
import com.DordaLio.garnovex.R;
import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.ad.AdmobMgrListener;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobAppOpenAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobBannerAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobFullAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.tracklistener.AdmobVideoAdTrackListener;
import com.fenvotor.game.sdklibrary.tools.ad.waterfallad.AdmobWaterfallAdBaseItem;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * The app's ads facade over AdmobAdMgr: initConfig builds the ad config and the listener that
 * ToolsSDK.initData takes, initData starts consent and the ad SDK. AdmobAdMgr calls the listener
 * on the GL thread, and each callback goes on to the game's native method.
 */
public class AdmobLibrary {
    private static final String TAG = "AdmobLibrary";

    /**
     * These stay null until initConfig runs; the getters below return the fields as they stand, so
     * calling a getter earlier yields null.
     */
    private static AdmobAdMgr.AdmobAdConfig mAdConfig = null;
    private static AdmobMgrListener mAdCallbackListener = null;
    private static AdmobFullAdTrackListener mFullAdTrackListener = null;
    private static AdmobVideoAdTrackListener mVideoAdTrackListener = null;

    /**
     * Each native hook takes no arguments, so the game learns only which event happened, not which
     * ad or unit caused it.
     */
    public static native void onAdmobInitFinish();
    public static native void onInterstitialClosed();
    public static native void onInterstitialClickClosed();
    public static native void onFullAdsLoaded();
    public static native void onBannerLoaded();
    public static native void onBannerShow();
    public static native void onBeforeNativeAdHide();
    public static native void onNativeAdShow();
    public static native void onRewardedAdLoadedFinish();
    public static native void onRewardedAdViewed();
    public static native void onRewardedAdCanceled();
    public static native void onNativeAppOpenAdsClose();
    public static native void onAppOpenAdsCompleted();

    public static void initConfig() {
        FenvoTorLog.i(TAG, "initConfig");
        // A fresh config is built on every call and replaces the earlier one, along with all three
        // listeners, so after repeated calls only the newest objects remain in the static fields.
        AdmobAdMgr.AdmobAdConfig config = new AdmobAdMgr.AdmobAdConfig();
        // Each entry is "type-priority-adUnitId;" (type 0 native, 1 full, 2 reward, 3 banner); the
        // waterfall's list is a country JSON whose "X" list serves every country.
        config.fullLocalConfigStr = "{\"A\":[],\"B\":[],\"X\":\"0-1-ca-app-pub-0000000000000000/0000000001;0-2-ca-app-pub-0000000000000000/0000000002;0-2.6-ca-app-pub-0000000000000000/0000000003;1-4-ca-app-pub-0000000000000000/0000000004;0-6-ca-app-pub-0000000000000000/0000000005;1-8-ca-app-pub-0000000000000000/0000000006;0-10-ca-app-pub-0000000000000000/0000000007;0-10.8-ca-app-pub-0000000000000000/0000000008;\"}";
        // These are single type-1 (full) entries kept apart from the country JSON, one high and
        // one low, in the same type-priority-id form.
        config.highFullAdStr = "1-12-ca-app-pub-0000000000000000/0000000000";
        config.lowFullAdStr = "1-12-ca-app-pub-0000000000000000/1111111111";
        // These are key names handed to the manager, not the values themselves; the remote config
        // has to use exactly these names.
        config.fullAdIndexGroupRemoteConfigKey = "indexgroup";
        config.fullAdSecondIndexGroupRemoteConfigKey = "indexgroup_secondary";
        config.fullAdIndexGroupSwitchRemoteConfigKey = "indexgroup_switch";
        // Reward-video entries are all type 2, and their priorities can be fractional, as in the
        // full-ad list.
        config.videoLocalConfigStr = "2-1.5-ca-app-pub-0000000000000000/0000000011;2-3.5-ca-app-pub-0000000000000000/0000000012;2-4-ca-app-pub-0000000000000000/0000000014;";
        config.highVideoAdStr = "2-12.5-ca-app-pub-0000000000000000/0000000013;";
        config.lowVideoAdStr = "2-12.5-ca-app-pub-0000000000000000/0000000015;";
        // Banner entries use a shorter type-adUnitId form with no priority; besides type 3, this
        // list also holds a type-0 entry.
        config.bannerLocalConfigStr = "3-ca-app-pub-0000000000000000/0000000021;0-ca-app-pub-0000000000000000/0000000022;3-ca-app-pub-0000000000000000/0000000023;";
        mAdConfig = config;
        // Every callback except onPaidEvent forwards straight to the native method with the same
        // stem; no thread switch happens here, so the native code runs on whatever thread
        // AdmobAdMgr calls from.
        mAdCallbackListener = new AdmobMgrListener() {
            @Override
            public void onAdmobInitFinishCallback() {
                onAdmobInitFinish();
            }

            @Override
            public void onInterstitialClosedCallback() {
                onInterstitialClosed();
            }

            @Override
            public void onInterstitialClickClosedCallback() {
                onInterstitialClickClosed();
            }

            @Override
            public void onFullAdsLoadedCallback() {
                onFullAdsLoaded();
            }

            @Override
            public void onBannerLoadedCallback() {
                onBannerLoaded();
            }

            @Override
            public void onBannerShowCallback() {
                onBannerShow();
            }

            @Override
            public void onBeforeNativeAdHideCallback() {
                onBeforeNativeAdHide();
            }

            @Override
            public void onNativeAdShowCallback() {
                onNativeAdShow();
            }

            @Override
            public void onRewardedAdLoadedFinishCallback() {
                onRewardedAdLoadedFinish();
            }

            @Override
            public void onRewardedAdViewedCallback() {
                onRewardedAdViewed();
            }

            @Override
            public void onRewardedAdCanceledCallback() {
                onRewardedAdCanceled();
            }

            @Override
            public void onNativeAppOpenAdsCloseCallback() {
                onNativeAppOpenAdsClose();
            }

            @Override
            public void onAppOpenAdsCompletedCallback() {
                onAppOpenAdsCompleted();
            }

            @Override
            public void onPaidEvent(AdValue adValue, String adFormat, String adSource, ResponseInfo responseInfo) {
                // Revenue is already tracked by AdmobAdMgr.onMyPaidEvent; the game only sees it logged.
                FenvoTorLog.i(TAG, "onPaidEvent format=" + adFormat + ", source=" + adSource
                        + ", valueMicros=" + adValue.getValueMicros());
            }
        };
        // The ad events the game tracks, sent at the points where the older toolkit sent them.
        mFullAdTrackListener = new AdmobFullAdTrackListener() {
            // Each waterfall step becomes one analytics event: request, request_success,
            // request_fail (with the error message) or show_success. The item's type picks the
            // prefix in trackFullAdEvent.
            @Override
            public void onAdRequest(AdmobWaterfallAdBaseItem item) {
                trackFullAdEvent(item, "request", null);
            }

            @Override
            public void onAdLoaded(AdmobWaterfallAdBaseItem item) {
                trackFullAdEvent(item, "request_success", null);
            }

            @Override
            public void onAdFailedToLoad(AdmobWaterfallAdBaseItem item, LoadAdError error) {
                trackFullAdEvent(item, "request_fail", error);
            }

            @Override
            public void onAdShow(AdmobWaterfallAdBaseItem item) {
                trackFullAdEvent(item, "show_success", null);
            }
        };
        // Reward-video callbacks carry no waterfall item, so their events always use the fixed
        // ad_reward_ prefix.
        mVideoAdTrackListener = new AdmobVideoAdTrackListener() {
            @Override
            public void onAdRequest() {
                ThinkingAnalyticsLibrary.trackEventByName("ad_reward_request");
            }

            @Override
            public void onAdLoaded() {
                ThinkingAnalyticsLibrary.trackEventByName("ad_reward_request_success");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                // A failure adds one parameter, for example ad_reward_request_fail with
                // error_message set to the error's message.
                ThinkingAnalyticsLibrary.trackEventByNameAndList("ad_reward_request_fail", "error_message", error.getMessage());
            }

            @Override
            public void onAdShow(String eventName) {
                ThinkingAnalyticsLibrary.trackEventByName("ad_reward_show_success");
            }

            @Override
            public void onUserEarnedReward(RewardItem rewardItem, String eventName) {
                // the game tracks no event for the reward itself
            }
        };
    }

    /** Interstitial items send ad_inter_ events, native items ad_native_ ones, other items none. */
    private static void trackFullAdEvent(AdmobWaterfallAdBaseItem item, String event, LoadAdError error) {
        // For example, a fullAd item that fails to load gives ad_inter_request_fail with
        // error_message set, and a nativeAd item that shows gives ad_native_show_success. Any
        // other type string, null included, tracks nothing, since equals is called on the
        // constant.
        String prefix = "fullAd".equals(item.getAdTypeStr()) ? "ad_inter_"
                : "nativeAd".equals(item.getAdTypeStr()) ? "ad_native_" : null;
        if (prefix == null) {
            return;
        }
        // Only the load-failure callback passes an error, so only request_fail events carry the
        // error_message parameter.
        if (error != null) {
            ThinkingAnalyticsLibrary.trackEventByNameAndList(prefix + event, "error_message", error.getMessage());
        } else {
            ThinkingAnalyticsLibrary.trackEventByName(prefix + event);
        }
    }

    /**
     * Returns whatever the last initConfig stored, or null before the first call.
     */
    public static AdmobMgrListener getAdCallbackListener() {
        return mAdCallbackListener;
    }

    public static AdmobAdMgr.AdmobAdConfig getAdConfig() {
        return mAdConfig;
    }

    /**
     * The game tracks no app-open or banner events (the older toolkit names none), so these stay
     * null; the SDK null-checks its track listeners.
     */
    public static AdmobAppOpenAdTrackListener getAppOpenAdTrackListener() {
        return null;
    }

    public static AdmobBannerAdTrackListener getBannerAdTrackListener() {
        return null;
    }

    public static AdmobFullAdTrackListener getFullAdTrackListener() {
        return mFullAdTrackListener;
    }

    public static AdmobVideoAdTrackListener getVideoAdTrackListener() {
        return mVideoAdTrackListener;
    }

    /**
     * Runs after ToolsSDK.initData has set AdmobAdMgr up: the app-open ad shows the app's icon and
     * name, then consent and the ad SDK start.
     */
    public static void initData(AppActivity activity, FrameLayout frameLayout) {
        FenvoTorLog.i(TAG, "initData");
        AdmobAdMgr.setAppResInfo(R.mipmap.ic_launcher, R.string.app_name);
        AdmobAdMgr.initializeMobileAdsUIThread();
    }

    /**
     * The activity has to forward its onPause, onResume and onDestroy here for AdmobAdMgr to see
     * them; each call is passed on unchanged.
     */
    public static void onPause() {
        AdmobAdMgr.onPause();
    }

    public static void onResume() {
        AdmobAdMgr.onResume();
    }

    public static void onDestroy() {
        AdmobAdMgr.onDestroy();
    }
}
